package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: creates the canvas and the game, and runs the game's loop on a thread of its own.
public class cMIDlet extends MIDlet implements Runnable {
    static cMIDlet midlet;
    static Canvas canvas;
    static GameScreen game;

    protected void startApp() {
        // startApp runs again after a pause; this keeps one canvas, game and loop thread, but sets
        // the display each time.
        if (midlet == null) {
            midlet = this;
            canvas = new MainCanvas();
            canvas.setFullScreenMode(true);
            game = new GameScreen();
            // The game starts at scene 8.
            GameState.currentScene = 8;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void run() {
        game.gameLoop();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
