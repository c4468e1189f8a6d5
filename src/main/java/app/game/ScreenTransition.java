/*
 * Draws screen-transition effects on a 240×320 MIDP screen, and provides clipped drawing helpers
 * for images, sprite-strip numbers, translucent fills and framed boxes. A transition is armed by
 * start(), which uses the in direction, or by pickRandomEffect(), which uses the out direction
 * with a random row of effectType_. Either one copies that row into settings_ and sets active_.
 * runFrame is then called once per frame: it draws the current step over whatever was already
 * painted and advances step_. On the frame that finishes the effect it resets step_ to 0 and
 * returns false. Most drawing helpers narrow the clip for one draw and then restore the
 * full-screen clip.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画面转场效果集合。
 */
public final class ScreenTransition {

    /**
     * Set by both start overloads; runFrame reads it into a local and reports completion only
     * through its return value.
     */
    private static boolean active_ = false;
    /**
     * True for start() and false for pickRandomEffect(); it picks between the covering (in) and
     * uncovering (out) variant of each effect.
     */
    private static boolean isIn_   = true;
    /**
     * Layout: [0] effect mode for runFrame's switch, [1..4] area x, y, width and height (always
     * reset to the full 240×320 screen), [5] RGB colour, [6] unit, the size change per step, [7]
     * speed, the band, tile or sector size (for mode 8, the sector count).
     */
    private static int[] settings_ = new int[]{ 0, 0, 0, 240, 320, 0, 1, 20 };
    /**
     * Each row is {mode, colour, unit, speed} handed to start; colour 0 is black. Row 7 has speed
     * 0, which mode 7 does not read. Rows 8 and 9 are the same radial mode with 4 and 6 sectors.
     */
    private static int[][] effectType_ = new int[][]{
        {0, 0, 2, 20},
        {1, 0, 2, 20},
        {2, 0, 2, 20},
        {3, 0, 2, 20},
        {4, 0, 2, 30},
        {5, 0, 2, 30},
        {6, 0, 2, 30},
        {7, 0, 20, 0},
        {8, 0, 10, 4},
        {8, 0, 8,  6},
    };
    /**
     * Row of effectType_ last chosen by pickRandomEffect; start() with no arguments reuses it.
     */
    private static int effectIndex_ = 0;
    /**
     * Frame counter of the running effect, shared by runFrame and runTiles; reset to 0 when an
     * effect finishes.
     */
    private static int step_ = 0;

    /**
     * Shows a 108×27 window at (66, 274). Drawing the image shifted up by imageY makes image rows
     * imageY to imageY+26 appear, so imageY selects a frame in a vertical strip. Anchor 20 is
     * TOP|LEFT.
     */
    public static final void drawBottomBar(
            Graphics g, Image img, int x, int y, int w, int h, int unused, int imageY) {
        g.setClip(66, 274, 108, 27);
        g.drawImage(img, 66, 274 - imageY, 20);
        setFullClipArea(g, 0, 0, 240, 320);
    }

