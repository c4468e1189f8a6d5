package main;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Runs the real MIDlet in MicroEmulator (one per JVM) and reaches the game's classes in the
// emulator's class loader: keys as the phone sends them, statics read and set by reflection.
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MIDlet midlet;
    static DisplayAccess display;
    static ClassLoader game;

    /**
     * Together with the null check, this lets all tests share one emulator and one game.
     */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Record stores held in memory start empty each run, so slot 1 is unused at first.
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "main.cMIDlet"});
            }
        });
        // A daemon thread does not keep the JVM alive once the tests end.
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        // cMIDlet.game is set in startApp, so both must exist before keys are sent.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || get("cMIDlet", "game") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // This wait has no time limit.
        while ((display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()) == null) {
            Thread.sleep(50);
        }
    }

    // Starts the game and answers the sound prompt with no sound, then waits for the main menu.
    static void toMainMenu() throws Exception {
        start();
        waitFor("currentScene", 8);
        while (num("GameScreen", "soundPromptStep") != 1) {
            Thread.sleep(40);
        }
        key(RIGHT_SOFT);
        waitFor("currentScene", 5, 20000);
    }

    // Waits a little for the MIDlet to be destroyed; true when it is
    static boolean ended() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The context goes null once the MIDlet is destroyed.
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    // A key pressed and released, then time for the game to read it
    static void key(int code) throws Exception {
        display.keyPressed(code);
        display.keyReleased(code);
        // The press only sets bits that the game loop reads later; 250 ms gives it frames to act
        // before the next key.
        Thread.sleep(250);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static Field field(String cls, String name) throws Exception {
        // Looks in main first, walking up superclasses, then in app.game; a class missing from
        // main comes back null and ends the loop.
        for (Class<?> c = game().loadClass("main." + cls); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        Field f = game().loadClass("app.game." + cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static ClassLoader game() {
        return game != null ? game : (game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Object get(String cls, String name) throws Exception {
        Field f = field(cls, name);
        // Instance fields are read off the cMIDlet.game object.
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : get("cMIDlet", "game"));
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    // A scene's static of GameState or GameScreen
    static int scene(String name) throws Exception {
        return num("GameScreen", name);
    }

    static void set(String cls, String name, Object value) throws Exception {
        Field f = field(cls, name);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : get("cMIDlet", "game"), value);
    }

    // A static method (target: a class name, in main or app.game) or an instance's, by method handle:
    // after 15 Method.invoke calls the JDK generates an accessor that the emulator's loader cannot link,
    // and that loader answers null, not ClassNotFoundException, for a class it lacks.
    static Object call(Object target, String name, Object... args) throws Throwable {
        // The first method with that name and argument count wins; overloads with equal counts are
        // not told apart.
        Class<?> c = target instanceof String ? game().loadClass("main." + target) : target.getClass();
        c = c != null ? c : game().loadClass("app.game." + target);
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                MethodHandle h = MethodHandles.privateLookupIn(c, MethodHandles.lookup()).unreflect(m);
                return (target instanceof String ? h : h.bindTo(target)).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // An instance's field
    static Object at(Object o, String name) throws Exception {
        // Only the object's own class is searched, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void waitFor(String name, int value) throws Exception {
        // Ten seconds by default.
        waitFor(name, value, 10000);
    }

    // Waits until GameScreen's static reaches the value
    static void waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (scene(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + scene(name) + ", not " + value);
            }
            Thread.sleep(40);
        }
    }
}
