package app.game;

import java.util.Random;

// Frame-count timers: each call counts one frame.
public final class KeyTimer {
    public static int counter = 0;
    private static int ticks = 0;
    private static int pageTicks = 0;
    private static Random random = new Random();

    // True once every n frames
    public static boolean tick(int n) {
        // One count serves every n, so calls with different n share it; n of zero throws.
        return ++ticks % n == 0;
    }

    // True when counter has reached n, which then starts again
    public static boolean ready(int n) {
        // counter is public, so any caller can move or reset it between calls.
        if (++counter >= n) {
            counter = 0;
            return true;
        }
        return false;
    }

    // True after n frames spent waiting, as for a shown page to turn
    public static boolean isReady(int n) {
        if (++pageTicks >= n) {
            pageTicks = 0;
            return true;
        }
        return false;
    }

    // 0 .. n-1
    public static int random(int n) {
        return random.nextInt(n);
    }
}