    public static final void drawIcon(
            Graphics g, Image img, int x, int y, int w, int h, int unused, int imageY) {
        // Clips a 12×17 cell at column x on row 279 and draws the image there mirrored; 8192 is
        // DirectGraphics.FLIP_HORIZONTAL.
        g.setClip(x, 279, 12, 17);
        com.nokia.mid.ui.DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x, 279, 20, 8192);
        setFullClipArea(g, 0, 0, 240, 320);
    }

    public static final void drawImageTransformed(
            Graphics g, Image img, int x, int y, int mode) {
        int t = 0;
        // Maps mode to a DirectGraphics transform: 8192 is FLIP_HORIZONTAL, 16384 is
        // FLIP_VERTICAL, 90/180/270 are rotations, and modes 5 and 6 combine a flip with a 270
        // rotation. Unknown modes draw untransformed, and the clip is left as the caller set it.
        switch (mode) {
            case 0: t = 0;      break;
            case 1: t = 8192;   break;
            case 2: t = 16384;  break;
            case 3: t = 180;    break;
            case 4: t = 270;    break;
            case 5: t = 8192 + 270; break;
            case 6: t = 16384 + 270; break;
            case 7: t = 90;     break;
            default: break;
        }
        com.nokia.mid.ui.DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x, y, 20, t);
    }

    /**
     * Null images are skipped; the clip is set to the image bounds for the draw, then the full
     * screen is restored.
     */
    public static final void drawImage(Graphics g, Image img, int x, int y) {
        if (img == null) return;
        g.setClip(x, y, img.getWidth(), img.getHeight());
        g.drawImage(img, x, y, 20);
        setFullClipArea(g, 0, 0, 240, 320);
    }

    /**
     * Unlike drawImage, resets the clip before drawing and honours the caller's anchor.
     */
    public static final void drawImageFresh(Graphics g, Image img, int x, int y, int anchor) {
        if (img == null) return;
        setFullClipArea(g, 0, 0, 240, 320);
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Draws value with glyphs from numImg, a horizontal strip of digits 0–9 each chipW wide.
     * Values outside 0..99999999 are shown as 0. align 1 puts the right edge at x, align 2 centres
     * on x, and any other value puts the left edge at x.
     */
    public static final void drawNumber(
            Graphics g, Image numImg, int value, int x, int y,
            int chipW, int chipH, int align) {
        if (value > 99999999 || value < 0) value = 0;
        int positionX = x, positionY = y;
        int[] digits = new int[8];
        digits[7] = value / 10000000 % 10;
        digits[6] = value / 1000000  % 10;
        digits[5] = value / 100000   % 10;
        digits[4] = value / 10000    % 10;
        digits[3] = value / 1000     % 10;
        digits[2] = value / 100      % 10;
        digits[1] = value / 10       % 10;
        digits[0] = value            % 10;
        int n = digits.length;
        while (n > 1 && digits[n - 1] <= 0) n--;
        if (align == 1) positionX -= n * chipW;
        else if (align == 2) positionX -= (n * chipW / align);
        int startX = positionX;
        for (int i = 0; i < n; i++) {
            int dst = i;
            // Shifting the strip left by digit cells lines glyph d up with cell i. For 305 at i =
            // 0 the digit is 3, so the strip is drawn at startX − 3·chipW and only glyph 3 shows
            // through the clip.
            int src = i - digits[n - 1 - i];
            g.setClip(positionX + dst * chipW, positionY, chipW, chipH);
            g.drawImage(numImg, startX + src * chipW, positionY, 20);
        }
        setFullClipArea(g, 0, 0, 240, 320);
    }

    /**
     * Fully opaque colours use a plain fillRect and fully transparent ones draw nothing; anything
     * else is blended through an ARGB buffer with drawRGB alpha processing on.
     */
    public static final void fillRectAlpha(
            Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        if ((argb & 0xFF000000) == 0xFF000000) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        if ((argb & 0xFF000000) == 0) return;
        int[] rgb = new int[w * h];
        rgb[0] = argb;
        // Fills the buffer by doubling the copied prefix (1, 2, 4, … pixels) and clamping the last
        // copy; for example, 5 pixels take copies of 1, 2 and 1.
        for (int filled = 1; filled < rgb.length; ) {
            int n = filled;
            if (filled + n > rgb.length) n = rgb.length - filled;
            System.arraycopy(rgb, 0, rgb, filled, n);
            filled += n;
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    // Darkens the screen above the tutorial's text box (its text starts at y 256), one row in two:
    // the emulator draws translucent pixels opaque
    public static final void dim(Graphics g) {
        setFullClip(g);
        g.setColor(0);
        // Draws black lines on the even rows 0 to 248 only, leaving the odd rows as they are.
        for (int y = 0; y < 250; y += 2) {
            g.drawLine(0, y, 239, y);
        }
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Resets the clip to the whole 240×320 screen, whatever rectangle is passed; helpers call it
     * after narrowing the clip so later drawing is not cut off.
     */
    public static final void setFullClipArea(
            Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 240, 320);
    }

    public static final void setFullClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a one-pixel border of outerColor around innerColor; w and h must be at least 3 for any
     * inner colour to show.
     */
    public static final void fillFramedRect(
            Graphics g, int x, int y, int w, int h, int outerColor, int innerColor) {
        setFullClip(g);
        g.setColor(outerColor);
        g.fillRect(x, y, w, h);
        g.setColor(innerColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * The area is always set to the full screen, so every effect covers 240×320.
     */
    private static void start(boolean isIn, int type, int color, int unit, int speed) {
        active_ = true;
        isIn_ = isIn;
        settings_[0] = type;
        settings_[1] = 0; settings_[2] = 0;
        settings_[3] = 240; settings_[4] = 320;
        settings_[5] = color;
        settings_[6] = unit;
        settings_[7] = speed;
    }

    public static void start() {
        start(true, effectType_[effectIndex_][0],
                    effectType_[effectIndex_][1],
                    effectType_[effectIndex_][2],
                    effectType_[effectIndex_][3]);
    }

    /**
     * Plays the chosen effect in its out direction; start() with no arguments replays the same row
     * in the in direction.
     */
    public static void pickRandomEffect() {
        effectIndex_ = KeyTimer.random(effectType_.length);
        start(false, effectType_[effectIndex_][0],
                     effectType_[effectIndex_][1],
                     effectType_[effectIndex_][2],
                     effectType_[effectIndex_][3]);
    }

    /**
     * Draws one frame of the armed effect over the current screen and advances step_. Returns
     * false when nothing is armed or on the frame that ends the effect; for unknown modes it draws
     * nothing and returns the armed flag unchanged.
     */
    public static boolean runFrame(Graphics g) {
        boolean active = active_;
        boolean in = isIn_;
        int mode = settings_[0];
        int areaX = settings_[1],
            areaY = settings_[2],
            areaW = settings_[3],
            areaH = settings_[4],
            color = settings_[5],
            unit = settings_[6];
        int speed = settings_[7];
        int totalSteps, drawSize;

        switch (mode) {
        // Horizontal blinds: areaH / speed bands, each speed tall. In shrinks each band from speed
        // to 0 by unit per frame, and out grows it. Row 0 (unit 2, speed 20) gives 16 bands and
        // ends at step 10, after 11 frames.
        case 0:
            if (active) {
                totalSteps = areaH / speed;
                drawSize = 0;
                if (in) drawSize = speed - step_ * unit;
                else    drawSize = step_ * unit;
                g.setClip(areaX, areaY, areaW, areaH);
                for (int i = 0; i < totalSteps; i++) {
                    fillSolidRect(g, areaX, areaY + i * speed, areaW, drawSize, color);
                }
                if (step_ * unit < speed) step_++;
                else { step_ = 0; active = false; }
            }
            break;
        // Same as mode 0, with vertical bands across the width.
        case 1:
            if (active) {
                totalSteps = areaW / speed;
                drawSize = 0;
                if (in) drawSize = speed - step_ * unit;
                else    drawSize = step_ * unit;
                g.setClip(areaX, areaY, areaW, areaH);
                for (int i = 0; i < totalSteps; i++) {
                    fillSolidRect(g, areaX + i * speed, areaY, drawSize, areaH, color);
                }
                if (step_ * unit < speed) step_++;
                else { step_ = 0; active = false; }
            }
            break;
        // Staggered blinds: band i runs i steps behind band 0, so the wipe travels down from the
        // top when covering and up from the bottom when uncovering. Bands not yet reached get a
        // size above speed (in) or a negative size, which fillRect does not draw (out). Row 2 ends
        // once (step_ − 16)·2 ≥ 20, at step 26.
        case 2:
            if (active) {
                totalSteps = areaH / speed;
                drawSize = 0;
                if (in) {
                    int startPos = speed / 2;
                    g.setClip(areaX, areaY, areaW, areaH);
                    for (int i = 0; i < totalSteps; i++) {
                        drawSize = speed - (step_ - i) * unit;
                        fillSolidRect(g, 0, startPos + i * speed - drawSize / 2, areaW, drawSize, color);
                    }
                } else {
                    int startPos = areaH - speed / 2;
                    g.setClip(areaX, areaY, areaW, areaH);
                    for (int i = 0; i < totalSteps; i++) {
                        drawSize = (step_ - i) * unit;
                        fillSolidRect(g, 0, startPos - i * speed - drawSize / 2, areaW, drawSize, color);
                    }
                }
                if ((step_ - totalSteps) * unit < speed) step_++;
                else { step_ = 0; active = false; }
            }
            break;
        // Mode 2 turned sideways, staggered across the width from the left (in) or from the right
        // (out).
        case 3:
            if (active) {
                totalSteps = areaW / speed;
                drawSize = 0;
                if (in) {
                    int startPos = speed / 2;
                    g.setClip(areaX, areaY, areaW, areaH);
                    for (int i = 0; i < totalSteps; i++) {
                        drawSize = speed - (step_ - i) * unit;
                        fillSolidRect(g, areaX + startPos + i * speed - drawSize / 2,
                                areaY, drawSize, areaH, color);
                    }
                } else {
                    int startPos = areaW - speed / 2;
                    g.setClip(areaX, areaY, areaW, areaH);
                    for (int i = 0; i < totalSteps; i++) {
                        drawSize = (step_ - i) * unit;
                        fillSolidRect(g, areaX + startPos - i * speed - drawSize / 2,
                                areaY, drawSize, areaH, color);
                    }
                }
                if ((step_ - totalSteps) * unit < speed) step_++;
                else { step_ = 0; active = false; }
            }
            break;
        case 4:
            if (active) {
                // Grid lines every speed pixels, centred by trimX and trimY. Row 4 (speed 30)
                // gives 8 columns with trimX 0, and 10 rows with trimY −(300 − 320)/2 = 10. One
                // more line than cells is drawn on each axis so both edges are covered.
                int columns = areaW / speed;
                int trimX = -(columns * speed - areaW) / 2;
                int rows = areaH / speed;
                int trimY = -(rows * speed - areaH) / 2;
                drawSize = 0;
                if (in) {
                    drawSize = speed - step_ * unit;
                    // Sizes are kept even so drawSize / 2 centres each line exactly on its grid
                    // position.
                    if (drawSize % 2 == 1) drawSize++;
                } else {
                    drawSize = step_ * unit / 2 << 1;
                }
                g.setClip(areaX, areaY, areaW, areaH);
                for (int i = 0; i < columns + 1; i++) {
                    fillSolidRect(g, areaX + trimX + i * speed - drawSize / 2,
                            areaY, drawSize, areaH, color);
                }
                for (int i = 0; i < rows + 1; i++) {
                    fillSolidRect(g, areaX, areaY + trimY + i * speed - drawSize / 2,
                            areaW, drawSize, color);
                }
                // Runs for columns extra steps beyond the speed/unit needed by the lines; row 4
                // ends at step 23.
                if ((step_ - columns) * unit < speed) step_++;
                else { step_ = 0; active = false; }
            }
            break;
        // Square tiles staggered by column (runTiles mode 0) or by row (mode 1).
        case 5:
            active = runTiles(g, areaX, areaY, areaW, areaH, 0, speed, unit, color, in, active);
            break;
        case 6:
            active = runTiles(g, areaX, areaY, areaW, areaH, 1, speed, unit, color, in, active);
            break;
        case 7:
            if (active) {
                int alpha = 0;
                // Fade: alpha moves by 255 / unit per frame. Row 7 (unit 20) gives steps of 12, so
                // in runs 240, 228, … 0 and out runs 15, 27, … 255, ending after 21 frames when
                // the clamped alpha reaches 0 or 255.
                int divisor = 255 / unit;
                if (in) alpha = divisor * (unit - step_);
                else    alpha = 255 - divisor * (unit - step_);
                if (alpha < 0) alpha = 0;
                if (alpha > 255) alpha = 255;
                g.setClip(areaX, areaY, areaW, areaH);
                fillRectAlpha(g, areaX, areaY, areaW, areaH, color | alpha << 24);
                if (alpha >= 255 || alpha <= 0) { step_ = 0; active = false; }
                else step_++;
            }
            break;
        // Radial wipe with speed sectors of 360 / speed degrees, starting at 90 degrees. The
        // radius areaW/2 + areaH/2 = 280 exceeds the screen's half-diagonal of 200, so the sectors
        // reach every corner. Row 8 (4 sectors of 90°, unit 10) ends at step 9, and row 9 (6 of
        // 60°, unit 8) at step 8.
        case 8:
            if (active) {
                int sweep = 0;
                g.setClip(areaX, areaY, areaW, areaH);
                g.setColor(color);
                int radius = areaW / 2 + areaH / 2;
                sweep = step_ * unit;
                for (int i = 0; i < speed; i++) {
                    if (in) g.fillArc(areaX + (areaW / 2 - radius), areaY + (areaH / 2 - radius),
                                radius << 1, radius << 1, 90 + i * (360 / speed), 360 / speed - sweep);
                    else    g.fillArc(areaX + (areaW / 2 - radius), areaY + (areaH / 2 - radius),
                                radius << 1, radius << 1, 90 + i * (360 / speed) - sweep, sweep);
                }
                if (step_ * unit < 360 / speed + 360 % speed) step_++;
                else { step_ = 0; active = false; }
            }
            break;
        default:
            break;
        }
        return active;
    }

    /**
     * Grid of speed-sized squares, one more than fits on each axis; mode 1 swaps the counts so the
     * stagger index m runs over rows instead of columns. Tiles in group m lag m steps, grow or
     * shrink by unit per step and are centred on their cell, starting from the top-left for in and
     * from the bottom-right for out.
     */
    private static boolean runTiles(Graphics g, int areaX, int areaY, int areaW, int areaH,
            int mode, int speed, int unit, int color, boolean in, boolean active) {
        if (active) {
            int columns = areaW / speed + 1;
            int rows = areaH / speed + 1;
            if (mode == 0) { columns = areaW / speed + 1; rows = areaH / speed + 1; }
            else if (mode == 1) { rows = areaW / speed + 1; columns = areaH / speed + 1; }
            int size = 0;
            g.setClip(areaX, areaY, areaW, areaH);
            if (in) {
                int start = speed / 2;
                for (int m = 0; m < columns; m++) {
                    size = speed - (step_ - m) * unit;
                    for (int n = 0; n < rows; n++) {
                        if (mode == 0)
                            fillSolidRect(g, areaX + start + m * speed - size / 2,
                                            areaY + start + n * speed - size / 2, size, size, color);
                        else if (mode == 1)
                            fillSolidRect(g, areaX + start + n * speed - size / 2,
                                            areaY + start + m * speed - size / 2, size, size, color);
                    }
                }
            } else {
                int startX = areaW - speed / 2;
                int startY = areaH - speed / 2;
                for (int m = 0; m < columns; m++) {
                    size = (step_ - m) * unit;
                    for (int n = 0; n < rows; n++) {
                        if (mode == 0)
                            fillSolidRect(g, areaX + startX - m * speed - size / 2,
                                            areaY + startY - n * speed - size / 2, size, size, color);
                        else if (mode == 1)
                            fillSolidRect(g, areaX + startX - n * speed - size / 2,
                                            areaY + startY - m * speed - size / 2, size, size, color);
                    }
                }
            }
            // Ends only when both the column-lagged and the row-lagged sizes are done. Row 5
            // (speed 30, unit 2) has 9 columns and 11 rows and ends at step 11 + 15 = 26.
            if ((step_ - columns) * unit >= speed && (step_ - rows) * unit >= speed) {
                step_ = 0; active = false;
            } else step_++;
        }
        return active;
    }

    /**
     * Sets the colour before every fill, so each rectangle can be drawn in its own colour.
     */
    private static void fillSolidRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color); g.fillRect(x, y, w, h);
    }
}
