/*
 * Calls the game's own classes by reflection through the shared Emu helpers to check the rules the
 * menu jobs rest on: shop costs and reset, ratings, save slots and gates, text paging, map walls,
 * script loading, actor combat, effects, transitions, timers, the record store and the SMS
 * refusal. The class setup starts the MIDlet once, and the tests share the static fields of
 * GameData and GameState, so several tests reset or restore what they change. The level helper
 * builds stage 100, and actor turns a pool slot into a live actor from a script record, which each
 * actor test needs before its updates.
 */
package main;

import static main.Emu.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, called in the running MIDlet's classes while it waits on its sound prompt.
public class RulesTest {

    @BeforeClass
    public static void startAndLoadAnimations() throws Throwable {
        // The MIDlet waits at its sound prompt, before loading, so the animations that the actor
        // tests use are loaded here by hand.
        start();
        call(get("cMIDlet", "game"), "loadAnimations");
    }

    @Test
    public void gameDataShopRefusesWhenShortAndNewGameUnlocksTheFirstCards() throws Throwable {
        // Costs are checked at the exact boundary: one point short refuses and leaves points
        // untouched, the exact cost succeeds and leaves 0, and refundSeed adds the cost back.
        int seed = (Integer) call("GameData", "seedCost", 1);
        set("GameData", "points", seed - 1);
        assertFalse((Boolean) call("GameData", "spendSeed", 1));
        assertEquals(seed - 1, num("GameData", "points"));
        set("GameData", "points", seed);
        assertTrue((Boolean) call("GameData", "spendSeed", 1));
        assertEquals(0, num("GameData", "points"));
        call("GameData", "refundSeed", 1);
        assertEquals(seed, num("GameData", "points"));

        // Defender purchases follow the same boundary rule, but they spend money instead of
        // points.
        int def = (Integer) call("GameData", "defenderCost", 6);
        set("GameData", "money", def - 1);
        assertFalse((Boolean) call("GameData", "buyDefender", 6));
        assertEquals(def - 1, num("GameData", "money"));
        set("GameData", "money", def);
        assertTrue((Boolean) call("GameData", "buyDefender", 6));
        assertEquals(0, num("GameData", "money"));

        boolean[] stages = (boolean[]) get("GameData", "stageUnlocked");
        boolean[] seeds = (boolean[]) get("GameData", "seedUnlocked");
        boolean[] defs = (boolean[]) get("GameData", "defenderUnlocked");
        int[] levels = (int[]) get("GameData", "defenderLevel");
        Arrays.fill(stages, true);
        Arrays.fill(seeds, true);
        Arrays.fill(defs, true);
        Arrays.fill(levels, 5);
        // reset refills the same arrays, which is why the references taken before it see the
        // result: only stage 0, seeds 0 and 1 and defenders 0 and 1 stay unlocked, levels go to 0,
        // money to 200, and points cover at least eight type-0 seeds.
        call("GameData", "reset");
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false, false, false}, stages);
        assertArrayEquals(new boolean[] {true, true, false, false, false, false}, seeds);
        assertArrayEquals(new boolean[] {true, true, false, false, false, false, false, false}, defs);
        assertArrayEquals(new int[8], levels);
        assertEquals(200, num("GameData", "money"));
        assertTrue(num("GameData", "points") >= 8 * (Integer) call("GameData", "seedCost", 0));
    }

    @Test
    public void gameDataRatingsAtTheirThresholds() throws Throwable {
        set("GameState", "stage", 100);
        set("GameData", "plantedCount", 8);
        // seeds lost, then the plant, wave and bonus ratings
        int[][] table = {{0, 2, 2, 2}, {1, 1, 1, 1}, {4, 1, 1, 1}, {5, 0, 0, 1}, {6, 0, 0, 0}};
        // Each row gives lostCount and then the expected plant, wave and bonus ratings with 8
        // planted: 4 lost still rates 1, 1, 1; 5 lost drops plant and wave to 0 but keeps bonus at
        // 1; 6 lost gives 0 everywhere.
        for (int[] row : table) {
            set("GameData", "lostCount", row[0]);
            String lost = row[0] + " lost";
            assertEquals(lost, row[1], call("GameData", "plantRating"));
            assertEquals(lost, row[2], call("GameData", "waveRating"));
            assertEquals(lost, row[3], call("GameData", "bonusRating"));
        }
    }

    @Test
    public void gameDataSaveReadSlotAndLoadRoundTrip() throws Throwable {
        call("GameData", "reset");
        assertFalse((Boolean) call("GameData", "readSlot", 0));
        assertFalse(((boolean[]) get("GameData", "slotUsed"))[0]);
        set("GameData", "points", 1234);
        ((boolean[]) get("GameData", "stageUnlocked"))[3] = true;
        ((boolean[]) get("GameData", "seedUnlocked"))[4] = true;
        ((boolean[]) get("GameData", "defenderUnlocked"))[5] = true;
        ((int[]) get("GameData", "defenderLevel"))[2] = 7;
        // save stamps the time into index 1 of each date array. The test keeps those values,
        // overwrites them with -1 and clears slotUsed[1], so readSlot has to bring them back from
        // storage and cannot find them still in memory.
        call("GameData", "save", 1);
        String[] dates = {"saveMonth", "saveDay", "saveHour", "saveMinute"};
        int[] saved = new int[4];
        for (int k = 0; k < 4; k++) {
            int[] d = (int[]) get("GameData", dates[k]);
            saved[k] = d[1];
            d[1] = -1;
        }
        assertTrue(saved[0] >= 1 && saved[0] <= 12 && saved[1] >= 1 && saved[1] <= 31);
        ((boolean[]) get("GameData", "slotUsed"))[1] = false;
        call("GameData", "reset");

        assertTrue((Boolean) call("GameData", "readSlot", 1));
        assertTrue(((boolean[]) get("GameData", "slotUsed"))[1]);
        for (int k = 0; k < 4; k++) {
            assertEquals(dates[k], saved[k], ((int[]) get("GameData", dates[k]))[1]);
        }
        // readSlot restores only the slot's date and its used flag, so points keep the 500 that
        // reset set.
        assertEquals("readSlot reads only the date", 500, num("GameData", "points"));

        call("GameData", "load", 1);
        assertEquals(1234, num("GameData", "points"));
        assertTrue(((boolean[]) get("GameData", "stageUnlocked"))[3]);
        assertTrue(((boolean[]) get("GameData", "seedUnlocked"))[4]);
        assertTrue(((boolean[]) get("GameData", "defenderUnlocked"))[5]);
        assertEquals(7, ((int[]) get("GameData", "defenderLevel"))[2]);
        // Resetting at the end leaves a new game for the tests that follow.
        call("GameData", "reset");
    }

    @Test
    public void gameDataGateKeepsTheStageCountersAndActiveActorsOnce() throws Throwable {
        // Slot 28 is made active and stationary with chosen fields, and slot 18 is made active too
        // but is expected not to come back. After the save everything is cleared and slot 29 is
        // made active, so loadGate must restore slot 28 and also switch off any actor the snapshot
        // does not hold.
        level();
        assertFalse((Boolean) call("GameData", "hasGate", 1));
        Object[] pool = pool();
        Object d = pool[28];
        flags(d)[3] = true;
        put(d, "stationary", true);
        // Positions are fixed point with 8 fractional bits, so 300 << 8 is pixel 300.
        Object[] kept = {7, 1, 300 << 8, 88 << 8, 55, 9};
        String[] fields = {"typeId", "action", "posX", "posY", "hp", "delay"};
        for (int k = 0; k < 6; k++) {
            put(d, fields[k], kept[k]);
        }
        flags(pool[18])[3] = true; // the aim cursor passes, it is not kept
        set("GameState", "stage", 103);
        String[] counters = {"wave", "spawnedInWave", "killedInWave", "plantedCount", "lostCount", "money", "points"};
        for (int k = 0; k < counters.length; k++) {
            set("GameData", counters[k], k + 2);
        }
        call("GameData", "saveGate", 1);

        set("GameState", "stage", 100);
        for (String c : counters) {
            set("GameData", c, 0);
        }
        flags(d)[3] = false;
        put(d, "stationary", false);
        for (String f : fields) {
            put(d, f, 0);
        }
        flags(pool[29])[3] = true;

        assertTrue((Boolean) call("GameData", "hasGate", 1));
        // The stage reads 103 again after hasGate alone, before loadGate runs.
        assertEquals(103, num("GameState", "stage"));
        assertTrue((Boolean) call("GameData", "loadGate", 1));
        assertTrue(flags(d)[3]);
        assertEquals(true, at(d, "stationary"));
        for (int k = 0; k < 6; k++) {
            assertEquals(fields[k], kept[k], n(d, fields[k]));
        }
        assertFalse(flags(pool[29])[3]);
        assertFalse(flags(pool[18])[3]);
        for (int k = 0; k < counters.length; k++) {
            assertEquals(counters[k], k + 2, num("GameData", counters[k]));
        }
        // Once loaded, hasGate turns false for that slot.
        assertFalse("a gate is resumed once", (Boolean) call("GameData", "hasGate", 1));
    }

    @Test
    public void textPagerWrapsAtWidthAndNewlineAndPagesWithAdvance() throws Throwable {
        Font font = (Font) get("FontSource", "font");
        String h = "\u54c8";
        int w = font.charWidth(h.charAt(0));
        // Lines break at the width and at newlines: five glyphs at a width of two glyphs give
        // lines of 2, 2 and 1, and the newline starts a fourth line.
        String[] lines = (String[]) call("TextPager", "wrapText", h + h + h + h + h + "\n" + h, font, 2 * w);
        assertArrayEquals(new String[] {h + h, h + h, h, h}, lines);

        call("TextPager", "reset", false);
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Five one-line strings in a box two lines high split into pages of 2, 2 and 1 lines.
        call("TextPager", "drawPaged", g, "1\n2\n3\n4\n5", 0, 0, 0, 200, 2 * num("FontSource", "lineHeight"));
        assertEquals(3, ((Object[]) get("TextPager", "pages")).length);
        assertFalse((Boolean) call("TextPager", "isPageComplete"));
        for (int page = 0; page < 3; page++) {
            assertEquals(page, num("TextPager", "pageIndex"));
            // Each page takes two advances: the first shows the whole page and returns false; the
            // second moves on, returning true only when it leaves the last page, after which pages
            // is null.
            assertFalse("the whole page first", (Boolean) call("TextPager", "advance"));
            assertTrue((Boolean) call("TextPager", "isPageComplete"));
            assertEquals("true only after the last page", page == 2, call("TextPager", "advance"));
        }
        assertNull(get("TextPager", "pages"));
        call("TextPager", "reset", false);
    }

    @Test
    public void tileMapIsWalledOutsideAndAtTypeOneCells() throws Throwable {
        assertTrue((Integer) call("TileMap", "loadMap", "/m_date/p100.DAT") > 0);
        int w = num("TileMap", "mapWidth"), h = num("TileMap", "mapHeight");
        // Any cell one step past an edge or at a negative coordinate reads as type 3, and so does
        // (0, 5) on this map, while (5, 5) is 0.
        int[][] walls = {{-1, 5}, {w, h - 1}, {5, -1}, {5, h}, {0, 5}};
        for (int[] c : walls) {
            assertEquals(c[0] + "," + c[1], 3, ((Number) call("TileMap", "tileType", c[0], c[1])).intValue());
        }
        assertEquals(0, ((Number) call("TileMap", "tileType", 5, 5)).intValue());
        // the maps hold no cell of raw type 2 (tools/make_resources.py writes 0 or 1)
        byte[] buf = {9, 9, 9, 9};
        // readBytes fills from the given offset, here 2 bytes at offset 2, and leaves the first
        // two bytes as they were.
        call("ResourceLoader", "readBytes", new ByteArrayInputStream(new byte[] {1, 2}), buf, 2, 2);
        assertArrayEquals("read in at the offset", new byte[] {9, 9, 1, 2}, buf);
    }

    @Test
    public void levelLoaderPutsScriptOnePlacesAfterTheBuiltInEntries() throws Throwable {
        set("LevelLoader", "lastPlace", 28);
        // Records are 11 shorts each. The first 28 are built-in entries, Script1's records follow
        // from record 28, then Script2's, and lastPlace moves to the last Script1 record.
        call("LevelLoader", "loadScripts", 100);
        short[] data = (short[]) get("GameState", "scriptData");
        short[] s1 = shorts("/Script1/m_script100.bin"), s2 = shorts("/Script2/script100.bin");
        assertEquals(28 * 11 + s1.length + s2.length, data.length);
        assertEquals(28 + s1.length / 11 - 1, num("LevelLoader", "lastPlace"));
        // Record 8 begins with 12; actor() loads that record for the monster tests.
        assertEquals(12, data[8 * 11]);
        assertArrayEquals(Arrays.copyOf(s1, 11), Arrays.copyOfRange(data, 28 * 11, 29 * 11));
        assertArrayEquals(Arrays.copyOf(s2, 11), Arrays.copyOfRange(data, 28 * 11 + s1.length, 29 * 11 + s1.length));
        // The pool holds one actor slot for each record.
        assertEquals(data.length / 11, pool().length);
    }

    @Test
    public void actorMonstersLeaveAtTheWallDieAndEatCountingTheWave() throws Throwable {
        level();
        set("GameData", "killedInWave", 0);
        // A monster at x 40 keeps updating until its hitbox's left edge is at pixel 16 or less,
        // and then it goes inactive.
        Object m = actor(8, 8, 12, 6, 40, 150);
        call(m, "update");
        assertTrue("not yet at the wall", flags(m)[3]);
        for (int k = 0; k < 30 && flags(m)[3]; k++) {
            call(m, "update");
        }
        assertFalse(flags(m)[3]);
        assertTrue((n(m, "posX") >> 8) + ((int[]) at(m, "hitbox"))[0] <= 16);
        call(m, "update");
        // The kill is counted only by the update after the monster goes inactive.
        assertEquals(1, num("GameData", "killedInWave"));

        // A monster with hp 0 whose action has finished goes inactive and is counted in a single
        // update.
        Object dying = actor(9, 8, 13, 4, 200, 150);
        put(dying, "hp", 0);
        put(dying, "actionDone", true);
        call(dying, "update");
        assertFalse(flags(dying)[3]);
        assertEquals(2, num("GameData", "killedInWave"));

        set("GameData", "plantedCount", 2);
        set("GameData", "lostCount", 0);
        // Each eater targets pool slot k, made active as a planted seed. One finished update
        // carries the seed off, switches the eater to action 6 and counts a loss. With 2 planted,
        // the first loss keeps scene 8 and the second gives 9; the scene and gameOver are put back
        // after being read.
        Object[] eaters = {actor(10, 8, 14, 5, 81, 200), actor(11, 8, 15, 5, 81, 250)};
        for (int k = 0; k < 2; k++) {
            flags(pool()[k])[3] = true;
            put(eaters[k], "targetId", k);
            put(eaters[k], "actionDone", true);
            call(eaters[k], "update");
            assertFalse("the seed is carried off", flags(pool()[k])[3]);
            assertEquals(6, n(eaters[k], "action"));
            assertEquals(k + 1, num("GameData", "lostCount"));
            int scene = scene("currentScene");
            set("GameState", "currentScene", 8);
            set("GameScreen", "gameOver", false);
            assertEquals("game over when every planted seed is lost", k == 0 ? 8 : 9, scene);
        }
    }

    @Test
    public void actorDefendersHitWithTheirAttackBoxSlowingAndStunning() throws Throwable {
        level();
        Object d = actor(28, 28, 7, 1, 200, 150);
        Object m = actor(8, 8, 12, 0, 0, 150);
        // The defender stands at x 200, and the monster's hitbox left edge is placed one pixel
        // past the right edge of the defender's attack box.
        put(m, "posX", (200 + attackRight(d) - ((int[]) at(m, "hitbox"))[0] + 1) << 8);
        call(d, "update");
        assertEquals("one pixel out of reach", 100, n(m, "hp"));
        assertFalse((Boolean) at(m, "slowed"));
        // 256 is one pixel in this fixed point, which brings the monster into reach.
        put(m, "posX", n(m, "posX") - 256);
        call(d, "update");
        assertEquals(100 - (Integer) call("GameData", "damage", 7, 0), n(m, "hp"));
        assertTrue((Boolean) at(m, "slowed"));
        assertFalse((Boolean) at(m, "stunned"));
        int vy = n(m, "velY"), y = n(m, "posY");
        call(m, "update");
        int step = n(m, "posY") - y;
        // A slowed monster moves by scaleSpeed of its velocity, which is smaller in size than the
        // velocity.
        assertEquals(call("GameData", "scaleSpeed", vy), step);
        assertTrue("slowed", Math.abs(step) < Math.abs(vy));
        // The slow counts down in the monster's own updates and is gone after 40 of them.
        for (int k = 1; k < 40; k++) {
            call(m, "update");
        }
        assertFalse("slowed for 40 ticks", (Boolean) at(m, "slowed"));

        flags(m)[3] = false;
        // Type 9 stuns. This target sits exactly on the box edge, which counts as in reach.
        call(d, "changeType", 9, 1);
        Object s = actor(9, 8, 12, 0, 0, 150);
        put(s, "posX", (200 + attackRight(d) - ((int[]) at(s, "hitbox"))[0]) << 8);
        call(d, "update");
        assertTrue((Boolean) at(s, "stunned"));
        int hp = 100 - (Integer) call("GameData", "damage", 9, 0);
        assertEquals(hp, n(s, "hp"));
        int amount = (Integer) call("GameData", "stunDamage");
        assertTrue(amount > 0);
        // Stun damage lands on frames 1, 21 and 41: (k + 19) / 20 is 1 at k = 1, 2 at k = 21 and 3
        // at k = 41.
        for (int k = 1; k <= 41; k++) {
            call(s, "update");
            assertEquals("frame " + k, hp - amount * ((k + 19) / 20), n(s, "hp"));
        }

        // Type 8 homes; with lostCount and spawnedInWave at 0 it is expected to stay at action 0.
        call(d, "changeType", 8, 0);
        set("GameData", "lostCount", 0);
        set("GameData", "spawnedInWave", 0);
        call(d, "update");
        assertEquals("no monster out: the homing defender rests", 0, n(d, "action"));
    }

    @Test
    public void aimedShotTurnsFromAGoneMonsterToALivingOne() throws Throwable {
        level();
        actor(9, 8, 12, 0, 200, 150);
        int[][] effects = (int[][]) get("GameScreen", "effects");
        for (int[] e : effects) {
            Arrays.fill(e, 0);
        }
        // The effect is aimed at slot 8, and the test expects updateEffects to retarget it to slot
        // 9, the monster made live here, setting its first field to 4; the slot is then cleared.
        call("GameScreen", "spawnEffect", 2, 100, 100, 1, 8, 5);
        call(get("cMIDlet", "game"), "updateEffects");
        assertEquals(4, effects[0][0]);
        assertEquals(9, effects[0][4]);
        effects[0][0] = 0;
    }

    @Test
    public void screenTransitionEffectsEndBothWays() throws Throwable {
        Graphics g = Image.createImage(240, 320).getGraphics();
        int count = ((int[][]) get("ScreenTransition", "effectType_")).length;
        assertEquals(10, count);
        // Each of the 10 effects runs in, then pickRandomEffect is called until it picks the same
        // index again, at most 10000 times, so that the effect also runs out.
        for (int i = 0; i < count; i++) {
            set("ScreenTransition", "effectIndex_", i);
            call("ScreenTransition", "start");
            assertFrames("in " + i, g);
            int k = 0;
            do {
                call("ScreenTransition", "pickRandomEffect");
            } while (num("ScreenTransition", "effectIndex_") != i && ++k < 10000);
            assertEquals(i, num("ScreenTransition", "effectIndex_"));
            assertFrames("out " + i, g);
        }
    }

    @Test
    public void keyTimerTicksReadiesAndRandomsInRange() throws Throwable {
        int last = -1, trues = 0;
        // tick(7) is true on every seventh call, so 21 calls give exactly 3 trues, 7 calls apart.
        for (int k = 0; k < 21; k++) {
            if ((Boolean) call("KeyTimer", "tick", 7)) {
                assertTrue("every 7th call", last < 0 || k - last == 7);
                last = k;
                trues++;
            }
        }
        assertEquals(3, trues);

        set("KeyTimer", "counter", 80);
        assertTrue((Boolean) call("KeyTimer", "ready", 80));
        for (int k = 1; k < 80; k++) {
            assertFalse((Boolean) call("KeyTimer", "ready", 80));
        }
        assertTrue((Boolean) call("KeyTimer", "ready", 80));

        int seen = 0;
        // The 500 draws must all fall in 0..4 and each value must appear, so the low five bits of
        // seen fill to 31.
        for (int k = 0; k < 500; k++) {
            int r = (Integer) call("KeyTimer", "random", 5);
            assertTrue(r >= 0 && r < 5);
            seen |= 1 << r;
        }
        assertEquals(31, seen);
    }

    // Job 20
    @Test
    public void saveManagerRecordKeepsCoinsWithNoPurchase() throws Throwable {
        set("GameData", "coins", 4321);
        // A saved record brings coins back, and with nothing bought isPurchased stays false.
        call("SaveManager", "saveRecord");
        set("GameData", "coins", 0);
        call("SaveManager", "loadRecord");
        assertEquals(4321, num("GameData", "coins"));
        assertFalse((Boolean) call("SaveManager", "isPurchased"));
    }

    // Job 21
    @Test
    public void paymentSmsIsRefusedAndNothingIsSent() throws Throwable {
        // SmsSender is loaded by the game's class loader and runs on its own thread. The handler
        // records anything it throws, and the join waits at most ten seconds.
        Runnable sms = (Runnable) game().loadClass("app.game.SmsSender").getDeclaredConstructor().newInstance();
        final Throwable[] thrown = {null};
        Thread t = new Thread(sms);
        t.setUncaughtExceptionHandler((th, e) -> thrown[0] = e);
        t.start();
        t.join(10000);
        assertFalse(t.isAlive());
        assertNull(thrown[0]);
        assertEquals(0, num("SmsSender", "sentCount"));
        // The stub's send refuses while accept is false, so SmsSender is expected to record result
        // 1 and count nothing sent.
        assertEquals("not permitted", 1, num("SmsSender", "result"));
        assertFalse(org.microemu.cldc.sms.Connection.accept);
        assertEquals(0, org.microemu.cldc.sms.Connection.sent);
    }

    private static void assertFrames(String what, Graphics g) throws Throwable {
        int frames = 1;
        // runFrame returns true while the effect goes on; the cap of 400 frames keeps an endless
        // effect from hanging the test.
        while ((Boolean) call("ScreenTransition", "runFrame", g) && frames < 400) {
            frames++;
        }
        assertTrue(what + " ran " + frames + " frames", frames > 1 && frames < 400);
    }

    // The map and the actor pool of stage 100, as GameScreen loads them
    private static void level() throws Throwable {
        set("LevelLoader", "lastPlace", 28);
        // loadScripts places scripts after lastPlace, so lastPlace must be set to 28 before it is
        // called.
        call("LevelLoader", "loadScripts", 100);
        call("LevelLoader", "loadLevel", 100);
    }

    // Pool slot loaded from script record rec, turned into an active actor of type and action at x, y
    private static Object actor(int slot, int rec, int type, int action, int x, int y) throws Throwable {
        Object a = pool()[slot];
        // Record rec starts at rec * 11 because each record is 11 shorts; hp 100 gives the damage
        // checks a known starting value.
        call(a, "loadFromData", get("GameState", "scriptData"), rec * 11, slot);
        call(a, "changeType", type, action);
        flags(a)[3] = true;
        put(a, "posX", x << 8);
        put(a, "posY", y << 8);
        put(a, "hp", 100);
        return a;
    }

    // Right edge of the attack box of a defender's current frame
    private static int attackRight(Object d) throws Throwable {
        short[] boxes = (short[]) at(at(d, "profile"), "frameBoxes");
        // Each frame holds 8 shorts in frameBoxes, and index 6 of them is the right edge of the
        // attack box.
        return boxes[n(d, "frameIndex") * 8 + 6];
    }

    private static Object[] pool() throws Throwable {
        return (Object[]) get("GameState", "actors");
    }

    private static boolean[] flags(Object a) throws Throwable {
        return (boolean[]) at(a, "flags");
    }

    private static int n(Object o, String name) throws Throwable {
        return ((Number) at(o, name)).intValue();
    }

    private static void put(Object o, String name, Object v) throws Throwable {
        // getDeclaredField finds only fields declared on the object's own class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    private static short[] shorts(String resource) throws Throwable {
        DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream(resource));
        // The first short is the count of the shorts that follow.
        short[] s = new short[in.readShort()];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.readShort();
        }
        return s;
    }
}
