/*
 * Draws a two-option prompt box and a paged information text on the shared game canvas, and
 * returns the player's choice through repeated per-frame calls. confirm and choose are meant to be
 * called once per frame. Each call redraws the box and reads input. Each returns 0 while no choice
 * has been made, 1 for the first option and 2 for the second option (or, in confirm, a cancel
 * press). The highlighted option is kept in one instance field shared by both methods. drawInfo
 * and stopShake are static and only touch the shared state and text pager.
 */
package main;

public final class ChoiceDialog
{
    /**
     * Index of the highlighted option, 0 or 1; every path that returns a final answer resets it to
     * 0, so the next prompt opens on the first option.
     */
    private int selected = 0;

    // Triples of x offset, y offset and frame index, looked up by drawSprite
    private final int[] spriteData = {
        0, 71, 0, 0, 283, 1, 1, 0, 2, 54, 77, 3, 51, 77, 4, 20, 238, 5, 20, 238, 6, 1, 65, 7, 1, 65, 8,
        1, 65, 9, 1, 65, 10, 21, 78, 11, 89, 86, 12, 89, 86, 13, 89, 86, 14, 89, 86, 15, 89, 86, 16, 89, 86,
        17, 89, 86, 18, 89, 86, 19, 89, 86, 20, 89, 86, 21, 89, 86, 22, 89, 86, 23, 89, 86, 24, 89, 86, 25,
        89, 86, 26, 89, 86, 27, 0, 80, 28, 0, 114, 31, 0, 80, 58, 0, 80, 59, 3, 112, 32, 3, 112, 33, 3, 112,
        34, 3, 112, 35, 3, 112, 36, 3, 112, 37, 3, 112, 38, 3, 112, 39, 3, 112, 40, 3, 112, 41, 3, 112, 42,
        3, 112, 43, -5, 112, 44, -5, 112, 45, -5, 112, 46, -5, 112, 47, -5, 112, 48, -5, 112, 49, -5, 112,
        50, -5, 112, 51, -5, 112, 52, -5, 112, 53, -5, 112, 54, -5, 112, 55, -5, 112, 56, -5, 112, 57, 0, 0,
        60, 16, -16, 38, 16, -16, 39, 16, -16, 40, 16, -16, 41, 16, -16, 42, 16, -16, 43, 142, 4, 29, 142,
        25, 30, 16, -16, 38, 16, -16, 51, 16, -16, 52, 16, -16, 53, 16, -16, 54, 16, -16, 55, 16, -16, 56,
        16, -16, 57, 0, 0, 61, 0, 0, 62, 0, 0, 63, 0, 0, 64, 0, 0, 65, 0, 0, 66, 0, 0, 67, 0, 0, 68, 0, 0, 69,
        0, 0, 70, 0, 0, 71, 0, 0, 72, 0, 0, 73, 0, 0, 74, 0, 0, 75, 0, 0, 76, 1, 65, 77, 0, 0, 78, 0, 0, 79,
        0, 0, 80, 167, 236, 81, 1, 65, 82, 60, 260, 83, 31, 64, 84, 39, 70, 44, 39, 70, 45, 39, 70, 46, 39,
        70, 47, 39, 70, 48, 39, 70, 49, 39, 70, 50, 0, 0, 30, 1, 65, 85, 1, 65, 86, 0, 0, 88, 0, 0, 87, 0,
        0, 89, 0, 0, 90, 0, 0, 91, 0, 0, 92, 0, 0, 93, 0, 0, 94, 0, 0, 95, 0, 0, 96, 0, 0, 97, 0, 0, 98, 0,
        0, 99, 0, 0, 100, 0, 50, 101, 0, 50, 102, 219, 50, 103, 219, 50, 104
    };

    static
    {
        new Bootstrap();
    }

    /**
     * Reads the triple at frame*3; for example, frame 1 reads entries 3..5 and draws sprite frame
     * 1 offset by (0, 283) from (x, y).
     */
    final void drawSprite(int x, int y, int frame)
    {
        GameState.hudSprites.drawFrame(x + spriteData[frame * 3], y + spriteData[frame * 3 + 1], false, false, spriteData[frame * 3 + 2]);
    }

    /**
     * Keeps only the parity of both shake counters and zeroes the shake amount, so shaking stops
     * at once.
     */
    static void stopShake(int i, int j)
    {
        GameState.shakeTicksX %= 2;
        GameState.shakeTicksY %= 2;
        GameState.shakeAmount = 0;
    }

