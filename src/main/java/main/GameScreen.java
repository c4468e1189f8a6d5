/*
 * Runs every screen of the game from one paint method, driven by gameLoop, which repaints about
 * every 80 ms. Each paint first works out which keys were newly pressed from keyStates, then
 * switches on currentScene to draw that screen and handle its input: logo, loading, menus, save
 * slots, battle, results and exit. A handler changes screen by assigning currentScene, and the
 * next frame draws the new one. Battle runs as nested state machines (screenMode, then subPhase or
 * phase), with updateWaves spawning monsters and the effects table moving shots and souls.
 * Cursors, subState and the key masks are shared statics that several scenes reuse, so handlers
 * reset them on the way in or out.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.game.FontSource;
import app.game.KeyTimer;
import app.game.ResourceLoader;
import app.game.ScreenTransition;
import app.game.SoundPlayer;
import app.game.TextPager;
import app.game.TileMap;

/**
 * Most state is static so the static helpers (drawMessages, showMessage, startTutorial,
 * drawSeedPanel and others) can reach it without an instance. Instance fields hold the image
 * handles and cursors that only instance methods touch.
 */
public final class GameScreen extends GameState implements FontSource {

    // ─── Static game-engine objects ──────────────────────────────────────────
    public static SaveManager   transition      = new SaveManager();
    /**
     * Shared music player. It is stopped on hide, at the start of each level and when the pause
     * menu opens. mapKey restarts it with its own currentName and loop values when a key ends the
     * pause screen.
     */
    private static SoundPlayer  soundManager    = new SoundPlayer();
    /**
     * Draws the actors and moves the camera. It is always drawn after TileMap.draw so actors
     * appear over the tiles, and update(true) runs from updateWaves and from planting subPhase 4.
     */
    public static SceneView     cameraControl   = new SceneView();
    /**
     * Used both as a sprite drawer (drawSprite with a sprite id) and as the two-button dialog. The
     * code treats a confirm or choose result of 1 as the first answer, 2 as the second, and any
     * other value as no answer yet.
     */
    public static ChoiceDialog  hud             = new ChoiceDialog();

    // ─── UI Images ──────────────────────────────────────────────────────────
    static Image[]  actorImages;
    /**
     * Digit strip loaded at 30 % of the loading screen and passed to ScreenTransition.drawNumber
     * for points, money, rocket count and the result-screen totals.
     */
    private Image   numberImage;
    /**
     * Filled at 60 % of the loading screen. Index 0 draws the defender costs in the battle panel
     * and the defender levels on the upgrade screen.
     */
    static Image[]  hitNumberImages = new Image[3];    // digit strips for numbers
    /**
     * Slots 1 and 2 are loaded by gameLoop before the sound prompt, and slots 3 and 4 at 20 % of
     * the loading screen. The main menu needs slots 1 to 4.
     */
    static Image[]  splashImages    = new Image[5];    // splash screens
    /**
     * Loaded from /box.png in gameLoop for the sound prompt and released at 0 % of loading.
     * showExitScreen loads it again from /bk.png, and the exit screen releases it when the player
     * backs out to the main menu.
     */
    private static Image   dialogBackground;
    /**
     * Loaded once, in loadLevel step 3, and kept for later levels because the null check stops it
     * being reloaded.
     */
    private static Image   actor5Image;
    /**
     * Loaded at 40 % of the loading screen and drawn at y 54 behind the result numbers.
     */
    private static Image   listImage;                  // stage result background
    /**
     * Loaded at 50 % of the loading screen and drawn at y 135 by drawUpgrade.
     */
    private static Image   levelUpBackground;
    // Step of the save-slot dialog
    private static int dialogStep;

    // ─── Key and menu state ─────────────────────────────────────────────────
    static int      subState;
    /**
     * The main menu uses it 1-based (1 to 6, wrapping), and backToMenu sets it to 1. The pause
     * menu uses it 0-based (0 to 3), and openPauseMenu sets it to 0.
     */
    static int      menuIndex;
    /**
     * While true, every isXxxPressed helper returns false, so only direct isPressed checks such as
     * drawTutorial's confirm get through. Battle phases also skip their own input and updateWaves.
     */
    static boolean  tutorialActive;
    /**
     * Set by onHide and cleared by onShow.
     */
    static boolean  hidden;
    /**
     * Bit set of the keys currently reported, built from mapKey masks. paint clears it at the end
     * of a frame in which keyReleased was non-zero, so a held key stays set across frames until a
     * release arrives.
     */
    static int      keyStates;
    /**
     * Copy of keyStates from the previous paint, so paint can tell a new press from a held key.
     */
    static int      keysHeld;
    /**
     * Keys that are set now but were not set on the previous paint. All one-shot menu input is
     * tested against this.
     */
    static int      keysPressed;
    /**
     * Reset to 0 at the end of every paint. A non-zero value at that point also clears keyStates.
     */
    static int      keyReleased;

    // ─── Level loading state ────────────────────────────────────────────────
    public static boolean   levelLoaded;
    /**
     * Has two uses. loadLevel uses it as its step number (0 to 9), and the seed and defender
     * panels use it as a slide offset that grows by 6 per frame up to 46. loadLevel leaves it at 0
     * when it hands over to scene 7, so the first slide starts from the edge.
     */
    private int             loadStep;
    private static int      frameCounter2   = 0;

    // ─── Upgrade-panel state ────────────────────────────────────────────────
    private int        upgradeMode;
    /**
     * Highlighted column, 0 to 2, among the three defenders on screen. upgradeRow is the scroll
     * offset, so the selected defender's name index is upgradeRow + upgradeColumn.
     */
    private int        upgradeColumn;
    private int        upgradeRow;

    // ─── List cursors ───────────────────────────────────────────────────────
    static int         cursorOffset     = 0;
    /**
     * How far the current list has been scrolled. It is bounded per list: 5 for seeds, 7 for
     * defenders and 7 for stages, minus the cursor.
     */
    static int         scrollOffset     = 0;
    /**
     * Mode-menu selection, wrapping through 0, 1 and 2.
     */
    private int        modeCursor;
    /**
     * Choice made on scene 50 (0 or 1). loadLevel later passes it to startTutorial for the first
     * stage, and drawTutorial adds it to sprite 109.
     */
    static int         optionCursor     = 0;
    /**
     * Selection on the scene 20 list. It wraps over the length of exchangeOptions.
     */
    private int        listCursor;
    /**
     * Labels drawn by scene 20 through drawMenu.
     */
    private String[]   exchangeOptions  = { "\u5bf9\u6362\u6c34\u6676", "\u5bf9\u6362\u5143\u7d20", "\u5bf9\u6362\u7cbe\u534e" };

    /**
     * Wraps between 0 and newsTitles.length - 2. With three titles that is 0 or 1.
     */
    private int        downloadCursor;
    /**
     * Only its length is read here; it bounds downloadCursor.
     */
    private String[]   newsTitles       = { "\u7cbe\u54c1\u6e38\u620f\u63a8\u8350", "\u300a\u5c11\u6797II\u300b", "\u300a\u60c5\u5251\u5929\u6daf\u300b" };

    // ─── Message dialog ──────────────────────────────────────────────────────
    private static boolean    messagePending      = false;
    /**
     * Ten-slot message queue filled from the front. showMessage puts a new message in the first
     * null slot and drops it when all ten are taken.
     */
    private static String[]   messageQueue        = { null, null, null, null, null, null, null, null, null, null };

    /**
     * Slot number used to build the record store names and for every GameData load and save.
     * Nothing in this class reassigns it, so it stays 1.
     */
    private int        saveSlot             = 1;
    /**
     * Step 0 only advances to 1, so the sound prompt is first drawn on the second frame of scene
     * 8.
     */
    private int        soundPromptStep      = 0;

    /**
     * Entry 1 is rewritten every frame in scene 9 to show the current sound state.
     */
    private static String[]   pauseMenuItems      = { "\u041d\u0430\u0437\u0430\u0434", "\u58f0\u97f3", "\u041f\u043e\u043c\u043e\u0449\u044c", "\u0412\u044b\u0439\u0442\u0438 \u0432 \u043c\u0435\u043d\u044e" };

    // ─── Exit/help state ────────────────────────────────────────────────────
    private static boolean    gameOver;
    /**
     * When true, scene 9 shows the yes/no exit question instead of the pause list.
     */
    private boolean    exitConfirm;

    // ─── Loading screen state ───────────────────────────────────────────────
    private int        progressCur;

    /**
     * True from the start of loadLevel until backToMenu. It decides whether leaving scene 11 goes
     * back to the main menu or to the pause menu.
     */
    private boolean    inGame;
    /**
     * Info page shown in scene 11: 2 is options, 3 is help, 4 is credits. The main menu sets it to
     * menuIndex - 1, so menu items 3 to 5 map to pages 2 to 4.
     */
    private byte       infoPage;
    /**
     * While true, the wave countdown is drawn and updateWaves does not spawn or advance waves.
     */
    private boolean    waveBanner;
    /**
     * Actor that phase 4 switches to action 1 once the camera stops.
     */
    int                lastActorIndex;
    int                pendingX;
    int                pendingY;

    // Defender sprite ids: [0] highlighted, [1] normal
    private int[][] cardSpriteIds = { { 32, 44, 45, 46, 47, 48, 49, 50 }, { 38, 51, 52, 53, 54, 55, 56, 57 } };
    /**
     * Defence sub-state: 0 panel slides in, 1 choose a card, 2 choose a place, 3 to 5 let the
     * battle run while the camera settles, 7 stage clear.
     */
    static int   phase            = 0;
    /**
     * Card picked in phase 1. 0 removes a defender; any other value buys actor type selectedCard +
     * 4.
     */
    static int   selectedCard     = 0;

    // Blink animation state
    private boolean   blinkOn;
    /**
     * Counts drawHud calls. When it passes 3 it resets and flips blinkOn, so the rocket icon
     * alternates every fourth frame.
     */
    private int       blinkTimer;
    /**
     * Raised each time a type 10 defender is bought. drawHud shows the rocket icon and this count
     * while it is above 0.
     */
    static int       rocketsReady       = 0;
    /**
     * Planting sub-state: 0 panel slides in, 1 choose a seed, 2 choose a slot, 3 panel slides out,
     * 4 camera pans before defence.
     */
    static int       subPhase           = 0;
    /**
     * Seed chosen in subPhase 1. 0 removes a plant; any other value plants actor type pendingCard
     * - 1.
     */
    static int       pendingCard        = 0;
    /**
     * During planting, a slot 0 to 7 in the two-column grid given by slotCoords. During defence,
     * an actor index from 28 up to LevelLoader.lastPlace.
     */
    static int       actorSelect        = 0;

    // x, y pairs of the planting slots
    private final int[] slotCoords     = { 51,163, 80,163, 51,194, 80,194,
                                            51,225, 80,225, 51,256, 80,256 };

    /**
     * 0 planting, 1 defence, 2 stage result.
     */
    static int      screenMode     = 0;
    /**
     * Every entry is set to -1 at the start of each level.
     */
    private static int[]     slotAssigned    = {0,0,0,0};

    /**
     * Five images loaded per level. drawEffects picks one by the effect's kind (effects[n][1]), so
     * spawnEffect kinds must stay between 0 and 4.
     */
    private Image[] soulImages = new Image[5];

    // ─── Flying effect list ─────────────────────────────────────────────────
    static int[][]   effects       = new int[80][8];

    /**
     * Address passed to platformRequest by the download screen and the exit screens.
     */
    private String siteUrl    = "http://games.example/dn.php?";

    // ─── Exit sequence ──────────────────────────────────────────────────────
    private int       exitStage;
    private int       reserveA;
    private int       reserveB;

    // ─── Intro sequence ─────────────────────────────────────────────────────
    private int       introFrame        = -5;
    private int       spareTimer;

    // ─── Logo images ────────────────────────────────────────────────────────
    private Image logoMain;
    /**
     * logoMain through logoUp are loaded together by loadLogo, drawn only by the scene 1
     * animation, and set to null when the animation ends so their memory can be reclaimed.
     */
    private Image logoSide;
    private Image logoCenter;
    private Image logoBackground;
    private Image logoTitle1;
    private Image logoTitle2;
    private Image   logoDown;
    private Image   logoMiddle;
    private Image   logoUp;

    // ─── Main-menu item list ────────────────────────────────────────────────
    private  String[] mainMenuItems = {
        "\u5f00\u59cb\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u041e\u043f\u0446\u0438\u0438",
        "\u041f\u043e\u043c\u043e\u0449\u044c", "\u0410\u0432\u0442\u043e\u0440\u044b", "----"
    };
    /**
     * Runs 0 to 11. menuAnimFrame / 3 % 3 gives the wobble offset: frames 0–2 give 0, 3–5 give 1,
     * 6–8 give 2, and 9–11 give 0 again.
     */
    private int menuAnimFrame;

    // ─── Tutorial pages ─────────────────────────────────────────────────────
    private static int       tutorialIndex;
    /**
     * Index of the tutorial page currently shown within messageLines.
     */
    private static int       messageIndex;
    /**
     * Pages of the active tutorial, taken from Texts.tutorials by startTutorial and set to null
     * when the last page is confirmed.
     */
    private static String[]  messageLines;

    /**
     * Built once. SaveManager must be set up before any frame is painted, because paint asks
     * SaveManager.isBusy on every frame.
     */
    public GameScreen() {
        SaveManager.init();
        soundManager.loadPlayer("ui", true, 1);
    }

    /**
     * Reads each script entry's first short as an actor type and loads /m_s_image/Actor<type>.png
     * once per type. Types 13 and 14 reuse image 12. It needs actorImages allocated by
     * loadAnimations and scriptData filled by LevelLoader.loadScripts first.
     */
    private static void loadActorImages() {
        for (int offset = 0; offset < scriptData.length; offset += scriptEntrySize) {
            short type = scriptData[offset];
            // Folds types 13 and 14 onto 12, so all three draw with Actor12.png and only that file
            // is loaded for them.
            if (scriptData[offset] == 13 || scriptData[offset] == 14) type = 12;
            if (actorImages[type] == null) {
                actorImages[type] = ResourceLoader.loadImage(
                    "/m_s_image/Actor" + type + ".png");
            }
        }
        // Types 5 to 11 are loaded whether or not the level's scripts use them. These are the
        // defender types bought in battle (card 1 to 7 plus 4).
        for (int i = 5; i < 12; i++) {
            if (actorImages[i] == null)
                actorImages[i] = ResourceLoader.loadImage("/m_s_image/Actor" + i + ".png");
        }
    }

