/*
 * Drives the real game in the emulator through key presses, one new player's path from the first
 * save screen to upgrades. Each test starts on the screen and with the data the previous one left,
 * and the name order a_..m_ fixes the running order, so a test run alone starts in the wrong
 * place. Checks read the game's statics and actors by reflection through Emu. Some steps set
 * points or money directly to reach refusal cases without playing for them.
 */
package main;

import static main.Emu.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game's jobs from the save screen on, played in order as a new player would.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Reads a static boolean of a game class.
     */
    static boolean is(String cls, String name) throws Throwable {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    static Object actor(int slot) throws Throwable {
        // An entry of GameState.actors, the pool that the saved gates index into.
        return ((Object[]) get("GameState", "actors"))[slot];
    }

    static int actorNum(int slot, String name) throws Throwable {
        return ((Number) at(actor(slot), name)).intValue();
    }

    static boolean active(int slot) throws Throwable {
        // flags[3] is the active mark that GameData writes into and reads from gates.
        return ((boolean[]) at(actor(slot), "flags"))[3];
    }

    /**
     * Sets an inclusive range of a GameData flag array, such as cards 2..6.
     */
    static void unlock(String name, int from, int to, boolean value) throws Throwable {
        boolean[] cards = (boolean[]) get("GameData", name);
        for (int i = from; i <= to; i++) {
            cards[i] = value;
        }
    }

    // Pages through the queued messages or the tutorial until none is shown
    static void dismiss(String flag) throws Throwable {
        // At most 40 presses of about 250 ms each, so roughly 10 s, before the assert fails.
        for (int i = 0; i < 40 && is("GameScreen", flag); i++) {
            key(FIRE);
        }
        assertFalse(flag, is("GameScreen", flag));
    }

    /**
     * Polls every 40 ms until the check holds, and fails with the given text once the time is up.
     */
    static void waitUntil(String what, long ms, Check check) throws Throwable {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(40);
        }
    }

    interface Check {
        boolean ok() throws Throwable;
    }

    // Plants card 1 on the first n beds (planting phase, seed panel in)
    static void plant(int n) throws Throwable {
        // DOWN and FIRE pick card 1, a type 0 seed. The beds are then visited in pairs: after an
        // even bed the cursor goes RIGHT, and after an odd bed it goes DOWN and LEFT back to the
        // first column.
        waitFor("subPhase", 1);
        key(DOWN);
        key(FIRE);
        for (int bed = 0; bed < n; bed++) {
            key(FIRE);
            key(bed % 2 == 0 ? RIGHT : DOWN);
            if (bed % 2 == 1) {
                key(LEFT);
            }
        }
        assertEquals(n, num("GameData", "plantedCount"));
    }

    @Test
    public void a_saveScreenStartsANewGame() throws Throwable {
        toMainMenu();
        key(FIRE);
        // Scene 18 is the save screen, and slot 1 starts empty.
        waitFor("currentScene", 18);
        assertFalse(((boolean[]) get("GameData", "slotUsed"))[1]);
        key(FIRE);
        assertEquals(6, scene("dialogStep"));
        key(FIRE);
        waitFor("currentScene", 50);
        // A new game has reset()'s 500 points.
        assertEquals(500, num("GameData", "points"));
    }

    @Test
    public void b_startChoiceAndModeMenu() throws Throwable {
        key(RIGHT);
        assertEquals(1, scene("optionCursor"));
        key(LEFT);
        assertEquals(0, scene("optionCursor"));
        key(FIRE);
        waitFor("currentScene", 12);
        key(DOWN);
        key(FIRE);
        // The second entry of the mode menu is locked and only shows a message; the scene stays
        // 12.
        assertTrue("the challenge is locked", is("GameScreen", "messagePending"));
        dismiss("messagePending");
        assertEquals(12, scene("currentScene"));
        key(DOWN);
        key(FIRE);
        waitFor("currentScene", 52);
        key(RIGHT_SOFT);
        waitFor("currentScene", 12);
        // Going up twice picks arcade, which reaches scene 51 and writes slot 1.
        keys(UP, 2);
        key(FIRE);
        waitFor("currentScene", 51);
        assertTrue("arcade saves a new game", (Boolean) call("GameData", "readSlot", 1));
    }

    @Test
    public void c_saveScreenContinuesAndStartsOver() throws Throwable {
        // Three backs return from scene 51 to the main menu.
        keys(RIGHT_SOFT, 3);
        waitFor("currentScene", 5);
        key(FIRE);
        waitFor("currentScene", 18);
        key(FIRE);
        // Slot 1 is used now, so the dialog offers to continue. dialogStep goes from 5 to 2, then
        // into the game.
        assertEquals(5, scene("dialogStep"));
        key(FIRE);
        assertEquals(2, scene("dialogStep"));
        key(FIRE);
        waitFor("currentScene", 51);
        keys(RIGHT_SOFT, 3);
        waitFor("currentScene", 5);
        key(FIRE);
        key(FIRE);
        // RIGHT picks starting over. Confirming at step 3 erases slot 1, and readSlot finds no
        // store.
        key(RIGHT);
        key(FIRE);
        assertEquals(3, scene("dialogStep"));
        key(FIRE);
        assertEquals(0, scene("dialogStep"));
        assertFalse(((boolean[]) get("GameData", "slotUsed"))[1]);
        assertFalse((Boolean) call("GameData", "readSlot", 1));
        key(FIRE);
        key(FIRE);
        waitFor("currentScene", 50);
        key(FIRE);
        key(FIRE);
        waitFor("currentScene", 51);
    }

    @Test
    public void d_stageSelectLoadsTheFirstStage() throws Throwable {
        key(DOWN);
        // Stage 101 is still locked, so the cursor stays on stage 100.
        assertEquals("stage 101 is locked", 0, scene("cursorOffset"));
        key(FIRE);
        waitFor("currentScene", 7, 20000);
        assertEquals(100, scene("stage"));
        assertEquals(30, num("TileMap", "mapWidth"));
        assertTrue(num("LevelLoader", "lastPlace") > 28);
        // The last actor that the loader adds to the pool has type 19.
        assertEquals(19, actorNum(num("GameState", "actorCount") - 1, "typeId"));
    }

    @Test
    public void e_tutorialOfStage100() throws Throwable {
        assertTrue(is("GameScreen", "tutorialActive"));
        assertEquals(0, num("GameScreen", "tutorialIndex"));
        key(FIRE);
        key(FIRE);
        // Two presses move the first tutorial to its second message.
        assertEquals(1, num("GameScreen", "messageIndex"));
        dismiss("tutorialActive");
        // After the first tutorial closes, the planting tutorial (index 2) opens by itself.
        waitUntil("the planting tutorial", 5000, new Check() {
            public boolean ok() throws Throwable {
                return is("GameScreen", "tutorialActive");
            }
        });
        assertEquals(2, num("GameScreen", "tutorialIndex"));
        dismiss("tutorialActive");
    }

    @Test
    public void f_plantingPlantsRemovesAndStarts() throws Throwable {
        plant(1);
        // One type 0 seed costs 50: 500 - 50 = 450.
        assertEquals(450, num("GameData", "points"));
        assertTrue(active(0));
        key(LEFT_SOFT);
        // Starting the defence needs all 8 beds planted, so screenMode stays 0.
        assertEquals("stage 100 wants all 8 beds", 0, scene("screenMode"));
        key(RIGHT_SOFT);
        // UP picks the remove card, and UP with LEFT moves back to bed 0. Removing refunds the 50.
        key(UP);
        key(FIRE);
        key(UP);
        key(LEFT);
        key(FIRE);
        assertFalse(active(0));
        assertEquals(500, num("GameData", "points"));
        assertEquals(0, num("GameData", "plantedCount"));
        key(RIGHT_SOFT);
        set("GameData", "points", 10);
        plant(0);
        key(FIRE);
        assertTrue("not enough points", is("GameScreen", "messagePending"));
        dismiss("messagePending");
        assertEquals(10, num("GameData", "points"));
        set("GameData", "points", 500);
        key(RIGHT_SOFT);
        key(UP);
        // Eight seeds cost 400 of the 500 points, which is enough to start the defence.
        plant(8);
        key(LEFT_SOFT);
        waitFor("screenMode", 1);
    }

    @Test
    public void g_defenceBuildsFightsAndCounts() throws Throwable {
        waitUntil("the defence tutorial", 5000, new Check() {
            public boolean ok() throws Throwable {
                return is("GameScreen", "tutorialActive");
            }
        });
        dismiss("tutorialActive");
        // DOWN and FIRE pick card 1 (type 5) and enter placing, which is phase 2.
        key(DOWN);
        key(FIRE);
        assertEquals(2, scene("phase"));
        key(FIRE);
        // The first defender goes into pool slot 28 and costs 40, so 200 - 40 = 160.
        assertEquals(5, actorNum(28, "typeId"));
        assertTrue(active(28));
        assertEquals(160, num("GameData", "money"));
        set("GameData", "money", 10);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        assertTrue("not enough money", is("GameScreen", "messagePending"));
        dismiss("messagePending");
        assertEquals(10, num("GameData", "money"));
        assertFalse(active(29));
        key(UP);
        key(FIRE);
        key(LEFT);
        key(FIRE);
        assertFalse("the remove card removes", active(28));
        set("GameData", "money", 200);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        // Builds two defenders, at places 29 and 30, by moving RIGHT between them.
        for (int place = 29; place < 31; place++) {
            key(FIRE);
            key(RIGHT);
            key(FIRE);
        }
        assertTrue(active(30));
        int target = num("SceneView", "cameraX");
        key(LEFT);
        // One LEFT moves the camera 16 pixels.
        assertEquals(target - 16, num("SceneView", "cameraX"));
        final int points = num("GameData", "points");
        // Waits up to 30 s for the first monster to be killed, then up to 2 min for the first wave
        // to end.
        waitUntil("a monster killed and its soul counted", 30000, new Check() {
            public boolean ok() throws Throwable {
                return num("GameData", "killedInWave") > 0 && num("GameData", "money") > 80 + 10;
            }
        });
        waitUntil("the first wave ended", 120000, new Check() {
            public boolean ok() throws Throwable {
                return num("GameData", "wave") > 0;
            }
        });
        // Fighting never took points away.
        assertTrue(num("GameData", "points") >= points);
    }

    @Test
    public void h_rocketAimsAndFires() throws Throwable {
        // Opening cards 2..6 lets the card list scroll to card 6, the type 10 launcher, and 1000
        // money pays for it.
        unlock("defenderUnlocked", 2, 6, true);
        set("GameData", "money", 1000);
        keys(DOWN, 5);
        assertEquals(6, scene("scrollOffset") + scene("cursorOffset"));
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        assertEquals(10, actorNum(31, "typeId"));
        // A new launcher in action 0 counts as one ready rocket.
        assertEquals(1, scene("rocketsReady"));
        // The cards are locked again so that the stage-clear check in i_ sees them opened by the
        // clear itself.
        unlock("defenderUnlocked", 2, 6, false);
        keys(UP, 5);
        // Key '0' starts aiming: phase 3, with the aim cursor (type 20) in pool slot 18.
        key('0');
        assertEquals(3, scene("phase"));
        assertEquals(20, actorNum(18, "typeId"));
        key(LEFT);
        // Key '5' fires. The launcher enters action 2, uses its ready rocket, and the battle
        // returns to phase 1.
        key('5');
        waitUntil("the launcher shot", 10000, new Check() {
            public boolean ok() throws Throwable {
                return actorNum(31, "action") == 2;
            }
        });
        assertEquals(0, scene("rocketsReady"));
        waitFor("phase", 1);
    }

    @Test
    public void i_stageClearUnlocksPaysAndSaves() throws Throwable {
        final int points = num("GameData", "points");
        set("GameData", "wave", ((int[]) get("GameData", "waveCounts"))[0]);
        waitFor("phase", 7);
        // Presses through the result pages until screenMode 2.
        for (int i = 0; i < 80 && scene("screenMode") != 2; i++) {
            key(FIRE);
        }
        assertEquals(2, scene("screenMode"));
        // Clearing stage 100 opens stage 101, seed card 2 and defender card 2.
        assertTrue(((boolean[]) get("GameData", "stageUnlocked"))[1]);
        assertTrue(((boolean[]) get("GameData", "seedUnlocked"))[2]);
        assertTrue(((boolean[]) get("GameData", "defenderUnlocked"))[2]);
        // The 8 type 0 seeds still standing are worth 100 each through actorBonus, which gives 800
        // before the stage bonus.
        assertTrue("seeds and stage bonus", num("GameData", "points") > points + 800);
        set("GameData", "points", 0);
        // Zeroing points first proves that load() reads the points the clear saved to slot 1.
        call("GameData", "load", 1);
        assertTrue("saved", num("GameData", "points") > points + 800);
        key(FIRE);
        waitFor("currentScene", 51);
    }

    @Test
    public void j_pauseMenuResumesAndKeepsTheStage() throws Throwable {
        dismiss("messagePending");
        // DOWN now reaches stage 101, opened by i_.
        key(DOWN);
        key(FIRE);
        waitFor("currentScene", 7, 20000);
        assertEquals(101, scene("stage"));
        plant(1);
        key(LEFT_SOFT);
        waitFor("screenMode", 1);
        waitFor("phase", 1);
        // Builds one type 5 defender into slot 28 before pausing.
        key(DOWN);
        key(FIRE);
        key(FIRE);
        key(LEFT_SOFT);
        waitFor("currentScene", 9);
        key(DOWN);
        key(FIRE);
        // After the sound prompt was answered with no sound, this menu entry turns sound on.
        assertEquals(true, get("GameState", "soundOn"));
        key(FIRE);
        key(DOWN);
        key(FIRE);
        waitFor("currentScene", 11);
        key(RIGHT_SOFT);
        waitFor("currentScene", 9);
        keys(UP, 2);
        key(FIRE);
        waitFor("currentScene", 7);
        key(LEFT_SOFT);
        waitFor("currentScene", 9);
        key(UP);
        key(FIRE);
        key(LEFT_SOFT);
        waitFor("currentScene", 5);
        // Leaving the stage from the pause menu keeps a gate, and hasGate also sets
        // GameState.stage to 101.
        assertTrue("the stage is kept", (Boolean) call("GameData", "hasGate", 1));
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        waitFor("currentScene", 7, 20000);
        assertEquals(101, scene("stage"));
        // loadGate restored the defender in slot 28 and the planted count.
        assertTrue("the defender is back", active(28));
        assertEquals(1, num("GameData", "plantedCount"));
        waitFor("subPhase", 1);
        key(LEFT_SOFT);
        waitFor("screenMode", 1);
        waitFor("phase", 1);
    }

    @Test
    public void k_encyclopediaInBattle() throws Throwable {
        key(RIGHT_SOFT);
        waitFor("currentScene", 52);
        // Opened from battle, the upgrade screen is in upgradeMode 2.
        assertEquals(2, num("GameScreen", "upgradeMode"));
        key(RIGHT);
        assertEquals(1, num("GameScreen", "upgradeColumn"));
        key(RIGHT_SOFT);
        waitFor("currentScene", 7);
    }

    @Test
    public void l_gameOverRetriesAndGoesBack() throws Throwable {
        key(UP);
        // The remove card takes away slot 28's defender, so the monsters can carry off the seed
        // and end the game.
        key(FIRE);
        key(FIRE);
        assertFalse(active(28));
        waitUntil("the seed carried off", 90000, new Check() {
            public boolean ok() throws Throwable {
                return scene("currentScene") == 9;
            }
        });
        assertTrue(is("GameScreen", "gameOver"));
        key(LEFT_SOFT);
        waitFor("currentScene", 7, 20000);
        assertEquals(101, scene("stage"));
        // Retrying reloads stage 101 from the start, with no seeds planted.
        assertEquals(0, num("GameData", "plantedCount"));
        call("GameScreen", "onGameOver");
        key(RIGHT_SOFT);
        waitFor("currentScene", 51);
    }

    @Test
    public void m_upgradesSpendPointsAndRaiseTheLevel() throws Throwable {
        key(RIGHT_SOFT);
        waitFor("currentScene", 12);
        // The third entry of the mode menu opens the upgrade screen.
        keys(DOWN, 2);
        key(FIRE);
        waitFor("currentScene", 52);
        set("GameData", "points", 5000);
        // Card 1 at level 0 costs 100 * (1 + 0) = 100.
        int cost = (Integer) call("GameData", "upgradeCost", 1);
        key(FIRE);
        key(FIRE);
        assertEquals(1, ((int[]) get("GameData", "defenderLevel"))[1]);
        assertEquals(5000 - cost, num("GameData", "points"));
        dismiss("messagePending");
        set("GameData", "points", 500);
        // A second upgrade with 500 points set is refused: a message is shown, and the level and
        // points stay unchanged.
        key(FIRE);
        key(FIRE);
        assertTrue(is("GameScreen", "messagePending"));
        assertEquals(1, ((int[]) get("GameData", "defenderLevel"))[1]);
        assertEquals(500, num("GameData", "points"));
    }
}
