/*
 * Drives the game from its start through each main menu entry with emulated key presses, and after
 * each step reads game fields by reflection. All the tests work on one running MIDlet and each
 * begins in the scene and menu position the previous one left. NAME_ASCENDING therefore fixes the
 * order, and g_ must come last because it ends the MIDlet.
 */
package main;

import static main.Emu.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start and the main menu's jobs, in the order a player meets them; the exit ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @Test
    public void a_startGoesFromSoundPromptThroughLogoAndLoadingToMenu() throws Exception {
        toMainMenu();
        // Sound stays off after the start, so the first FIRE on the options page in c_ is expected
        // to turn it on.
        assertEquals(false, get("GameState", "soundOn"));
        assertNull("the logo ran to its end", get("GameScreen", "logoMain"));
        assertEquals("loading loaded the animations", 22, ((Object[]) get("GameState", "animations")).length);
        assertNotNull(((Object[]) get("GameScreen", "splashImages"))[3]);
        assertEquals(1, scene("menuIndex"));
    }

    @Test
    public void b_mainMenuItemsWrapAndOpen() throws Exception {
        key(UP);
        // From item 1, UP wraps to 6 and DOWN from 6 wraps back to 1, so the cursor runs over
        // items 1 to 6.
        assertEquals(6, scene("menuIndex"));
        key(DOWN);
        assertEquals(1, scene("menuIndex"));
        // Two DOWNs move from item 1 to 3, and FIRE there opens scene 11 on info page 2, the page
        // whose FIRE toggles sound in c_.
        keys(DOWN, 2);
        key(FIRE);
        waitFor("currentScene", 11);
        assertEquals(2, ((Number) get("GameScreen", "infoPage")).intValue());
    }

    @Test
    public void c_optionsTurnSoundOnAndOff() throws Exception {
        key(FIRE);
        assertEquals(true, get("GameState", "soundOn"));
        key(FIRE);
        assertEquals(false, get("GameState", "soundOn"));
        // RIGHT_SOFT returns to scene 5, the menu, with the cursor still on item 3, so one DOWN in
        // d_ reaches item 4.
        key(RIGHT_SOFT);
        waitFor("currentScene", 5);
    }

    @Test
    public void d_helpPagesTurnWithUpAndDown() throws Exception {
        key(DOWN);
        key(FIRE);
        waitFor("currentScene", 11);
        assertEquals(3, ((Number) get("GameScreen", "infoPage")).intValue());
        key(DOWN);
        assertEquals(1, num("TextPager", "listPage"));
        // Two UPs from page 1 stop at page 0, so pages do not wrap the way the menu cursor does.
        key(UP);
        key(UP);
        assertEquals(0, num("TextPager", "listPage"));
        key(DOWN);
        key(RIGHT_SOFT);
        waitFor("currentScene", 5);
        // The page was 1 before leaving, so leaving resets listPage to 0.
        assertEquals(0, num("TextPager", "listPage"));
    }

    @Test
    public void e_creditsPagesTurn() throws Exception {
        key(DOWN);
        key(FIRE);
        waitFor("currentScene", 11);
        assertEquals(4, ((Number) get("GameScreen", "infoPage")).intValue());
        int pages = num("TextPager", "listPageCount");
        // One press more than the page count shows the last page is a stop: with 3 pages, 4 DOWNs
        // still leave listPage at 2.
        keys(DOWN, pages + 1);
        assertEquals(pages - 1, num("TextPager", "listPage"));
        key(RIGHT_SOFT);
        waitFor("currentScene", 5);
    }

    @Test
    public void f_hiddenGamePausesAndAKeyResumes() throws Throwable {
        // hideNotify is what MIDP calls when the canvas leaves the screen, and the game answers by
        // pausing.
        call(get("cMIDlet", "canvas"), "hideNotify");
        assertEquals(true, get("GameState", "paused"));
        key(FIRE);
        assertEquals(false, get("GameState", "paused"));
        assertEquals("the resuming key does nothing else", 5, scene("currentScene"));
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet() throws Exception {
        // After e_ the cursor is on item 5, so one DOWN reaches 6, the exit.
        key(DOWN);
        assertEquals(6, scene("menuIndex"));
        key(FIRE);
        waitFor("currentScene", 100);
        // Scene 100 is the exit prompt: RIGHT_SOFT declines it back to the menu, and FIRE opens it
        // again.
        key(RIGHT_SOFT);
        waitFor("currentScene", 5);
        key(FIRE);
        key(LEFT_SOFT);
        // The first LEFT_SOFT only moves exitStage to 1; the second one confirms, and scene 0
        // follows.
        assertEquals(1, num("GameScreen", "exitStage"));
        key(LEFT_SOFT);
        waitFor("currentScene", 0);
        assertTrue("the MIDlet was destroyed", ended());
    }
}
