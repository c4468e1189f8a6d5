package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画面转场效果集合。
 */
public final class ScreenTransition {

    private static boolean active_ = false;
    private static boolean isIn_   = true;
    private static int[] areaList_ = new int[]{ 0, 0, 0, 240, 320, 0, 1, 20 };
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
    private static int effectIndex_ = 0;
    private static int stanum_ = 0;

    public static final void drawBottomBar(
            Graphics g, Image img, int x, int y, int w, int h, int forInt8, int add8Y) {
        int positionY = add8Y;
        g.setClip(66, 274, 108, 27);
        g.drawImage(img, 66, 274 - positionY, 20);
        setFullClipArea(g, 0, 0, 240, 320);
    }

    public static final void drawIcon(
            Graphics g, Image img, int x, int y, int w, int h, int forInt8, int add8Y) {
        g.setClip(x, 279, 12, 17);
        com.nokia.mid.ui.DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x, 279, 20, 8192);
        setFullClipArea(g, 0, 0, 240, 320);
    }

    public static final void drawImageTransformed(
            Graphics g, Image img, int x, int y, int mode) {
        int t = 0;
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

    public static final void drawImage(Graphics g, Image img, int x, int y) {
        if (img == null) return;
        g.setClip(x, y, img.getWidth(), img.getHeight());
        g.drawImage(img, x, y, 20);
        setFullClipArea(g, 0, 0, 240, 320);
    }

    public static final void drawImageFresh(Graphics g, Image img, int x, int y, int anchor) {
        if (img == null) return;
        setFullClipArea(g, 0, 0, 240, 320);
        g.drawImage(img, x, y, anchor);
    }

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
            int src = i - digits[n - 1 - i];
            g.setClip(positionX + dst * chipW, positionY, chipW, chipH);
            g.drawImage(numImg, startX + src * chipW, positionY, 20);
        }
        setFullClipArea(g, 0, 0, 240, 320);
    }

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
        for (int y = 0; y < 250; y += 2) {
            g.drawLine(0, y, 239, y);
        }
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static final void setFullClipArea(
            Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 240, 320);
    }

    public static final void setFullClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    public static final void fillFramedRect(
            Graphics g, int x, int y, int w, int h, int outerColor, int innerColor) {
        setFullClip(g);
        g.setColor(outerColor);
        g.fillRect(x, y, w, h);
        g.setColor(innerColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    private static void start(boolean isIn, int type, int color, int unit, int speed) {
        active_ = true;
        isIn_ = isIn;
        areaList_[0] = type;
        areaList_[1] = 0; areaList_[2] = 0;
        areaList_[3] = 240; areaList_[4] = 320;
        areaList_[5] = color;
        areaList_[6] = unit;
        areaList_[7] = speed;
    }

    public static void start() {
        start(true, effectType_[effectIndex_][0],
                    effectType_[effectIndex_][1],
                    effectType_[effectIndex_][2],
                    effectType_[effectIndex_][3]);
    }

    public static void pickRandomEffect() {
        effectIndex_ = KeyTimer.random(effectType_.length);
        start(false, effectType_[effectIndex_][0],
                     effectType_[effectIndex_][1],
                     effectType_[effectIndex_][2],
                     effectType_[effectIndex_][3]);
    }

    public static boolean runFrame(Graphics g) {
        boolean active = active_;
        boolean in = isIn_;
        int mode = areaList_[0];
        int areaX = areaList_[1],
            areaY = areaList_[2],
            areaW = areaList_[3],
            areaH = areaList_[4],
            color = areaList_[5],
            unit = areaList_[6];
        int speed = areaList_[7];
        int totalSteps, drawSize;

        switch (mode) {
        case 0:
            if (active) {
                totalSteps = areaH / speed;
                drawSize = 0;
                if (in) drawSize = speed - stanum_ * unit;
                else    drawSize = stanum_ * unit;
                g.setClip(areaX, areaY, areaW, areaH);
                for (int i = 0; i < totalSteps; i++) {
                    fillSolidRect(g, areaX, areaY + i * speed, areaW, drawSize, color);
                }
                if (stanum_ * unit < speed) stanum_++;
                else { stanum_ = 0; active = false; }
            }
            break;
        case 1:
            if (active) {
                totalSteps = areaW / speed;
                drawSize = 0;
                if (in) drawSize = speed - stanum_ * unit;
                else    drawSize = stanum_ * unit;
                g.setClip(areaX, areaY, areaW, areaH);
                for (int i = 0; i < totalSteps; i++) {
                    fillSolidRect(g, areaX + i * speed, areaY, drawSize, areaH, color);
                }
                if (stanum_ * unit < speed) stanum_++;
                else { stanum_ = 0; active = false; }
            }
            break;
        case 2:
            if (active) {
                totalSteps = areaH / speed;
                drawSize = 0;
                if (in) {
                    int startPos = speed / 2;
                    g.setClip(areaX, areaY, areaW, areaH);
                    for (int i = 0; i < totalSteps; i++) {
                        drawSize = speed - (stanum_ - i) * unit;
                        fillSolidRect(g, 0, startPos + i * speed - drawSize / 2, areaW, drawSize, color);
                    }
                } else {
                    int startPos = areaH - speed / 2;
                    g.setClip(areaX, areaY, areaW, areaH);
                    for (int i = 0; i < totalSteps; i++) {
                        drawSize = (stanum_ - i) * unit;
                        fillSolidRect(g, 0, startPos - i * speed - drawSize / 2, areaW, drawSize, color);
                    }
                }
                if ((stanum_ - totalSteps) * unit < speed) stanum_++;
                else { stanum_ = 0; active = false; }
            }
            break;
        case 3:
            if (active) {
                totalSteps = areaW / speed;
                drawSize = 0;
                if (in) {
                    int startPos = speed / 2;
                    g.setClip(areaX, areaY, areaW, areaH);
                    for (int i = 0; i < totalSteps; i++) {
                        drawSize = speed - (stanum_ - i) * unit;
                        fillSolidRect(g, areaX + startPos + i * speed - drawSize / 2,
                                areaY, drawSize, areaH, color);
                    }
                } else {
                    int startPos = areaW - speed / 2;
                    g.setClip(areaX, areaY, areaW, areaH);
                    for (int i = 0; i < totalSteps; i++) {
                        drawSize = (stanum_ - i) * unit;
                        fillSolidRect(g, areaX + startPos - i * speed - drawSize / 2,
                                areaY, drawSize, areaH, color);
                    }
                }
                if ((stanum_ - totalSteps) * unit < speed) stanum_++;
                else { stanum_ = 0; active = false; }
            }
            break;
        case 4:
            if (active) {
                int tempI = areaW / speed;
                int trimX = -(tempI * speed - areaW) / 2;
                int tempJ = areaH / speed;
                int trimY = -(tempJ * speed - areaH) / 2;
                drawSize = 0;
                if (in) {
                    drawSize = speed - stanum_ * unit;
                    if (drawSize % 2 == 1) drawSize++;
                } else {
                    drawSize = stanum_ * unit / 2 << 1;
                }
                g.setClip(areaX, areaY, areaW, areaH);
                for (int i = 0; i < tempI + 1; i++) {
                    fillSolidRect(g, areaX + trimX + i * speed - drawSize / 2,
                            areaY, drawSize, areaH, color);
                }
                for (int i = 0; i < tempJ + 1; i++) {
                    fillSolidRect(g, areaX, areaY + trimY + i * speed - drawSize / 2,
                            areaW, drawSize, color);
                }
                if ((stanum_ - tempI) * unit < speed) stanum_++;
                else { stanum_ = 0; active = false; }
            }
            break;
        case 5:
            active = runTiles(g, areaX, areaY, areaW, areaH, 0, speed, unit, color, in, active);
            break;
        case 6:
            active = runTiles(g, areaX, areaY, areaW, areaH, 1, speed, unit, color, in, active);
            break;
        case 7:
            if (active) {
                int tempI = 0;
                int divisor = 255 / unit;
                if (in) tempI = divisor * (unit - stanum_);
                else    tempI = 255 - divisor * (unit - stanum_);
                if (tempI < 0) tempI = 0;
                if (tempI > 255) tempI = 255;
                g.setClip(areaX, areaY, areaW, areaH);
                fillRectAlpha(g, areaX, areaY, areaW, areaH, color | tempI << 24);
                if (tempI >= 255 || tempI <= 0) { stanum_ = 0; active = false; }
                else stanum_++;
            }
            break;
        case 8:
            if (active) {
                int tempI = 0;
                g.setClip(areaX, areaY, areaW, areaH);
                g.setColor(color);
                int radius = areaW / 2 + areaH / 2;
                tempI = stanum_ * unit;
                for (int i = 0; i < speed; i++) {
                    if (in) g.fillArc(areaX + (areaW / 2 - radius), areaY + (areaH / 2 - radius),
                                radius << 1, radius << 1, 90 + i * (360 / speed), 360 / speed - tempI);
                    else    g.fillArc(areaX + (areaW / 2 - radius), areaY + (areaH / 2 - radius),
                                radius << 1, radius << 1, 90 + i * (360 / speed) - tempI, tempI);
                }
                if (stanum_ * unit < 360 / speed + 360 % speed) stanum_++;
                else { stanum_ = 0; active = false; }
            }
            break;
        default:
            break;
        }
        return active;
    }

    private static boolean runTiles(Graphics g, int areaX, int areaY, int areaW, int areaH,
            int mode, int speed, int unit, int color, boolean in, boolean active) {
        if (active) {
            int tempI = areaW / speed + 1;
            int tempJ = areaH / speed + 1;
            if (mode == 0) { tempI = areaW / speed + 1; tempJ = areaH / speed + 1; }
            else if (mode == 1) { tempJ = areaW / speed + 1; tempI = areaH / speed + 1; }
            int tp1   = 0;
            g.setClip(areaX, areaY, areaW, areaH);
            if (in) {
                int tempH = speed / 2;
                for (int m = 0; m < tempI; m++) {
                    tp1 = speed - (stanum_ - m) * unit;
                    for (int n = 0; n < tempJ; n++) {
                        if (mode == 0)
                            fillSolidRect(g, areaX + tempH + m * speed - tp1 / 2,
                                            areaY + tempH + n * speed - tp1 / 2, tp1, tp1, color);
                        else if (mode == 1)
                            fillSolidRect(g, areaX + tempH + n * speed - tp1 / 2,
                                            areaY + tempH + m * speed - tp1 / 2, tp1, tp1, color);
                    }
                }
            } else {
                int tempH = areaW - speed / 2;
                int tempN = areaH - speed / 2;
                for (int m = 0; m < tempI; m++) {
                    tp1 = (stanum_ - m) * unit;
                    for (int n = 0; n < tempJ; n++) {
                        if (mode == 0)
                            fillSolidRect(g, areaX + tempH - m * speed - tp1 / 2,
                                            areaY + tempN - n * speed - tp1 / 2, tp1, tp1, color);
                        else if (mode == 1)
                            fillSolidRect(g, areaX + tempH - n * speed - tp1 / 2,
                                            areaY + tempN - m * speed - tp1 / 2, tp1, tp1, color);
                    }
                }
            }
            if ((stanum_ - tempI) * unit >= speed && (stanum_ - tempJ) * unit >= speed) {
                stanum_ = 0; active = false;
            } else stanum_++;
        }
        return active;
    }

    private static void fillSolidRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color); g.fillRect(x, y, w, h);
    }
}
