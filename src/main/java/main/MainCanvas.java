package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The screen: hands painting to the game and keys to its key state.
final class MainCanvas extends Canvas {
    protected void paint(Graphics g) {
        cMIDlet.game.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Presses add bits, so several keys pressed between frames all count.
        GameScreen.keyStates |= GameScreen.mapKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Any key's release sets the same flag.
        GameScreen.keyReleased = 1;
    }

    protected void hideNotify() {
        GameScreen.onHide();
    }

    protected void showNotify() {
        GameScreen.onShow();
    }
}