    // Main loop: repaints about every 80 ms until the scene becomes 0
    public final void gameLoop() {
        // Yields once before doing any work so other threads, such as the canvas, can run.
        Thread.yield();
        // Scene 8 is the sound prompt, which draws dialogBackground and splash images 1 and 2.
        // They are loaded here before the loop starts. A failed load is ignored and leaves the
        // field null.
        if (currentScene == 8) {
            try {
                dialogBackground = Image.createImage("/box.png");
                splashImages[1] = ResourceLoader.loadImage("/UI/splash1.png");
                splashImages[2] = ResourceLoader.loadImage("/UI/splash2.png");
            } catch (Exception ex) { }
        }
        while (currentScene != 0) {
            Thread.yield();
            // scrollY counts down by one per frame and stops at 0.
            if (scrollY > 0) scrollY--;
            startTime = System.currentTimeMillis();
            // serviceRepaints blocks until paint has finished, so the timing below measures the
            // whole frame including drawing.
            cMIDlet.canvas.repaint();
            cMIDlet.canvas.serviceRepaints();
            long elapsed;
            // Busy-waits until 80 ms have passed since startTime. The elapsed >= 0 test ends the
            // wait if the clock jumps backwards, so a clock change cannot stall the loop.
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - startTime) < 80L && elapsed >= 0L);
        }
        // Reached once some handler sets currentScene to 0: the music stops and the MIDlet is
        // destroyed.
        soundManager.stop();
        cMIDlet.midlet.destroyApp(true);
    }

    public final void paint(Graphics g) {
        // A bit counts as newly pressed if it is set now but was not on the last frame. For
        // example, keysHeld 0x4 and keyStates 0x24 give keysPressed 0x20. keysHeld must be updated
        // after this line, not before, or keysPressed would always be 0.
        keysPressed = ~keysHeld & keyStates;
        keysHeld = keyStates;
        graphics = g;
        // Resets the clip to the whole 240×320 screen, so clipping left over from the last frame
        // does not hide this one.
        ScreenTransition.setFullClipArea(g, 0, 0, 240, 320);
        try {
            // While paused (set by onHide), only this text screen is drawn and the scene logic
            // does not run. mapKey clears paused on the next key.
            if (paused) {
                ScreenTransition.fillScreen(graphics, 0);
                int width = FontSource.font.stringWidth("\u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0430 games.example") + 40;
                // Subtraction binds tighter than the shift, so this is (240 - width) / 2. A width
                // of 180 gives a left edge of 30.
                int left = 240 - width >> 1;
                graphics.setColor(16777215);
                graphics.drawLine(left, 160, left + width, 160);
                TextPager.drawOutlined(graphics, "\u043f\u0435\u0440\u0435\u0432\u0451\u043b NightOwl", -1, 160 - FontSource.lineHeight - 2, 16777215,
                        12189714, 20);
                TextPager.drawOutlined(graphics, "\u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0430 games.example", -1, 162, 16777215,
                        12189714, 20);
                // Same end-of-frame key clearing as at the bottom of paint. Without it a release
                // seen on this frame would leave stale bits in keyStates.
                if (keyReleased != 0) {
                    keyStates = 0;
                }
                keyReleased = 0;
                graphics = null;
                return;
            }
            // While SaveManager reports busy, the whole frame is skipped, apart from the key
            // clearing.
            if (SaveManager.isBusy()) {
                if (keyReleased != 0) {
                    keyStates = 0;
                }
                keyReleased = 0;
                graphics = null;
                return;
            }
            // The label lets the inner switches leave the whole scene switch. The loading screen
            // uses it to skip progressCur += 10, and the defence phases use it to skip the shared
            // drawing after the phase switch.
            scenes: switch (currentScene) {
                // introFrame starts at -5 and goes up when KeyTimer.tick(2) reports true. Up to 4
                // the main logo and titles drop from y 131 to 146. From 6 to 39 the pieces are
                // drawn frame by frame. Once it passes 40 the images are freed and scene 6 begins.
                case 1: {
                    // Logo animation
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Base logo y. Frames 2, 3 and 4 move it to 133, 143 and 146. Frame 5 and
                    // frame 40 draw only the background.
                    int logoY = 131;
                    ScreenTransition.drawImage(graphics, logoBackground, 0, 0);
                    if (introFrame < 5) {
                        if (introFrame == 2) {
                            logoY = 133;
                        } else if (introFrame == 3) {
                            logoY = 143;
                        } else if (introFrame == 4) {
                            logoY = 146;
                        }
                        ScreenTransition.drawImage(graphics, logoMain, 44, logoY);
                        ScreenTransition.drawImage(graphics, logoTitle1, 97, logoY + 7);
                        ScreenTransition.drawImage(graphics, logoTitle2, 148, logoY + 7);
                    } else if (introFrame > 5) {
                        // Frames 6 and 10 show only logoDown. Every other frame from 7 to 39 has
                        // its own layout below.
                        if (introFrame != 6 && introFrame != 10) {
                            if (introFrame == 7) {
                                ScreenTransition.drawImage(graphics, logoMiddle, 95, 122);
                            } else if (introFrame == 8) {
                                ScreenTransition.drawImage(graphics, logoUp, 95, 123);
                            } else if (introFrame == 11) {
                                ScreenTransition.drawImage(graphics, logoMiddle, 95, 122);
                                ScreenTransition.drawImage(graphics, logoUp, 147, 123);
                            } else if (introFrame == 12) {
                                ScreenTransition.drawImage(graphics, logoUp, 95, 122);
                                ScreenTransition.drawImage(graphics, logoMiddle, 147, 123);
                            } else if (introFrame == 13) {
                                ScreenTransition.drawImage(graphics, logoDown, 43, 123);
                                ScreenTransition.drawImage(graphics, logoUp, 147, 123);
                            } else if (introFrame == 14) {
                                ScreenTransition.drawImage(graphics, logoMiddle, 43, 122);
                                ScreenTransition.drawImage(graphics, logoDown, 95, 123);
                            } else if (introFrame == 15) {
                                ScreenTransition.drawImage(graphics, logoUp, 43, 123);
                                ScreenTransition.drawImage(graphics, logoMiddle, 95, 122);
                                ScreenTransition.drawImage(graphics, logoDown, 147, 123);
                            } else if (introFrame == 16) {
                                ScreenTransition.drawImage(graphics, logoUp, 95, 123);
                                ScreenTransition.drawImage(graphics, logoMiddle, 147, 122);
                            } else if (introFrame == 17) {
                                ScreenTransition.drawImage(graphics, logoDown, 43, 123);
                                ScreenTransition.drawImage(graphics, logoUp, 147, 123);
                            } else if (introFrame == 18) {
                                ScreenTransition.drawImage(graphics, logoMiddle, 43, 122);
                                ScreenTransition.drawImage(graphics, logoDown, 95, 123);
                            } else if (introFrame == 19) {
                                ScreenTransition.drawImage(graphics, logoUp, 43, 123);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 141);
                                ScreenTransition.drawImage(graphics, logoDown, 147, 123);
                            } else if (introFrame == 20) {
                                ScreenTransition.drawImage(graphics, logoMain, 97, 138);
                                ScreenTransition.drawImage(graphics, logoMiddle, 147, 122);
                            } else if (introFrame == 21) {
                                ScreenTransition.drawImage(graphics, logoDown, 43, 123);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 134);
                                ScreenTransition.drawImage(graphics, logoUp, 147, 123);
                            } else if (introFrame == 22) {
                                ScreenTransition.drawImage(graphics, logoMiddle, 43, 122);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                            } else if (introFrame == 23) {
                                ScreenTransition.drawImage(graphics, logoUp, 43, 123);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoDown, 147, 123);
                            } else if (introFrame == 24) {
                                ScreenTransition.drawImage(graphics, logoMain, 97, 129);
                                ScreenTransition.drawImage(graphics, logoMiddle, 147, 122);
                            } else if (introFrame == 25) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 146);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoUp, 147, 123);
                            } else if (introFrame == 26) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 143);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                            } else if (introFrame == 27) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 133);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoDown, 147, 123);
                            } else if (introFrame == 28) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 131);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoMiddle, 147, 122);
                            } else if (introFrame == 29) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 127);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoUp, 147, 123);
                            } else if (introFrame == 30) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 129);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                            } else if (introFrame == 31) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 131);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoSide, 149, 151);
                            } else if (introFrame == 32) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 131);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoSide, 149, 148);
                            } else if (introFrame == 33) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 131);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoSide, 149, 141);
                            } else if (introFrame == 34) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 131);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoSide, 149, 134);
                            } else if (introFrame < 40) {
                                ScreenTransition.drawImage(graphics, logoCenter, 44, 131);
                                ScreenTransition.drawImage(graphics, logoMain, 97, 131);
                                ScreenTransition.drawImage(graphics, logoSide, 149, 136);
                            } else if (introFrame > 40) {
                                introFrame = 0;
                                logoMain = null;
                                logoSide = null;
                                logoCenter = null;
                                logoBackground = null;
                                logoTitle1 = null;
                                logoTitle2 = null;
                                logoUp = null;
                                logoMiddle = null;
                                logoDown = null;
                                System.gc();
                                // Leaves subState and dialogStep at 0 for the screens reached
                                // after loading.
                                subState = 0;
                                dialogStep = 0;
                                currentScene = 6;
                            }
                        } else {
                            ScreenTransition.drawImage(graphics, logoDown, 95, 123);
                        }
                    }
                    // The frame counter advances only on ticks, so each logo pose stays up for
                    // more than one 80 ms frame.
                    if (KeyTimer.tick(2)) {
                        introFrame++;
                    }
                    break;
                }
                // loadLevel runs one step per frame until it switches the scene to 7.
                case 2:
                    loadLevel();
                    break;
                // Title bobbing, the two arrows and the highlighted item strip all use
                // menuAnimFrame. Confirm acts on menuIndex (1-based), and up/down wrap over the
                // six entries.
                case 5: {
                    // Main menu
                    ScreenTransition.fillScreen(graphics, 16711680);
                    ScreenTransition.setFullClipArea(graphics, 0, 0, 240, 320);
                    graphics.drawImage(splashImages[1], 0, 0, 20);
                    // The title is centred: (240 - width) >> 1, as in the pause screen. Its y
                    // moves between 2 and 4 with the wobble offset.
                    graphics.drawImage(splashImages[2], 240 - splashImages[2].getWidth() >> 1, 2 + menuAnimFrame / 3 % 3, 20);
                    // Takes a 27-pixel-high strip from splash image 3 at source y (menuIndex - 1)
                    // * 27. For example, menuIndex 3 draws the strip at y 54.
                    ScreenTransition.drawBottomBar(graphics, splashImages[3], 66, 274, 108, 27, 0, (menuIndex - 1) * 27);
                    // The two arrows move in opposite directions: the left one subtracts the
                    // wobble offset and the right one adds it.
                    ScreenTransition.drawImage(graphics, splashImages[4], 50 - menuAnimFrame / 3 % 3, 279);
                    ScreenTransition.drawIcon(graphics, splashImages[4], 180 + menuAnimFrame / 3 % 3, 279, 12, 17, 0, 0);
                    menuAnimFrame++;
                    menuAnimFrame %= 12;
                    // 49184 is 32768 | 16416, the masks mapKey gives for key codes -6 and -5.
                    // Either one confirms, and so does digit 5, whose bit 32 is part of 16416.
                    if (isPressed(49184)) {
                        switch (menuIndex) {
                            case 1:
                                // Every slot's header is read so the slot screen can show whether
                                // a save exists and when it was made.
                                for (int slot = 0; slot < GameData.slotUsed.length; slot++) {
                                    GameData.readSlot(slot);
                                }
                                currentScene = 18;
                                break;
                            case 2:
                                // Mode 2 calls platformRequest and sets scene 0, which ends
                                // gameLoop and destroys the MIDlet.
                                showExitScreen(2);
                                break;
                            case 3:
                            case 4:
                            // Items 3 to 5 open info pages 2 to 4 in scene 11.
                            case 5: {
                                subState = 0;
                                infoPage = (byte) (menuIndex - 1);
                                currentScene = 11;
                                break;
                            }
                            case 6:
                                showExitScreen(0);
                                break;
                            default:
                                break;
                        }
                        // After any confirm, subState and dialogStep are reset so the next screen
                        // starts from its first step.
                        subState = 0;
                        dialogStep = 0;
                    }
                    // 5140 is 1028 | 4112, so up, left, digit 2 and digit 4 all move up. The break
                    // stops a down press on the same frame from undoing it.
                    if (isPressed(5140)) {
                        if (--menuIndex < 1) {
                            menuIndex = mainMenuItems.length;
                        }
                        break;
                    }
                    // 10560 is 2304 | 8256, so down, right, digit 8 and digit 6 all move down.
                    if (isPressed(10560) && ++menuIndex > mainMenuItems.length) {
                        menuIndex = 1;
                    }
                    break;
                }
                // Each frame loads the group that matches progressCur and then adds 10, so the
                // screen takes eleven frames (0 to 100). Values 90 and 100 load nothing. Because
                // the percentage is drawn before the group loads, a slow load shows the figure it
                // is working on.
                case 6: {
                    // Loading screen, one resource group per 10 %
                    ScreenTransition.fillScreen(graphics, 0);
                    graphics.drawImage(splashImages[1], 0, 0, 20);
                    graphics.drawImage(splashImages[2], 240 - splashImages[2].getWidth() >> 1, 2, 20);
                    TextPager.drawOutlined(graphics,
                            "\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 " + progressCur + "%", -1, 300, 15597476, 6362880, 20);
                    // Width of the progress line. For example, 40 % of 240 pixels is 96.
                    int barWidth = 240 * progressCur / 100;
                    graphics.setColor(16711680);
                    graphics.drawLine(0, 319, 240, 319);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, 319, barWidth, 319);
                    switch (progressCur) {
                        // The sound prompt's background is no longer needed, so it is freed before
                        // the big loads start.
                        case 0:
                            dialogBackground = null;
                            System.gc();
                            break;
                        // Must run before any level loads, because loadAnimations also creates
                        // actorImages, which loadActorImages fills.
                        case 10:
                            loadAnimations();
                            break;
                        case 20:
                            splashImages[3] = ResourceLoader.loadImage("/UI/splash3.png");
                            splashImages[4] = ResourceLoader.loadImage("/UI/splash4.png");
                            break;
                        case 30:
                            numberImage = ResourceLoader.loadImage("/UI/moneynum.png");
                            break;
                        case 40:
                            listImage = ResourceLoader.loadImage("/UI/list.png");
                            break;
                        case 50:
                            levelUpBackground = ResourceLoader.loadImage("/UI/lvupbk.png");
                            break;
                        case 60:
                            hitNumberImages[0] = ResourceLoader.loadImage("/UI/hitnum1.png");
                            hitNumberImages[1] = ResourceLoader.loadImage("/UI/hitnum2.png");
                            hitNumberImages[2] = ResourceLoader.loadImage("/UI/hitnum3.png");
                            break;
                        case 70:
                            // Id -1 loads /anim/-1.anim into hudSprites, then replaces its image
                            // with /UI/muster.png.
                            loadAnimation(-1, hudSprites);
                            hudSprites.image = ResourceLoader.loadImage("/UI/muster.png");
                            break;
                        case 80:
                            TileMap.initBuffer();
                            break;
                        // Resets progressCur so a later visit starts again from 0. break scenes
                        // skips the += 10 below, which would otherwise leave it at 10.
                        case 100:
                            progressCur = 0;
                            subState = 1;
                            backToMenu();
                            break scenes;
                        default:
                            break;
                    }
                    progressCur += 10;
                    break;
                }
                // screenMode picks planting, defence or result. Planting and defence each draw the
                // map first and then the actors, HUD and panels on top.
                case 7: {
                    switch (screenMode) {
                        case 0: {
                            // Planting phase
                            switch (subPhase) {
                                // The seed panel slides in from x = -46 by 6 pixels a frame (x
                                // -46, -40 … -4). It stops after eight frames, when loadStep
                                // reaches 48, and the first stage (stage 100) then opens tutorial
                                // 2.
                                case 0:
                                    // While a tutorial is shown, loadStep does not advance, so the
                                    // slide-in waits until the tutorial closes.
                                    if (tutorialActive) {
                                        TileMap.draw(viewX, viewY, graphics);
                                        cameraControl.draw();
                                        drawTutorial();
                                        break;
                                    }
                                    TileMap.draw(viewX, viewY, graphics);
                                    drawHud();
                                    drawSeedPanel(-46 + loadStep, 0);
                                    loadStep += 6;
                                    if (loadStep >= 46) {
                                        loadStep = 0;
                                        subPhase = 1;
                                        // Stage select sets stage to 100 plus the stage index, so
                                        // 100 is the first stage, which carries the tutorials.
                                        if (stage == 100) {
                                            startTutorial(2);
                                        }
                                    }
                                    break;
                                case 1: {
                                    if (tutorialActive) {
                                        TileMap.draw(viewX, viewY, graphics);
                                        drawHud();
                                        drawSeedPanel(0, 0);
                                        cameraControl.draw();
                                        drawTutorial();
                                        break;
                                    }
                                    TileMap.draw(viewX, viewY, graphics);
                                    drawHud();
                                    drawSeedPanel(0, 0);
                                    cameraControl.draw();
                                    // Entry 0 is the remove option and has no info. Entry k (k ≥
                                    // 1) shows Texts.seedInfo(k - 1) beside the panel.
                                    if (scrollOffset + cursorOffset > 0) {
                                        hud.drawSprite(49, 120, 119);
                                        ChoiceDialog.drawInfo(Texts.seedInfo(scrollOffset + cursorOffset - 1), 134, 92, 128);
                                    }
                                    // Up moves the highlight within the four visible rows and
                                    // scrolls only when it is already on the top row. scrollOffset
                                    // never goes below 0.
                                    if (isPressed(1028)) {
                                        TextPager.reset(false);
                                        if (cursorOffset > 0) {
                                            cursorOffset--;
                                        } else if (--scrollOffset < 0) {
                                            scrollOffset = 0;
                                        }
                                    } else if (isPressed(2304)) {
                                        TextPager.reset(false);
                                        if (cursorOffset < 3) {
                                            cursorOffset++;
                                            if (!GameData.seedUnlocked[scrollOffset + cursorOffset]) {
                                                cursorOffset--;
                                            }
                                        } else {
                                            if (++scrollOffset + cursorOffset > 5) {
                                                scrollOffset = 5 - cursorOffset;
                                            }
                                            if (!GameData.seedUnlocked[scrollOffset + cursorOffset]) {
                                                scrollOffset--;
                                            }
                                        }
                                    } else if (isPressed(16416)) {
                                        TextPager.reset(false);
                                        pendingCard = scrollOffset + cursorOffset;
                                        subPhase = 2;
                                    } else if (canStart() && isPressed(32768)) {
                                        TextPager.reset(false);
                                        pendingCard = 0;
                                        finishPlanting();
                                    }
                                    // When starting is allowed, the label alternates between two
                                    // sprites on KeyTimer.tick(3). Otherwise the disabled label
                                    // sprite is drawn.
                                    if (canStart()) {
                                        if (blinkOn) {
                                            drawSoftkeys("\u5f00\u59cb", null);
                                        } else {
                                            drawSoftkeys("\u5c0f\u5f00\u59cb", null);
                                        }
                                        if (KeyTimer.tick(3)) {
                                            blinkOn = !blinkOn;
                                        }
                                        break;
                                    }
                                    drawSoftkeys("n\u5f00\u59cb", null);
                                    break;
                                }
                                // Slot i's screen position is slotCoords[2i], slotCoords[2i + 1].
                                // Even slots are in the left column (x 51) and odd slots in the
                                // right (x 80), one row every 31 pixels. For example, slot 5 is
                                // drawn at 80, 225.
                                case 2: {
                                    TileMap.draw(viewX, viewY, graphics);
                                    drawHud();
                                    drawSeedPanel(0, 0);
                                    // Sprite 58 is the slot frame. Sprite 59 + pendingCard is the
                                    // chosen seed's icon on top.
                                    hud.drawSprite(slotCoords[actorSelect << 1], slotCoords[(actorSelect << 1) + 1], 58);
                                    hud.drawSprite(slotCoords[actorSelect << 1], slotCoords[(actorSelect << 1) + 1], 59 + pendingCard);
                                    cameraControl.draw();
                                    // A pending message takes all input until the queue is empty.
                                    if (messagePending) {
                                        drawMessages();
                                        break;
                                    }
                                    if (isPressed(1028)) {
                                        if (actorSelect >= 2) {
                                            actorSelect -= 2;
                                        }
                                    } else if (isPressed(2304)) {
                                        if (actorSelect < 6) {
                                            actorSelect += 2;
                                        }
                                    } else if (isPressed(4112)) {
                                        if (actorSelect > 0) {
                                            actorSelect--;
                                        }
                                    } else if (isPressed(8256)) {
                                        if (actorSelect < 7) {
                                            actorSelect++;
                                        }
                                    } else if (isPressed(16416)) {
                                        // Planting only fills an empty slot (flags[3] false).
                                        // spendSeed is given type pendingCard - 1. When it
                                        // refuses, a message is shown and the slot stays empty.
                                        if (pendingCard > 0) {
                                            int slot = actorSelect;
                                            int type = pendingCard - 1;
                                            if (!actors[slot].flags[3]) {
                                                if (!GameData.spendSeed(pendingCard - 1)) {
                                                    showMessage("\u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043e\u0447\u043a\u043e\u0432");
                                                } else {
                                                    // Flags 0 and 1 are cleared and 2 and 3 set before
                                                    // changeType, the same order used whenever an actor
                                                    // slot is activated. flags[3] is the "in use" flag
                                                    // that the rest of the class checks.
                                                    actors[slot].flags[0] = false;
                                                    actors[slot].flags[1] = false;
                                                    actors[slot].flags[2] = true;
                                                    actors[slot].flags[3] = true;
                                                    actors[slot].changeType(type, 0);
                                                    GameData.plantedCount++;
                                                }
                                            }
                                        } else {
                                            int slot = actorSelect;
                                            if (actors[slot].flags[3]) {
                                                GameData.refundSeed(actors[slot].typeId);
                                                actors[slot].flags[3] = false;
                                                GameData.plantedCount--;
                                            }
                                        }
                                    } else if (canStart() && isPressed(32768)) {
                                        actorSelect = 0;
                                        finishPlanting();
                                    } else if (isPressed(65536)) {
                                        actorSelect = 0;
                                        subPhase = 1;
                                    }
                                    if (canStart()) {
                                        if (blinkOn) {
                                            drawSoftkeys("\u5f00\u59cb", "\u8fd4\u56de");
                                        } else {
                                            drawSoftkeys("\u5c0f\u5f00\u59cb", "\u8fd4\u56de");
                                        }
                                        if (KeyTimer.tick(3)) {
                                            blinkOn = !blinkOn;
                                        }
                                        break;
                                    }
                                    drawSoftkeys("n\u5f00\u59cb", "\u8fd4\u56de");
                                    break;
                                }
                                // The panel slides out to the left: x goes 0, -6 … -42 over eight
                                // frames. Then subPhase 4 begins.
                                case 3:
                                    TileMap.draw(viewX, viewY, graphics);
                                    drawHud();
                                    drawSeedPanel(-loadStep, 0);
                                    cameraControl.draw();
                                    loadStep += 6;
                                    if (loadStep >= 46) {
                                        loadStep = 0;
                                        subPhase = 4;
                                    }
                                    break;
                                // Waits for the camera to finish the pan that finishPlanting
                                // started, then hands over to defence with phase 0.
                                case 4:
                                    cameraControl.update(true);
                                    TileMap.draw(viewX, viewY, graphics);
                                    drawHud();
                                    cameraControl.draw();
                                    if (!cameraMoving) {
                                        subPhase = 0;
                                        screenMode = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Defence phases 1 to 5 end by falling through to the shared drawing after
                        // the switch. Phases 0 and 7 and the tutorial and message branches draw
                        // everything themselves and leave with break scenes.
                        case 1: {
                            // Defence phase
                            switch (phase) {
                                // Same slide-in as planting, but softkeys already work. When it
                                // ends, the first wave's countdown banner starts.
                                case 0:
                                    TileMap.draw(viewX, viewY, graphics);
                                    drawHud();
                                    drawDefenderPanel(-46 + loadStep, 0);
                                    handleBattleSoftkeys();
                                    loadStep += 6;
                                    if (loadStep >= 46) {
                                        loadStep = 0;
                                        phase = 1;
                                        waveBanner = true;
                                        if (stage == 100) {
                                            startTutorial(3);
                                        }
                                    }
                                    break scenes;
                                case 1:
                                    // During a tutorial, updateWaves is not called, so no monsters
                                    // spawn and no effects move until it closes.
                                    if (tutorialActive) {
                                        TileMap.draw(viewX, viewY, graphics);
                                        cameraControl.draw();
                                        drawEffects();
                                        drawHud();
                                        drawDefenderPanel(0, 0);
                                        drawTutorial();
                                        break scenes;
                                    }
                                    // While a message is up the battle keeps running (updateWaves
                                    // also draws the map), but the card controls are skipped.
                                    if (messagePending) {
                                        updateWaves();
                                        cameraControl.draw();
                                        drawEffects();
                                        drawHud();
                                        drawDefenderPanel(0, 0);
                                        handleBattleSoftkeys();
                                        drawMessages();
                                        break scenes;
                                    }
                                    // Same list logic as the seed panel, over eight defender
                                    // cards, so scroll + cursor is capped at 7 and checked against
                                    // defenderUnlocked.
                                    if (isPressed(1028)) {
                                        if (cursorOffset > 0) {
                                            cursorOffset--;
                                        } else if (--scrollOffset < 0) {
                                            scrollOffset = 0;
                                        }
                                    } else if (isPressed(2304)) {
                                        if (cursorOffset < 3) {
                                            cursorOffset++;
                                            if (!GameData.defenderUnlocked[scrollOffset + cursorOffset]) {
                                                cursorOffset--;
                                            }
                                        } else {
                                            if (++scrollOffset + cursorOffset > 7) {
                                                scrollOffset = 7 - cursorOffset;
                                            }
                                            if (!GameData.defenderUnlocked[scrollOffset + cursorOffset]) {
                                                scrollOffset--;
                                            }
                                        }
                                    } else if (isLeftPressed(false)) {
                                        SceneView.setCameraTarget(SceneView.cameraX - 16, 0, true);
                                    } else if (isRightPressed(false)) {
                                        SceneView.setCameraTarget(SceneView.cameraX + 16, 0, true);
                                    } else if (isFirePressed(true)) {
                                        selectedCard = scrollOffset + cursorOffset;
                                        phase = 2;
                                        if (actorSelect == 0) {
                                            actorSelect = 28;
                                        }
                                    }
                                    // updateWaves also draws the tile map, which is why this phase
                                    // has no TileMap.draw of its own.
                                    updateWaves();
                                    break;
                                // All four directions step one place index at a time, between 28
                                // and LevelLoader.lastPlace.
                                case 2: {
                                    if (isPressed(1028)) {
                                        if (actorSelect > 28) {
                                            actorSelect--;
                                        }
                                    } else if (isPressed(2304)) {
                                        if (actorSelect < LevelLoader.lastPlace) {
                                            actorSelect++;
                                        }
                                    } else if (isPressed(4112)) {
                                        if (actorSelect > 28) {
                                            actorSelect--;
                                        }
                                    } else if (isPressed(8256)) {
                                        if (actorSelect < LevelLoader.lastPlace) {
                                            actorSelect++;
                                        }
                                    } else if (isPressed(16416)) {
                                        if (selectedCard > 0) {
                                            int slot = actorSelect;
                                            // Card k buys actor type k + 4. For example, card 1 is
                                            // type 5, matching the defender images 5 to 11 loaded
                                            // by loadActorImages.
                                            int type = selectedCard + 4;
                                            if (!actors[slot].flags[3]) {
                                                if (!GameData.buyDefender(selectedCard + 4)) {
                                                    showMessage("\u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0434\u0435\u043d\u0435\u0433");
                                                } else {
                                                    // Type 10 (card 6) adds a rocket to the HUD counter.
                                                    if (type == 10) {
                                                        rocketsReady++;
                                                    }
                                                    actors[slot].flags[0] = false;
                                                    actors[slot].flags[1] = false;
                                                    actors[slot].flags[2] = true;
                                                    actors[slot].flags[3] = true;
                                                    actors[slot].changeType(type, 0);
                                                }
                                            }
                                        } else {
                                            int slot = actorSelect;
                                            if (actors[slot].flags[3]) {
                                                actors[slot].flags[3] = false;
                                            }
                                        }
                                        // After either action the place cursor closes and card
                                        // selection resumes.
                                        phase = 1;
                                    }
                                    // Positions are fixed-point with 8 fractional bits, so >> 8
                                    // gives pixels. The camera follows the chosen place, and the
                                    // markers are drawn at the place minus the view offset,
                                    // shifted up-left by 15 and 17.
                                    int targetX = actors[actorSelect].posX >> 8;
                                    int targetY = actors[actorSelect].posY >> 8;
                                    SceneView.setCameraTarget(targetX, targetY, true);
                                    updateWaves();
                                    // Drawn after updateWaves so the markers are on top of the map
                                    // and effects.
                                    hud.drawSprite(targetX - 15 - viewX, targetY - 17 - viewY, 58);
                                    hud.drawSprite(targetX - 15 - viewX, targetY - 17 - viewY, 67 + selectedCard);
                                    break;
                                }
                                // Phase 3 only runs the battle. Phases 4 and 5 also wait for the
                                // camera to stop. Phase 4 then starts action 1 on lastActorIndex,
                                // and phase 5 returns to card selection.
                                case 3:
                                    updateWaves();
                                    break;
                                case 4:
                                    if (!cameraMoving) {
                                        actors[lastActorIndex].setAction(1, true);
                                        phase = 5;
                                    }
                                    updateWaves();
                                    break;
                                case 5:
                                    if (!cameraMoving) {
                                        phase = 1;
                                    }
                                    updateWaves();
                                    break;
                                // Stage clear: monsters no longer spawn, but effects keep moving
                                // so souls still reach their counters. The messages and tutorials
                                // opened by updateStageClear are shown before it runs again.
                                case 7: {
                                    updateEffects();
                                    if (messagePending) {
                                        TileMap.draw(viewX, viewY, graphics);
                                        cameraControl.draw();
                                        drawEffects();
                                        drawHud();
                                        drawDefenderPanel(0, 0);
                                        handleBattleSoftkeys();
                                        drawMessages();
                                        break scenes;
                                    }
                                    if (tutorialActive) {
                                        TileMap.draw(viewX, viewY, graphics);
                                        cameraControl.draw();
                                        drawEffects();
                                        drawHud();
                                        drawDefenderPanel(0, 0);
                                        drawTutorial();
                                        break scenes;
                                    }
                                    TileMap.draw(viewX, viewY, graphics);
                                    cameraControl.draw();
                                    drawEffects();
                                    drawHud();
                                    drawDefenderPanel(0, 0);
                                    // subState 1 shows sprite 87 + level (seed unlocked) and
                                    // subState 3 shows sprite 81 + level (defender unlocked). For
                                    // level 2 these are 89 and 83.
                                    int level = stage % 100;
                                    if (subState == 1) {
                                        hud.drawSprite(120, 160, level + 87);
                                    } else if (subState == 3) {
                                        hud.drawSprite(120, 160, level + 81);
                                    }
                                    updateStageClear();
                                    handleBattleSoftkeys();
                                    break scenes;
                                }
                                default:
                                    break;
                            }
                            // Shared drawing for phases 1 to 5: actors, effects, HUD and the card
                            // panel, all over the map that updateWaves drew.
                            cameraControl.draw();
                            drawEffects();
                            drawHud();
                            drawDefenderPanel(0, 0);
                            // While choosing a place, the right softkey cancels back to card
                            // selection instead of opening the info screen.
                            if (phase == 2) {
                                if (!tutorialActive && !messagePending && !gameOver) {
                                    drawSoftkeys("\u83dc\u5355", "\u8fd4\u56de");
                                    if (isPressed(32768)) {
                                        openPauseMenu();
                                    } else if (isPressed(65536)) {
                                        phase = 1;
                                    }
                                }
                            } else {
                                handleBattleSoftkeys();
                            }
                            // The countdown reuses subState: it shows 3, 2, 1, with subState going
                            // up once each time KeyTimer.tick(20) reports true. At 3 the banner
                            // ends and KeyTimer.counter is set to 80, the same value updateWaves
                            // passes to KeyTimer.ready.
                            if (waveBanner) {
                                TextPager.drawOutlined(graphics,
                                        " " + (GameData.wave + 1) + " \u0432\u043e\u043b\u043d\u0430", -1, 150,
                                        16711680, 0, 20);
                                TextPager.drawOutlined(graphics, " \u0447\u0435\u0440\u0435\u0437", -1, 170, 16711680, 0, 20);
                                TextPager.drawOutlined(graphics, "< " + (3 - subState) + " >",
                                        -1, 190, 16711680, 0, 20);
                                if (KeyTimer.tick(20) && ++subState >= 3) {
                                    subState = 0;
                                    KeyTimer.counter = 80;
                                    waveBanner = false;
                                }
                            }
                            break;
                        }
                        // Shows three totals with a rating sprite (92 + rating) beside each. The
                        // first two subtract lostCount from plantedCount and from the stage
                        // target.
                        case 2: {
                            // Stage result
                            ScreenTransition.drawImage(graphics, listImage, 0, 54);
                            hud.drawSprite(0, 0, 91);
                            hud.drawSprite(0, 0, 1);
                            hud.drawSprite(0, 0, 95);
                            ScreenTransition.drawNumber(graphics, numberImage, GameData.plantedCount - GameData.lostCount, 150, 91, 12, 12, 0);
                            ScreenTransition.drawNumber(graphics, numberImage, GameData.stageTargets[stage % 100] - GameData.lostCount, 141, 141, 12, 12, 2);
                            ScreenTransition.drawNumber(graphics, numberImage, GameData.stageBonus(), 138, 243, 12, 12, 2);
                            hud.drawSprite(170, 86, 92 + GameData.plantRating());
                            hud.drawSprite(170, 135, 92 + GameData.waveRating());
                            hud.drawSprite(141, 185, 92 + GameData.bonusRating());
                            // 114720 is 65536 | 32768 | 16416, so either softkey or fire leaves
                            // for stage select with the list cursors reset.
                            if (isPressed(114720)) {
                                cursorOffset = 0;
                                scrollOffset = 0;
                                currentScene = 51;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // The question is drawn from step 1. Answering sets soundOn and calls loadLogo,
                // which plays the intro sound only if sound was chosen, then starts the logo
                // animation.
                case 8: {
                    // Sound prompt
                    switch (soundPromptStep) {
                        case 0:
                            soundPromptStep = 1;
                            break;
                        case 1:
                            ScreenTransition.fillScreen(graphics, 0);
                            graphics.drawImage(dialogBackground, 0, 0, 20);
                            TextPager.drawOutlined(graphics, "\u041d\u0443\u0436\u0435\u043d \u0437\u0432\u0443\u043a?", -1,
                                    274 + (27 - FontSource.lineHeight >> 1), 16770143, 0, 20);
                            drawSoftkeys("\u0414\u0430", "\u041d\u0435\u0442");
                            // Raw mask tests: 0x8000 is the mapKey value for key code -6, and
                            // 0x10000 is the value for -7.
                            if ((keysPressed & 0x8000) != 0) {
                                soundOn = true;
                                soundPromptStep = 0;
                                loadLogo();
                                break;
                            }
                            if ((keysPressed & 0x10000) != 0) {
                                soundOn = false;
                                soundPromptStep = 0;
                                loadLogo();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The map-based background is drawn only while subState is 0, then subState is
                // raised, so later frames draw just the menu. mapKey resets subState to 0 after a
                // pause so the background is drawn again.
                case 9: {
                    // Pause menu or game-over screen
                    if (subState == 0) {
                        if (!gameOver) {
                            TileMap.draw(viewX, viewY, graphics);
                            drawHud();
                            cameraControl.draw();
                            drawSoftkeys("\u0434\u0430", "\u8fd4\u56de");
                        } else {
                            TileMap.draw(viewX, viewY, graphics);
                            drawHud();
                            cameraControl.draw();
                            drawDefenderPanel(0, 0);
                            TextPager.drawOutlined(graphics, "\u6e38\u620f\u5931\u8d25", -1, 160, 0, 16777215, 20);
                            drawSoftkeys("\u518d\u6b21\u6311\u6218", "\u8fd4\u56de\u83dc\u5355");
                        }
                        subState++;
                    }
                    // The pause menu and its exit question, as opposed to the game-over choices
                    // below.
                    if (!gameOver) {
                        if (exitConfirm) {
                            ScreenTransition.fillScreen(graphics, 0);
                            TextPager.drawOutlined(graphics, "\u0412\u044b\u0439\u0442\u0438 \u0432 \u043c\u0435\u043d\u044e?", -1,
                                    320 - FontSource.lineHeight >> 1, 16711680, 16777215, 20);
                            TextPager.drawFooter(graphics, "\u0414\u0430", "\u041d\u0435\u0442");
                            // Exiting saves the battle in progress with saveGate before going to
                            // the menu. The save slot dialog later checks hasGate and resumes
                            // straight into the level.
                            if (isPressed(32768)) {
                                exitConfirm = false;
                                GameData.saveGate(saveSlot);
                                backToMenu();
                                break;
                            }
                            if (isPressed(65536)) {
                                exitConfirm = false;
                                subState = 0;
                            }
                            break;
                        }
                        // The label is rebuilt every frame, so toggling sound shows at once.
                        pauseMenuItems[1] = soundOn ? "\u0417\u0432\u0443\u043a: \u0434\u0430"
                                : "\u0417\u0432\u0443\u043a: \u043d\u0435\u0442";
                        drawMenu(pauseMenuItems, menuIndex, true, true);
                        // Up and down use new presses and wrap over the four items.
                        if (isUpPressed(true) && --menuIndex < 0) {
                            menuIndex = pauseMenuItems.length - 1;
                        }
                        if (isDownPressed(true) && ++menuIndex >= pauseMenuItems.length) {
                            menuIndex = 0;
                        }
                        if (isPressed(49184)) {
                            switch (menuIndex) {
                                // Resume goes back to scene 7 and restarts the battle track.
                                // playMusic stops the player instead if sound is off.
                                case 0:
                                    currentScene = 7;
                                    subState = 0;
                                    playMusic(1);
                                    break;
                                // Only the flag changes here. The new setting takes effect on
                                // resume through playMusic.
                                case 1:
                                    soundOn = !soundOn;
                                    break;
                                // Help opens with inGame true, so leaving it returns to this menu.
                                case 2:
                                    currentScene = 11;
                                    infoPage = 3;
                                    break;
                                case 3:
                                    exitConfirm = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // The right softkey also resumes.
                        if (isPressed(65536)) {
                            currentScene = 7;
                            subState = 0;
                            playMusic(1);
                        }
                        break;
                    }
                    // After a game over, both choices reload the slot. The right softkey goes to
                    // stage select, and the left softkey restarts the same stage through
                    // loadLevel, because stage is left unchanged.
                    if (isPressed(65536)) {
                        GameData.load(saveSlot);
                        currentScene = 51;
                        break;
                    }
                    if (isPressed(32768)) {
                        GameData.load(saveSlot);
                        currentScene = 2;
                    }
                    break;
                }
                case 11: {
                    // Options, help and credits pages
                    if ((keysPressed & 0x10000) != 0) {
                        // Going back to the pause menu sets subState 0 so its background is drawn
                        // again.
                        if (!inGame) {
                            currentScene = 5;
                        } else {
                            subState = 0;
                            currentScene = 9;
                        }
                        TextPager.resetListPage();
                        break;
                    }
                    // Confirm toggles sound and calls playMusic(0), which either starts the menu
                    // track or stops the player.
                    if (infoPage == 2) {
                        ScreenTransition.fillScreen(graphics, 0);
                        TextPager.drawOutlined(graphics, "\u041e\u043f\u0446\u0438\u0438", -1, 30 - FontSource.lineHeight >> 1, 15597476, 6895442, 20);
                        String label = soundOn ? "\u0437\u0432\u0443\u043a: \u0434\u0430"
                                : "\u0437\u0432\u0443\u043a: \u043d\u0435\u0442";
                        TextPager.drawOutlined(graphics, label, 240 - FontSource.font.stringWidth(label) >> 1, 160, 0, 16777215, 20);
                        drawSoftkeys("\u0432\u044b\u0431\u043e\u0440", "\u043d\u0430\u0437\u0430\u0434");
                        if (isPressed(49184)) {
                            soundOn = !soundOn;
                            playMusic(0);
                        }
                        break;
                    }
                    // Credits and help scroll page by page with the combined up/left and
                    // down/right masks.
                    if (infoPage == 4) {
                        TextPager.drawList(graphics, Texts.credits, 120, 39, 280, null, null);
                        TextPager.drawOutlined(graphics, "\u0410\u0432\u0442\u043e\u0440\u044b", -1, 30 - FontSource.lineHeight >> 1, 15597476,
                                6895442, 20);
                        if (isPressed(5140)) {
                            TextPager.prevListPage();
                        }
                        if (isPressed(10560)) {
                            TextPager.nextListPage();
                        }
                        break;
                    }
                    if (infoPage == 3) {
                        TextPager.drawList(graphics, Texts.help, 120, 39, 280, null, null);
                        TextPager.drawOutlined(graphics, "\u041f\u043e\u043c\u043e\u0449\u044c", -1, 30 - FontSource.lineHeight >> 1, 15597476,
                                6895442, 20);
                        if (isPressed(5140)) {
                            TextPager.prevListPage();
                        }
                        if (isPressed(10560)) {
                            TextPager.nextListPage();
                        }
                    }
                    break;
                }
                case 12: {
                    // Mode menu
                    ScreenTransition.fillScreen(graphics, 3395049);
                    // Sprite 7 + modeCursor highlights the selected mode. Sprite 108 is drawn over
                    // the second mode while stageUnlocked[8] is false.
                    hud.drawSprite(0, 0, 1);
                    hud.drawSprite(0, 0, 7 + modeCursor);
                    if (!GameData.stageUnlocked[8]) {
                        hud.drawSprite(0, 0, 108);
                    }
                    if (messagePending) {
                        drawMessages();
                        break;
                    }
                    // Up and down wrap modeCursor through 0, 1 and 2. The break stops a second
                    // action on the same frame.
                    if (isPressed(1028)) {
                        modeCursor--;
                        if (modeCursor < 0) {
                            modeCursor = 2;
                        }
                        break;
                    }
                    if (isPressed(2304)) {
                        modeCursor++;
                        if (modeCursor >= 3) {
                            modeCursor = 0;
                        }
                        break;
                    }
                    if (isPressed(49184)) {
                        switch (modeCursor) {
                            // When readSlot reports nothing stored for the slot, a save is written
                            // at once so the slot exists from now on.
                            case 0:
                                currentScene = 51;
                                if (!GameData.readSlot(saveSlot)) {
                                    GameData.save(saveSlot);
                                }
                                break;
                            // Mode 1 plays stage 108. stageUnlocked[8] is set when stage index 7
                            // is cleared in updateStageClear.
                            case 1:
                                if (GameData.stageUnlocked[8]) {
                                    stage = 108;
                                    currentScene = 2;
                                    break;
                                }
                                showMessage("\u041f\u0440\u043e\u0439\u0434\u0438\u0442\u0435 \u0440\u0435\u0436\u0438\u043c \u0410\u0440\u043a\u0430\u0434\u044b");
                                break;
                            // Opened in mode 0, so the right softkey there returns to this menu.
                            case 2:
                                currentScene = 52;
                                upgradeMode = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (isPressed(65536)) {
                        currentScene = 50;
                    }
                    break;
                }
                case 18: {
                    // Save slot selection
                    ScreenTransition.fillScreen(graphics, 0);
                    // The box text describes slot 1, while the dialog logic uses saveSlot. The two
                    // agree because saveSlot stays 1.
                    graphics.drawImage(splashImages[1], 0, 0, 20);
                    ScreenTransition.fillRectAlpha(graphics, 22, 125, 195, 76, 2130706432);
                    graphics.setColor(0);
                    graphics.drawRect(22, 125, 195, 76);
                    if (GameData.slotUsed[1]) {
                        // Minutes below 10 get a leading zero, so 5 is shown as "05".
                        String info = "\u043c\u0435\u0441. " + GameData.saveMonth[1]
                                + " \u0447\u0438\u0441. " + GameData.saveDay[1]
                                + " \u0432\u0440\u0435\u043c\u044f " + GameData.saveHour[1] + ":"
                                + (GameData.saveMinute[1] < 10 ? "0" : "") + GameData.saveMinute[1];
                        TextPager.drawOutlined(graphics, info, 24, 45 + 82, 15597476, 7553536, 20);
                    } else {
                        TextPager.drawOutlined(graphics, "\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430", -1,
                                43 + (76 - FontSource.lineHeight >> 1) + 82, 15597476, 7553536, 20);
                    }
                    drawSoftkeys("\u0434\u0430", "\u8fd4\u56de");
                    // dialogStep flow: 0 waits for confirm. Next is 5 if the slot is used, else 6.
                    // From 5, 2 continues the game and 3 starts it anew. 2 loads, 3 deletes the
                    // save and returns to 0, 6 resets and opens scene 50.
                    switch (dialogStep) {
                        case 0:
                            // A used slot first asks whether to continue or start over. An empty
                            // slot goes straight to the start confirmation.
                            if (isPressed(49184)) {
                                if (GameData.slotUsed[saveSlot]) {
                                    TextPager.reset(false);
                                    dialogStep = 5;
                                    break;
                                }
                                dialogStep = 6;
                                break;
                            }
                            if (isPressed(65536) && currentScene == 18) {
                                currentScene = 5;
                            }
                            break;
                        case 2: {
                            int choice = hud.confirm("\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0438\u0433\u0440\u0443?",
                                    "\u0434\u0430", "\u043d\u0430\u0437\u0430\u0434");
                            if (choice == 1) {
                                // resetGame runs first, then GameData.load fills the slot's data.
                                // If a battle was saved mid-level, the game resumes it through
                                // loadLevel; otherwise it opens stage select.
                                resetGame(true);
                                GameData.load(saveSlot);
                                TextPager.reset(false);
                                dialogStep = 0;
                                if (GameData.hasGate(saveSlot)) {
                                    currentScene = 2;
                                } else {
                                    currentScene = 51;
                                }
                            } else if (choice == 2) {
                                dialogStep = 0;
                                TextPager.reset(false);
                            }
                            // At every dialog step, the right softkey returns to step 0 and resets
                            // the text pager.
                            if (isPressed(65536)) {
                                TextPager.reset(false);
                                dialogStep = 0;
                            }
                            break;
                        }
                        case 3: {
                            int choice = hud.confirm("\u043d\u0430\u0447\u0430\u0442\u044c \u043d\u043e\u0432\u0443\u044e \u0438\u0433\u0440\u0443?",
                                    "\u0434\u0430", "\u043d\u0430\u0437\u0430\u0434");
                            if (choice == 1) {
                                // Both the progress store and the mid-battle store are deleted,
                                // and missing stores are ignored. The slot then counts as unused,
                                // so the next confirm goes to step 6.
                                deleteRecordStore(GameData.storePrefix + saveSlot);
                                deleteRecordStore(GameData.storePrefix + "gate" + saveSlot);
                                GameData.slotUsed[saveSlot] = false;
                                TextPager.reset(false);
                                dialogStep = 0;
                            } else if (choice == 2) {
                                dialogStep = 0;
                                TextPager.reset(false);
                            }
                            if (isPressed(65536)) {
                                TextPager.reset(false);
                                dialogStep = 0;
                            }
                            break;
                        }
                        case 5: {
                            int choice = hud.choose("\u0434\u0430\u043b\u0435\u0435", "\u043d\u043e\u0432\u0430\u044f");
                            if (choice == 1) {
                                TextPager.reset(false);
                                dialogStep = 2;
                            } else if (choice == 2) {
                                TextPager.reset(false);
                                dialogStep = 3;
                            }
                            if (isPressed(65536)) {
                                TextPager.reset(false);
                                dialogStep = 0;
                            }
                            break;
                        }
                        case 6: {
                            int choice = hud.confirm("\u043d\u0430\u0447\u0430\u0442\u044c \u0438\u0433\u0440\u0443?",
                                    "\u0434\u0430", "\u043d\u0430\u0437\u0430\u0434");
                            if (choice == 1) {
                                // A new game goes to the tutorial/normal choice (scene 50) with
                                // all progress reset.
                                currentScene = 50;
                                resetGame(true);
                                TextPager.reset(false);
                                dialogStep = 0;
                            } else if (choice == 2) {
                                dialogStep = 0;
                                TextPager.reset(false);
                            }
                            if (isPressed(65536)) {
                                TextPager.reset(false);
                                dialogStep = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 20: {
                    // Exchange menu
                    drawMenu(exchangeOptions, listCursor, true, true);
                    // Up and down wrap over the three entries.
                    if (isUpPressed(true)) {
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = exchangeOptions.length - 1;
                        }
                    }
                    if (isDownPressed(true)) {
                        listCursor++;
                        if (listCursor >= exchangeOptions.length) {
                            listCursor = 0;
                        }
                    }
                    // The right softkey returns to scene 9 unless a confirm key was pressed on the
                    // same frame.
                    if (!isPressed(49184) && isPressed(65536)) {
                        currentScene = 9;
                        listCursor = 0;
                    }
                    break;
                }
                case 50: {
                    // Tutorial or normal start choice
                    hud.drawSprite(0, 0, 0);
                    // Sprites 3 + optionCursor and 5 + optionCursor mark the chosen option. Left
                    // and right wrap it between 0 and 1.
                    hud.drawSprite(0, 0, 1);
                    hud.drawSprite(0, 0, 2);
                    hud.drawSprite(0, 0, 3 + optionCursor);
                    hud.drawSprite(0, 0, 5 + optionCursor);
                    if (isPressed(4112)) {
                        if (--optionCursor < 0) {
                            optionCursor = 1;
                        }
                        break;
                    }
                    if (isPressed(8256)) {
                        if (++optionCursor >= 2) {
                            optionCursor = 0;
                        }
                        break;
                    }
                    // The chosen option stays in optionCursor and is used later by loadLevel and
                    // drawTutorial.
                    if (isPressed(49184)) {
                        currentScene = 12;
                        break;
                    }
                    // The right softkey leaves the new-game flow and goes back to the main menu.
                    if (isPressed(65536)) {
                        backToMenu();
                    }
                    break;
                }
                case 51:
                    drawStageSelect();
                    break;
                case 52:
                    drawUpgrade();
                    break;
                case 86:
                    drawDownload();
                    break;
                case 100:
                    drawExitScreen();
                    break;
                default:
                    break;
            }
            // End-of-frame key clearing: keyStates is emptied only after a frame in which a
            // release was reported.
            if (keyReleased != 0) {
                keyStates = 0;
            }
            keyReleased = 0;
            graphics = null;
        } catch (Exception e) {
            // Any exception only loses the current frame, and gameLoop keeps repainting.
            e.printStackTrace();
        }
    }

    /**
     * Runs one step per paint so the screen keeps updating. Step 0 resets the battle, 1 plays the
     * outgoing transition, 2 blanks the screen, 3 loads the level data and images, 4 restores a
     * saved battle, 5 starts the incoming transition, 8 plays it over the new scene, and 9 starts
     * play. Step 5 jumps straight to 8.
     */
    private void loadLevel() {
        // Every level starts with the same counters and no plants, 200 money and wave 0, whether
        // it is a new stage or a restart after game over.
        if (loadStep == 0) {
            soundManager.stop();
            tutorialIndex = -1;
            inGame = true;
            TileMap.initialized = false;
            slotAssigned[0] = -1;
            slotAssigned[1] = -1;
            slotAssigned[2] = -1;
            slotAssigned[3] = -1;
            TextPager.reset(false);
            ChoiceDialog.stopShake(0, 0);
            ScreenTransition.pickRandomEffect();
            gameOver = false;
            screenMode = 0;
            phase = 0;
            selectedCard = 0;
            subPhase = 0;
            pendingCard = 0;
            actorSelect = 0;
            scrollOffset = 0;
            cursorOffset = 0;
            rocketsReady = 0;
            GameData.plantedCount = 0;
            GameData.lostCount = 0;
            GameData.spawnedInWave = 0;
            GameData.killedInWave = 0;
            GameData.wave = 0;
            // Restored in step 4 if a saved battle exists.
            GameData.money = 200;
            // 28 is the first place index that defence phase 2 allows.
            LevelLoader.lastPlace = 28;
            loadStep = 1;
            return;
        }
        if (loadStep == 1) {
            // runFrame reports false once the transition has finished.
            if (!ScreenTransition.runFrame(graphics)) {
                loadStep = 2;
            }
            return;
        }
        if (loadStep == 2) {
            ScreenTransition.fillScreen(graphics, 0);
            loadStep = 3;
            return;
        }
        if (loadStep == 3) {
            LevelLoader.loadLevel(stage);
            LevelLoader.loadScripts(stage);
            int level = stage;
            if (actor5Image == null) {
                actor5Image = ResourceLoader.loadImage("/m_s_image/Actor5.png");
            }
            // The soul images are loaded again on every level start.
            for (int n = 0; n < soulImages.length; n++) {
                soulImages[n] = ResourceLoader.loadImage("/UI/soul" + (n + 1) + ".png");
            }
            // level / 100 uses integer division, so every stage from 100 to 108 loads the level1
            // files. For example, 105 / 100 = 1.
            TileMap.loadImages("/m_image/level" + level / 100 + "_tile.png",
                    "/m_image/level" + level / 100 + "_0_tile.png",
                    "/m_image/level" + level / 100 + "_bk.png", false);
            // Must come after loadScripts, because it reads the scriptData those scripts fill.
            loadActorImages();
            cameraControl.init();
            loadStep = 4;
            return;
        }
        if (loadStep == 4) {
            // A saved battle is restored only if loadGate finds one. Each restored active actor
            // then gets its animation sheet for its type and restarts its saved action, so it
            // draws correctly.
            if (GameData.loadGate(saveSlot)) {
                for (int n = 0; n < actorCount; n++) {
                    Actor actor = actors[n];
                    if (actor.flags[3]) {
                        actor.profile = animations[actor.typeId];
                        actor.setAction(actor.action, true);
                    }
                }
            }
            loadStep = 5;
            return;
        }
        // Starts the incoming transition. Step 8 then draws the scene under it each frame until it
        // finishes.
        if (loadStep == 5) {
            ScreenTransition.start();
            loadStep = 8;
            return;
        }
        if (loadStep == 8) {
            TileMap.draw(viewX, viewY, graphics);
            cameraControl.draw();
            drawHud();
            if (!ScreenTransition.runFrame(graphics)) {
                loadStep = 9;
            }
            return;
        }
        if (loadStep == 9) {
            loadStep = 0;
            playMusic(1);
            currentScene = 7;
            // The first stage opens tutorial 0 or 1, depending on the choice made on scene 50.
            if (stage == 100) {
                startTutorial(optionCursor);
            }
        }
    }

    /**
     * Track 0 is the menu music and track 1 the battle music, both looping. With sound off, any
     * call stops the player instead.
     */
    private static void playMusic(int track) {
        if (soundOn) {
            switch (track) {
                case 0:
                    soundManager.play(Texts.music[0], true, 1);
                    return;
                case 1:
                    soundManager.play(Texts.music[1], true, 1);
                    break;
                default:
                    break;
            }
            return;
        }
        soundManager.stop();
    }

    /**
     * Called when the game loses the screen. The next paint shows the pause screen, and the next
     * key press ends it through mapKey.
     */
    public static void onHide() {
        soundManager.stop();
        paused = true;
        hidden = true;
    }

    public static void onShow() {
        hidden = false;
    }

    // Translates a key code into the game's key bit mask
    public static int mapKey(int keyCode) {
        // A key press that ends the pause is consumed: it returns 0 so it triggers no action. In
        // scene 9, subState 0 makes the pause menu redraw its background, and the music restarts
        // if sound is on.
        if (paused) {
            paused = false;
            if (currentScene == 9) {
                subState = 0;
            }
            if (soundOn) {
                soundManager.play(soundManager.currentName, soundManager.loop, 1);
            }
            return 0;
        }
        // Direction and action codes are mapped to masks that also include a digit's bit, so the
        // keypad works the same way. For example, -1 gives 1028 = 1024 | 4, the bit for '2', and
        // -5 gives 16416 = 16384 | 32, the bit for '5'.
        switch (keyCode) {
            // -7 and -6 get bits of their own. They are the "right softkey" and "left softkey"
            // masks used throughout paint.
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16416;
            case -4:
                return 8256;
            case -3:
                return 4112;
            case -2:
                return 2304;
            case -1:
                return 1028;
            case 35:
                return 524288;
            case 42:
                return 262144;
            // Digits '0' to '9' (codes 48 to 57) map to bits 1 to 512, each one double the last.
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * True if any bit of the mask is newly pressed this frame. This test ignores tutorialActive.
     */
    public static boolean isPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /**
     * Tests newly pressed keys against 0x4020, the fire mask: key code -5 or digit 5. Returns
     * false during a tutorial.
     */
    static boolean isFirePressed(boolean newOnly) {
        if (tutorialActive) {
            return false;
        }
        return (keysPressed & 0x4020) != 0;
    }

    static boolean isDownPressed(boolean newOnly) {
        if (tutorialActive) {
            return false;
        }
        // Held keys make the check true on every frame the key is down. New presses make it true
        // once per press.
        int keys = newOnly ? keysPressed : keysHeld;
        return (keys & 0x900) != 0;
    }

    static boolean isUpPressed(boolean newOnly) {
        if (tutorialActive) {
            return false;
        }
        int keys = newOnly ? keysPressed : keysHeld;
        return (keys & 0x404) != 0;
    }

    static boolean isLeftPressed(boolean newOnly) {
        if (tutorialActive) {
            return false;
        }
        int keys = newOnly ? keysPressed : keysHeld;
        return (keys & 0x1010) != 0;
    }

    static boolean isRightPressed(boolean newOnly) {
        if (tutorialActive) {
            return false;
        }
        int keys = newOnly ? keysPressed : keysHeld;
        return (keys & 0x2040) != 0;
    }

    /**
     * Bit 1 is digit '0'.
     */
    static boolean isZeroPressed(boolean newOnly) {
        if (tutorialActive) {
            return false;
        }
        return (keysPressed & 1) != 0;
    }

    /**
     * Creates sheets for ids 0 to 21 and also allocates actorImages with the same size. It must
     * run, at 10 % of loading, before any level calls loadActorImages.
     */
    private void loadAnimations() {
        animations = new SpriteSheet[22];
        actorImages = new Image[22];
        for (int n = 0; n < 22; n++) {
            SpriteSheet anim = new SpriteSheet();
            animations[n] = anim;
            loadAnimation(n, anim);
        }
    }

    /**
     * Reads /anim/<id>.anim into the given sheet. Any failure while opening or parsing is caught
     * and logged with the id, so loading goes on with the sheet as far as it got.
     */
    private void loadAnimation(int id, SpriteSheet anim) {
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream("/anim/" + id + ".anim"));
            anim.load(stream, id);
            stream.close();
        } catch (Exception e) {
            System.out.println("LoadAnim:err-ID=" + id);
        }
    }

    /**
     * Name and info lists use the index upgradeRow + upgradeColumn. The unlock and level arrays
     * use 1 + that index, because entry 0 there is the remove card. For example, row 2, column 1
     * shows name 3 and level index 4.
     */
    private void drawUpgrade() {
        ScreenTransition.fillScreen(graphics, 3395049);
        // Sprite 107 replaces 96 in info mode, marking that no upgrade is possible there.
        ScreenTransition.drawImageFresh(graphics, levelUpBackground, 0, 135, 20);
        hud.drawSprite(0, 0, 1);
        if (upgradeMode == 2) {
            hud.drawSprite(0, 0, 107);
        } else {
            hud.drawSprite(0, 0, 96);
        }
        hud.drawSprite(0, 0, 97);
        // The highlight moves 63 pixels per column.
        hud.drawSprite(63 * upgradeColumn, 0, 98);
        TextPager.drawOutlined(graphics, Texts.defenderNames[upgradeRow + upgradeColumn], -1, 139 + (21 - FontSource.lineHeight >> 1), 11202284, 11292948, 20);
        ScreenTransition.drawNumber(graphics, numberImage, GameData.points, 118, 273, 12, 12, 2);
        // Draws the three visible defenders, 1 + upgradeRow to 3 + upgradeRow, with each unlocked
        // one's level in the hitnum digits.
        for (int n = 0; n < 3; n++) {
            if (GameData.defenderUnlocked[n + 1 + upgradeRow]) {
                hud.drawSprite(n * 63, 0, n + 99 + upgradeRow);
                ScreenTransition.drawNumber(graphics, hitNumberImages[0], GameData.defenderLevel[n + 1 + upgradeRow], 58 + n * 63, 108, 12, 11, 2);
            }
        }
        // A pending message takes all input, including the confirm dialog below.
        if (messagePending) {
            drawMessages();
            return;
        }
        if (upgradeMode == 1) {
            int choice = hud.confirm("\u0443\u0441\u0438\u043b\u0438\u0442\u044c " + Texts.defenderNames[upgradeRow + upgradeColumn] + "?",
                    "\u0414\u0430", "\u041d\u0435\u0442");
            if (choice == 1) {
                // The check asks for 1000 points more than spendPoints then takes, and the level
                // goes no higher than 40. Each outcome shows a message and closes the dialog.
                if (GameData.hasPoints(1000 + GameData.upgradeCost(1 + upgradeRow + upgradeColumn))) {
                    if (GameData.defenderLevel[1 + upgradeRow + upgradeColumn] < 40) {
                        GameData.spendPoints(GameData.upgradeCost(1 + upgradeRow + upgradeColumn));
                        GameData.defenderLevel[1 + upgradeRow + upgradeColumn]++;
                        showMessage("\u0413\u043e\u0442\u043e\u0432\u043e!");
                    } else {
                        showMessage("\u041c\u0430\u043a\u0441\u0438\u043c\u0443\u043c!");
                    }
                } else {
                    showMessage("\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0439 \u043e\u0441\u0442\u0430\u0442\u043e\u043a 1000    \u043e\u0447\u043a\u043e\u0432");
                }
                TextPager.reset(false);
                upgradeMode = 0;
                return;
            }
            if (choice == 2) {
                upgradeMode = 0;
                TextPager.reset(false);
            }
            return;
        }
        // Confirm opens the upgrade dialog. The right softkey resets the selection and returns to
        // the mode menu.
        if (upgradeMode == 0) {
            ChoiceDialog.drawInfo(Texts.upgradeInfo(upgradeRow + upgradeColumn), 204, 70, 183);
            if (isPressed(49184)) {
                TextPager.reset(false);
                upgradeMode = 1;
            } else if (isPressed(65536)) {
                // The cursors are reset, so the next visit starts on the first defender.
                TextPager.reset(false);
                upgradeColumn = 0;
                upgradeRow = 0;
                upgradeMode = 0;
                currentScene = 12;
            }
        } else if (upgradeMode == 2) {
            // Info mode is entered from battle. It has no upgrade action, and the right softkey
            // returns to scene 7 without reloading the level.
            ChoiceDialog.drawInfo(Texts.defenderInfo(upgradeRow + upgradeColumn), 204, 70, 183);
            if (isPressed(65536)) {
                TextPager.reset(false);
                upgradeColumn = 0;
                upgradeRow = 0;
                upgradeMode = 0;
                currentScene = 7;
            }
        }
        // Left moves the column and scrolls only from column 0. Scrolling stops at row 0.
        if (isPressed(4112)) {
            if (upgradeColumn > 0) {
                upgradeColumn--;
            } else {
                upgradeRow--;
                if (upgradeRow < 0) {
                    upgradeRow = 0;
                }
            }
            TextPager.reset(false);
            return;
        }
        // Right moves onto the next column only if that defender is unlocked. From column 2 it
        // scrolls, capped so row + column ≤ 6. For example, column 2 and row 4 would reach 7, so
        // row is pulled back to 4.
        if (isPressed(8256)) {
            if (upgradeColumn < 2) {
                upgradeColumn++;
                if (!GameData.defenderUnlocked[1 + upgradeRow + upgradeColumn]) {
                    upgradeColumn--;
                }
            } else {
                upgradeRow++;
                if (upgradeRow + upgradeColumn > 6) {
                    upgradeRow = 6 - upgradeColumn;
                }
                if (!GameData.defenderUnlocked[1 + upgradeRow + upgradeColumn]) {
                    upgradeRow--;
                }
            }
            TextPager.reset(false);
        }
    }

    /**
     * Three stage rows, 47 pixels apart. Entry n shows stage index scrollOffset + n: the
     * highlighted row uses sprite 12 + index and the others 20 + index. For example, index 4 uses
     * sprite 16 when selected and 24 otherwise.
     */
    private static void drawStageSelect() {
        ScreenTransition.fillScreen(graphics, 3395049);
        hud.drawSprite(0, 0, 1);
        hud.drawSprite(0, 0, 10);
        // The selection frame follows cursorOffset down in 47-pixel steps.
        hud.drawSprite(0, 47 * cursorOffset, 11);
        for (int n = 0; n < 3; n++) {
            if (GameData.stageUnlocked[n + scrollOffset]) {
                if (n + scrollOffset == scrollOffset + cursorOffset) {
                    hud.drawSprite(0, n * 47, n + 12 + scrollOffset);
                } else {
                    hud.drawSprite(0, n * 47, n + 20 + scrollOffset);
                }
            }
        }
        if (messagePending) {
            drawMessages();
            return;
        }
        // Moving the cursor returns at once. Otherwise the list scrolls up, stopping at 0.
        if (isPressed(1028)) {
            if (cursorOffset > 0) {
                cursorOffset--;
                return;
            }
            if (--scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (isPressed(2304)) {
            // Same unlocked-only movement as the battle panels, over stage indexes 0 to 7.
            if (cursorOffset < 2) {
                cursorOffset++;
                if (!GameData.stageUnlocked[scrollOffset + cursorOffset]) {
                    cursorOffset--;
                }
            } else {
                if (++scrollOffset + cursorOffset > 7) {
                    scrollOffset = 7 - cursorOffset;
                }
                if (!GameData.stageUnlocked[scrollOffset + cursorOffset]) {
                    scrollOffset--;
                }
            }
        } else {
            if (isPressed(49184)) {
                // Stage numbers are 100 plus the index, which is why 100 marks the first stage
                // elsewhere.
                stage = 100 + scrollOffset + cursorOffset;
                cursorOffset = 0;
                scrollOffset = 0;
                currentScene = 2;
                return;
            }
            if (isPressed(65536)) {
                cursorOffset = 0;
                scrollOffset = 0;
                currentScene = 12;
            }
        }
    }

    /**
     * Shows a notice with a download softkey. Confirm opens siteUrl for either cursor value, and
     * any failure of platformRequest is ignored. Up/down only toggle downloadCursor.
     */
    private void drawDownload() {
        ScreenTransition.fillScreen(graphics, 0);
        ScreenTransition.setFullClipArea(graphics, 0, 0, 240, 320);
        ScreenTransition.fillScreen(graphics, 138803);
        ChoiceDialog.drawInfo("\u6e29\u99a8\u63d0\u793a\uff1a\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4\uff01",
                240, 120, 180);
        drawSoftkeys("\u7acb\u5373\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355");
        if (isPressed(49184)) {
            try {
                switch (downloadCursor) {
                    case 0:
                        cMIDlet.midlet.platformRequest(siteUrl);
                        break;
                    case 1:
                        cMIDlet.midlet.platformRequest(siteUrl);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {}
        }
        if (isPressed(65536)) {
            TextPager.reset(false);
            currentScene = 5;
            return;
        }
        if (isPressed(5140)) {
            downloadCursor--;
            if (downloadCursor < 0) {
                downloadCursor = newsTitles.length - 2;
            }
        } else if (isPressed(10560)) {
            downloadCursor++;
            if (downloadCursor > newsTitles.length - 2) {
                downloadCursor = 0;
            }
        }
    }

    // Shows the first queued message; clears the pending flag when none is left
    private static void drawMessages() {
        // Only the first queued message is shown and handled on each frame. A message needs about
        // 30 pixels plus one line per extra wrapped line. For example, 3 lines at lineHeight 14
        // give 30 + 15 × 2 = 60, centred at top 130.
        for (int n = 0; n < messageQueue.length; n++) {
            if (messageQueue[n] != null) {
                int height = 30 + (FontSource.lineHeight + 1) * (TextPager.wrapText(messageQueue[n], FontSource.font, 240 - FontSource.padding).length - 1);
                int top = 320 - height >> 1;
                ScreenTransition.fillFramedRect(graphics, 0, top, 240, height, 3539459, 16737792);
                ScreenTransition.fillFramedRect(graphics, 3, top + 3, 234, height - 6, 16737792, 13382400);
                TextPager.drawPaged(graphics, messageQueue[n], 15530480, 240 - (238 - FontSource.padding) + 4 >> 1,
                        top + 5 + (20 - FontSource.lineHeight >> 1), 240 - FontSource.padding,
                        FontSource.lineHeight * ((height - 6) / FontSource.lineHeight));
                // Confirm first reveals the rest of a page still being written. Once the page is
                // complete, it moves to the next page, and after the last page the message is
                // removed and the pager reset for the next one.
                if (isPressed(49184)) {
                    if (TextPager.isPageComplete()) {
                        if (!TextPager.nextPage()) {
                            TextPager.reset(false);
                            messageQueue[n] = null;
                            return;
                        }
                    } else {
                        TextPager.showAllLines();
                    }
                }
                return;
            }
        }
        // Reached only on a frame when every slot is empty, so the flag clears one frame after the
        // last message is dismissed.
        messagePending = false;
    }

    private static void showMessage(String text) {
        // Takes the first free slot. If all ten are full the text is not queued and messagePending
        // is left as it was.
        for (int n = 0; n < messageQueue.length; n++) {
            if (messageQueue[n] == null) {
                messageQueue[n] = text;
                messagePending = true;
                return;
            }
        }
    }

    private static void deleteRecordStore(String name) {
        try {
            // A RecordStoreException, including a missing store, is ignored, so callers can delete
            // stores that may not exist.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Sets subState 0 so scene 9 draws its background again for the game-over screen.
     */
    public static void onGameOver() {
        subState = 0;
        gameOver = true;
        currentScene = 9;
    }

    // Unlocks, rewards and saving after the last wave
    private void updateStageClear() {
        // Walks through the stage-clear steps, one or more frames each. 0 checks for a seed
        // unlock, 1 waits for fire, 2 checks for a defender unlock, 3 waits for fire and shows the
        // defender's info, 4 opens the first-stage tutorial, 5 pays rewards, unlocks the next
        // stage, saves and opens the result screen.
        int level = stage % 100;
        switch (subState) {
            case 0:
                // Stage indexes 0 to 3 each unlock seed index + 2 if it is still locked. For
                // example, index 1 unlocks seed 3, and the message names seed 2.
                if (level <= 3 && !GameData.seedUnlocked[level + 2]) {
                    showMessage("\u0441\u0435\u043c\u0435\u043d\u0430 " + Texts.seedNames[level + 1]
                            + " \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b");
                    GameData.seedUnlocked[level + 2] = true;
                    subState = 1;
                    return;
                }
                subState = 2;
                return;
            // Because phase 7 shows pending messages before calling this, the wait only starts
            // once the unlock message is dismissed. It then needs a further fire press.
            case 1:
                if (isFirePressed(true)) {
                    subState++;
                    return;
                }
                break;
            // Stage indexes 0 to 5 each unlock defender index + 2, named in the message by entry
            // index + 1. Otherwise the defender steps are skipped.
            case 2:
                if (level <= 5 && !GameData.defenderUnlocked[level + 2]) {
                    showMessage("\u0437\u0430\u0449\u0438\u0442\u043d\u0438\u043a " + Texts.defenderNames[level + 1]
                            + " \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
                    GameData.defenderUnlocked[level + 2] = true;
                    subState = 3;
                    return;
                }
                subState = 5;
                return;
            case 3:
                if (isFirePressed(true)) {
                    showMessage(Texts.defenderInfo(level + 1));
                    // Stage index 4 adds a second message to the defender info.
                    if (level == 4) {
                        showMessage("\u0417\u0430\u043f\u0443\u0441\u043a \u0440\u0430\u043a\u0435\u0442\u044b - 0, \u043a\u0443\u0440\u0441\u043e\u0440\u043e\u043c \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0446\u0435\u043b\u044c \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 5.");
                    }
                    subState++;
                    return;
                }
                break;
            case 4:
                if (stage == 100) {
                    startTutorial(5);
                }
                subState = 5;
                return;
            case 5:
                // Each active plant in slots 0 to 7 earns its type's bonus, and then the stage
                // bonus is added.
                for (int n = 0; n < 8; n++) {
                    Actor actor = actors[n];
                    if (actor.flags[3]) {
                        GameData.addPoints(GameData.actorBonus(actor.typeId));
                    }
                }
                GameData.addPoints(GameData.stageBonus());
                // Unlocks the next stage if there is one and it is still locked. Clearing index 7
                // unlocks index 8, which the mode menu reads as its second mode.
                if (stage % 100 + 1 < GameData.stageUnlocked.length && !GameData.stageUnlocked[stage % 100 + 1]) {
                    GameData.stageUnlocked[stage % 100 + 1] = true;
                    if (stage % 100 == 7) {
                        showMessage("\u041e\u0442\u043a\u0440\u044b\u0442 \u0440\u0435\u0436\u0438\u043c \u0412\u044b\u0437\u043e\u0432");
                    } else {
                        showMessage("\u0414\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u043d\u043e\u0432\u044b\u0439 \u044d\u0442\u0430\u043f");
                    }
                }
                // The mid-battle save is deleted before saving, so continuing the slot opens stage
                // select instead of resuming a finished battle.
                deleteRecordStore(GameData.storePrefix + "gate" + saveSlot);
                GameData.save(saveSlot);
                screenMode = 2;
                subState = 0;
                break;
            default:
                break;
        }
    }

    // Spawns the monsters of the current wave and advances the waves
    private void updateWaves() {
        // Runs the battle for one frame: it spawns and advances waves unless the countdown banner
        // is up, then moves effects and the camera and draws the tile map. Callers draw actors and
        // the HUD afterwards.
        int level = stage % 100;
        if (!waveBanner) {
            if (GameData.wave < GameData.waveCounts[level]) {
                // At most six monsters per wave, spawned into actor slots 8 to 13 and paced by
                // KeyTimer.ready(80).
                if (GameData.spawnedInWave < 6 && KeyTimer.ready(80)) {
                    int type = GameData.waveMonsters[level][GameData.wave];
                    int slot = 8 + GameData.spawnedInWave;
                    // If the slot is still in use, the spawn is skipped and spawnedInWave is not
                    // raised, so it is tried again on a later frame.
                    if (!actors[slot].flags[3]) {
                        actors[slot].flags[0] = false;
                        actors[slot].flags[1] = false;
                        actors[slot].flags[2] = true;
                        actors[slot].flags[3] = true;
                        // Positions are stored with 8 fractional bits: spawnX is shifted left by
                        // 8, and 81920 is 320 << 8, so monsters start at pixel y 320.
                        actors[slot].posX = GameData.spawnX[stage % 100] << 8;
                        actors[slot].posY = 81920;
                        actors[slot].hp = GameData.monsterHp(type);
                        actors[slot].slowed = false;
                        actors[slot].stateTimer = 0;
                        actors[slot].stunned = false;
                        actors[slot].hurtTimer = 0;
                        actors[slot].changeType(type, 0);
                        GameData.spawnedInWave++;
                    }
                }
                // The wave ends once six monsters have been killed. The banner starts only if
                // another wave follows.
                if (GameData.killedInWave >= 6) {
                    GameData.wave++;
                    GameData.spawnedInWave = 0;
                    GameData.killedInWave = 0;
                    if (GameData.wave < GameData.waveCounts[level]) {
                        waveBanner = true;
                    }
                }
            } else {
                // When all waves have been played, the stage-clear phase begins. The first stage
                // also opens tutorial 4.
                phase = 7;
                if (stage == 100) {
                    startTutorial(4);
                }
            }
        }
        updateEffects();
        cameraControl.update(true);
        TileMap.draw(viewX, viewY, graphics);
    }

    /**
     * Four visible cards, 39 pixels apart. Card index k uses cardSpriteIds[0][k] when highlighted
     * during phase 1, else cardSpriteIds[1][k]. Its cost comes from defenderCost(k + 4), the same
     * type that buying uses. For example, card 2 shows the cost of type 6.
     */
    private void drawDefenderPanel(int x, int y) {
        hud.drawSprite(x, 0, 28);
        for (int n = 0; n < 4; n++) {
            if (GameData.defenderUnlocked[n + scrollOffset]) {
                if (n == cursorOffset && phase == 1) {
                    hud.drawSprite(x, 0 + n * 39, 29);
                    hud.drawSprite(x, 0 + n * 39, cardSpriteIds[0][n + scrollOffset]);
                } else {
                    hud.drawSprite(x, 0 + n * 39, cardSpriteIds[1][n + scrollOffset]);
                }
                // The remove card (index 0) shows no cost.
                if (n + scrollOffset > 0) {
                    ScreenTransition.drawNumber(graphics, hitNumberImages[0], GameData.defenderCost(n + 4 + scrollOffset), x + 30, 135 + n * 39, 12, 11, 2);
                }
            }
        }
        // Sprite 30 is drawn when the selection is on the first card. Sprite 31 is drawn when it
        // is on the last card or the next one is locked.
        if (scrollOffset + cursorOffset <= 0) {
            hud.drawSprite(x, 0, 30);
        }
        if (scrollOffset + cursorOffset >= 7 || !GameData.defenderUnlocked[scrollOffset + cursorOffset + 1]) {
            hud.drawSprite(x, 0, 31);
        }
        // Map-edge indicators: 123 or 124 depending on whether the view is at the left edge, and
        // 125 or 126 depending on whether it is at the right edge (map width in pixels minus the
        // 240-pixel screen).
        if (viewX <= 0) {
            hud.drawSprite(0, 0, 123);
        } else {
            hud.drawSprite(0, 0, 124);
        }
        if (viewX >= TileMap.mapWidth * TileMap.tileWidth - 240) {
            hud.drawSprite(0, 0, 125);
            return;
        }
        hud.drawSprite(0, 0, 126);
    }

    private void drawHud() {
        hud.drawSprite(0, 0, 65);
        hud.drawSprite(0, 0, 66);
        ScreenTransition.drawNumber(graphics, numberImage, GameData.points, 172, 6, 12, 12, 0);
        ScreenTransition.drawNumber(graphics, numberImage, GameData.money, 172, 30, 12, 12, 0);
        // The rocket icon and count appear only while rockets are available.
        if (rocketsReady > 0) {
            hud.drawSprite(83, 3, 120);
            ScreenTransition.drawNumber(graphics, numberImage, rocketsReady, 108, 5, 12, 12, 0);
            if (blinkOn) {
                hud.drawSprite(63, 5, 121);
            } else {
                hud.drawSprite(63, 5, 122);
            }
            // The timer is tested before it is raised, so the toggle happens on every fourth call.
            if (blinkTimer++ >= 3) {
                blinkTimer = 0;
                blinkOn = !blinkOn;
            }
        }
    }

    private static void finishPlanting() {
        // Aims the camera at the map's pixel width, to the right, and resets the list cursors so
        // the defence panel starts on the first card. subPhase 3 then slides the seed panel out.
        SceneView.setCameraTarget(TileMap.mapWidth * TileMap.tileWidth, 0, true);
        scrollOffset = 0;
        cursorOffset = 0;
        subPhase = 3;
    }

    private static boolean canStart() {
        // Later stages can start with one plant. The first stage needs plantedCount of at least 8,
        // which means all eight slots planted.
        if (stage != 100 && GameData.plantedCount > 0) {
            return true;
        }
        return GameData.plantedCount >= 8;
    }

    /**
     * Same layout as the defender panel, over seed indexes 0 to 5. Sprites are 32 + index when
     * highlighted during subPhase 1 and 38 + index otherwise. Sprite 31 shows from index 5 or when
     * the next seed is locked.
     */
    private static void drawSeedPanel(int x, int y) {
        hud.drawSprite(x, 0, 28);
        for (int n = 0; n < 4; n++) {
            if (GameData.seedUnlocked[n + scrollOffset]) {
                if (n == cursorOffset && subPhase == 1) {
                    hud.drawSprite(x, 0 + n * 39, 29);
                    hud.drawSprite(x, 0 + n * 39, n + 32 + scrollOffset);
                } else {
                    hud.drawSprite(x, 0 + n * 39, n + 38 + scrollOffset);
                }
            }
        }
        if (scrollOffset + cursorOffset <= 0) {
            hud.drawSprite(x, 0, 30);
        }
        if (scrollOffset + cursorOffset >= 5 || !GameData.seedUnlocked[scrollOffset + cursorOffset + 1]) {
            hud.drawSprite(x, 0, 31);
        }
    }

    /**
     * Sets subState 0 so the pause background is drawn, and stops the music. The resume item and
     * the right softkey restart it.
     */
    private static void openPauseMenu() {
        currentScene = 9;
        menuIndex = 0;
        subState = 0;
        soundManager.stop();
    }

    /**
     * Hidden during tutorials and messages. Actions run only while still in scene 7: the right
     * softkey opens the upgrade screen in info mode, and the left softkey pauses.
     */
    private void handleBattleSoftkeys() {
        if (!tutorialActive && !messagePending) {
            if (!gameOver) {
                drawSoftkeys("\u83dc\u5355", "\u56fe\u9274");
            }
            if (currentScene == 7) {
                if (isPressed(65536)) {
                    TextPager.reset(false);
                    currentScene = 52;
                    upgradeMode = 2;
                    return;
                }
                if (isPressed(32768)) {
                    openPauseMenu();
                }
            }
        }
    }

    // Known labels are drawn as sprites, anything else as text
    private static void drawSoftkeys(String left, String right) {
        // Seven known labels are drawn as sprites 112 to 118, at x 0 for the left key and x 198
        // for the right. Any other text is drawn in outlined letters. left must not be null; right
        // may be null, which draws nothing on that side.
        if (left.equals("\u5f00\u59cb")) {
            hud.drawSprite(0, 320, 112);
        } else if (left.equals("n\u5f00\u59cb")) {
            hud.drawSprite(0, 320, 113);
        } else if (left.equals("\u8fd4\u56de")) {
            hud.drawSprite(0, 320, 114);
        } else if (left.equals("\u5c0f\u5f00\u59cb")) {
            hud.drawSprite(0, 320, 115);
        } else if (left.equals("\u83dc\u5355")) {
            hud.drawSprite(0, 320, 116);
        } else if (left.equals("\u56fe\u9274")) {
            hud.drawSprite(0, 320, 117);
        } else if (left.equals("\u0434\u0430")) {
            hud.drawSprite(0, 320, 118);
        } else {
            TextPager.drawOutlined(graphics, left, 3, 320 - FontSource.lineHeight, 15597476, 6362880, 20);
        }
        if (right != null) {
            if (right.equals("\u5f00\u59cb")) {
                hud.drawSprite(198, 320, 112);
                return;
            }
            if (right.equals("n\u5f00\u59cb")) {
                hud.drawSprite(198, 320, 113);
                return;
            }
            if (right.equals("\u8fd4\u56de")) {
                hud.drawSprite(198, 320, 114);
                return;
            }
            if (right.equals("\u5c0f\u5f00\u59cb")) {
                hud.drawSprite(198, 320, 115);
                return;
            }
            if (right.equals("\u83dc\u5355")) {
                hud.drawSprite(198, 320, 116);
                return;
            }
            if (right.equals("\u56fe\u9274")) {
                hud.drawSprite(198, 320, 117);
                return;
            }
            if (right.equals("\u0434\u0430")) {
                hud.drawSprite(198, 320, 118);
                return;
            }
            TextPager.drawOutlined(graphics, right, 240 - FontSource.font.stringWidth(right) - 2, 320 - FontSource.lineHeight, 15597476, 6362880, 20);
        }
    }

    /**
     * Active rows (mode not 0) are drawn with the soul image chosen by their kind. World
     * coordinates minus the view give screen positions.
     */
    private void drawEffects() {
        for (int n = 0; n < effects.length; n++) {
            if (effects[n][0] != 0) {
                int image = effects[n][1];
                int x = effects[n][2] - viewX;
                int y = effects[n][3] - viewY;
                ScreenTransition.drawImageFresh(graphics, soulImages[image], x, y, 3);
            }
        }
    }

    // Effect row: mode, image, x, y, direction/target, dx, dy or speed, power
    static void spawnEffect(int kind, int x, int y, int count, int target, int power) {
        // Fills up to count free rows of the effects table and stops early if the table runs out.
        // Kinds 2, 3 and 4 pick modes 3, 5 and 6. Other kinds use mode 2 (homing on target) when
        // count is 1, and mode 1 when count is larger.
        int added = 0;
        for (int n = 0; n < effects.length; n++) {
            if (effects[n][0] == 0) {
                added++;
                int mode = count == 1 ? 2 : 1;
                if (kind == 2) {
                    mode = 3;
                }
                if (kind == 3) {
                    mode = 5;
                }
                if (kind == 4) {
                    mode = 6;
                }
                effects[n][0] = mode;
                effects[n][1] = kind;
                effects[n][2] = x;
                effects[n][3] = y;
                // For mode 1 this value is a direction, 1 to count. For example, a burst of 8
                // sends one shot up, down, left, right and along each diagonal.
                effects[n][4] = count == 1 ? target : added;
                // Every row starts with speed 8 in column 6. Column 5 holds 4 until mode 3
                // replaces both columns with a fixed step.
                effects[n][5] = 4;
                effects[n][6] = 8;
                effects[n][7] = power;
                if (added == count) {
                    return;
                }
            }
        }
    }

    /**
     * Moves every active effect one frame by its mode. break check skips the bounds test and falls
     * through to clearing the row. continue keeps the row. Any row that moves outside the camera's
     * range plus one screen is cleared.
     */
    private void updateEffects() {
        for (int n = 0; n < effects.length; n++) {
            if (effects[n][0] != 0) {
                check: {
                    switch (effects[n][0]) {
                        case 1:
                            // Straight directions move 8 pixels on one axis, and diagonals move 6
                            // on each. Directions beyond 8 do not move.
                            switch (effects[n][4]) {
                                case 1:
                                    effects[n][3] -= 8;
                                    break;
                                case 2:
                                    effects[n][3] += 8;
                                    break;
                                case 3:
                                    effects[n][2] -= 8;
                                    break;
                                case 4:
                                    effects[n][2] += 8;
                                    break;
                                case 5:
                                    effects[n][3] += 6;
                                    effects[n][2] -= 6;
                                    break;
                                case 6:
                                    effects[n][3] += 6;
                                    effects[n][2] += 6;
                                    break;
                                case 7:
                                    effects[n][3] -= 6;
                                    effects[n][2] += 6;
                                    break;
                                case 8:
                                    effects[n][3] -= 6;
                                    effects[n][2] -= 6;
                                    break;
                                default:
                                    break;
                            }
                            checkEffectHit(n);
                            break;
                        case 2: {
                            // Homing shot
                            Actor target = actors[effects[n][4]];
                            // A target that is inactive, or whose action is 4 or more, is replaced
                            // with the first live monster. If none is left the shot disappears.
                            if (!target.flags[3] || target.action >= 4) {
                                int next = findTarget();
                                if (next < 0) {
                                    effects[n][0] = 0;
                                    continue;
                                }
                                effects[n][4] = next;
                            }
                            // Heads for a point 28 pixels above the target's position, at column
                            // 6's speed.
                            int[] step = stepToward(actors[effects[n][4]].posX >> 8, (actors[effects[n][4]].posY >> 8) - 28, effects[n][2], effects[n][3],
                                    effects[n][6]);
                            effects[n][2] += step[0];
                            effects[n][3] += step[1];
                            int targetX = actors[effects[n][4]].posX >> 8;
                            int targetY = actors[effects[n][4]].posY >> 8;
                            boolean hit;
                            // Hit box: from 40 pixels above the target's position down to it, and
                            // within 12 pixels either side. A hit spawns the type 21 hit actor at
                            // the shot's position.
                            if (effects[n][3] > targetY) {
                                hit = false;
                            } else if (effects[n][3] < targetY - 40) {
                                hit = false;
                            } else if (effects[n][2] > targetX + 12) {
                                hit = false;
                            } else if (effects[n][2] < targetX - 12) {
                                hit = false;
                            } else {
                                spawnActor(18, 21, 0, effects[n][2], effects[n][3]);
                                hit = true;
                            }
                            // On a hit the shot deals damage and leaves via break check, which
                            // clears its row.
                            if (hit) {
                                actors[effects[n][4]].takeDamage(GameData.damage(effects[n][7], 0));
                                break check;
                            }
                            break;
                        }
                        // Aims once, stores the step in columns 5 and 6, and turns into mode 4.
                        // From then on it flies in that fixed line and does not follow the target.
                        case 3: {
                            // Aimed once, then flies straight as mode 4
                            Actor target = actors[effects[n][4]];
                            if (!target.flags[3] || target.action >= 4) {
                                int next = findTarget();
                                if (next < 0) {
                                    effects[n][0] = 0;
                                    continue;
                                }
                                effects[n][4] = next;
                            }
                            int[] step = stepToward(actors[effects[n][4]].posX >> 8, (actors[effects[n][4]].posY >> 8) - 28, effects[n][2], effects[n][3],
                                    effects[n][6]);
                            effects[n][5] = step[0];
                            effects[n][6] = step[1];
                            effects[n][0] = 4;
                            break;
                        }
                        case 4:
                            effects[n][2] += effects[n][5];
                            effects[n][3] += effects[n][6];
                            checkEffectHit(n);
                            break;
                        // Souls fly to the counter at x viewX + 150. Mode 5 targets y viewY + 12
                        // (points) and mode 6 y viewY + 33 (money), using offsets 4 and 25 plus 8.
                        case 5:
                        case 6: {
                            // Soul flying to the score or money counter
                            int[] offsets = {4, 25};
                            int[] step = stepToward(viewX + 142 + 8, viewY + offsets[effects[n][0] - 5] + 8, effects[n][2], effects[n][3],
                                    effects[n][6]);
                            effects[n][2] += step[0];
                            effects[n][3] += step[1];
                            // Speed grows by 2 per frame from 8 up to 16, so souls speed up as
                            // they fly.
                            if (effects[n][6] < 16) {
                                effects[n][6] += 2;
                            }
                            int targetX = viewX + 142 + 8;
                            int targetY = viewY + offsets[effects[n][0] - 5] + 8;
                            // A soul arrives when it is within 16 pixels of the counter on both
                            // axes. It then adds its value from column 7 and frees its row.
                            boolean arrived = !(effects[n][3] > targetY + 16
                                    || effects[n][3] < targetY - 16
                                    || effects[n][2] >= targetX + 16
                                    || effects[n][2] <= targetX - 16);
                            if (arrived) {
                                if (effects[n][0] == 5) {
                                    GameData.addPoints(GameData.soulPoints(effects[n][7]));
                                } else {
                                    GameData.addMoney(GameData.soulMoney(effects[n][7]));
                                }
                                effects[n][0] = 0;
                                continue;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows still inside the camera's reach plus one screen keep flying. Others
                    // fall through to the clearing below.
                    if (effects[n][2] >= 0 && effects[n][2] <= SceneView.maxCameraX + 240 && effects[n][3] >= 0 && effects[n][3] <= SceneView.maxCameraY + 320) {
                        continue;
                    }
                }
                effects[n][0] = 0;
            }
        }
    }

    // One step from (x, y) towards the target, at most speed per axis
    private static int[] stepToward(int targetX, int targetY, int x, int y, int speed) {
        // The longer axis moves a full speed step. The shorter axis moves its distance divided by
        // the number of steps left, capped at speed, which gives a roughly straight path. For
        // example, from (0, 0) to (40, 20) at speed 8 the step is (8, 4). speed must be above 0.
        int[] step = {0, 0};
        int dx = Math.abs(x - targetX);
        int dy = Math.abs(y - targetY);
        if (dx > dy) {
            int steps = dx / speed;
            if (steps == 0) {
                steps = 1;
            }
            int side = dy / steps;
            if (side > speed) {
                side = speed;
            }
            // Within one step of the target on the main axis, that axis stops moving (step 0) and
            // the shorter axis still moves.
            if (Math.abs(x - targetX) < speed) {
                x = targetX;
                speed = 0;
            }
            step[0] = x < targetX ? speed : -speed;
            step[1] = y < targetY ? side : -side;
        } else {
            int steps = dy / speed;
            if (steps == 0) {
                steps = 1;
            }
            int side = dx / steps;
            if (side > speed) {
                side = speed;
            }
            if (Math.abs(y - targetY) < speed) {
                y = targetY;
                speed = 0;
            }
            step[1] += y < targetY ? speed : -speed;
            step[0] += x < targetX ? side : -side;
        }
        return step;
    }

    // Activates the first free actor from the given slot on
    private int spawnActor(int slot, int type, int frame, int x, int y) {
        // Looks for a free slot from the given one up to 27 and returns its index. It returns -1
        // and prints a notice when all of those slots are in use.
        if (slot > 27) {
            System.out.println("out of creat ID=(" + slot + ")Actor! so All Actor useing.");
            return -1;
        }
        if (actors[slot].flags[3]) {
            return spawnActor(slot + 1, type, frame, x, y);
        }
        actors[slot].flags[0] = false;
        actors[slot].flags[1] = false;
        actors[slot].flags[2] = true;
        actors[slot].flags[3] = true;
        // Pixel coordinates are shifted into the 8-fractional-bit position format.
        actors[slot].posX = x << 8;
        actors[slot].posY = y << 8;
        actors[slot].changeType(type, frame);
        return slot;
    }

    /**
     * Checks monster slots 8 to 16 that are active with action below 4, using the same box as
     * homing shots. The first monster inside it takes the damage, the row is cleared, and a hit
     * actor is spawned.
     */
    private void checkEffectHit(int index) {
        for (int n = 8; n < 17; n++) {
            Actor actor = actors[n];
            if (actor.flags[3] && actor.action < 4) {
                int x = actor.posX >> 8;
                int y = actor.posY >> 8;
                if (effects[index][3] <= y && effects[index][3] >= y - 40 && effects[index][2] <= x + 12 && effects[index][2] >= x - 12) {
                    effects[index][0] = 0;
                    actor.takeDamage(GameData.damage(effects[index][7], 0));
                    spawnActor(18, 21, 0, effects[index][2], effects[index][3]);
                    return;
                }
            }
        }
    }

    /**
     * Returns the lowest-numbered live monster slot from 8 to 16, or -1 if there is none.
     */
    static int findTarget() {
        for (int n = 8; n < 17; n++) {
            Actor actor = actors[n];
            if (actor.flags[3] && actor.action < 4) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Stage 0 asks whether to quit. Yes goes to stage 1, which offers the site and then sets scene
     * 0 (ending gameLoop) whether or not the site is opened. No goes back to the main menu and
     * frees the background.
     */
    private void drawExitScreen() {
        ScreenTransition.fillScreen(graphics, 0);
        graphics.drawImage(dialogBackground, 0, 0, 20);
        switch (exitStage) {
            case 0:
                TextPager.drawOutlined(graphics, "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", -1,
                        320 - FontSource.lineHeight >> 1, 16777215, 0, 20);
                drawSoftkeys("\u0414\u0430", "\u041d\u0435\u0442");
                if (isPressed(32768)) {
                    exitStage = 1;
                    return;
                }
                if (isPressed(65536)) {
                    currentScene = 5;
                    dialogBackground = null;
                    System.gc();
                    return;
                }
                break;
            case 1:
                graphics.drawImage(dialogBackground, 0, 0, 20);
                TextPager.drawOutlined(graphics, "\u0425\u043e\u0442\u0438\u0442\u0435 \u0441\u043a\u0430\u0447\u0430\u0442\u044c", -1,
                        (320 - FontSource.lineHeight >> 1) - FontSource.lineHeight, 16777215, 0, 20);
                TextPager.drawOutlined(graphics,
                        "\u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e \u043d\u043e\u0432\u0438\u043d\u043a\u0438",
                        -1, 320 - FontSource.lineHeight >> 1, 16777215, 0, 20);
                TextPager.drawOutlined(graphics, "\u043d\u0430 games.example?", -1, (320 - FontSource.lineHeight >> 1) + FontSource.lineHeight, 16777215, 0, 20);
                drawSoftkeys("\u0414\u0430", "\u041d\u0435\u0442");
                // platformRequest failures are ignored, and the game ends either way because
                // currentScene is already 0.
                if (isPressed(32768)) {
                    currentScene = 0;
                    try {
                        cMIDlet.midlet.platformRequest(siteUrl);
                    } catch (Exception e) {
                    }
                    return;
                }
                if (isPressed(65536)) {
                    currentScene = 0;
                    return;
                }
                break;
            case 2:
                graphics.drawImage(dialogBackground, 0, 0, 20);
                TextPager.drawOutlined(graphics, "\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f", -1, (320 - FontSource.lineHeight >> 1) - FontSource.lineHeight, 16777215, 0,
                        20);
                TextPager.drawOutlined(graphics, "------", -1, 320 - FontSource.lineHeight >> 1, 16777215, 0, 20);
                TextPager.drawOutlined(graphics, "\u620f\u5417\uff1f", -1, (320 - FontSource.lineHeight >> 1) + FontSource.lineHeight, 16777215, 0, 20);
                drawSoftkeys("\u0414\u0430", "\u043d\u0430\u0437\u0430\u0434");
                if (isPressed(32768)) {
                    currentScene = 0;
                    try {
                        cMIDlet.midlet.platformRequest(siteUrl);
                    } catch (Exception e) {
                    }
                    return;
                }
                if (isPressed(65536)) {
                    currentScene = 5;
                    dialogBackground = null;
                    System.gc();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 2 opens siteUrl at once and ends the game. Other modes load the exit background and
     * open scene 100 at that stage.
     */
    private void showExitScreen(int mode) {
        if (mode == 2) {
            currentScene = 0;
            try {
                cMIDlet.midlet.platformRequest(siteUrl);
            } catch (Exception e) {
            }
            return;
        }
        dialogBackground = ResourceLoader.loadImage("/bk.png");
        currentScene = 100;
        exitStage = mode;
    }

    private void loadLogo() {
        // Images are loaded in order. An IOException stops the rest, leaving those logos null.
        try {
            logoMain = Image.createImage("/logo_m.png");
            logoSide = Image.createImage("/logo_s.png");
            logoCenter = Image.createImage("/logo_c.png");
            logoBackground = Image.createImage("/logo_bg.png");
            logoTitle1 = Image.createImage("/logo_t1.png");
            logoTitle2 = Image.createImage("/logo_t2.png");
            logoUp = Image.createImage("/logo_up.png");
            logoMiddle = Image.createImage("/logo_middle.png");
            logoDown = Image.createImage("/logo_down.png");
        } catch (IOException e) {}
        // The intro sound plays once, not looping, and only when sound was chosen.
        if (soundOn) {
            soundManager.play("sound1", false, 1);
        }
        currentScene = 1;
    }

    /**
     * Splits 139 pixels evenly between the items. For example, four items are 34 pixels apart,
     * starting at y 96 and centred in a 22-pixel row. The selected item uses a different outline
     * colour.
     */
    private static void drawMenu(String[] items, int selected, boolean showFrame, boolean centered) {
        int spacing = 139 / items.length;
        for (int n = 0; n < items.length; n++) {
            if (selected == n) {
                TextPager.drawOutlined(graphics, items[n], -1, 96 + n * spacing + (22 - FontSource.lineHeight >> 1), 1778207, 16769321, 20);
            } else {
                TextPager.drawOutlined(graphics, items[n], -1, 96 + n * spacing + (22 - FontSource.lineHeight >> 1), 1778207, 16777215, 20);
            }
        }
    }

    /**
     * Clearing loadStep lets the next level start from step 0. The menu cursor returns to the
     * first item and the menu music starts.
     */
    private void backToMenu() {
        subState = 0;
        menuIndex = 1;
        inGame = false;
        loadStep = 0;
        playMusic(0);
        currentScene = 5;
    }

    /**
     * Clears the game-wide flags and cursors, sets stage to 0 and resets GameData before a new
     * game or before loading a slot.
     */
    private void resetGame(boolean full) {
        gameOver = false;
        tutorialActive = false;
        messagePending = false;
        optionCursor = 0;
        loadStep = 0;
        stage = 0;
        modeCursor = 0;
        levelLoaded = false;
        GameData.reset();
    }

    private static void startTutorial(int index) {
        // If a tutorial is already showing, the request is dropped, so tutorials never interrupt
        // each other.
        if (!tutorialActive) {
            messageIndex = 0;
            tutorialIndex = index;
            tutorialActive = true;
            TextPager.reset(false);
            // Texts.tutorials is indexed by the tutorial number: 0 and 1 from the scene 50 choice,
            // and 2 to 5 from battle events on the first stage.
            messageLines = Texts.tutorials[tutorialIndex];
        }
    }

    private static void drawTutorial() {
        if (!tutorialActive) {
            return;
        }
        // The tutorial picture depends on the scene 50 choice. The screen is dimmed before the
        // page text is drawn on top.
        hud.drawSprite(240, 244, 109 + optionCursor);
        hud.drawSprite(0, 320, 111);
        ScreenTransition.dim(graphics);
        TextPager.drawPaged(graphics, messageLines[messageIndex], 0, 8, 256, 224, FontSource.lineHeight << 1);
        // Confirm moves on only when TextPager.advance reports the page finished. After the last
        // page the tutorial closes and the battle input and updates resume.
        if (isPressed(49184) && TextPager.advance()) {
            TextPager.reset(false);
            messageIndex++;
            System.gc();
            if (messageIndex >= messageLines.length) {
                messageIndex = 0;
                tutorialActive = false;
                messageLines = null;
            }
        }
    }
}
