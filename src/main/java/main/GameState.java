/*
 * Keeps game state in static fields that classes in the package read and write directly, so there
 * is one shared copy; only startTime belongs to an instance.
 */
package main;

import javax.microedition.lcdui.Graphics;

// Global game state shared across the main package.
public class GameState {
    static int frameCounter = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    static int shakeAmount = 0;
    static int stage = 0;
    static Graphics graphics;
    long startTime;
    static boolean paused = false;
    static boolean isGameOver = false;
    static int TILE_SIZE = 8;
    static boolean cameraMoving = false;
    static int currentScene = 0;
    static int stageCount = 1;
    static int lastScene = 0;
    static int pauseFlag;
    static boolean soundOn = true;
    static boolean isDirty = false;
    /**
     * Filled by LevelLoader.loadScripts with the built-in entries, then the stage's two script
     * files, back to back.
     */
    static short scriptData[];
    // Number of shorts in one script entry
    static byte scriptEntrySize = 11;
    /**
     * Both are reset to 0 by LevelLoader.loadLevel whenever a map loads.
     */
    static int viewX = 0;
    static int viewY = 0;
    static Actor actors[];
    static short poolOwners[];
    static boolean[] poolInUse;
    static Actor actorPool[];
    static Actor player = new Actor();
    static int actorCount;
    static SpriteSheet animations[];
    static SpriteSheet hudSprites = new SpriteSheet();
    static int entryOffsets[];
    static int entryPositions[][];
    static int shakeTicksY;
    static int shakeTicksX;
    static int soundFlag;
    static boolean isInitialized = false;
}
