/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * only what the game calls, drawImage with a flip/turn, written from the game's
 * callers (ScreenTransition, TileMap, SpriteSheet) on top of MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage here; Nokia's interface has more.
 */
public interface DirectGraphics {

    /** Mirror left to right. */
    int FLIP_HORIZONTAL = 0x2000;
    /** Mirror top to bottom. */
    int FLIP_VERTICAL = 0x4000;
    /** Turns, counter-clockwise. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image flipped and turned as manipulation says, the
     * anchor applying to the turned image (the game always passes TOP|LEFT);
     * the current clip decides which part shows.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
