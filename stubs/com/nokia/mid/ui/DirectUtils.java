/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
 * getDirectGraphics wraps a MIDP Graphics; its drawImage goes through
 * Graphics.drawRegion with the matching Sprite.TRANS_* value.
 *
 * How the game's callers combine a flip with a turn (SpriteSheet's source
 * offsets for its transforms 5 and 6, FLIP_HORIZONTAL + ROTATE_270 and
 * FLIP_VERTICAL + ROTATE_270): the image is turned counter-clockwise first
 * and the turned image is then mirrored. MIDP's TRANS_MIRROR_ROTn mirrors
 * first and then turns clockwise, so:
 *   turn counter-clockwise by q quarters            = TRANS_ROT(4 - q)
 *   turn counter-clockwise by q, then mirror l/r    = TRANS_MIRROR_ROT(q)
 *   turn counter-clockwise by q, then mirror t/b    = TRANS_MIRROR_ROT(q + 2)
 *   both mirrors                                    = a half turn more
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only getDirectGraphics; Nokia's DirectUtils also creates images.
 */
public class DirectUtils {

    /** Sprite transforms for 0, 1, 2, 3 clockwise quarter turns. */
    private static final int[] TURN = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
    };

    /** Sprite transforms for a mirror then 0, 1, 2, 3 clockwise quarter turns. */
    private static final int[] MIRROR_TURN = {
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Plain(g);
    }

    /** The Sprite.TRANS_* value that draws as manipulation asks. */
    static int toSpriteTransform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int degrees = manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        if (degrees < 0 || degrees % 90 != 0) {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        int q = (degrees / 90) & 3;          // counter-clockwise quarter turns
        if (flipH && flipV) {
            flipH = false;
            flipV = false;
            q = (q + 2) & 3;
        }
        if (flipH) {
            return MIRROR_TURN[q];
        }
        if (flipV) {
            return MIRROR_TURN[(q + 2) & 3];
        }
        return TURN[(4 - q) & 3];
    }

    private static final class Plain implements DirectGraphics {
        private final Graphics g;

        Plain(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform = toSpriteTransform(manipulation);
            if (transform == Sprite.TRANS_NONE) {
                g.drawImage(img, x, y, anchor);
            } else {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        }
    }
}
