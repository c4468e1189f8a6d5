/*
 * Static helpers that read raw bytes, big-endian shorts and images from bundled resources.
 * Failures come back as values (-1, a short count or null) instead of exceptions, so callers such
 * as TileMap.loadMap can check the result.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    public static int readUnsignedShort(InputStream is) throws IOException {
        // Joins two bytes with the high byte first, so bytes 1 and 2 give 258.
        return (is.read() & 255) << 8 | is.read() & 255;
    }

    public static int readBytes(InputStream is, byte[] buf, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                int b = is.read();
                if (b < 0) {
                    // If the stream ends early, returns how many bytes were stored, so a short
                    // read shows up as a value below length.
                    return i;
                }
                buf[offset + i] = (byte) b;
            }
            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    public static short[] loadShortArray(String resourceName) {
        DataInputStream dis = null;
        try {
            // Expects a 16-bit count followed by that many big-endian shorts, as written by
            // DataOutputStream.
            dis = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
            short count = dis.readShort();
            short[] result = new short[count];
            for (short i = 0; i < count; i++) {
                result[i] = dis.readShort();
            }
            return result;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ActorScript: err=").append(resourceName).toString());
            // Any failure, including a missing resource or a truncated stream, logs the name and
            // yields null.
            return null;
        } finally {
            try {
                // This also runs when opening failed and dis is null; the resulting exception is
                // swallowed here.
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("LoadingImage err:").append(path).toString());
            // Only IOException is caught, and a null result means the image could not be read.
            return null;
        }
    }
}
