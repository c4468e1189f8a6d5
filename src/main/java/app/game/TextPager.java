/*
 * Lays text out into screen-sized pages and reveals it one character per draw call; it also draws
 * outlined labels, a footer and a paged list on a 240 by 320 screen. On first use, drawPaged wraps
 * the text with wrapText and caches the pages in static state. It then draws the current page with
 * a typewriter effect driven by charsShown and linesShown. advance, nextPage and showAllLines move
 * that state forward on input, and reset drops the cached pages so the next drawPaged lays out new
 * text. The list helpers keep their own page number: drawList reads it, and prevListPage,
 * nextListPage and resetListPage change it.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPager {

    private static boolean initialized = false;
    /**
     * Laid-out pages, each an array of lines. Null means the next drawPaged must lay out its text.
     */
    private static String[][] pages;
    /**
     * Characters of line linesShown drawn so far; lines before it are drawn whole.
     */
    private static int charsShown;
    private static byte linesShown;
    private static byte pageIndex;
    private static boolean needsLayout;

    private static int listPage = 0;
    /**
     * Page count from the most recent drawList, which bounds nextListPage.
     */
    private static int listPageCount;

    public static void drawPaged(Graphics g, String text, int color, int x, int y, int maxWidth, int maxHeight) {
        // The text argument is read only here, so a different text appears only after reset has
        // cleared pages.
        if (pages == null) {
            String[] lines = wrapText(text, FontSource.font, maxWidth);
            // Example: a 100-pixel box with 16-pixel lines holds 6 lines per page.
            int linesPerPage = maxHeight / FontSource.lineHeight;
            int pageCount = 0;
            int lineCount = 0;

            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals("下一页")) {
                    if (lineCount == 0) {
                        continue;
                    }
                } else {
                    lineCount++;
                    if (lineCount % linesPerPage != 0 && i != lines.length - 1) {
                        continue;
                    }
                }
                pageCount++;
                lineCount = 0;
            }

            // Guarantees at least one page slot.
            if (pageCount == 0) {
                pageCount = 1;
            }

            Vector lineBuffer = new Vector();
            String[][] paged = new String[pageCount][];

            int pageIdx = 0;
            lineCount = 0;

            // The second pass repeats the same closing rules, so it fills exactly the pageCount
            // slots counted above.
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals("下一页")) {
                    if (lineCount == 0) {
                        continue;
                    }
                } else {
                    lineCount++;
                    lineBuffer.addElement(lines[i]);
                    if (lineCount % linesPerPage != 0 && i != lines.length - 1) {
                        continue;
                    }
                }

                paged[pageIdx] = new String[lineBuffer.size()];
                lineBuffer.copyInto(paged[pageIdx]);
                lineBuffer.removeAllElements();
                pageIdx++;
                lineCount = 0;
            }

            System.gc();
            pages = paged;
            pageIndex = 0;
            linesShown = 0;
            charsShown = 0;

            // When needsLayout is set, the first page appears complete instead of typing out.
            if (needsLayout) {
                showAllLines();
            }
            needsLayout = false;
        }

        int charsToShow = charsShown;
        g.setFont(FontSource.font);
        g.setColor(color);

        // Lines before linesShown are drawn in full; anchor 20 is TOP|LEFT.
        for (int i = 0; i < pages[pageIndex].length; i++) {
            if (i < linesShown) {
                g.drawString(pages[pageIndex][i], x, y + FontSource.lineHeight * i, 20);
            }
        }

        // Draw partial line
        if (linesShown < pages[pageIndex].length) {
            // Then the partly revealed line is drawn.
            if (charsToShow > 0) {
                g.drawSubstring(pages[pageIndex][linesShown], 0, charsToShow, x, y + FontSource.lineHeight * linesShown, 20);
            }
            if (charsToShow < pages[pageIndex][linesShown].length()) {
                // Each call reveals one more character; once the whole line is shown, the next
                // call moves to the following line and resets charsShown to 0. Example: a
                // 10-character line takes 11 calls before linesShown advances.
                charsShown++;
            } else {
                charsShown = 0;
                linesShown++;
            }
        }
    }

    public static void showAllLines() {
        // Marks every line of the current page as shown, which ends the typing effect for that
        // page.
        linesShown = (byte) pages[pageIndex].length;
    }

    public static boolean isPageComplete() {
        return linesShown >= pages[pageIndex].length;
    }

    /**
     * On the last page, returns false and leaves the state unchanged.
     */
    public static boolean nextPage() {
        if (pageIndex < pages.length - 1) {
            pageIndex++;
            charsShown = 0;
            linesShown = 0;
            return true;
        }
        return false;
    }

    public static void reset(boolean flag) {
        pages = null;
        needsLayout = false;
    }

    /**
     * Handles one input step. It completes a page that is still typing out, or else moves to the
     * next page. After the last page it clears the pages and returns true, which is its only true
     * result.
     */
    public static boolean advance() {
        if (isPageComplete()) {
            if (!nextPage()) {
                reset(false);
                return true;
            }
            return false;
        }
        showAllLines();
        return false;
    }

    /**
     * Consumes text from the front. pos scans the current line, and each break emits the text
     * before pos, removes it from text and restarts the width count. Null text gives null.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return null;
        }

        // Raises maxWidth to at least the width of one wide character, so a line can hold one.
        maxWidth = maxWidth < font.charWidth('哈') ? font.charWidth('哈') : maxWidth;
        int lineWidth = 0;
        int pos = 0;
        StringBuffer sb;
        Vector result = new Vector();

        while (text.length() > pos) {
            char ch = text.charAt(pos);
            switch (ch) {
                case '\n':
                    // A newline emits the line and drops the newline itself.
                    result.addElement(text.substring(0, pos));
                    text = text.substring(pos + 1);
                    pos = lineWidth = 0;
                    break;
                case '\f':
                    sb = new StringBuffer(text);
                    sb.deleteCharAt(pos);
                    text = sb.toString();
                    // The form feed is removed and pos stays put. The marker is added before the
                    // line being built, so the page break falls ahead of the line that held the
                    // form feed.
                    result.addElement("下一页");
                    break;
                case '\r':
                    sb = new StringBuffer(text);
                    sb.deleteCharAt(pos);
                    text = sb.toString();
                    break;
                case '\b':
                    sb = new StringBuffer(text);
                    sb.deleteCharAt(pos);
                    text = sb.toString();
                    break;
                case '\t':
                    sb = new StringBuffer(text);
                    sb.deleteCharAt(pos);
                    // A tab becomes two ideographic spaces, which are then measured like any other
                    // character.
                    sb.insert(pos, "　　");
                    text = sb.toString();
                    break;
                default:
                    // Breaks before the character that would overflow. Example: with maxWidth 100
                    // and 12-pixel glyphs, 8 characters use 96 pixels, and the ninth (108) starts
                    // a new line.
                    if (lineWidth + font.charWidth(ch) > maxWidth) {
                        result.addElement(text.substring(0, pos));
                        text = text.substring(pos);
                        pos = lineWidth = 0;
                    } else {
                        // '&' and '^' stay in the line but add no width.
                        if (ch != '&' && ch != '^') {
                            lineWidth += font.charWidth(ch);
                        }
                        pos++;
                    }
                    break;
            }
        }

        // The remainder becomes the last line, which may be empty after a trailing newline, so the
        // result always has at least one element.
        result.addElement(text);
        String[] arr = new String[result.size()];
        result.copyInto(arr);
        return arr;
    }

    public static void drawOutlined(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        // An x of -1 centers the text on the 240-pixel-wide screen.
        if (x == -1) {
            x = (240 - FontSource.font.stringWidth(text)) / 2;
        }

        g.setFont(FontSource.font);
        // Resets the clip to the full screen so an earlier clip cannot cut the label.
        g.setClip(0, 0, 240, 320);

        // A negative outlineColor skips the outline. Otherwise, four copies shifted one pixel
        // left, right, up and down form the border, and the fill is drawn on top.
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, 20);
            g.drawString(text, x - 1, y, 20);
            g.drawString(text, x, y + 1, 20);
            g.drawString(text, x, y - 1, 20);
        }

        g.setColor(fillColor);
        g.drawString(text, x, y, 20);
    }

    /**
     * Draws the outline the same way as drawOutlined, but always draws it and never centers.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        g.setFont(FontSource.font);
        g.setClip(0, 0, 240, 320);

        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.drawString(text, x, y - 1, 20);

        g.setColor(fillColor);
        g.drawString(text, x, y, 20);
    }

    public static void drawFooter(Graphics g, String leftText, String rightText) {
        if (leftText != null) {
            // The left label sits 3 pixels from the left edge on the bottom text row.
            drawOutlined(g, leftText, 3, 320 - FontSource.lineHeight, 15597476, 6362880, 20);
        }
        // The right label is right-aligned with a 2-pixel margin.
        drawOutlined(g, rightText, 240 - FontSource.font.stringWidth(rightText) - 2, 320 - FontSource.lineHeight, 15597476, 6362880, 20);
    }

    public static void drawList(Graphics g, String[] items, int unused, int x, int y, Image listBg, Image scrollBg) {
        // Example: with 16-pixel lines, 241 / 18 = 13, minus 1 gives 12 items per page.
        int itemsPerPage = (241 / (FontSource.lineHeight + 2) - 1);
        // Ceiling division: 25 items at 12 per page give 3 pages.
        listPageCount = items.length % itemsPerPage == 0
                ? items.length / itemsPerPage
                : items.length / itemsPerPage + 1;

        // The last page shows only the remainder, 25 - 24 = 1 item in that example.
        int itemsThisPage = (listPage + 1) * itemsPerPage >= items.length
                ? items.length - itemsPerPage * listPage
                : itemsPerPage;

        ScreenTransition.fillScreen(g, 0);
        g.setFont(FontSource.font);

        for (int i = 0; i < itemsThisPage; i++) {
            g.setColor(16769321);
            // Anchor 17 is TOP|HCENTER, which centers each item at x 120; rows start at y 39 and
            // are lineHeight + 2 apart.
            g.drawString(items[i + listPage * itemsPerPage], 120, 39 + i * (FontSource.lineHeight + 2), 17);
        }
        // The footer shows the 1-based page number and the page count.
        drawFooter(g, (listPage + 1) + "/" + listPageCount, "Назад");
    }

    public static void prevListPage() {
        if (listPage > 0) {
            listPage--;
        }
    }

    public static void nextListPage() {
        if (listPage < listPageCount - 1) {
            listPage++;
        }
    }

    /**
     * Call before showing a new list, since listPage persists between drawList calls.
     */
    public static void resetListPage() {
        listPage = 0;
    }
}
