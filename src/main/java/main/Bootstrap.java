package main;

// Created once by ChoiceDialog's static block; holds nothing.
final class Bootstrap {
}
