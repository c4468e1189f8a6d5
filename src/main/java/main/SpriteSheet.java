/*
 * Holds one sprite sheet: an image, a table of source rectangles, frames made of placed rectangle
 * parts, and animations listing frames. load fills every table from a stream of shorts and must
 * run before getFrame or drawFrame. drawFrame composes a frame by clipping and drawing each part
 * with mirroring or rotation onto the shared graphics. The sheet also keeps a fixed ring of 15
 * on-screen effect slots that addEffect fills and clearEffects empties.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    Image image;
    int type;
    private short rects[];
    short frameBoxes[];
    private short frameParts[][];
    short animFrames[][];
    short animLengths[];
    short animMotion[];
    int slowIconFrame;
    int blinkCounter;
    /**
     * Each slot holds x, y, a counter, an amount, a second counter and an active flag at index 5.
     */
    int effects[][] = new int[15][6];
    int effectIndex;

    public SpriteSheet()
    {
        slowIconFrame = 0;
        blinkCounter = 0;
        effectIndex = 0;
        type = -1;
    }

    /**
     * The id is kept only when the stream's leading type short is 0. The layout is rectangles (4
     * shorts each), then frames, then animations. Each frame has 4 shorts per part plus 8 box
     * shorts. Each animation has 2 shorts per step plus 4 motion shorts.
     */
    public final void load(DataInputStream in, int id)
        throws IOException
    {
        type = id;
        short fileType;
        if((fileType = in.readShort()) != 0)
            type = fileType;

        rects = new short[in.readShort() << 2];
        for(int i = 0; i < rects.length; i++)
            rects[i] = in.readShort();

        short frameCount = in.readShort();
        frameBoxes = new short[frameCount << 3];
        frameParts = new short[frameCount][];
        for(int i = 0; i < frameCount; i++)
        {
            short partCount = in.readShort();
            frameParts[i] = new short[partCount << 2];
            for(int p = 0; p < frameParts[i].length; p++)
                frameParts[i][p] = in.readShort();

            for(int g = 0; g < 8; g++)
                frameBoxes[(i << 3) + g] = in.readShort();

        }

        short animCount = in.readShort();
        animLengths = new short[animCount];
        animFrames = new short[animCount][];
        animMotion = new short[animCount << 2];
        for(int k = 0; k < animCount; k++)
        {
            short animLength = in.readShort();
            animLengths[k] = animLength;
            animFrames[k] = new short[animLength << 1];
            for(int p = 0; p < animFrames[k].length; p++)
                animFrames[k][p] = in.readShort();

            for(int q = 0; q < 4; q++)
                animMotion[(k << 2) + q] = in.readShort();

        }

    }

    /**
     * Returns the frame index stored at an animation step, or -1 when the animation or step is out
     * of range.
     */
    public final int getFrame(int animIndex, int part)
    {
        if(animIndex < 0 || animIndex >= animLengths.length)
            return -1;
        if(part < 0 || part >= animLengths[animIndex])
            return -1;
        return animFrames[animIndex][part << 1];
    }

    public final void drawFrame(int drawX, int drawY, boolean flipX, boolean flipY, int frameIndex)
    {
        short parts[] = frameParts[frameIndex];
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int n = 0;
        // Each part takes 4 shorts: rectangle index, transform, x offset and y offset.
        while(n < parts.length)
        {
            int idx = parts[n] << 2;
            int transform = parts[n + 1];
            int sx = rects[idx];
            int sy = rects[idx + 1];
            int sw = rects[idx + 2];
            int sh = rects[idx + 3];
            // Source rectangles are clamped to the image; for example, sx 100 and sw 50 on a
            // 120-wide image give sw 20. Parts left empty are skipped.
            if(sx + sw > imgW)
                sw = imgW - sx;
            if(sy + sh > imgH)
                sh = imgH - sy;
            if(sw <= 0 || sh <= 0)
            {
                n += 4;
            } else
            {
                int dx = drawX;
                int dy = drawY;
                // Flipping mirrors the part's offset around the anchor and toggles the matching
                // mirror bit of the transform.
                if(flipX)
                {
                    dx -= parts[n + 2];
                    transform ^= 1;
                } else
                {
                    dx += parts[n + 2];
                }
                if(flipY)
                {
                    dy -= parts[n + 3];
                    transform ^= 2;
                } else
                {
                    dy += parts[n + 3];
                }
                int outW;
                int outH;
                // Bit 4 swaps width and height on screen. The anchor shifts so the rotated or
                // mirrored part still covers its placed rectangle.
                if((transform & 4) != 0)
                {
                    if((transform & 1) == 0)
                        dx -= sh;
                    if((transform & 2) != 0)
                        dy -= sw;
                    outW = sh;
                    outH = sw;
                } else
                {
                    if((transform & 1) != 0)
                        dx -= sw;
                    if((transform & 2) != 0)
                        dy -= sh;
                    outW = sw;
                    outH = sh;
                }
                // Maps the source rectangle into the transformed image's coordinates. For case 1
                // on a 128-wide image, sx 10 and sw 20 become 98. Values outside 1..7 fall back to
                // an untransformed draw.
                switch(transform)
                {
                case 1:
                    sx = imgW - sx - sw;
                    break;

                case 2:
                    sy = imgH - sy - sh;
                    break;

                case 3:
                    sx = imgW - sx - sw;
                    sy = imgH - sy - sh;
                    break;

                case 4:
                    int tmp = sx;
                    sx = imgH - sy - sh;
                    sy = tmp;
                    break;

                case 5:
                    int tmp1 = sx;
                    sx = sy;
                    sy = tmp1;
                    break;

                case 6:
                    int tmp2 = sx;
                    sx = imgH - sy - sh;
                    sy = imgW - tmp2 - sw;
                    break;

                case 7:
                    int tmp3 = sx;
                    sx = sy;
                    sy = imgW - tmp3 - sw;
                    break;

                default:
                    transform = 0;
                    break;
                }
                // Only vertical culling against the 320-row screen is done; the clip is cut to the
                // visible rows.
                if(dy + outH >= 0 && dy < 320)
                {
                    if(dy < 0)
                    {
                        GameState.graphics.setClip(dx, 0, outW, outH + dy);
                        GameState.graphics.clipRect(dx, 0, outW, outH + dy);
                    } else
                    if(dy + outH > 320)
                    {
                        GameState.graphics.setClip(dx, dy, outW, 320 - dy);
                        GameState.graphics.clipRect(dx, dy, outW, 320 - dy);
                    } else
                    {
                        GameState.graphics.setClip(dx, dy, outW, outH);
                        GameState.graphics.clipRect(dx, dy, outW, outH);
                    }
                    // The image is placed so the clipped window shows just the source rectangle at
                    // (dx, dy).
                    if(transform == 0)
                        GameState.graphics.drawImage(image, dx - sx, dy - sy, 20);
                    else
                        app.game.ScreenTransition.drawImageTransformed(GameState.graphics, image, dx - sx, dy - sy, transform);
                }
                n += 4;
            }
        }
    }

    /**
     * Effects whose point lies more than 60 pixels outside the view are dropped; with viewX 0, x
     * 300 is kept and x 301 is not. The stored y is raised by 6.
     */
    final void addEffect(int wx, int wy, int amount, boolean flag)
    {
        // Skip effects more than 60 pixels outside the visible area
        if(wx - 60 > GameState.viewX + 240 || wx + 60 < GameState.viewX || wy - 60 > GameState.viewY + 320 || wy + 60 < GameState.viewY)
            return;
        if(effectIndex >= effects.length)
            effectIndex = 0;
        // An occupied slot at the cursor drops the new effect without advancing the cursor.
        if(effects[effectIndex][5] == 0)
        {
            effects[effectIndex][0] = wx;
            effects[effectIndex][1] = wy - 6;
            effects[effectIndex][2] = 0;
            effects[effectIndex][3] = amount;
            effects[effectIndex][4] = 0;
            effects[effectIndex][5] = 1;
            effectIndex++;
        }
    }

    /**
     * Clears every active flag and rewinds the cursor so the next effect goes to slot 0.
     */
    final void clearEffects()
    {
        for(int i = 0; i < effects.length; i++)
        {
            effects[i][5] = 0;
            effectIndex = 0;
        }

    }
}