    public final int confirm(String text, String yesStr, String noStr)
    {
        // Three nested framed boxes build the border and the title strip where the question text
        // is paged.
        app.game.ScreenTransition.fillFramedRect(GameState.graphics, 32, 129, 176, 62, 3539459, 16737792);
        app.game.ScreenTransition.fillFramedRect(GameState.graphics, 35, 132, 170, 56, 16737792, 13382400);
        app.game.ScreenTransition.fillFramedRect(GameState.graphics, 37, 134, 166, 24, 13382400, 16777215);
        // Because >> binds looser than + and -, the whole sum is halved. With fontWidth 12 the
        // text starts at (240 - 162 + 4) >> 1 = 41.
        app.game.TextPager.drawPaged(GameState.graphics, text, 6236679, 240 - (174 - app.game.FontSource.fontWidth) + 4 >> 1, 134 + (24 - app.game.FontSource.lineHeight >> 1), 176 - app.game.FontSource.fontWidth, app.game.FontSource.lineHeight);

        // Only the selected button gets a filled highlight; the labels are drawn over it next.
        if(selected == 0)
            app.game.ScreenTransition.fillFramedRect(GameState.graphics, 40, 159, 54, 25, 6236679, 8379046);
        else
        if(selected == 1)
            app.game.ScreenTransition.fillFramedRect(GameState.graphics, 147, 159, 54, 25, 6236679, 8379046);

        // Each label is centred in its 54x25 button; a label 30 pixels wide starts at 40 + (24 >>
        // 1) = 52.
        app.game.TextPager.drawOutlinedText(GameState.graphics, yesStr, 40 + (54 - app.game.FontSource.font.stringWidth(yesStr) >> 1), 159 + (25 - app.game.FontSource.lineHeight >> 1), 16776967, 4600143, 20);
        app.game.TextPager.drawOutlinedText(GameState.graphics, noStr, 147 + (54 - app.game.FontSource.font.stringWidth(noStr) >> 1), 159 + (25 - app.game.FontSource.lineHeight >> 1), 16776967, 4600143, 20);

        // Turns the question to its next page once the current page is fully shown and the key
        // timer allows it.
        if(app.game.TextPager.isPageComplete() && app.game.KeyTimer.isReady(10))
            app.game.TextPager.nextPage();
        // Resetting the pager before returning keeps the next paged text from starting mid-way
        // through this one.
        if(GameScreen.isPressed(49184))
        {
            app.game.TextPager.reset(false);
            if(selected == 0)
            {
                selected = 0;
                return 1;
            } else
            {
                selected = 0;
                return 2;
            }
        }
        
        // Mask 65536 cancels outright and reports the second option whatever is highlighted.
        if(GameScreen.isPressed(65536))
        {
            app.game.TextPager.reset(false);
            selected = 0;
            return 2;
        }
        
        // Direction keys set the highlight directly rather than stepping it.
        if(GameScreen.isPressed(4112))
            selected = 0;
        else
        if(GameScreen.isPressed(8256))
            selected = 1;
        return 0;
    }

    /**
     * Same contract as confirm but without question text; the direction keys step the highlight,
     * clamped to 0..1.
     */
    public final int choose(String yesStr, String noStr)
    {
        app.game.ScreenTransition.fillFramedRect(GameState.graphics, 38, 139, 164, 42, 3539459, 16737792);
        app.game.ScreenTransition.fillFramedRect(GameState.graphics, 41, 142, 158, 36, 16737792, 13382400);
        if(selected == 0)
            app.game.ScreenTransition.fillFramedRect(GameState.graphics, 46, 149, 46, 25, 6236679, 8379046);
        else
        if(selected == 1)
            app.game.ScreenTransition.fillFramedRect(GameState.graphics, 138, 149, 46, 25, 6236679, 8379046);
        app.game.TextPager.drawOutlinedText(GameState.graphics, yesStr, 46 + (46 - app.game.FontSource.font.stringWidth(yesStr) >> 1), 149 + (25 - app.game.FontSource.lineHeight >> 1), 16776967, 4600143, 20);
        app.game.TextPager.drawOutlinedText(GameState.graphics, noStr, 138 + (46 - app.game.FontSource.font.stringWidth(noStr) >> 1), 149 + (25 - app.game.FontSource.lineHeight >> 1), 16776967, 4600143, 20);
        // If the highlight were outside 0..1, neither branch returns and the prompt stays open
        // with result 0.
        if(GameScreen.isPressed(49184))
        {
            app.game.TextPager.reset(false);
            if(selected == 0)
            {
                selected = 0;
                return 1;
            } else
            if(selected == 1)
            {
                selected = 0;
                return 2;
            }
        } else
        if(GameScreen.isPressed(4112))
        {
            if(selected > 0)
                selected--;
        } else
        if(GameScreen.isPressed(8256) && selected < 1)
            selected++;
        return 0;
    }

    /**
     * The text area height is the largest whole number of lines fitting in height - 6, centred
     * vertically. With height 60 and lineHeight 16, that is 3 lines (48 pixels), starting at y +
     * 6. One glyph's width is held back from the text width.
     */
    public static void drawInfo(String text, int width, int height, int y)
    {
        // The clip is widened first because drawFrame leaves it set to the last sprite part drawn.
        app.game.ScreenTransition.setFullClip(GameState.graphics);
        app.game.TextPager.drawPaged(GameState.graphics, text, 0, 240 - (width - 2 - app.game.FontSource.font.stringWidth("\u8fdb")) + 4 >> 1, y + (height - app.game.FontSource.lineHeight * ((height - 6) / app.game.FontSource.lineHeight) >> 1), width - app.game.FontSource.font.stringWidth("\u8fdb"), app.game.FontSource.lineHeight * ((height - 6) / app.game.FontSource.lineHeight));
        if(app.game.TextPager.isPageComplete() && app.game.KeyTimer.isReady(16))
            app.game.TextPager.nextPage();
    }

}
