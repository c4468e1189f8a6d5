package app.game;

import javax.microedition.lcdui.Font;

// The font that every text of the game is drawn with, and its measures.
public interface FontSource {
    /**
     * Interface fields are static and final, so the font and its measures are fixed at first use.
     */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    int lineHeight = font.getHeight();
    // Width of one character
    int fontWidth = font.charWidth('\u8fdb');
    // Text margin of the message box
    int padding = 16;
}
