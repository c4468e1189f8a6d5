/*
 * Loads a two-layer tile map and draws the part of it under a camera onto a 240 by 320 screen.
 * loadMap reads the grid size, tile size and cell bytes, and loadImages loads the tileset images.
 * When initialized is false, draw renders tile by tile straight to the screen. Otherwise it uses
 * an off-screen buffer that wraps in both directions: redrawTiles repaints only the columns and
 * rows that scroll into view, and the visible window is copied out in up to four pieces.
 * initBuffer sizes that buffer from the tile size set by loadMap and only acts while initialized
 * is true; loadImages clears initialized.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Slots 0 and 1 hold the two tilesets; slot 2 is an optional full image drawn behind the tiles
     * in the direct path.
     */
    private static Image[] layerImages = new Image[3];

    /**
     * Two bytes per cell for each of two layers. The first half of the array is drawn on top, and
     * the half starting at layerOffset is drawn underneath.
     */
    private static byte[] tileData;

    public static int tileWidth = 16;
    public static int tileHeight = 16;

    public static boolean dirty = false;

    public static int mapWidth;
    public static int mapHeight;

    private static int layerOffset;
    /**
     * Tiles per row of tilesets 0 and 1, used to turn a tile number into a source position.
     */
    private static int[] tilesPerRow = new int[2];

    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * lastX0, lastX1, lastY0 and lastY1 hold the column and row range in the buffer after the last
     * draw; comparing them with the new range shows what scrolled in.
     */
    private static int lastX0;
    private static int lastX1;
    private static int lastY0;
    private static int lastY1;
    /**
     * When true, the next buffered draw repaints the whole window and then clears this flag.
     */
    public static boolean redrawAll = true;

    public static boolean initialized = false;

    /**
     * Source position of the tile being drawn. It is shared with computeFlip, which rewrites it
     * for mirrored tiles.
     */
    private static int tileOffsetX;
    private static int tileOffsetY;

    /**
     * Does nothing while initialized is false. Call it after loadMap so the tile size is known.
     */
    public static void initBuffer() {
        if (initialized) {
            // Screen size plus two tiles each way, rounded down to a multiple of the tile size;
            // the mask rounds correctly only for power-of-two tile sizes. With 16-pixel tiles this
            // gives 240 + 32 = 272 and 320 + 32 = 352.
            bufferWidth = 240 + (tileWidth << 1);
            bufferWidth &= ~(tileWidth - 1);
            bufferHeight = 320 + (tileHeight << 1);
            bufferHeight &= ~(tileHeight - 1);
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    public static void loadImages(String bg, String main, String overlay, boolean flag) {
        // Sends draw back to the direct path until initialized is set again.
        initialized = false;

        if (bg != null) {
            // A null name keeps whatever image is already in that slot.
            layerImages[0] = ResourceLoader.loadImage(bg);
        }
        if (main != null) {
            layerImages[1] = ResourceLoader.loadImage(main);
        }
        if (overlay != null) {
            layerImages[2] = ResourceLoader.loadImage(overlay);
        }
        // Slots 0 and 1 must hold images at this point, since their widths are read.
        tilesPerRow[0] = layerImages[0].getWidth() / tileWidth;
        tilesPerRow[1] = layerImages[1].getWidth() / tileWidth;
        dirty = false;
    }

    public static int loadMap(String path) {
        InputStream is = null;

        try {
            is = "a".getClass().getResourceAsStream(path);
            // The header is four big-endian unsigned shorts: map width and height in cells, then
            // tile width and height in pixels.
            mapWidth = ResourceLoader.readUnsignedShort(is);
            mapHeight = ResourceLoader.readUnsignedShort(is);
            tileWidth = ResourceLoader.readUnsignedShort(is);
            tileHeight = ResourceLoader.readUnsignedShort(is);

            // Two bytes per cell and two layers
            int dataSize = (mapWidth * mapHeight) << 1;
            // Example: a 20 by 15 map gives dataSize 600 and totalSize 1200. The first 600 bytes
            // are the top layer and the rest the lower one.
            int totalSize = dataSize << 1;
            layerOffset = dataSize;
            tileData = new byte[totalSize];
            // Returns the header's 8 bytes plus the cell bytes read, which is 1208 for a complete
            // 20 by 15 map. A short file gives less, and an exception gives -1.
            int bytesRead = 8 + ResourceLoader.readBytes(is, tileData, 0, totalSize);

            return bytesRead;
        } catch (Exception e) {
            System.out.println("Map_err");
            return -1;
        } finally {
            try {
                // This also runs when the resource was not found, and its exception is swallowed.
                is.close();
            } catch (Exception e) {
            }
        }
    }

    public static void draw(int cameraX, int cameraY, Graphics g) {
        if (!initialized) {
            // In the direct path nothing is drawn until both tilesets exist.
            if (layerImages[0] == null || layerImages[1] == null) {
                return;
            }

            ScreenTransition.fillScreen(g, 0);

            int startCol = cameraX / tileWidth;
            // The inclusive range covers the screen width plus one partly visible column.
            int endCol = startCol + 240 / tileWidth;
            int startRow = cameraY / tileHeight;
            int endRow = startRow + 320 / tileHeight;

            if (layerImages[2] != null) {
                // The overlay image goes down first, so the tiles cover it.
                g.drawImage(layerImages[2], 0, 0, 20);
            }

            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    int tileIdx;
                    if ((tileIdx = tileIndex(col, row)) == -1) {
                        continue;
                    }
                    int screenX = col * tileWidth - cameraX;
                    int screenY = row * tileHeight - cameraY;

                    // Clipping to the cell lets the whole tileset be drawn at an offset, so only
                    // the wanted tile shows.
                    g.setClip(screenX, screenY, tileWidth, tileHeight);

                    // Layer 0 reads the second half of tileData with tileset 1. Layer 1 reads the
                    // first half with tileset 0 and is drawn on top.
                    for (byte layer = 0; layer <= 1; layer++) {
                        int layerBase = 0;
                        if (layer < 1) {
                            layerBase = layerOffset;
                        }
                        // A byte of -1 marks that layer of the cell as empty.
                        if (tileData[tileIdx + layerBase + 1] == -1) {
                            continue;
                        }
                        int lo = tileData[tileIdx + layerBase];
                        if (lo == -1) {
                            continue;
                        }

                        int src = (layer == 1 ? tilesPerRow[0] : tilesPerRow[1]);
                        // The tile number is the second byte plus bit 0 of the first byte as bit
                        // 8, allowing up to 512 tiles. Example: a second byte of 5 and a first
                        // byte of 65 give 261; with 16 tiles per row and 16-pixel tiles, the
                        // source is x 80, y 256, and bit 6 of 65 selects mirroring.
                        int tileIndex = (tileData[tileIdx + layerBase + 1] & 255) + ((lo & 1) << 8);
                        int srcY = tileIndex / src * tileHeight;
                        int srcX = tileIndex % src * tileWidth;
                        tileOffsetX = srcX;
                        tileOffsetY = srcY;

                        if (layer > 0) {
                            // If bits 6 and 7 (mask 192) are both clear, the tile is not mirrored
                            // and is drawn directly.
                            if ((lo & 192) == 0) {
                                g.drawImage(layerImages[0], screenX - srcX, screenY - srcY, 20);
                            } else {
                                // computeFlip also rewrites tileOffsetX and tileOffsetY to the
                                // tile's position in the mirrored image, which is why they are
                                // used here instead of srcX and srcY.
                                int orientation = computeFlip(lo, layerImages[0].getWidth(), layerImages[0].getHeight());
                                ScreenTransition.drawImageTransformed(g, layerImages[0], screenX - tileOffsetX, screenY - tileOffsetY, orientation);
                            }
                        } else if ((lo & 192) == 0) {
                            g.drawImage(layerImages[1], screenX - srcX, screenY - srcY, 20);
                        } else {
                            int orientation = computeFlip(lo, layerImages[1].getWidth(), layerImages[1].getHeight());
                            ScreenTransition.drawImageTransformed(g, layerImages[1], screenX - tileOffsetX, screenY - tileOffsetY, orientation);
                        }
                    }
                }
            }
            return;
        }

        int startCol = cameraX / tileWidth;
        // The buffered range is one column and one row wider than the direct path's. With 16-pixel
        // tiles, 17 columns and 22 rows fill exactly the 272 by 352 buffer.
        int endCol = startCol + 240 / tileWidth + 1;
        int startRow = cameraY / tileHeight;
        int endRow = startRow + 320 / tileHeight + 1;

        // Only redraw the columns and rows that scrolled into the wrapping buffer
        if (redrawAll) {
            // Full repaint, after which the stored ranges record what the buffer holds.
            redrawAll = false;
            redrawTiles(startCol, startRow, endCol, endRow);
            lastX0 = startCol;
            lastX1 = endCol;
            lastY0 = startRow;
            lastY1 = endRow;
        }
        if (lastX0 != startCol) {
            int col0, col1;
            // Moving right redraws only the columns past the old right edge; moving left redraws
            // only those before the old left edge. Example: startCol going from 10 to 11, with
            // lastX1 at 26, redraws column 27 alone.
            if (lastX0 < startCol) {
                col0 = lastX1 + 1;
                col1 = endCol;
            } else {
                col0 = startCol;
                col1 = lastX0 - 1;
            }
            // Uses the current row range, so together with the row step below a diagonal scroll
            // also fills the corner.
            redrawTiles(col0, startRow, col1, endRow);
            lastX0 = startCol;
            lastX1 = endCol;
        }
        if (lastY0 != startRow) {
            int row0, row1;
            if (lastY0 < startRow) {
                row0 = lastY1 + 1;
                row1 = endRow;
            } else {
                row0 = startRow;
                row1 = lastY0 - 1;
            }
            redrawTiles(startCol, row0, endCol, row1);
            lastY0 = startRow;
            lastY1 = endRow;
        }
        // Each world position maps to a fixed buffer position modulo the buffer size, the same
        // mapping redrawTiles writes with.
        int bufferOffsetX = cameraX % bufferWidth;
        int bufferOffsetY = cameraY % bufferHeight;
        int bufferOffsetXMax = (cameraX + 240) % bufferWidth;
        int bufferOffsetYMax = (cameraY + 320) % bufferHeight;

        // Copy the buffer to the screen in up to four pieces where it wraps around
        if (bufferOffsetXMax > bufferOffsetX) {
            if (bufferOffsetYMax > bufferOffsetY) {
                drawRegion(g, bufferOffsetX, bufferOffsetY, 240, 320, 0, 0);
            } else {
                drawRegion(g, bufferOffsetX, bufferOffsetY, 240, 320 - bufferOffsetYMax, 0, 0);
                drawRegion(g, bufferOffsetX, 0, 240, bufferOffsetYMax, 0, 320 - bufferOffsetYMax);
            }
        } else {
            if (bufferOffsetYMax > bufferOffsetY) {
                drawRegion(g, bufferOffsetX, bufferOffsetY, 240 - bufferOffsetXMax, 320, 0, 0);
                drawRegion(g, 0, bufferOffsetY, bufferOffsetXMax, 320, 240 - bufferOffsetXMax, 0);
            } else {
                drawRegion(g, bufferOffsetX, bufferOffsetY, 240 - bufferOffsetXMax, 320 - bufferOffsetYMax, 0, 0);
                drawRegion(g, bufferOffsetX, 0, 240 - bufferOffsetXMax, bufferOffsetYMax, 0, 320 - bufferOffsetYMax);
                drawRegion(g, 0, bufferOffsetY, bufferOffsetXMax, 320 - bufferOffsetYMax, 240 - bufferOffsetXMax, 0);
                drawRegion(g, 0, 0, bufferOffsetXMax, bufferOffsetYMax, 240 - bufferOffsetXMax, 320 - bufferOffsetYMax);
            }
        }
    }

    private static void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        // Clips to the destination rectangle and draws the whole buffer shifted so that buffer
        // point (srcX, srcY) lands at (dstX, dstY).
        g.setClip(dstX, dstY, w, h);
        g.clipRect(dstX, dstY, w, h);
        g.drawImage(bufferImage, dstX - srcX, dstY - srcY, 20);
    }

    private static void redrawTiles(int col0, int row0, int col1, int row1) {
        // Writes each cell into its wrapped slot in the buffer, stepping and wrapping bufferX and
        // bufferY instead of recomputing the modulo.
        int bufferY = row0 * tileHeight % bufferHeight;
        for (int row = row0; row <= row1; row++) {
            int bufferX = col0 * tileWidth % bufferWidth;
            for (int col = col0; col <= col1; col++) {
                int tileIdx = tileIndex(col, row);
                bufferGraphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
                bufferGraphics.setColor(0);
                // Clearing to black first keeps stale tiles from an earlier position out of cells
                // that are empty or outside the map.
                bufferGraphics.fillRect(bufferX, bufferY, tileWidth, tileHeight);
                if (tileIdx != -1) {
                    for (byte layer = 0; layer <= 1; layer++) {
                        int layerBase = 0;
                        if (layer < 1) {
                            layerBase = layerOffset;
                        }
                        int lo = tileData[tileIdx + layerBase];
                        // A first byte of -1 leaves this layer of the cell empty.
                        if (lo == -1) {
                            continue;
                        }
                        int src = (layer == 1 ? tilesPerRow[0] : tilesPerRow[1]);
                        int tileIndex = (tileData[tileIdx + layerBase + 1] & 255) + ((lo & 1) << 8);
                        int srcY = tileIndex / src * tileHeight;
                        int srcX = tileIndex % src * tileWidth;
                        tileOffsetX = srcX;
                        tileOffsetY = srcY;

                        if (layer > 0) {
                            if ((lo & 192) == 0) {
                                bufferGraphics.drawImage(layerImages[0], bufferX - srcX, bufferY - srcY, 20);
                            } else {
                                int orientation = computeFlip(lo, layerImages[0].getWidth(), layerImages[0].getHeight());
                                ScreenTransition.drawImageTransformed(bufferGraphics, layerImages[0], bufferX - tileOffsetX, bufferY - tileOffsetY, orientation);
                            }
                        } else if ((lo & 192) == 0) {
                            bufferGraphics.drawImage(layerImages[1], bufferX - srcX, bufferY - srcY, 20);
                        } else {
                            int orientation = computeFlip(lo, layerImages[1].getWidth(), layerImages[1].getHeight());
                            ScreenTransition.drawImageTransformed(bufferGraphics, layerImages[1], bufferX - tileOffsetX, bufferY - tileOffsetY, orientation);
                        }
                    }
                }
                if ((bufferX += tileWidth) >= bufferWidth) {
                    bufferX -= bufferWidth;
                }
            }
            if ((bufferY += tileHeight) >= bufferHeight) {
                bufferY -= bufferHeight;
            }
        }
    }

    // Bit 6 mirrors horizontally, bit 7 vertically; adjusts the source offsets to match.
    private static int computeFlip(int lo, int imgW, int imgH) {
        // Returns 1 for horizontal, 2 for vertical and 3 for both. Example: a 256-pixel-wide
        // tileset, source x 80 and 16-pixel tiles give a mirrored x of 256 - 80 - 16 = 160.
        int flip = 0;
        if ((lo & 64) != 0) {
            if ((lo & 128) != 0) {
                flip = 3;
                tileOffsetX = imgW - tileOffsetX - tileWidth;
                tileOffsetY = imgH - tileOffsetY - tileHeight;
            } else {
                flip = 1;
                tileOffsetX = imgW - tileOffsetX - tileWidth;
            }
        } else if ((lo & 128) != 0) {
            flip = 2;
            tileOffsetY = imgH - tileOffsetY - tileHeight;
        }
        return flip;
    }

    private static int tileIndex(int col, int row) {
        if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
            return -1;
        }
        // Byte offset of the cell's first byte in the top layer; the lower layer uses the same
        // offset plus layerOffset. Cells outside the map give -1.
        return (row * mapWidth + col) << 1;
    }

    /**
     * Classifies a cell from its first byte in the first half of tileData. Cells outside the map
     * report 3, the same as code 1.
     */
    public static byte tileType(int col, int row) {
        if (col < 0 || col >= mapWidth) {
            return 3;
        }
        if (row < 0 || row >= mapHeight) {
            return 3;
        }
        // Bits 1 to 5 give the code; code 2 is reported as 1 and code 1 as 3. Example: a first
        // byte of 5 gives (5 & 62) >> 1 = 2, reported as 1.
        byte type = (byte) ((tileData[(row * mapWidth + col) << 1] & 62) >> 1);
        if (type == 2) {
            return 1;
        }
        if (type == 1) {
            return 3;
        }
        return type;
    }
}
