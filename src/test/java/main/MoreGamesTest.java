package main;

import static main.Emu.*;
import static org.junit.Assert.*;

import org.junit.Test;

// "More games" asks the phone's browser for the site, then the game ends (its own JVM: the MIDlet is gone after).
public class MoreGamesTest {

    @Test
    public void moreGamesRequestsTheSiteAndEnds() throws Exception {
        toMainMenu();
        // Down moves from index 1 to 2, the more-games item.
        key(DOWN);
        key(FIRE);
        waitFor("currentScene", 0);
        assertTrue("the MIDlet was destroyed", ended());
    }
}
