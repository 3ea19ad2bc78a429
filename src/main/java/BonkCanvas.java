/*
 * Runs a MIDP game on a full-screen canvas whose run() method is the game loop. Each pass either
 * performs a pending screen switch through changeScreen, when nextScreen differs from
 * currentScreen, or advances the current screen one frame and then calls updateState. updateState
 * turns the key state into menu choices or player actions. keyPressed and keyReleased only record
 * keys in pressedKeys and lastKeyCode, which the loop reads on its next pass, so input and logic
 * share that static state across threads. paint draws into a 176 by 208 offscreen image that
 * flushBuffer shows at double size, and the loop paces each pass to about 50 ms. Level files,
 * images, text bundles and save records are loaded on screen switches and released afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that startThread can run the loop in run(). paint only draws when that
 * loop has asked for a frame through repaint and serviceRepaints.
 */
public final class BonkCanvas extends Canvas implements Runnable {

    /**
     * Wrapped lines of the page being shown: a dialog text, a hint or a card story. paint reads it
     * at menuFirstItem plus the row. changeScreen nulls each entry and then the array before every
     * switch.
     */
    public static String[] messageLines = null;

    /**
     * Resource name stems used by loadFrameData. The index passed there picks the stem, and "d.dat"
     * or ".dat" is appended to it.
     */
    public static final String[] dataPrefixes = new String[]{"/o", "/b", "/e", "/bo"};

    /**
     * Bitmask of held directions and fire: 1 left, 2 right, 4 up, 8 fire, 0x10 down. keyPressed
     * sets bits and keyReleased clears them. updateState also clears some bits itself, so that one
     * press moves a menu cursor only one row.
     */
    private static int pressedKeys = 0;

    /**
     * Raw code of the latest key press, or 0 once it has been consumed. updateState handles -7 as
     * back and -6 like fire for selecting. keyPressed sets no pressedKeys bits for either of them.
     */
    private static int lastKeyCode = 0;

    /**
     * Once true, run leaves its loop, frees images and frame data, stops sound and asks the midlet
     * to quit.
     */
    private static boolean quitRequested = false;

    /**
     * Gates every playSound call. It starts false and is set only by confirming screen 101 or by
     * toggling option row 1. It is not written to the settings record.
     */
    public static boolean musicEnabled = false;

    /**
     * Stored in settings byte 0 and toggled by option row 0. In this code it also decides whether
     * hint pages pop up during play, because the hint check in run requires it to be true.
     */
    public static boolean sfxEnabled = true;

    /**
     * One flag per HINT_TRIGGERS row, so each hint appears once per game; resetPlayer clears them
     * all. The length 14 must match the row count, because run loops to 14 over both arrays.
     */
    private static boolean[] hintShown = new boolean[14];

    /**
     * Hint trigger rows: [0] is the index into the "hints" strings, [1] the world, [2] the level,
     * [3] and [4] the centre of the trigger box, and [5] and [6] its width and height. For the
     * first row the player must be in world 1 level 1, with x strictly between -14 and 46 and y
     * strictly between 76 and 116, since half of 60 and half of 40 are taken on each side.
     */
    public static final int[][] HINT_TRIGGERS = new int[][]{{1, 1, 1, 16, 96, 60, 40}, {2, 1, 1, 100, 96, 60, 80}, {3, 1, 1, 240, 80, 40, 160}, {4, 1, 1, 510, 48, 40, 160}, {5, 1, 1, 1480, 48, 40, 160}, {6, 1, 3, 520, 150, 2, 80}, {7, 1, 1, 1873, 32, 40, 160}, {8, 1, 3, 2000, 32, 40, 80}, {9, 1, 3, 986, 80, 40, 320}, {10, 1, 2, 810, 80, 40, 320}, {11, 9, 1, 0, 755, 100, 100}, {11, 9, 2, 0, 223, 100, 100}, {11, 9, 3, 0, 143, 100, 100}, {12, 9, 4, 16, 96, 100, 100}};

    /**
     * Id of the screen whose logic and drawing are active. run calls changeScreen whenever this
     * differs from nextScreen. Some code sets both ids to the same value to swap screens without
     * changeScreen, which keeps the loaded level.
     */
    public static byte currentScreen = 0;

    /**
     * Requested screen. The constructor sets it to 1, so the first loop pass runs changeScreen for
     * the logo screen.
     */
    public static byte nextScreen = 0;

    /**
     * Screen that was current before the last switch; the back key on screen 9 returns there.
     */
    private static byte previousScreen = 0;

    /**
     * True once the current screen is live. While it is false, updateState ignores input and paint
     * shows only the loading view. It becomes true again either in changeScreen or, for the game
     * screen, after run's two-second loading pause.
     */
    public static boolean screenTransition = false;

    /**
     * Set by hideNotify and cleared by showNotify and at the start of each painted frame. While it
     * is set, text pages do not start scrolling on their own.
     */
    public static boolean paused = false;

    /**
     * Set by hideNotify on screens other than play when SoundPlayer.status is 0. The next key
     * press then restarts sound 0 and clears the flag.
     */
    public static boolean pauseRequested = false;

    /**
     * Logical drawing width, fixed at 176 by the first paint on screen 1. flushBuffer shows the
     * buffer at twice this size.
     */
    public static int screenWidth = 0;

    /**
     * Logical drawing height, fixed at 208 by the first paint on screen 1. It must stay a multiple
     * of 4 so that the four bands in flushBuffer cover every row.
     */
    public static int screenHeight = 0;

    /**
     * Half of screenWidth and of screenHeight, set together with them in paint.
     */
    private static int centerX = 0;

    private static int centerY = 0;

    /**
     * Image cache of 56 slots, filled by cacheImage and emptied by releaseImage. imageNames holds
     * the resource name of each slot, and a null name marks a free slot.
     */
    public Image[] images = null;

    public String[] imageNames = null;

    /**
     * Selects the card sequence that setupCards builds, from 1 to 6; any other value leaves the
     * slots unchanged. clearCards resets it to 0.
     */
    public int layoutIndex;

    /**
     * Cards still to show after the current one. The select key on screen 27 moves to the next
     * card while this is at least 1; otherwise it leaves the sequence.
     */
    public int stepsLeft;

    /**
     * For each card, the 1-based index of its text in the "story" strings; 0 marks an unused slot.
     */
    public int[] slotTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Set when a card has become current but its text has not been wrapped yet. run's screen 27
     * branch wraps the text and clears the flag.
     */
    public boolean cardsReady;

    /**
     * While true, paint redraws the card screen. paint turns it false once no eased scroll is
     * running.
     */
    public boolean cardsAnimating;

    /**
     * For each card, the images slot of the picture drawn in the lower corner. paint places the
     * slot holding /cbb1 at the left and any other slot at the right.
     */
    public int[] slotImageIndices = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * 1-based number of the current card; the slot arrays are read at stepIndex - 1.
     */
    public int stepIndex;

    /**
     * Card pictures cached by setupCards and released by clearCards.
     */
    public Image leftCardImage;

    public Image rightCardImage;

    public Image centerCardImage;

    /**
     * Intro step i shows world INTRO_WORLDS[i] with level INTRO_LEVELS[i]. Both arrays must
     * keep the same length.
     */
    private static final byte[] INTRO_WORLDS = new byte[]{2, 3, 5};

    private static final byte[] INTRO_LEVELS = new byte[]{2, 1, 4};

    /**
     * Next INTRO_WORLDS entry to play. It is only ever incremented, so once it reaches the array
     * length the next playIntro call ends the program.
     */
    private static int introStep = 0;

    /**
     * Filled lazily per dataPrefixes index by loadFrameData. A null entry means the data is not
     * loaded yet. run() clears both arrays on exit.
     */
    public int[][][] animationRows = null;

    /**
     * For each dataPrefixes index, boxes packed two ints to a long, with the first int in the high
     * 32 bits. A null entry means loadFrameData has not loaded that index yet.
     */
    public long[][] frameBoxes = null;

    /**
     * Thread that runs run(); startThread creates it once.
     */
    private Thread gameThread = null;

    /**
     * The MIDlet, used to get the Display, read app properties and locate resources.
     */
    public static BonksReturn midlet = null;

    /**
     * Seeded from the clock in the constructor; randomInt draws from it.
     */
    private static Random random = null;

    /**
     * Created in run with ten sound resources, in the order that playSound ids index.
     */
    public static SoundPlayer soundPlayer = null;

    /**
     * Full-screen picture drawn behind the loading view and the card screen. loadBackground keeps
     * it until a different index is requested.
     */
    public static Image backgroundImage = null;

    /**
     * The player sprite. It is created on first use by loadWorld or by screen 3 and reused across
     * levels.
     */
    public PlayerSprite player = null;

    /**
     * Number of layers read from the level file. Counts are read into bytes, so a level holds at
     * most 127 of each kind.
     */
    private static byte platformCount = 0;

    /**
     * Layers of the current level in file order. Layer 0 is the top one, and drawWorld repeats it
     * upward when the view reaches above it.
     */
    private Platform[] platforms = null;

    /**
     * Layer named "L" + world + level. The camera follows the player on this layer, the other
     * layers follow it with parallax, and its scrollX and offsetY define the view.
     */
    public static Platform scrollPlatform = null;

    /**
     * Regular enemies loaded from the level file. A bonus entry lowers this count instead of
     * filling a slot.
     */
    private static byte enemyCount = 0;

    /**
     * Regular enemies of the level, read below enemyCount.
     */
    private EnemySprite[] enemies = null;

    /**
     * Level sprites from the file; run updates and paint draws the first spriteCount entries.
     */
    private static byte spriteCount = 0;

    private Sprite[] sprites = null;

    /**
     * Pickups from the level file; on each game frame run asks each one whether it has been
     * reached.
     */
    private static byte pickupCount = 0;

    private Pickup[] pickups = null;

    /**
     * While true, run stops updating enemies, sprites, effects and the bonus sprite, but the
     * player still runs. It is set during the death pause, on a reached pickup, in the intro and
     * at the end of world 9 level 4; unloadLevel clears it.
     */
    public static boolean suspended = false;

    /**
     * Kind byte of the last reached pickup; kind 5 keeps the current world and level.
     */
    public static byte pickupType = 0;

    /**
     * Five reusable slots filled by spawnEnemy. A slot whose state is 99 is free, and paint sets
     * 99 on slots that are no longer active.
     */
    private EnemySprite[] extraEnemies = null;

    /**
     * Base speeds for spawned enemies other than types 7 and 13, read from sp.dat entry 13 by
     * loadWorld.
     */
    private static int spawnSpeedX = 0;

    private static int spawnSpeedY = 0;

    /**
     * Five reusable effect sprites handed out by findFreeSpriteSlot. As with extraEnemies, state
     * 99 marks a free slot.
     */
    public Sprite[] effects = null;

    /**
     * At most one sprite per level with a type index of 15 or more; a later such entry in the file
     * replaces an earlier one.
     */
    public BonusSprite bonusSprite = null;

    /**
     * Current world. World 9 is the level-select mode: its levels are timed by secondsPlayed,
     * their best times go to score slots 4 to 7, and no progress record is written for them. World
     * 0 is the menu backdrop that resetStage loads.
     */
    public static byte worldId = 1;

    /**
     * Deaths counted by other classes. In world 9 level 4, reaching 10 ends the level, and the HUD
     * shows 10 minus this value.
     */
    public static byte deathCount = 0;

    /**
     * True from the frame a pickup is reached until the level is left. It blocks game input and
     * further pickup checks.
     */
    public static boolean pickupActive = false;

    /**
     * Current level within worldId; together they name the level file "H" + world + level.
     */
    public static byte levelId = 1;

    /**
     * Running score, increased by addScore. In world 9, saveProgress overwrites it with the new
     * best time so that the result screen shows that value.
     */
    private static int score = 0;

    /**
     * Picks the stage label on the loading view: 0 shows strings[47], 1 shows strings[48], and any
     * other value shows strings[49] with its '%' replaced by the number, so 19 puts "19" in place
     * of '%'. It is stored in progress byte 9.
     */
    public static byte stageVariant = 0;

    /**
     * True when the progress record exists and holds a position other than world 1 level 1. It
     * decides whether the play menu offers its first entry.
     */
    public static boolean hasSavedGame = false;

    /**
     * Progress record 4 in 11 bytes: world, level, lives, the score low byte first in bytes 3 to
     * 6, then maxHealth, energy, stageVariant and health.
     */
    public static byte[] saveBuffer = null;

    /**
     * While nonzero, keyPressed lowers it on each key that differs from the last one. At zero the
     * player is released with action 10 and blinks for 60 frames. Game input is ignored while it
     * is nonzero and the game is not suspended.
     */
    public static byte hintCountdown = 0;

    /**
     * Loop counter kept in 0..255 by masking. The game screen is repainted only on even values, so
     * every second pass.
     */
    private static int frameCounter = 0;

    /**
     * Set by a key press on the title screen once the logo has arrived, so that the title ends as
     * soon as the player sprite stands.
     */
    private static boolean titleSkipped = false;

    public static String[] strings = null;

    /**
     * Last value that saveProgress wrote into the score record.
     */
    private static int scoreSnapshot = 0;

    /**
     * Set by saveProgress when the score beats the top entry or a level time beats its record.
     * Result screens then show one more line.
     */
    public boolean newHighScore;

    /**
     * Seconds of play in world 9, counted in run while the game is not suspended and shown as
     * mm:ss.
     */
    public static int secondsPlayed = 0;

    /**
     * Time of the last secondsPlayed increment; the next one happens once more than 1000 ms have
     * passed.
     */
    private static long lastSecondTick = 0L;

    /**
     * Time at which the current story picture was shown.
     */
    private static long lastStoryTick = 0L;

    /**
     * Milliseconds that each of the 20 story steps stays on screen before run advances storyIndex.
     */
    private static final long[] STORY_DELAYS = new long[]{540L, 60L, 90L, 30L, 60L, 30L, 90L, 90L, 60L, 150L, 120L, 120L, 220L, 240L, 360L, 220L, 140L, 270L, 180L, 250L};

    /**
     * Maps each story step to a storyImages index. Every value must be below 15, the number of
     * loaded pictures.
     */
    private static final int[] STORY_IMAGE_INDEX = new int[]{0, 1, 2, 3, 4, 3, 4, 5, 6, 7, 8, 9, 10, 12, 11, 12, 11, 13, 1, 14};

    /**
     * Story pictures loaded from /1.png to /15.png by loadStoryImages and dropped when the story
     * ends.
     */
    private static Image[] storyImages = new Image[15];

    /**
     * Drawn at x 98 over every story step whose index is above 9.
     */
    private static Image blackImage;

    /**
     * paint clears and redraws the story only while this is set, so between steps the offscreen
     * buffer keeps the last picture.
     */
    private static boolean storyRedraw = true;

    /**
     * Current story step; reaching 20 ends the story and moves to the title screen.
     */
    private static int storyIndex = 0;

    /**
     * images slot of /arrows, drawn when a text box has more lines than fit.
     */
    private static byte arrowsIndex = 0;

    /**
     * Pixel y of the bottom of the last layer, measured from the scroll layer's top. updateCamera
     * keeps the level bottom at or below the screen bottom using it.
     */
    private static short totalHeight = 0;

    /**
     * scrollX of the scroll layer at the last camera update or backdrop draw. The change since
     * then is what moves the other layers.
     */
    private static int cameraX = 0;

    /**
     * How many copies of the top layer drawWorld stacks above it to fill the gap when the view
     * reaches above the level.
     */
    private static int leftPlatformRepeats = 0;

    /**
     * Vertical offset at the last camera update; -1 forces the layer positions and repeats to be
     * recomputed.
     */
    private static short lastCameraY = 0;

    /**
     * Frames of camera shake left. Each shaking frame moves the view up to 7 pixels to either
     * side.
     */
    public static byte shakeCount = 0;

    /**
     * Scroll position, in pixels, of the picture held in the game frame buffers. paint shifts the
     * old frame by the change; loadWorld sets -999 so that the first frame of a level shifts the
     * old content fully out of view.
     */
    public static int bgOffsetX = 0;

    public static int bgOffsetY = 0;

    /**
     * images slots of the HUD and logo pictures; -1 means not cached.
     */
    private static byte healthIconIndex = -1;

    private static byte livesIconIndex = -1;

    private static byte timerIconIndex = -1;

    private static byte logoImageIndex = -1;

    private static byte titleImageIndex = -1;

    /**
     * 124 by 15 highlight bar drawn behind the selected menu row, built once in changeScreen.
     */
    private static Image cursorImage = null;

    /**
     * Frames left during which the main-menu player shows action 4 after the cursor moves; paint
     * counts it down.
     */
    private static int cursorBlinkTimer = 0;

    private static byte panelImageIndex = -1;

    /**
     * Highlighted row, counted from the first shown row; paint clamps negative values to 0.
     */
    private static int menuSelection = 0;

    /**
     * Main-menu row to restore when coming back from a submenu.
     */
    private static int returnSelection = 0;

    /**
     * Level-select row to restore when returning there.
     */
    private static int returnSelectionLevel = 0;

    /**
     * Number of rows shown on the current menu or text page.
     */
    private static int menuItemCount = 0;

    /**
     * First index of the page: an offset into strings for lists, into PLAY_MENU_IDS for the play
     * menu, and into messageLines for text pages.
     */
    private static int menuFirstItem = 0;

    /**
     * Top y of the current list. Several screens slide it down 8 pixels per frame until it reaches
     * menuTargetY.
     */
    private static int menuY = 0;

    private static int menuTargetY = 0;

    /**
     * Height of the scrolling text box on the hint and card screens, computed in paint.
     */
    private static int panelHeight = 0;

    /**
     * String ids of the main menu rows in their shown order. The selected id, not the row number,
     * decides the action.
     */
    private static int[] menuItemIds;

    /**
     * String ids of the option labels for rows 0 and 1; row 2 shows the language name instead.
     */
    private static int[] menuDisplayIds = new int[8];

    /**
     * String ids of the play menu. menuFirstItem 1 hides the first entry when no save exists, and
     * menuSelection plus menuFirstItem gives the action: 0 load, 1 new game, 2 scores.
     */
    public static final int[] PLAY_MENU_IDS = new int[]{0, 1, 16};

    /**
     * Vertical pixel offset added to every text line. 16 is the rest position, and scrolling
     * lowers it.
     */
    private static int menuScrollOffset = 0;

    /**
     * Pixels added to menuScrollOffset each frame; a negative value moves the text up.
     */
    private static int scrollVelocity = 0;

    /**
     * Speeds of one eased scroll, applied in order after an up or down press; together they move
     * the text 38 pixels.
     */
    private static final int[] SCROLL_SPEEDS = new int[]{4, 6, 7, 6, 5, 4, 3, 2, 1};

    /**
     * Sign applied to SCROLL_SPEEDS: 1 after up, -1 after down.
     */
    private static int scrollDirection = 0;

    /**
     * Position in SCROLL_SPEEDS, or -1 when no eased scroll is running.
     */
    private static int scrollStep = -1;

    /**
     * strings index shown over each soft key; 33 means no label is drawn there.
     */
    private static byte leftSoftLabelIndex = 33;

    private static byte rightSoftLabelIndex = 33;

    /**
     * strings index of the header above lists and text pages. -1 hides it, and 33 shows
     * portalSubtitle instead of a string.
     */
    private static byte titleStringIndex = 0;

    /**
     * strings index of the text that drawDialog draws.
     */
    private static byte dialogIndex = 0;

    /**
     * Sleep time that pads a frame to 50 ms.
     */
    private static long frameSleepMillis = 0L;

    /**
     * Time taken at the start of each loop pass; all per-frame timing is based on it.
     */
    private static long nowMillis = 0L;

    /**
     * Time at which the current screen or intro step started; stateElapsedMillis is measured from
     * it.
     */
    private static long stateStartMillis = 0L;

    private static long stateElapsedMillis = 0L;

    /**
     * run clears this just before repaint, and paint sets it on entry. paint therefore draws once
     * per request from the loop and does nothing for repaints that the system asks for.
     */
    private static boolean painting = true;

    /**
     * 176 by 208 buffer that paint draws into; flushBuffer copies it to the screen at double size.
     */
    public static Image offscreenImage = null;

    public static Graphics offscreenGraphics = null;

    /**
     * Row to highlight after the next switch; changeScreen applies it and resets it to -1.
     */
    private static int pendingSelection = -1;

    /**
     * Largest scrollX for the scroll layer, in 16.16 fixed point; a value of 0 or less disables
     * the clamp.
     */
    private static int maxCameraX = 0;

    /**
     * Two game-screen frames used in turn: each frame copies the other one, shifted by the scroll
     * change, and then lets the scroll layer redraw. run drops both on every screen switch, and
     * unloadLevel recreates them.
     */
    private static Image frameBufferA = null;

    private static Image frameBufferB = null;

    private static boolean useFrameBufferA;

    /**
     * Created on demand around record and resource access and set back to null afterwards. Methods
     * that use it without creating it assume their caller already did.
     */
    public SaveStore store = null;

    /**
     * Frame set and speeds for spawned type 7 enemies, from sp.dat entry 8.
     */
    private static int type7SpeedX = 0;

    private static int type7SpeedY = 0;

    private static byte type7FrameSet = 0;

    /**
     * File prefixes of the four backgrounds; backgroundIndex 1 to 4 selects the entry at index -
     * 1.
     */
    private static final String[] WORLD_NAMES = new String[]{"GRS", "HIH", "ICE", "INV"};

    /**
     * Index of the loaded backgroundImage, 0 before the first load.
     */
    public static int backgroundIndex = 0;

    /**
     * Player carry state and timer, kept across the level reload on entering the game screen; a
     * state of 0 means nothing is kept.
     */
    private static byte savedCarryState = 0;

    private static short savedCarryTimer = 0;

    /**
     * Set when the app is hidden while a switch into the game screen is pending. The next game
     * frame then opens the in-game menu.
     */
    private static boolean pausedWhileHidden = false;

    /**
     * Set by other classes to ask run for an updateCamera on the next game frame.
     */
    public static boolean cameraDirty = false;

    /**
     * Scratch pixel arrays for flushBuffer: one band of source rows, and the same band at double
     * size.
     */
    private int[] scaleRowBuffer;

    private int[] scaleBuffer;

    /**
     * Key sequence checked in keyPressed; entering it toggles cheatActive. The characters match
     * key codes because MIDP defines KEY_NUM0, KEY_STAR and KEY_POUND as the codes of '0', '*' and
     * '#'.
     */
    public static final int[] CHEAT_KEYS = new int[]{'#', '0', '0', '*'};

    /**
     * Number of sequence keys matched so far.
     */
    public static int cheatIndex = 0;

    /**
     * While true, each game frame in which '*' is the last key adds a life. '0' in world 5 level 5
     * opens card layout 6, '0' marks the second pickup as reached, and paint shows the world and
     * level.
     */
    public static boolean cheatActive = false;

    /**
     * Set when the second pickup is forced by key '0' while cheatActive is true.
     */
    public static boolean bonusUnlocked = false;

    /**
     * Bitmap font used by every drawText and textWidth call; it is loaded once, on screen 3.
     */
    public static FontRenderer font;

    /**
     * Passed to the FontRenderer constructor; its value is null.
     */
    public static final byte[][] fontData = null;

    /**
     * Number of languages whose text file exists, as found by loadLanguages.
     */
    public static int languageCount;

    /**
     * Language codes used in resource names; index i matches languageNames[i].
     */
    public static String[] languageCodes;

    public static String[] languageNames;

    /**
     * Set by loadSettings when no settings record exists. It then routes the title to the language
     * picker when several languages exist, skips loading a language on screen 3, and makes the
     * first key press write the session record.
     */
    public static boolean demoMode;

    /**
     * Selected language, stored in settings byte 2; loadLanguage and loadPortalInfo read the code
     * at this index.
     */
    public static int languageIndex = 0;

    /**
     * Currently open text bundle; strings and the hint, story and page texts come from it.
     */
    public static TextBundle textBundle = null;

    /**
     * Set by loadPortalInfo when lang.txt has a non-empty demo message for the language. It makes
     * pickups and level-select choices end at the demo message screen, gives the record store its
     * own name, and withholds the community link.
     */
    public static boolean demoLimited = false;

    /**
     * Text and link of the demo message screen, read from lang.txt.
     */
    public static String demoMessage;

    public static String demoUrl;

    /**
     * Portal page link and title, from lang.txt and the portal file; hasPortal adds the matching
     * main menu entry.
     */
    public static String portalUrl = null;

    public static String portalTitle = null;

    public static boolean hasPortal = false;

    /**
     * Link of the community page. When set, the main menu gets an entry for it, and result screens
     * with a new high score lead to that page.
     */
    private static String communityUrl = null;

    /**
     * Second and third lines of the portal file: the label and header of the community entry, and
     * the community page text.
     */
    private static String portalSubtitle;

    private static String portalBody;

    /**
     * Time of the first start, kept in record 2 and encoded by buildSessionCode.
     */
    public static long installTime = 0L;

    /**
     * Clock value of the first key press of a first-run session, 0 until then; record 2 stores it.
     */
    public static int sessionStamp = 0;

    /**
     * Random number stored next to sessionStamp and encoded into the session code.
     */
    public static int sessionCode = 0;

    /**
     * State of nextRandomBits; only its low 48 bits are kept after each step.
     */
    private static long rngState = System.currentTimeMillis();

    /**
     * Sets up the canvas once; the loop itself starts in run.
     */
    public BonkCanvas(BonksReturn app) {
        super();
        // Full screen mode gives paint the whole display.
        this.setFullScreenMode(true);
        midlet = app;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        // installTime and sessionCode are static, so only the first canvas sets them here;
        // loadSettings may replace them from record 2.
        if (installTime == 0L) {
            installTime = System.currentTimeMillis();
            sessionCode = random.nextInt();
        }

        // Both arrays have 56 slots, the limit that cacheImage and releaseImage search.
        this.images = new Image[56];
        this.imageNames = new String[56];
        // One entry per dataPrefixes stem, filled lazily by loadFrameData.
        this.animationRows = new int[4][][];
        this.frameBoxes = new long[4][];
        nextScreen = 1;
    }

    /**
     * Reads settings record 1 and session record 2, or writes a default settings record on a first
     * run. The store is created here and released at the end.
     */
    public final void loadSettings() {
        this.store = new SaveStore();
        if (demoLimited) {
            SaveStore.storeName = SaveStore.storeName + "demo";
        }

        byte[] settings;
        // Settings byte 0 is the sfx flag and byte 2 the language index. Record 2 holds a long and
        // two ints; if it is missing or short, the exception is swallowed and the constructor's
        // values stay.
        if ((settings = this.store.readRecord(1)) != null && settings.length != 0) {
            sfxEnabled = settings[0] == 1;
            languageIndex = settings[2];
            byte[] progress = this.store.readRecord(2);

            try {
                DataInputStream stream;
                installTime = (stream = new DataInputStream(new ByteArrayInputStream(progress))).readLong();
                sessionStamp = stream.readInt();
                sessionCode = stream.readInt();
                stream.close();
            } catch (Exception ignored) {
            }
        } else {
            byte[] fresh = new byte[3];
            sfxEnabled = true;
            fresh[0] = (byte) (sfxEnabled ? 1 : 0);
            // demoMode is set only on this path, so it holds only for a run that found no settings
            // record.
            demoMode = true;
            fresh[2] = 0;
            this.store.writeRecord((byte) 1, fresh);
        }

        this.store = null;
    }

    /**
     * Writes record 1 in the layout that loadSettings reads; byte 1 stays 0.
     */
    public final void saveSettings() {
        byte[] settings;
        (settings = new byte[3])[0] = (byte) (sfxEnabled ? 1 : 0);
        settings[2] = (byte) languageIndex;
        this.store = new SaveStore();
        this.store.writeRecord((byte) 1, settings);
        this.store = null;
    }

    /**
     * Caches the three card pictures and fills the slot arrays for layoutIndex. The final
     * increment makes the first card current, so layout 2 ends with stepIndex 1 and stepsLeft 3,
     * and cardsReady asks run to wrap story text 4 for display.
     */
    public final void setupCards() {
        this.cardsAnimating = false;
        byte leftIndex = this.cacheImage("/cbb1");
        this.leftCardImage = this.images[leftIndex];
        byte rightIndex = this.cacheImage("/cbd1");
        this.rightCardImage = this.images[rightIndex];
        byte centerIndex = this.cacheImage("/cbp1");
        this.centerCardImage = this.images[centerIndex];
        this.stepIndex = 0;
        if (this.layoutIndex == 1) {
            this.slotImageIndices[0] = centerIndex;
            this.slotImageIndices[1] = rightIndex;
            this.slotImageIndices[2] = leftIndex;
            this.slotTypes[0] = 1;
            this.slotTypes[1] = 2;
            this.slotTypes[2] = 3;
            this.stepsLeft = 3;
            // Each layout also loads its own background index; layouts 1, 2 and 6 share index 1.
            this.loadBackground(1);
        } else if (this.layoutIndex == 2) {
            this.slotImageIndices[0] = rightIndex;
            this.slotImageIndices[1] = leftIndex;
            this.slotImageIndices[2] = rightIndex;
            this.slotImageIndices[3] = leftIndex;
            this.slotTypes[0] = 4;
            this.slotTypes[1] = 5;
            this.slotTypes[2] = 6;
            this.slotTypes[3] = 7;
            this.stepsLeft = 4;
            this.loadBackground(1);
        } else if (this.layoutIndex == 3) {
            this.slotImageIndices[0] = leftIndex;
            this.slotImageIndices[1] = rightIndex;
            this.slotImageIndices[2] = leftIndex;
            this.slotImageIndices[3] = rightIndex;
            this.slotImageIndices[4] = leftIndex;
            this.slotTypes[0] = 8;
            this.slotTypes[1] = 9;
            this.slotTypes[2] = 10;
            this.slotTypes[3] = 11;
            this.slotTypes[4] = 12;
            this.stepsLeft = 5;
            this.loadBackground(2);
        } else if (this.layoutIndex == 4) {
            this.slotImageIndices[0] = leftIndex;
            this.slotImageIndices[1] = rightIndex;
            this.slotImageIndices[2] = leftIndex;
            this.slotImageIndices[3] = rightIndex;
            this.slotImageIndices[4] = leftIndex;
            this.slotTypes[0] = 13;
            this.slotTypes[1] = 14;
            this.slotTypes[2] = 15;
            this.slotTypes[3] = 16;
            this.slotTypes[4] = 17;
            this.stepsLeft = 5;
            this.loadBackground(3);
        } else if (this.layoutIndex == 5) {
            this.slotImageIndices[0] = leftIndex;
            this.slotImageIndices[1] = rightIndex;
            this.slotImageIndices[2] = rightIndex;
            this.slotImageIndices[3] = leftIndex;
            this.slotTypes[0] = 18;
            this.slotTypes[1] = 19;
            this.slotTypes[2] = 20;
            this.slotTypes[3] = 21;
            this.stepsLeft = 4;
            this.loadBackground(4);
        } else if (this.layoutIndex == 6) {
            this.slotImageIndices[0] = centerIndex;
            this.slotImageIndices[1] = leftIndex;
            this.slotImageIndices[2] = centerIndex;
            this.slotImageIndices[3] = leftIndex;
            this.slotImageIndices[4] = rightIndex;
            this.slotImageIndices[5] = leftIndex;
            this.slotImageIndices[6] = rightIndex;
            this.slotImageIndices[7] = leftIndex;
            this.slotTypes[0] = 22;
            this.slotTypes[1] = 23;
            this.slotTypes[2] = 24;
            this.slotTypes[3] = 25;
            this.slotTypes[4] = 26;
            this.slotTypes[5] = 27;
            this.slotTypes[6] = 28;
            this.slotTypes[7] = 29;
            this.stepsLeft = 8;
            this.loadBackground(1);
        }
        ++this.stepIndex;
        --this.stepsLeft;
        this.cardsReady = true;
    }

    /**
     * Releases the card pictures from the cache and zeroes every card field, so the next
     * setupCards starts from an empty slot table.
     */
    public final void clearCards() {
        this.releaseImage("/cbb1");
        this.leftCardImage = null;
        this.releaseImage("/cbd1");
        this.rightCardImage = null;
        this.releaseImage("/cbp1");
        this.centerCardImage = null;
        this.layoutIndex = 0;
        this.stepsLeft = 0;
        this.cardsReady = false;
        this.cardsAnimating = false;
        this.stepIndex = 0;

        for (int slot = 0; slot < 8; ++slot) {
            this.slotTypes[slot] = 0;
            this.slotImageIndices[slot] = 0;
        }
    }

    /**
     * Writes progress record 4 and then updates score record 3; the caller must have created
     * store. The current state is written first, except in world 9 and when heading to screen 11.
     */
    public final void saveProgress() {
        if (worldId != 9 && nextScreen != 11) {
            if (saveBuffer == null || saveBuffer.length < 2) {
                saveBuffer = new byte[11];
            }

            saveBuffer[0] = worldId;
            saveBuffer[1] = levelId;
            saveBuffer[2] = this.player.lives;
            // The score is split low byte first, so 0x01020304 is stored as 04 03 02 01.
            saveBuffer[3] = (byte) (score & 255);
            saveBuffer[4] = (byte) (score >> 8 & 255);
            saveBuffer[5] = (byte) (score >> 16 & 255);
            saveBuffer[6] = (byte) (score >> 24 & 255);
            saveBuffer[7] = this.player.maxHealth;
            saveBuffer[8] = this.player.energy;
            saveBuffer[9] = stageVariant;
            saveBuffer[10] = this.player.health;
            this.store.writeRecord((byte) 4, saveBuffer);
        }

        byte[] scores;
        // Record 3 holds eight ints: slots 0 to 3 are the top scores, highest first, and slots 4
        // to 7 the best times of world 9 levels 1 to 4. A missing or short record starts as all
        // zeros.
        if ((scores = this.store.readRecord(3)) == null || scores.length < 32) {
            scores = new byte[32];
        }

        this.newHighScore = false;
        int slotIndex = 0;
        // Scores are ranked only when leaving for result screen 11 or 8.
        if (worldId != 9) {
            if (nextScreen == 11 ||
                    nextScreen == 8) {
                // Finds the first rank the score beats, shifts the lower ranks down one slot and
                // writes the score there. With [500, 300, 200, 100] and a score of 250, rank 2
                // wins, 200 moves to rank 3, 100 drops out, and the table becomes [500, 300, 250,
                // 200]. A score equal to an entry does not beat it.
                for (byte rank = 0; rank < 4; ++rank) {
                    int stored = this.store.bytesToInt(scores, rank * 4);
                    if (score > stored) {
                        if (rank == 0) {
                            this.newHighScore = true;
                        }

                        if (rank < 3) {
                            System.arraycopy(scores, rank * 4, scores, (rank + 1) * 4, (4 - rank - 1) * 4);
                        }

                        scoreSnapshot = score;
                        System.arraycopy(this.store.intToBytes(score), 0, scores, rank * 4, 4);
                        break;
                    }
                }
            }
        } else {
            // World 9 keeps one best time per level: level 2 uses slot 5, which is bytes 20 to 23.
            // A stored 0 means no time yet, so the first finish always counts; after that, only a
            // lower time replaces the record.
            int levelSlot = 4 + levelId - 1;
            int stored = this.store.bytesToInt(scores, levelSlot * 4);
            if (secondsPlayed < stored || stored == 0) {
                this.newHighScore = true;
                scoreSnapshot = secondsPlayed;
                score = scoreSnapshot;
                System.arraycopy(this.store.intToBytes(secondsPlayed), 0, scores, levelSlot * 4, 4);
            }
        }

        this.store.writeRecord((byte) 3, scores);
    }

    /**
     * Loads the box table and the animation rows for one dataPrefixes stem, once. Failures are
     * swallowed and leave the entry null. Only frameBoxes is checked, so after a failed box file a
     * later call tries both files again.
     */
    public final void loadFrameData(int index) {
        if (this.frameBoxes[index] == null) {
            if (this.store == null) {
                this.store = new SaveStore();
            }

            try {
                // Box file: an int count, then count pairs of ints.
                InputStream stream = this.store.openResource(dataPrefixes[index] + "d.dat");
                int count;
                long[] boxes = new long[count = this.store.readInt(stream)];
                int i = 0;

                while (i < count) {
                    // The mask stops the sign of the second int from filling the high half, so 1
                    // and -1 pack to 0x00000001FFFFFFFF.
                    boxes[i++] = ((long) this.store.readInt(stream)) << 32 | this.store.readInt(stream) & 0xFFFFFFFFL;
                }

                this.frameBoxes[index] = boxes;
                stream.close();
            } catch (Exception ignored) {
            }

            try {
                InputStream stream = this.store.openResource(dataPrefixes[index] + ".dat");
                int rowCount;
                // Row file: the first int is minus the row count. Each row is then announced by a
                // negative int, minus its length, followed by its non-negative values. The first
                // int after the count must be negative, since row starts at -1. For -2, -3, 5, 6,
                // 7, -1, 9 the result is [[5, 6, 7], [9]]. A row cannot have length 0, because its
                // marker 0 would be read as a value.
                int[][] rows = new int[rowCount = -this.store.readInt(stream)][1];
                int row = -1;

                for (int col = 0; row < rowCount - 1; col = 0) {
                    int value;
                    while ((value = this.store.readInt(stream)) >= 0) {
                        rows[row][col++] = value;
                    }

                    ++row;
                    col = 0;
                    rows[row] = new int[-value];
                }

                // No length follows the last row, so its values are read by count.
                for (int col = 0; col < rows[row].length; ++col) {
                    rows[row][col] = this.store.readInt(stream);
                }

                this.animationRows[index] = rows;
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the slot of an already cached name; otherwise it loads name + ".png" into the first
     * free slot. If the load fails, the free slot's index is still returned, with a null image and
     * no name. With all 56 slots in use it returns -1.
     */
    public final byte cacheImage(String name) {
        byte index = -1;
        boolean cached = false;

        for (byte i = 0; i < 56; ++i) {
            if (this.imageNames[i] != null && name.equals(this.imageNames[i])) {
                cached = true;
                index = i;
                break;
            }
        }

        if (!cached) {
            for (byte i = 0; i < 56; ++i) {
                if (this.imageNames[i] == null) {
                    try {
                        index = i;
                        this.images[i] = Image.createImage(name + ".png");
                        this.imageNames[i] = name;
                        return index;
                    } catch (Exception e) {
                        return index;
                    }
                }
            }
            return index;
        }

        return index;
    }

    public final void setLeftSoftLabel(byte index) {
        leftSoftLabelIndex = index;
    }

    public final void setRightSoftLabel(byte index) {
        rightSoftLabelIndex = index;
    }

    /**
     * Frees the first slot holding the name so that cacheImage can reuse it; unknown or null names
     * are ignored.
     */
    public final void releaseImage(String name) {
        if (name != null) {
            for (byte i = 0; i < 56; ++i) {
                if (this.imageNames[i] != null && name.equals(this.imageNames[i])) {
                    this.images[i] = null;
                    this.imageNames[i] = null;
                    return;
                }
            }
        }
    }

    /**
     * Builds a level from resources. It reads per-type speeds from sp.dat, then the layer list,
     * player start, enemies, sprites and pickups from file "H" + world + level, and finally sets
     * the layer positions and camera limits. Read errors inside the two try blocks are swallowed,
     * so a short file leaves the later arrays partly filled.
     */
    private final void loadWorld(byte world, byte level) {
        pickupActive = false;
        String[] names = null;
        short[] widths = null;
        int[] spInts = null;
        byte[] spBytes = null;
        if (this.store == null) {
            this.store = new SaveStore();
        }

        try {
            DataInputStream spStream;
            byte count;
            // sp.dat: a count byte, then for each entry a frame-set byte and two speed ints. Entry
            // 0 is the player, and entry t + 1 belongs to enemy type t. Entries 8 and 13 are read
            // unconditionally below, so the file needs at least 14 entries.
            spInts = new int[(count = (spStream = new DataInputStream(this.store.openResource("sp.dat"))).readByte()) * 2];
            spBytes = new byte[count];

            for (int i = 0; i < count; ++i) {
                spBytes[i] = spStream.readByte();
                spInts[i * 2] = spStream.readInt();
                spInts[i * 2 + 1] = spStream.readInt();
            }

            spStream.close();
        } catch (Exception ignored) {
        }

        spawnSpeedX = spInts[26];
        spawnSpeedY = spInts[27];
        type7FrameSet = spBytes[8];
        type7SpeedX = spInts[16];
        type7SpeedY = spInts[17];

        try {
            InputStream dataStream;
            // Level file: a layer count byte, then for each layer a three-character name and a
            // width short.
            platformCount = (byte) ((dataStream = this.store.openResource("H" + world + level)).read() & 255);
            this.platforms = new Platform[platformCount];
            names = new String[platformCount];
            widths = new short[platformCount];

            byte i;
            for (i = 0; i < platformCount; ++i) {
                names[i] = "" + (char) dataStream.read() + (char) dataStream.read() + (char) dataStream.read();
                widths[i] = this.store.readShort(dataStream);
            }

            if (this.player == null) {
                this.player = new PlayerSprite(this);
            }

            // Start position in tiles. Multiplying by 16 gives pixels and the shift gives 16.16
            // fixed point, so tile 3 becomes 48 pixels, or 3145728.
            this.player.posX = this.store.readShort(dataStream) * 16 << 16;
            this.player.posY = this.store.readShort(dataStream) * 16 << 16;
            this.player.setAction((byte) 2);
            this.player.facing = 1;
            this.player.speedX = spInts[0];
            this.player.speedX = 170000;
            this.player.speedY = spInts[1];
            this.player.animation = null;
            this.player.resetState();
            // Enemy entries: a type byte, then x and y shorts in tiles.
            enemyCount = (byte) (dataStream.read() & 255);
            this.enemies = new EnemySprite[enemyCount];

            for (i = 0; i < enemyCount; ++i) {
                byte type;
                int index;
                // Bit 7 of the type byte sets the facing. 0x03 and 0x83 both give index 2, but
                // 0x83 is negative as a byte and so faces 0. Indexes of 15 and above become the
                // single bonus sprite.
                if ((index = ((type = (byte) (dataStream.read() & 255)) & 127) - 1) >= 15) {
                    this.bonusSprite = new BonusSprite(index, this);
                    this.bonusSprite.facing = type > 0 ? (byte) 1 : (byte) 0;
                    this.bonusSprite.startFacing = this.bonusSprite.facing;
                    int typeIndex = this.bonusSprite.type = index;
                    this.bonusSprite.frameSet = spBytes[typeIndex + 1];
                    int pair = (typeIndex + 1) * 2;
                    this.bonusSprite.speedX = spInts[pair];
                    this.bonusSprite.speedY = spInts[pair + 1];
                    this.bonusSprite.posX = this.store.readShort(dataStream) * 16 << 16;
                    this.bonusSprite.posY = this.store.readShort(dataStream) * 16 << 16;
                    this.bonusSprite.state = 0;
                    --enemyCount;
                } else {
                    EnemySprite enemy;
                    (enemy = new EnemySprite(this)).facing = type > 0 ? (byte) 1 : (byte) 0;
                    enemy.moveDirection = enemy.facing;
                    int typeIndex = enemy.type = index;
                    enemy.frameSet = spBytes[typeIndex + 1];
                    int pair = (typeIndex + 1) * 2;
                    enemy.speedX = spInts[pair];
                    enemy.speedY = spInts[pair + 1];
                    enemy.posX = this.store.readShort(dataStream) * 16 << 16;
                    enemy.posY = this.store.readShort(dataStream) * 16 << 16;
                    enemy.state = 0;
                    this.enemies[i] = enemy;
                }
            }

            // Sprite entries: a type byte b, then x and y shorts. A b of 33 or more gives type 0
            // and subtype b - 33, with subtype 13 turned into 7; smaller values of b give type b -
            // 1.
            spriteCount = (byte) (dataStream.read() & 255);
            this.sprites = new Sprite[spriteCount];

            for (i = 0; i < spriteCount; ++i) {
                Sprite sprite;
                (sprite = new Sprite(this)).state = 0;
                sprite.type = (byte) (dataStream.read() & 255) - 1;
                if (sprite.type >= 32) {
                    sprite.subtype = sprite.type - 32;
                    sprite.type = 0;
                    if (sprite.subtype == 13) {
                        sprite.subtype = 7;
                    }
                }

                sprite.posX = this.store.readShort(dataStream) * 16 << 16;
                sprite.posY = this.store.readShort(dataStream) * 16 << 16;
                this.sprites[i] = sprite;
            }

            // Pickup entries: x and y shorts in tiles, then the kind, target world and target
            // level bytes.
            pickupCount = (byte) (dataStream.read() & 255);
            this.pickups = new Pickup[pickupCount];

            for (i = 0; i < pickupCount; ++i) {
                Pickup pickup = new Pickup(this.player);
                short px = this.store.readShort(dataStream);
                short py = this.store.readShort(dataStream);
                pickup.x = px * 16 << 16;
                pickup.y = py * 16 << 16;
                pickup.kind = (byte) (dataStream.read() & 255);
                pickup.targetWorld = (byte) (dataStream.read() & 255);
                pickup.targetLevel = (byte) (dataStream.read() & 255);
                this.pickups[i] = pickup;
            }

            dataStream.close();
        } catch (Exception ignored) {
        }

        this.store = null;
        short scrollOffset = 0;
        short runningHeight = 0;

        // Stacks the layers top to bottom in tiles and takes the running height at the scroll
        // layer as the zero line. Heights 4, 6 and 3 with the scroll layer second give 0, 4 and
        // 10, then -4, 0 and 6 tiles, which the next loop turns into -64, 0 and 96 pixels, and
        // totalHeight becomes 144. A layer named "L" + world + level must exist, or scrollPlatform
        // is not set for this level.
        for (byte i = 0; i < platformCount; ++i) {
            this.platforms[i] = new Platform(names[i], widths[i], this);
            if (i > 0) {
                runningHeight += this.platforms[i - 1].heightTiles;
            }

            this.platforms[i].baseY = runningHeight;
            if (names[i].equals("L" + world + level)) {
                // In world 1 levels 3 and 4 the running height is reset to 2 before it becomes the
                // offset, so this layer sits at its height minus 2, and later layers stack from 2.
                if (world == 1 && level == 3) {
                    runningHeight = 2;
                }

                if (world == 1 && level == 4) {
                    runningHeight = 2;
                }

                scrollPlatform = this.platforms[i];
                scrollOffset = runningHeight;
            }

            names[i] = null;
        }

        for (byte i = 0; i < platformCount; ++i) {
            this.platforms[i].baseY -= scrollOffset;
            this.platforms[i].baseY *= 16;
        }

        totalHeight = (short) (this.platforms[platformCount - 1].baseY + this.platforms[platformCount - 1].heightTiles * 16);
        // Pixel width of the scroll layer minus the screen width, in fixed point; a 40-tile layer
        // gives 640 - 176 = 464 pixels.
        maxCameraX = scrollPlatform.widthTiles * 16 - screenWidth << 16;
        worldId = world;
        levelId = level;
        this.updateBackground();
        if (this.player != null) {
            // Shifting by 15 instead of 16 halves the width: a player right of the middle faces 0,
            // otherwise 1.
            this.player.facing = this.player.posX > scrollPlatform.widthTiles * 16 << 15 ? (byte) 0 : (byte) 1;
        }

        bgOffsetX = -999;
        bgOffsetY = -999;
        cameraX = 0;
    }

    /**
     * Loads /<prefix>bg.png for index 1 to 4 unless that index is already loaded. The index is
     * recorded before the load, so after a failed load the old or null image stays under the new
     * index.
     */
    private void loadBackground(int worldIndex) {
        if (backgroundImage == null || worldIndex != backgroundIndex) {
            backgroundIndex = worldIndex;

            try {
                backgroundImage = Image.createImage("/" + WORLD_NAMES[worldIndex - 1] + "bg.png");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Maps worlds 2, 3 and 5 to backgrounds 2, 3 and 4; every other world, 0, 1 and 9 included,
     * uses 1.
     */
    private void updateBackground() {
        int bg = 1;
        if (worldId == 2) {
            bg = 2;
        } else if (worldId == 3) {
            bg = 3;
        } else if (worldId == 5) {
            bg = 4;
        }

        this.loadBackground(bg);
    }

    public static final void addScore(int points) {
        score += points;
    }

    /**
     * Returns the highest free effect slot, creating sprites as needed, or -1 when all five are
     * busy. It marks every free slot it visits with state 99. effects must exist, which
     * unloadLevel ensures.
     */
    public final int findFreeSpriteSlot() {
        byte freeSlot = -1;

        for (byte index = 0; index < 5; ++index) {
            if (this.effects[index] == null || this.effects[index].state == 99) {
                if (this.effects[index] == null) {
                    this.effects[index] = new Sprite(this);
                }

                this.effects[index].state = 99;
                freeSlot = index;
            }
        }

        return freeSlot;
    }

    /**
     * Reuses the first free extra-enemy slot, creating its sprite if the slot is empty; when all
     * five slots are busy, nothing is spawned. x and y are in fixed point.
     */
    public final void spawnEnemy(int x, int y, byte type) {
        byte index = 0;
        while (index < 5) {
            if (this.extraEnemies[index] != null && this.extraEnemies[index].state != 99) {
                ++index;
                continue;
            }

            if (this.extraEnemies[index] == null) {
                this.extraEnemies[index] = new EnemySprite(this);
            }

            EnemySprite enemy;
            (enemy = this.extraEnemies[index]).posX = x;
            // randomInt(8) lies in -7..7, so enemies of types other than 7 start up to 7 pixels
            // above or below y.
            enemy.posY = y - (type == 7 ? 0 : randomInt(8) << 16);
            enemy.state = 0;
            enemy.type = type;
            enemy.floating = type != 7;
            // Type 7 faces the player, takes its speeds from sp.dat entry 8 and starts with an
            // upward velocity equal to its vertical speed.
            if (type == 7) {
                enemy.facing = enemy.posX < this.player.posX ? (byte) 1 : (byte) 0;
                enemy.frameSet = type7FrameSet;
                enemy.speedX = type7SpeedX;
                enemy.speedY = type7SpeedY;
                enemy.velocityY = -enemy.speedY;
            } else {
                enemy.facing = randomInt(99) < 50 ? (byte) 0 : (byte) 1;
                // Type 13 gets vertical speed 524288, which is 8 pixels in fixed point, with no
                // velocity and no horizontal speed. Other types add a random step to the sp.dat
                // entry 13 speeds; randomInt can be negative, so the step ranges from -7 to 7
                // units of 4000 or 800.
                enemy.speedY = type == 13 ? 524288 : spawnSpeedY + 4000 * randomInt(8);
                enemy.velocityY = type == 13 ? 0 : -enemy.speedY;
                enemy.speedX = type == 13 ? 0 : spawnSpeedX + 800 * randomInt(8);
            }

            // Type 13 gets moveDirection -1; other types move the way they face.
            enemy.moveDirection = type == 13 ? (byte) -1 : enemy.facing;
            enemy.hit = false;
            break;
        }

    }

    /**
     * Loads world 0, level stage, as the menu backdrop. It puts the player at the left edge at
     * half of centerY in height and recomputes the camera for it.
     */
    private final void resetStage(byte stage) {
        this.loadWorld((byte) 0, stage);
        lastCameraY = -1;
        this.player.posX = 0;
        this.player.posY = centerY << 15;
        this.updateCamera();
    }

    /**
     * Shows the next intro level, or ends the program after the last one. The level is reloaded
     * through unloadLevel, the player is lowered by 30 fixed-point units and stepped for ten
     * frames so that it has settled when shown, and the step clock restarts so that run moves on
     * after 5 seconds.
     */
    private final void playIntro() {
        if (introStep >= INTRO_WORLDS.length) {
            quitRequested = true;
            screenTransition = false;
        } else {
            worldId = INTRO_WORLDS[introStep];
            levelId = INTRO_LEVELS[introStep];
            this.loadBackground(worldId);
            this.resetPlayer();
            this.unloadLevel();
            this.player.posY += 30;

            for (int i = 0; i < 10; ++i) {
                this.player.animate();
                this.player.step();
            }

            ++introStep;
            stateStartMillis = nowMillis;
        }
    }

    /**
     * Opens the in-game menu, screen 18 with dialog 21, by setting both screen ids. changeScreen
     * therefore does not run, and the level stays loaded.
     */
    private final void returnToMenu() {
        currentScreen = 18;
        nextScreen = currentScreen;
        this.setLeftSoftLabel((byte) 30);
        this.setRightSoftLabel((byte) 22);
        dialogIndex = 21;
    }

    /**
     * Leaves the current screen and prepares nextScreen. It resets scrolling and message lines,
     * saves when play or a result screen begins, builds the cursor bar once, runs the per-screen
     * setup and then makes the screen current. Except for screen 7 the new screen is live at once;
     * screen 7 keeps screenTransition false so that run shows the loading view first.
     */
    private final void changeScreen() {
        menuScrollOffset = 0;
        scrollVelocity = -2;
        if (messageLines != null) {
            for (int i = 0; i < messageLines.length; ++i) {
                messageLines[i] = null;
            }

            messageLines = null;
        }

        if (this.store == null) {
            this.store = new SaveStore();
        }

        // Parsed as (6 to 7) or 17 or 11. Progress is saved when play starts from screen 6, which
        // the card screen and screen 26 set, and before result screens 17 and 11.
        if (currentScreen == 6 && nextScreen == 7 || nextScreen == 17 || nextScreen == 11) {
            this.playSound((byte) 1);
            this.saveProgress();
            // carryState and carryTimer are kept in savedCarryState and savedCarryTimer across
            // unloadLevel, which screen 7 triggers, and are restored in case 7.
            if (this.player.carryState != 0 && worldId != 9) {
                savedCarryState = this.player.carryState;
                savedCarryTimer = this.player.carryTimer;
            }
        }

        this.setLeftSoftLabel((byte) 33);
        this.setRightSoftLabel((byte) 33);
        // The bar is built on the first switch past screen 3. It has a solid middle from x 37 to
        // 87 and 37-column gradients at both ends, running from gradientColor at the edges toward
        // solidColor inward.
        if (cursorImage == null && nextScreen > 3) {
            int[] solidColor = new int[]{105, 105, 129};
            int[] gradientColor = new int[]{188, 190, 229};
            cursorImage = Image.createImage(124, 15);
            Graphics graphics;
            (graphics = cursorImage.getGraphics()).setColor(solidColor[0], solidColor[1], solidColor[2]);
            graphics.fillRect(37, 0, 51, 15);

            for (int i = 0; i < 37; ++i) {
                // Each channel changes linearly. At column i it is gradient + (solid - gradient) *
                // 2i / 74, so column 0 has the edge colour and column 36 is 72/74 of the way to
                // the solid colour.
                graphics.setColor(gradientColor[0] + (solidColor[0] - gradientColor[0]) * i * 2 / 74, gradientColor[1] + (solidColor[1] - gradientColor[1]) * i * 2 / 74, gradientColor[2] + (solidColor[2] - gradientColor[2]) * i * 2 / 74);
                graphics.drawLine(i, 0, i, 15);
                graphics.drawLine(124 - i, 0, 124 - i, 15);
            }
        }

        switch (nextScreen) {
            case 1:
                logoImageIndex = this.cacheImage("/l2");
                menuTargetY = centerY;
                menuY = menuTargetY;
                // Languages must be loaded before loadPortalInfo, which reads languageCodes at
                // languageIndex.
                loadLanguages();
                loadPortalInfo(0);
                break;
            case 2:
                this.releaseImage("/l2");
                logoImageIndex = this.cacheImage("/l1");
                arrowsIndex = this.cacheImage("/arrows");
                menuTargetY = centerY;
                menuY = menuTargetY;
                // Settings supply the sfx flag and the language index before the title screen
                // needs them.
                this.loadSettings();
                break;
            case 3:
                this.releaseImage("/l1");
                logoImageIndex = this.cacheImage("/l0");
                menuTargetY = centerY;
                menuY = menuTargetY;
                this.resetStage((byte) 1);
                // The font and language are loaded here, before the first screen that draws text.
                // On a first run with several languages, loading the language waits for the
                // picker.
                if (font == null) {
                    loadFont();
                }

                if (!demoMode || languageCount <= 1) {
                    if (languageIndex < 0 || languageIndex >= languageCount) {
                        languageIndex = 0;
                    }

                    loadLanguage(languageIndex);
                }

                if (this.player == null) {
                    this.player = new PlayerSprite(this);
                }

                // The player starts above the screen; run lowers it 8 pixels per frame down to
                // centerY - 24.
                this.player.posX = centerX - 32;
                this.player.posY = -30;
                this.player.setAction((byte) 14);
                this.player.animate();
                break;
            case 4:
                this.resetStage((byte) 1);
                if (this.store == null) {
                    this.store = new SaveStore();
                }

                if (titleImageIndex == -1) {
                    titleImageIndex = this.cacheImage("/title");
                }

                if (saveBuffer == null) {
                    saveBuffer = this.store.readRecord(4);
                }

                // A record shorter than 2 bytes, or one at world 1 level 1, counts as no save.
                if (saveBuffer != null && saveBuffer.length >= 2 && (saveBuffer[0] != 1 || saveBuffer[1] != 1)) {
                    hasSavedGame = true;
                } else {
                    hasSavedGame = false;
                }

                // Rows in shown order: 18 and 2 first, then 33 and 17 when their links exist, then
                // 3 to 6. The last row is therefore always 6, which opens the quit dialog.
                Vector items;
                (items = new Vector(8)).addElement(new Integer(18));
                items.addElement(new Integer(2));
                if (communityUrl != null) {
                    items.addElement(new Integer(33));
                }

                if (hasPortal) {
                    items.addElement(new Integer(17));
                }

                items.addElement(new Integer(3));
                items.addElement(new Integer(4));
                items.addElement(new Integer(5));
                items.addElement(new Integer(6));
                menuFirstItem = 0;
                menuItemCount = items.size();
                menuItemIds = new int[menuItemCount];

                for (int item = 0; item < menuItemCount; ++item) {
                    menuItemIds[item] = (Integer) items.elementAt(item);
                }

                // Centres the rows and adds 9: with 7 rows on a 208-pixel screen, menuTargetY is
                // (208 - 112) / 2 + 9 = 57. The floor of 46 leaves room for the title image, which
                // is drawn 47 pixels above menuY.
                menuTargetY = (screenHeight - menuItemCount * 16 >> 1) + 9;
                if (menuTargetY < 46) {
                    menuTargetY = 46;
                }

                menuY = menuTargetY;
                this.playSound((byte) 0);
                this.setLeftSoftLabel((byte) 29);
                break;
            case 5:
                this.resetStage((byte) 1);
                menuFirstItem = 0;
                menuItemCount = 3;
                menuDisplayIds[0] = 9;
                menuDisplayIds[1] = 7;
                // The language row is dropped when only one language exists.
                if (languageCount == 1) {
                    --menuItemCount;
                }

                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;
                this.playSound((byte) 0);
                this.setLeftSoftLabel((byte) 32);
                this.setRightSoftLabel((byte) 31);
                titleStringIndex = 3;
                break;
            case 7:
                this.unloadLevel();
                // Restores the carry state that was saved before the reload, outside world 9 only.
                if (savedCarryState != 0 && worldId != 9) {
                    this.player.carryState = savedCarryState;
                    this.player.carryTimer = savedCarryTimer;
                    savedCarryState = 0;
                    savedCarryTimer = 0;
                }

                stopSound();
                break;
            case 8:
                this.resetStage((byte) 1);
                if (this.store == null) {
                    this.store = new SaveStore();
                }

                // saveProgress runs here for its score ranking; the progress record it may write
                // is deleted right after, since the game has ended.
                this.saveProgress();
                this.store.deleteRecord(4);
                this.store = null;
                saveBuffer = null;
                titleStringIndex = 19;
                menuFirstItem = 24;
                // The rows are strings 24 to 26, with the last shown only for a new high score;
                // strings[25] is overwritten with the score.
                menuItemCount = 3 - (this.newHighScore ? 0 : 1);
                strings[25] = "" + score;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;
                this.resetPlayer();
                this.setLeftSoftLabel((byte) 29);
                this.playSound((byte) 2);
                break;
            case 9:
                this.resetStage((byte) 1);
                this.setLeftSoftLabel((byte) 27);
                this.setRightSoftLabel((byte) 28);
                dialogIndex = 51;
                break;
            case 10:
                this.resetStage((byte) 1);
                menuFirstItem = 12;
                menuItemCount = 5;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;
                this.playSound((byte) 0);
                this.setLeftSoftLabel((byte) 29);
                this.setRightSoftLabel((byte) 31);
                titleStringIndex = 2;
                break;
            case 11:
                // Stage 0 is the backdrop for this result. menuY starts at 0 so that the list
                // slides down to its target.
                this.resetStage((byte) 0);
                titleStringIndex = 23;
                menuFirstItem = 24;
                menuItemCount = 3 - (this.newHighScore ? 0 : 1);
                strings[25] = "" + score;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = 0;
                this.setLeftSoftLabel((byte) 29);
                if (this.store == null) {
                    this.store = new SaveStore();
                }

                this.store.deleteRecord(4);
                saveBuffer = null;
                break;
            case 12:
                this.resetStage((byte) 1);
                this.setDialogLines(textBundle.getStrings("instr"));
                this.playSound((byte) 0);
                this.setRightSoftLabel((byte) 31);
                titleStringIndex = 4;
                break;
            case 13:
                this.resetStage((byte) 1);
                this.setDialogLines(textBundle.getStrings("about"));
                this.playSound((byte) 0);
                this.setRightSoftLabel((byte) 31);
                titleStringIndex = 5;
                break;
            case 14:
                this.resetStage((byte) 1);
                menuFirstItem = hasSavedGame ? 0 : 1;
                menuItemCount = 3 - menuFirstItem;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;
                this.playSound((byte) 0);
                titleStringIndex = 18;
                this.setLeftSoftLabel((byte) 29);
                this.setRightSoftLabel((byte) 31);
                break;
            case 15:
            case 16:
                this.resetStage((byte) 1);
                if (this.store == null) {
                    this.store = new SaveStore();
                }

                byte[] scores;
                if ((scores = this.store.readRecord(3)) == null || scores.length < 32) {
                    scores = new byte[32];
                }

                titleStringIndex = 16;
                int row = 0;

                // Each slot s is written to strings[34 + s]: scores as plain numbers, and, for
                // screen 16, level times labelled with strings 12 to 15 and formatted m:ss, so 125
                // seconds show as 2:05. Screen 15 shows strings 34 to 37 and screen 16 shows 38 to
                // 41. Labels longer than 12 characters get one space after them, shorter ones two.
                for (byte slot = nextScreen == 15 ? (byte) 0 : 4; slot < (currentScreen == 15 ? 4 : 8); ++slot) {
                    ++row;
                    int time = this.store.bytesToInt(scores, slot * 4);
                    String label = nextScreen == 15 ? "" : strings[12 + (row - 1)];
                    String padded = label + (label.length() > 12 ? " " : "  ");
                    int minutes = time / 60;
                    int seconds = time % 60;
                    String text;
                    if (nextScreen == 15) {
                        text = padded + time;
                    } else {
                        text = padded + minutes + (seconds < 10 ? ":0" : ":") + seconds;
                    }

                    strings[34 + slot] = text;
                }

                menuFirstItem = nextScreen == 15 ? 34 : 38;
                menuItemCount = nextScreen == 15 ? 4 : 4;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;
                this.playSound((byte) 0);
                this.setRightSoftLabel((byte) 31);
                break;
            case 17:
                this.resetStage((byte) 1);
                menuFirstItem = 43;
                menuItemCount = 3 - (this.newHighScore ? 0 : 1);
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;
                this.playSound((byte) 0);
                int minutes = secondsPlayed / 60;
                int seconds = secondsPlayed % 60;
                // Minutes are padded to two digits here, so 65 seconds read 01:05.
                strings[44] = (minutes < 10 ? "0" : "") + minutes + (seconds < 10 ? ":0" : ":") + seconds;
                this.setLeftSoftLabel((byte) 29);
                titleStringIndex = 42;
                break;
            case 25:
                loadStoryImages();
                break;
            case 27:
                this.setupCards();
                scrollVelocity = 0;
                scrollStep = 0;
                this.setLeftSoftLabel((byte) 29);
                break;
            case 100:
                this.resetStage((byte) 1);
                menuFirstItem = 0;
                menuItemCount = languageCount;
                // The language list sits 6 pixels above centre.
                menuTargetY = (screenHeight - menuItemCount * 16 >> 1) - 6;
                menuY = menuTargetY;
                menuSelection = 0;
                break;
            case 101:
                this.resetStage((byte) 1);
                this.setLeftSoftLabel((byte) 27);
                this.setRightSoftLabel((byte) 28);
                dialogIndex = 50;
                break;
            case 102:
                this.resetStage((byte) 1);
                this.setDialogLines(new String[]{demoMessage});
                this.playSound((byte) 0);
                if (demoUrl != null) {
                    this.setLeftSoftLabel((byte) 30);
                }

                this.setRightSoftLabel((byte) 31);
                titleStringIndex = -1;
                break;
            case 103:
                this.setDialogLines(textBundle.getStrings("exitdemo"));
                this.playSound((byte) 0);
                this.setLeftSoftLabel((byte) 30);
                titleStringIndex = -1;
                break;
            case 104:
                this.playIntro();
                this.setLeftSoftLabel((byte) 30);
                break;
            case 105:
                this.resetStage((byte) 1);
                this.setDialogLines(new String[]{portalTitle});
                this.playSound((byte) 0);
                if (hasPortal) {
                    this.setLeftSoftLabel((byte) 30);
                }

                this.setRightSoftLabel((byte) 31);
                titleStringIndex = 17;
                break;
            case 107:
                this.resetStage((byte) 1);
                this.setDialogLines(new String[]{portalBody});
                this.playSound((byte) 0);
                this.setLeftSoftLabel((byte) 30);
                this.setRightSoftLabel((byte) 31);
                titleStringIndex = 33;
        }

        // Requesting an already cached name just returns its slot, so after the first switch this
        // costs only the lookup.
        livesIconIndex = this.cacheImage("/o3");
        // For screen 7 the ids stay different; run then shows the loading view for up to two
        // seconds before making the game screen current.
        if (nextScreen == 7) {
            screenTransition = false;
        } else {
            screenTransition = true;
            previousScreen = currentScreen;
            currentScreen = nextScreen;
        }

        // Input from before the switch is dropped so that it cannot act on the new screen.
        lastKeyCode = 0;
        pressedKeys = 0;
        if (pendingSelection != -1) {
            menuSelection = pendingSelection;
            pendingSelection = -1;
        }

        this.store = null;
    }

    /**
     * Wraps text for a page into messageLines at the screen width minus 32 and centres at most
     * seven rows. Longer text is reached by scrolling from offset 16.
     */
    private void setDialogLines(String[] lines) {
        menuScrollOffset = 16;
        scrollVelocity = 0;
        scrollDirection = 0;
        scrollStep = -1;
        messageLines = wrapLines(screenWidth - 18 - 14, lines);
        menuFirstItem = 0;
        menuItemCount = messageLines.length;
        menuTargetY = screenHeight - (menuItemCount > 7 ? 7 : menuItemCount) * 16 >> 1;
        menuY = menuTargetY;
    }

    /**
     * Disposes every object of the current level and then reloads worldId and levelId, so it also
     * works as a level restart. It creates the five-slot extra-enemy and effect arrays on first
     * use, recreates the frame buffers that run drops on each switch, and caches the HUD icons.
     */
    private void unloadLevel() {
        byte i;
        for (i = 0; i < enemyCount; ++i) {
            this.enemies[i].dispose();
            this.enemies[i] = null;
        }

        for (i = 0; i < pickupCount; ++i) {
            this.pickups[i].dispose();
            this.pickups[i] = null;
        }

        for (i = 0; i < spriteCount; ++i) {
            this.sprites[i].dispose();
            this.sprites[i] = null;
        }

        for (i = 0; i < platformCount; ++i) {
            this.platforms[i].dispose();
            this.platforms[i] = null;
        }

        if (this.bonusSprite != null) {
            this.bonusSprite.dispose();
            this.bonusSprite = null;
        }

        int height;
        if (this.extraEnemies == null) {
            this.extraEnemies = new EnemySprite[5];
        } else {
            for (i = 0; i < 5; ++i) {
                if (this.extraEnemies[i] != null) {
                    this.extraEnemies[i].dispose();
                    this.extraEnemies[i] = null;
                }
            }
        }

        if (this.effects == null) {
            this.effects = new Sprite[5];
        } else {
            for (i = 0; i < 5; ++i) {
                if (this.effects[i] != null) {
                    this.effects[i].dispose();
                    this.effects[i] = null;
                }
            }
        }

        this.enemies = null;
        this.pickups = null;
        this.sprites = null;
        scrollPlatform = null;
        this.platforms = null;
        suspended = false;
        this.loadWorld(worldId, levelId);
        if (frameBufferA == null) {
            // The buffers are at most 208 rows tall; paint blacks out any area below them.
            height = screenHeight > 208 ? 208 : screenHeight;
            frameBufferA = Image.createImage(screenWidth, height);
            frameBufferB = Image.createImage(screenWidth, height);
        }

        lastCameraY = -1;
        this.updateCamera();
        healthIconIndex = this.cacheImage("/o2");
        timerIconIndex = this.cacheImage("/e13");
        logoImageIndex = this.cacheImage("/o0");
        addScore(0);
    }

    /**
     * Releases every cached image except those whose names contain /p or /arrows, so the panel
     * pictures, /p2 included, and the arrows stay cached.
     */
    private final void releaseUnusedImages() {
        for (byte i = 0; i < 56; ++i) {
            if (this.imageNames[i] != null && this.imageNames[i].indexOf("/p") == -1 && this.imageNames[i].indexOf("/arrows") == -1) {
                this.releaseImage(this.imageNames[i]);
            }
        }

    }

    /**
     * Starts the loop thread once. A second start of the same Thread throws
     * IllegalThreadStateException, which is ignored, so repeated calls keep a single loop.
     */
    public final void startThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
        }

        try {
            this.gameThread.start();
        } catch (IllegalThreadStateException ignored) {
        }

    }

    /**
     * Centres the view on the player, clamps it to the level, and moves every other layer by the
     * scroll change times its parallax over 128.
     */
    private final void updateCamera() {
        cameraDirty = false;
        int offsetX = -centerX;
        // With centerX 88, the scroll layer scrolls to the player's x minus 88 pixels, in fixed
        // point.
        scrollPlatform.scrollX = this.player.posX + (offsetX << 16);
        // The vertical offset is in pixels and puts the player at half of centerY from the top: a
        // player at y 200 with centerY 104 gives -200 + 52 = -148.
        scrollPlatform.offsetY = (short) (-(this.player.posY >> 16) + (centerY >> 1));
        if (shakeCount != 0) {
            // Shake adds up to 7 pixels in either direction for shakeCount frames.
            scrollPlatform.scrollX += (randomInt(2) != 0 ? 1 : -1) * (randomInt(8) << 16);
            --shakeCount;
        }

        if (scrollPlatform.scrollX > maxCameraX && maxCameraX > 0) {
            scrollPlatform.scrollX = maxCameraX;
        }

        // Keeps the level bottom from rising above the screen bottom. When the scroll layer is the
        // top layer, its top is also kept from dropping below the screen top.
        if (scrollPlatform.offsetY + totalHeight < screenHeight) {
            scrollPlatform.offsetY = (short) (screenHeight - totalHeight);
        }

        if (this.platforms[0] == scrollPlatform && scrollPlatform.offsetY > 0) {
            scrollPlatform.offsetY = 0;
        }

        int delta = scrollPlatform.scrollX - cameraX;

        for (byte i = 0; i < platformCount; ++i) {
            Platform platform;
            if ((platform = this.platforms[i]) != scrollPlatform) {
                // Parallax 128 follows the scroll layer 1:1, and 64 follows at half speed: a
                // 4-pixel move, 262144, moves a parallax 64 layer by 131072, which is 2 pixels.
                platform.scrollX += delta * platform.parallax >> 7;
            }

            // No layer, the scroll layer included, scrolls left of 0.
            if (platform.scrollX < 0) {
                platform.scrollX = 0;
            }

            if (lastCameraY != scrollPlatform.offsetY) {
                platform.offsetY = (short) (scrollPlatform.offsetY + platform.baseY);
            }
        }

        Platform first = this.platforms[0];
        // Copies of the top layer needed above it, rounded up. A top layer 64 pixels tall that
        // starts at y 70 needs 70 / 64 = 1 copy, plus 1 for the remaining 6 pixels, so 2.
        if (lastCameraY != scrollPlatform.offsetY) {
            short firstY = first.offsetY;
            short rows = first.heightTiles;
            if (firstY > 0) {
                leftPlatformRepeats = firstY / (rows * 16);
                if (firstY - leftPlatformRepeats * rows * 16 > 0) {
                    ++leftPlatformRepeats;
                }
            } else {
                leftPlatformRepeats = 0;
            }
        }

        lastCameraY = scrollPlatform.offsetY;
        cameraX = scrollPlatform.scrollX;
    }

    /**
     * Resets the player and the game counters for a new game: health and maxHealth 2, heartPieces
     * 2, energy 3 and 3 lives. It also clears score, time, the death count and every hint flag.
     */
    public final void resetPlayer() {
        if (this.player != null) {
            this.player.maxHealth = 2;
            this.player.energy = 3;
            this.player.health = 2;
            this.player.heartPieces = 2;
            this.player.lives = 3;
            this.player.setForm((byte) 0);
            this.player.resetState();
            savedCarryState = 0;
            savedCarryState = 0;
        }

        score = 0;
        secondsPlayed = 0;
        hintCountdown = 0;
        deathCount = 0;

        for (int i = 0; i < hintShown.length; ++i) {
            hintShown[i] = false;
        }

    }

    /**
     * Turns the buffered key state into actions for the current screen, once per live frame after
     * the screen logic. Key -7 goes to the back handling, fire or -6 to the select handling, and
     * other keys to navigation and player control. Screens that change nextScreen also clear
     * screenTransition, so that no further input is handled before the switch.
     */
    private final void updateState() {
        if (!screenTransition) {
            return;
        }

        // Screen 26 starts a new game at once: the counters are cleared and the ids become 6 and
        // 7, so changeScreen saves just as on any other start of play.
        if (currentScreen == 26) {
            try {
                if (this.player != null) {
                    this.player.resetState();
                    savedCarryState = 0;
                    savedCarryState = 0;
                }

                score = 0;
                secondsPlayed = 0;
                hintCountdown = 0;
                deathCount = 0;
                lastKeyCode = 0;
                nextScreen = 7;
                currentScreen = 6;
            } catch (Exception ignored) {
            }
        }

        if (lastKeyCode != 0) {
            switch (currentScreen) {
                case 3:
                    lastKeyCode = 0;
                    // A key skips the title only once the logo has slid into place.
                    if (menuY >= menuTargetY) {
                        titleSkipped = true;
                    }
                    break;
                case 7:
                    // In world 9 level 4, after 10 deaths and once finishTimer has run out, a key
                    // opens the time result screen.
                    if (worldId == 9 && levelId == 4 && deathCount >= 10 && this.player.finishTimer == 0) {
                        lastKeyCode = 0;
                        nextScreen = 17;
                        screenTransition = false;
                        break;
                    }

                    // During the death pause, which is state 32 while suspended, a key in world 9
                    // leaves for level select. Elsewhere it revives the player with full health
                    // and 60 blink frames if lives remain, and does nothing if none remain.
                    if (suspended && this.player.state == 32) {
                        lastKeyCode = 0;
                        if (worldId == 9) {
                            this.resetPlayer();
                            nextScreen = 10;
                            screenTransition = false;
                            return;
                        }

                        if (this.player.lives != 0) {
                            this.player.state = 2;
                            this.player.blinkTimer = 60;
                            suspended = false;
                            this.player.health = this.player.maxHealth;
                            this.player.heartPieces = 2;
                            hintCountdown = 0;
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        // On menus a held fire bit leads to the select handling. On the game screen fire is a
        // player action, and only -6 leads to the select handling.
        if (lastKeyCode != -6 && ((pressedKeys & 8) == 0 || currentScreen == 7)) {
            if (lastKeyCode == -7) {
                switch (currentScreen) {
                    // Options save the settings and then fall through to the main menu.
                    case 5:
                        this.saveSettings();
                    case 10:
                    case 14:
                        screenTransition = false;
                        nextScreen = 4;
                        pendingSelection = returnSelection;
                        break;
                    case 7:
                        this.returnToMenu();
                        break;
                    case 9:
                        nextScreen = previousScreen;
                        break;
                    case 12:
                    case 13:
                    case 102:
                    case 105:
                    case 107:
                        screenTransition = false;
                        nextScreen = 4;
                        pendingSelection = returnSelection;
                        break;
                    case 15:
                        screenTransition = false;
                        nextScreen = 14;
                        break;
                    case 16:
                        nextScreen = 10;
                        pendingSelection = returnSelectionLevel;
                        break;
                    // The first back press in the in-game menu asks about leaving with dialog 52;
                    // a back press while dialog 52 shows returns to dialog 21.
                    case 18:
                        if (dialogIndex == 52) {
                            this.returnToMenu();
                            break;
                        }

                        this.setLeftSoftLabel((byte) 27);
                        this.setRightSoftLabel((byte) 28);
                        dialogIndex = 52;
                        break;
                    // Cancelling the quit dialog returns to the main menu without changeScreen,
                    // keeping its layout and setting soft label 29.
                    case 19:
                        currentScreen = 4;
                        nextScreen = currentScreen;
                        this.setLeftSoftLabel((byte) 29);
                        this.setRightSoftLabel((byte) 33);
                        break;
                    // Declining on screen 101 leaves sound off.
                    case 101:
                        musicEnabled = false;
                        nextScreen = 4;
                        screenTransition = false;
                        break;
                    default:
                        break;
                }

                lastKeyCode = 0;
                if (nextScreen != currentScreen) {
                    screenTransition = false;
                }
            } else {
                switch (currentScreen) {
                    case 4:
                    case 5:
                    case 10:
                    case 14:
                    case 100: {
                        // keys keeps the bits as they were before the cursor consumed them, for
                        // the main menu checks below.
                        int keys = pressedKeys;
                        // Up and down wrap around: with 7 rows, up from row 0 goes to row 6. Each
                        // press moves only one row because its bit is cleared here.
                        if ((pressedKeys & 4) != 0) {
                            if (menuSelection > 0) {
                                --menuSelection;
                            } else {
                                menuSelection = menuItemCount - 1;
                            }

                            pressedKeys &= ~4;
                        }

                        if ((pressedKeys & 0x10) != 0) {
                            if (menuSelection < menuItemCount - 1) {
                                ++menuSelection;
                            } else {
                                menuSelection = 0;
                            }

                            pressedKeys &= ~0x10;
                        }

                        if (currentScreen == 4) {
                            // Moving the cursor plays action 4 on the menu player for 6 frames; on
                            // the last row, the quit entry, it also sets carryState to 1.
                            if ((keys & 0x14) != 0) {
                                cursorBlinkTimer = 6;
                                if (menuSelection == menuItemCount - 1) {
                                    this.player.setAction((byte) 4);
                                    this.player.animate();
                                    this.player.carryState = 1;
                                    this.player.setAction((byte) 2);
                                } else {
                                    this.player.carryState = 0;
                                }
                            }

                            if ((keys & 8) != 0) {
                                cursorBlinkTimer = 0;
                            }
                        }
                        break;
                    }
                    case 7:
                        // Player input is ignored during a pickup and, unless the game is
                        // suspended, while the player is in state 40 or a hintCountdown runs.
                        if (!suspended && (this.player.state == 40 || hintCountdown != 0) || pickupActive) {
                            break;
                        }

                        if ((pressedKeys & 4) != 0) {
                            // In states 2 and 4, up starts action 48. In states 10, 34 and 46 it
                            // starts action 10, first turning the player toward a held direction
                            // that is opposite to the current facing.
                            switch (this.player.state) {
                                case 2:
                                case 4:
                                    this.player.setAction((byte) 48);
                                    break;
                                case 10:
                                case 34:
                                case 46:
                                    if ((pressedKeys & 1) != 0 && this.player.facing == 1 || (pressedKeys & 2) != 0 && this.player.facing == 0) {
                                        this.player.facing = (pressedKeys & 1) != 0 ? (byte) 0 : (byte) 1;
                                    }

                                    this.player.setAction((byte) 10);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Left and right set facing, 0 for left and 1 for right, and also set
                        // moveDirection except in state 6. In state 42 the whole update ends for
                        // this frame before that happens.
                        if ((pressedKeys & 1) != 0) {
                            switch (this.player.state) {
                                case 2:
                                    this.player.setAction((byte) 4);
                                    break;
                                case 34:
                                case 46:
                                    if (this.player.facing == 1) {
                                        this.player.setAction((byte) 10);
                                    }
                                    break;
                                case 42:
                                    return;
                                default:
                                    break;
                            }

                            this.player.facing = 0;
                            if (this.player.state != 6) {
                                this.player.moveDirection = 0;
                            }
                        } else if ((pressedKeys & 2) != 0) {
                            switch (this.player.state) {
                                case 2:
                                    this.player.setAction((byte) 4);
                                    break;
                                case 34:
                                case 46:
                                    if (this.player.facing == 0) {
                                        this.player.setAction((byte) 10);
                                    }
                                    break;
                                case 42:
                                    return;
                                default:
                                    break;
                            }

                            this.player.facing = 1;
                            if (this.player.state != 6) {
                                this.player.moveDirection = 1;
                            }
                        }

                        // Fire is consumed after one use, except in state 10, where holding it
                        // keeps the bit.
                        if ((pressedKeys & 8) != 0) {
                            switch (this.player.state) {
                                case 2:
                                case 4:
                                    this.player.setAction((byte) 8);
                                    break;
                                case 10:
                                case 12:
                                case 14:
                                case 18:
                                    this.player.setAction((byte) 16);
                                    break;
                                default:
                                    break;
                            }

                            if (this.player.state != 10) {
                                pressedKeys &= ~8;
                            }
                        }
                        break;
                    case 12:
                    case 13:
                    case 27:
                    case 29:
                    case 102:
                    case 103:
                    case 105:
                    case 107:
                        // Text pages and the card and hint screens scroll here. Auto-scroll starts
                        // after 1600 ms at 2 pixels per frame on screen 13, and after 3400 ms at 1
                        // pixel elsewhere; the card and hint screens never auto-scroll.
                        scrollVelocity = 0;
                        // Text pages scroll on their own after a while unless paused.
                        if (!paused && currentScreen != 27 && currentScreen != 29) {
                            if (currentScreen == 13 && stateElapsedMillis > 1600L) {
                                scrollVelocity = -2;
                            } else if (currentScreen != 13 && stateElapsedMillis > 3400L) {
                                scrollVelocity = -1;
                            }
                        }

                        // Up or down starts an eased scroll through SCROLL_SPEEDS; up also
                        // restarts the auto-scroll delay.
                        if ((pressedKeys & 4) != 0) {
                            scrollStep = 0;
                            scrollDirection = 1;
                            stateStartMillis = nowMillis;
                            this.cardsAnimating = true;
                        } else if ((pressedKeys & 0x10) != 0) {
                            scrollStep = 0;
                            scrollDirection = -1;
                            this.cardsAnimating = true;
                        }

                        // After the last speed the eased scroll ends, and the velocity stays 0
                        // until auto-scroll starts.
                        if (scrollStep > SCROLL_SPEEDS.length - 1) {
                            scrollStep = -1;
                            break;
                        }

                        if (scrollStep >= 0) {
                            scrollVelocity = SCROLL_SPEEDS[scrollStep] * scrollDirection;
                            ++scrollStep;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Select handling. selection becomes the cursor row afterwards, so screens that leave
            // it at 0 start their next page at the top.
            int selection = 0;
            switch (currentScreen) {
                case 4:
                    returnSelection = menuSelection;
                    // Actions are chosen by string id, so optional rows do not shift them.
                    switch (menuItemIds[menuSelection]) {
                        case 2:
                            nextScreen = 10;
                            break;
                        case 3:
                            nextScreen = 5;
                            break;
                        case 4:
                            nextScreen = 12;
                            break;
                        case 5:
                            nextScreen = 13;
                            break;
                        case 6:
                            // The quit dialog opens in place as screen 19, without changeScreen,
                            // and keeps the cursor row.
                            nextScreen = 19;
                            currentScreen = nextScreen;
                            this.setLeftSoftLabel((byte) 27);
                            this.setRightSoftLabel((byte) 28);
                            dialogIndex = 20;
                            selection = menuSelection;
                            break;
                        case 17:
                            nextScreen = 105;
                            break;
                        case 18:
                            nextScreen = 14;
                            break;
                        case 33:
                            nextScreen = 107;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // Row 0 toggles sfx, row 1 toggles music and starts or stops sound 0 at once,
                    // and row 2 steps to the next language, wrapping to 0.
                    switch (menuSelection) {
                        case 0:
                            sfxEnabled = !sfxEnabled;
                            break;
                        case 1:
                            musicEnabled = !musicEnabled;
                            if (musicEnabled) {
                                this.playSound((byte) 0);
                                break;
                            }

                            stopSound();
                            break;
                        case 2:
                            ++languageIndex;
                            if (languageIndex > languageCount - 1) {
                                languageIndex = 0;
                            }

                            loadLanguage(languageIndex);
                            break;
                        default:
                            break;
                    }

                    selection = menuSelection;
                    break;
                case 8:
                    lastKeyCode = 0;
                    menuSelection = 0;
                    nextScreen = 4;
                    if (communityUrl != null && this.newHighScore) {
                        nextScreen = 107;
                    }

                    screenTransition = false;
                    break;
                case 9:
                    // A confirmed new game deletes the save, resets the stats and plays the card
                    // sequence of layout 1 before the level, with stageVariant 19.
                    worldId = 1;
                    levelId = 1;
                    if (this.store == null) {
                        this.store = new SaveStore();
                    }

                    this.store.deleteRecord(4);
                    this.store = null;
                    this.resetPlayer();
                    nextScreen = 27;
                    this.layoutIndex = 1;
                    stageVariant = 19;
                    screenTransition = false;
                    selection = 1;
                    break;
                case 10:
                    returnSelectionLevel = menuSelection;
                    screenTransition = false;
                    // The last level-select row opens the best times. Other rows start world 9 at
                    // level row + 1, unless the build is demo-limited.
                    if (menuSelection == menuItemCount - 1) {
                        nextScreen = 16;
                        break;
                    }

                    if (demoLimited) {
                        returnToTitle();
                        break;
                    }

                    this.resetPlayer();
                    levelId = (byte) (menuSelection + 1);
                    worldId = 9;
                    nextScreen = 7;
                    break;
                case 11:
                    nextScreen = 4;
                    if (communityUrl != null && this.newHighScore) {
                        nextScreen = 107;
                    }

                    screenTransition = false;
                    break;
                case 14:
                    // Play menu rows are mapped through menuFirstItem, so without a save row 0
                    // means entry 1. The scores entry passes its own row, 2 - menuFirstItem, to
                    // the next screen through pendingSelection.
                    switch (menuSelection + menuFirstItem) {
                        case 0:
                            this.loadSavedGame();
                            break;
                        case 1:
                            this.continueGame();
                            break;
                        case 2:
                            pendingSelection = 2 - menuFirstItem;
                            nextScreen = 15;
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    nextScreen = 10;
                    pendingSelection = returnSelectionLevel;
                    break;
                case 18:
                    // With dialog 52, confirming leaves the level, for level select in world 9 or
                    // for the main menu elsewhere. Otherwise the in-game menu closes and play
                    // resumes.
                    if (dialogIndex == 52) {
                        nextScreen = worldId == 9 ? (byte) 10 : (byte) 4;
                        pendingSelection = worldId == 9 ? returnSelectionLevel : 0;
                        screenTransition = false;
                        break;
                    }

                    currentScreen = 7;
                    nextScreen = currentScreen;
                    this.setLeftSoftLabel((byte) 33);
                    this.setRightSoftLabel((byte) 33);
                    break;
                case 19:
                    // Confirming quit ends the program, or first shows the exit message in a
                    // demo-limited build.
                    if (demoLimited) {
                        nextScreen = 103;
                        break;
                    }

                    quitRequested = true;
                    screenTransition = false;
                    selection = menuSelection;
                    break;
                case 27:
                    // Select moves to the next card and clears the eased scroll. After the last
                    // card, layout 6 goes to result screen 11, and the other layouts enter play
                    // from screen 6 so that progress is saved.
                    if (this.stepsLeft >= 1) {
                        scrollVelocity = 0;
                        scrollStep = -1;
                        ++this.stepIndex;
                        --this.stepsLeft;
                        this.cardsReady = true;
                        break;
                    }

                    if (this.layoutIndex == 6) {
                        nextScreen = 11;
                    } else {
                        nextScreen = 7;
                        currentScreen = 6;
                    }

                    lastKeyCode = 0;
                    screenTransition = false;
                    this.cardsReady = true;
                    this.clearCards();
                    break;
                case 29:
                    // A fire press in the first 600 ms does not dismiss the hint, so a fire key
                    // that is still held does not close it at once.
                    if ((pressedKeys & 8) != 0 && stateElapsedMillis < 600L) {
                        break;
                    }

                    lastKeyCode = 0;
                    scrollVelocity = 0;
                    scrollStep = -1;
                    this.setLeftSoftLabel((byte) 33);
                    currentScreen = 7;
                    nextScreen = currentScreen;
                    this.setLeftSoftLabel((byte) 33);
                    this.setRightSoftLabel((byte) 33);
                    break;
                case 100:
                    // The chosen language is saved, and the sound question follows.
                    languageIndex = menuSelection;
                    loadLanguage(languageIndex);
                    this.saveSettings();
                    nextScreen = 101;
                    break;
                case 101:
                    musicEnabled = true;
                    nextScreen = 4;
                    screenTransition = false;
                    break;
                case 102:
                    if (demoUrl != null) {
                        BonksReturn.openUrl(demoUrl);
                        quitRequested = true;
                        screenTransition = false;
                        BonksReturn.quit();
                    }
                    break;
                case 103:
                    nextScreen = 104;
                    break;
                case 104:
                    this.playIntro();
                    break;
                case 105:
                    if (hasPortal) {
                        BonksReturn.openUrl(portalUrl);
                        quitRequested = true;
                        screenTransition = false;
                        BonksReturn.quit();
                    }
                    break;
                case 107: {
                    // The community link carries the top score from slot 0; opening it ends the
                    // program.
                    this.store = new SaveStore();
                    byte[] scores;
                    if ((scores = this.store.readRecord(3)) == null || scores.length < 32) {
                        scores = new byte[32];
                    }

                    BonksReturn.openUrl(buildUrl(this.store.bytesToInt(scores, 0)));
                    quitRequested = true;
                    screenTransition = false;
                    BonksReturn.quit();
                    break;
                }
                default:
                    break;
            }

            if (nextScreen != currentScreen) {
                screenTransition = false;
            }

            menuSelection = selection;
            lastKeyCode = 0;
            pressedKeys = 0;
        }

        // Any pending switch to a screen above 4, other than 9, stops input handling until run
        // performs the switch.
        if (nextScreen != currentScreen && nextScreen != 9 && nextScreen > 4) {
            screenTransition = false;
        }
    }

    /**
     * Requires soundPlayer, which run creates before the loop starts.
     */
    public static final void stopSound() {
        soundPlayer.stop();
    }

    /**
     * Restores a game from saveBuffer in the record 4 layout. resetPlayer runs first, and its
     * values are then overridden wherever the save has one; heartPieces is always set to full.
     */
    private final void loadSavedGame() {
        worldId = saveBuffer[0];
        levelId = saveBuffer[1];
        this.resetPlayer();
        this.player.maxHealth = saveBuffer[7];
        this.player.energy = saveBuffer[8];
        this.player.lives = saveBuffer[2];
        this.player.health = saveBuffer[10];
        stageVariant = saveBuffer[9];
        this.player.heartPieces = 2;
        this.store = new SaveStore();
        score = this.store.bytesToInt(saveBuffer, 3);
        this.store = null;
        nextScreen = 7;
    }

    /**
     * When a save exists, asks for confirmation on screen 9 before discarding it; otherwise starts
     * a new game exactly as that confirmation does.
     */
    private final void continueGame() {
        if (hasSavedGame) {
            nextScreen = 9;
        } else {
            worldId = 1;
            levelId = 1;
            this.store = new SaveStore();
            this.store.deleteRecord(4);
            this.store = null;
            this.resetPlayer();
            nextScreen = 27;
            this.layoutIndex = 1;
            stageVariant = 19;
        }
    }

    /**
     * Plays nothing while musicEnabled is false. Id 0 loops and other ids play once; ids index the
     * resource list built in run.
     */
    public final void playSound(byte id) {
        if (musicEnabled) {
            if (id == 0) {
                soundPlayer.playLoop(id);
            } else {
                soundPlayer.play(id);
            }
        }

    }

    /**
     * The game loop. Each pass either performs a pending screen switch, or runs one frame of the
     * current screen followed by updateState, and then repaints and sleeps to fill a 50 ms frame.
     * On exit it frees cached data, stops sound and quits the midlet.
     */
    public final void run() {
        Display.getDisplay(midlet).setCurrent(this);
        if (soundPlayer == null) {
            // Order matters here, because playSound ids are positions in this list.
            String[] sounds = new String[]{"/intro", "/win", "/lose", "/oneup", "/eat", "/headbutt", "/hit", "/jump", "/grab", "/killed"};
            soundPlayer = new SoundPlayer(sounds);
        }

        while (!quitRequested) {
            nowMillis = System.currentTimeMillis();

            if (currentScreen != nextScreen) {
                // The frame buffers are dropped before each switch; unloadLevel rebuilds them when
                // a level loads.
                frameBufferA = null;
                frameBufferB = null;
                Thread.yield();
                changeScreen();
                stateStartMillis = nowMillis;
                // A switch into the game keeps screenTransition false: the loading view is painted
                // and held until two seconds after the pass started, and then the game becomes
                // current. If setup took 300 ms, the sleep is 1700 ms; a negative time throws and
                // is ignored.
                if (!screenTransition) {
                    this.repaint();
                    this.serviceRepaints();
                    Thread.yield();

                    try {
                        Thread.sleep(2000L - System.currentTimeMillis() + nowMillis);
                    } catch (Exception ignored) {
                    }

                    stateStartMillis = System.currentTimeMillis();
                    previousScreen = currentScreen;
                    currentScreen = nextScreen;
                    screenTransition = true;
                }
            } else {
                stateElapsedMillis = nowMillis - stateStartMillis;
                switch (currentScreen) {
                    case 1:
                        // The logo slides down 8 pixels per frame. After 2 seconds the next logo
                        // follows, and screen 2 leads on to the story.
                        if (menuY < menuTargetY) {
                            menuY += 8;
                        }

                        if (nowMillis - stateStartMillis > 2000L) {
                            nextScreen = (byte) (currentScreen + 1);
                        }
                        break;
                    case 2:
                        if (menuY < menuTargetY) {
                            menuY += 8;
                        }

                        if (stateElapsedMillis > 2000L) {
                            nextScreen = 25;
                        }
                        break;
                    case 3:
                        // Once the logo has arrived, the title player floats down 8 pixels per
                        // frame and then stands in state 2. The title ends when the player stands
                        // and either a key was pressed or more than 2 seconds have passed since
                        // the screen began. It leads to the language picker only on a first run
                        // with several languages.
                        if ((!titleSkipped || this.player.state != 2) && (this.player.state != 2 || nowMillis - stateStartMillis <= 2000L)) {
                            if (menuY >= menuTargetY) {
                                this.player.state = 14;
                                this.player.floating = true;
                                if (this.player.posY < centerY - 24) {
                                    this.player.posY += 8;
                                } else {
                                    this.player.state = 2;
                                    this.player.animate();
                                }
                            }
                        } else {
                            releaseImage("/l0");
                            screenTransition = false;
                            if (demoMode && languageCount > 1) {
                                nextScreen = 100;
                            } else {
                                nextScreen = 101;
                            }
                        }
                        break;
                    case 4:
                    case 5:
                    case 10:
                    case 11:
                        if (menuY < menuTargetY) {
                            menuY += 8;
                        }
                        break;
                    case 7:
                    case 104:
                        // A hide during the pending switch into play opens the in-game menu on the
                        // first game frame.
                        if (pausedWhileHidden) {
                            pausedWhileHidden = false;
                            this.returnToMenu();
                        } else {
                            // Update order: the player, level enemies, spawned enemies, sprites,
                            // effects and the bonus sprite. All but the player stop while
                            // suspended.
                            this.player.animate();
                            this.player.step();
                            if (screenTransition) {
                                if (cameraDirty) {
                                    this.updateCamera();
                                }

                                if (!suspended) {
                                    int i;
                                    for (i = 0; i < enemyCount; ++i) {
                                        EnemySprite enemy;
                                        if ((enemy = this.enemies[i]).isActive()) {
                                            enemy.animate();
                                            enemy.step();
                                        }
                                    }

                                    for (i = 0; i < 5; ++i) {
                                        EnemySprite extra;
                                        if ((extra = this.extraEnemies[i]) != null && extra.isActive()) {
                                            extra.animate();
                                            extra.step();
                                        }
                                    }

                                    for (i = 0; i < spriteCount; ++i) {
                                        Sprite sprite;
                                        if ((sprite = this.sprites[i]).isActive()) {
                                            sprite.animate();
                                            sprite.step();
                                        }
                                    }

                                    for (i = 0; i < 5; ++i) {
                                        Sprite effect;
                                        if ((effect = this.effects[i]) != null && effect.isActive()) {
                                            effect.animate();
                                            effect.step();
                                        }
                                    }

                                    if (this.bonusSprite != null && this.bonusSprite.isActive()) {
                                        this.bonusSprite.animate();
                                        this.bonusSprite.step();
                                    }
                                }

                                // The intro shows each level with enemies frozen for 5 seconds
                                // before moving to the next one.
                                if (currentScreen == 104) {
                                    this.player.actionTimer = 0;
                                    suspended = true;
                                    cheatActive = false;
                                    if (stateElapsedMillis > 5000L) {
                                        this.playIntro();
                                    }
                                } else {
                                    int playerX;
                                    int playerY;
                                    if (this.player != null) {
                                        // Player position plus the scroll offsets, in pixels,
                                        // which is what the trigger boxes are compared with.
                                        playerX = this.player.posX + scrollPlatform.scrollX >> 16;
                                        playerY = this.player.posY + scrollPlatform.offsetY >> 16;

                                        for (int i = 0; i < 14; ++i) {
                                            // At most one hint opens per frame. It becomes screen
                                            // 29, set in place so that the level stays loaded.
                                            // Hints wait 600 ms after a screen starts, except in
                                            // world 9 once the player stands in state 2.
                                            if (sfxEnabled && !hintShown[i]
                                                    && (stateElapsedMillis > 600L
                                                    || worldId == 9 && this.player.state == 2)
                                                    && worldId == HINT_TRIGGERS[i][1] && levelId == HINT_TRIGGERS[i][2]
                                                    && playerX > HINT_TRIGGERS[i][3] - HINT_TRIGGERS[i][5] / 2
                                                    && playerX < HINT_TRIGGERS[i][3] + HINT_TRIGGERS[i][5] / 2
                                                    && playerY > HINT_TRIGGERS[i][4] - HINT_TRIGGERS[i][6] / 2
                                                    && playerY < HINT_TRIGGERS[i][4] + HINT_TRIGGERS[i][6] / 2) {
                                                hintShown[i] = true;
                                                messageLines = wrapText(screenWidth - 16, textBundle.getStrings("hints")[HINT_TRIGGERS[i][0]]);
                                                menuScrollOffset = 16;
                                                menuFirstItem = 0;
                                                menuItemCount = messageLines.length;
                                                menuTargetY = screenHeight - (menuItemCount > 4 ? 4 : menuItemCount) * 16 >> 1;
                                                menuY = menuTargetY;
                                                this.setLeftSoftLabel((byte) 30);
                                                currentScreen = nextScreen = 29;
                                                break;
                                            }
                                        }
                                    }

                                    if (cheatActive && lastKeyCode == KEY_STAR) {
                                        ++this.player.lives;
                                    }

                                    if (cheatActive && lastKeyCode == KEY_NUM0 && worldId == 5 && levelId == 5) {
                                        nextScreen = 27;
                                        this.layoutIndex = 6;
                                    }

                                    // The first reached pickup wins. Unless the build is
                                    // demo-limited, it suspends the game and sets the level to go
                                    // to next. Kind 5 keeps the current level, and with 11 lives
                                    // the target becomes world 5 level 5 with stageVariant 1.
                                    if (!pickupActive) {
                                        for (int i = 0; i < pickupCount; ++i) {
                                            Pickup pickup;
                                            pickupActive = (pickup = this.pickups[i]).isReached();
                                            if (cheatActive && i == 1 && lastKeyCode == KEY_NUM0) {
                                                pickupActive = true;
                                                bonusUnlocked = true;
                                            }

                                            if (pickupActive) {
                                                if (demoLimited) {
                                                    returnToTitle();
                                                    break;
                                                } else {
                                                    suspended = true;
                                                    this.playSound((byte) 1);
                                                    pickupType = pickup.kind;
                                                    pickupActive = true;
                                                    if (pickupType == 5) {
                                                        break;
                                                    }

                                                    levelId = pickup.targetLevel;
                                                    worldId = pickup.targetWorld;
                                                    if (this.player.lives == 11) {
                                                        levelId = 5;
                                                        worldId = 5;
                                                        stageVariant = 1;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (worldId == 9) {
                                        // World 9 level 4 ends once 10 deaths are reached;
                                        // finishTimer runs for 60 before a key can open the
                                        // results.
                                        if (levelId == 4 && !suspended && deathCount >= 10) {
                                            this.player.finishTimer = 60;
                                            suspended = true;
                                            lastKeyCode = 0;
                                        }

                                        // The play timer counts whole seconds, and only while the
                                        // game is not suspended.
                                        if (worldId == 9 && !suspended && System.currentTimeMillis() - lastSecondTick > 1000L) {
                                            lastSecondTick = System.currentTimeMillis();
                                            ++secondsPlayed;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 12:
                    case 13:
                    case 29:
                    case 102:
                    case 103:
                    case 105:
                    case 107:
                        // Scrolling back past the start snaps to the rest offset 16 and stops.
                        menuScrollOffset += scrollVelocity;
                        if (menuScrollOffset > 0 && scrollVelocity > 0) {
                            menuScrollOffset = 16;
                            scrollVelocity = 0;
                        }
                        break;
                    case 25:
                        // Each story step stays for its STORY_DELAYS time; after step 20 the story
                        // data is dropped and the title follows.
                        if (STORY_DELAYS[storyIndex] < System.currentTimeMillis() - lastStoryTick) {
                            lastStoryTick = System.currentTimeMillis();
                            storyRedraw = true;
                            ++storyIndex;
                            if (storyIndex == 20) {
                                nextScreen = 3;
                                storyImages = null;
                                blackImage = null;
                                storyRedraw = false;
                            }
                        }
                        break;
                    case 27:
                        // While no card is ready, the card text scrolls like a text page. A new
                        // card wraps its story text, taking slotTypes as 1-based, and restarts at
                        // offset 16.
                        if (!this.cardsReady) {
                            menuScrollOffset += scrollVelocity;
                            if (menuScrollOffset > 0 && scrollVelocity > 0) {
                                menuScrollOffset = 16;
                                scrollVelocity = 0;
                            }
                        } else {
                            menuScrollOffset = 16;
                            String[] storyText = new String[]{textBundle.getStrings("story")[slotTypes[stepIndex - 1] - 1]};
                            messageLines = wrapLines(screenWidth - 16, storyText);
                            menuFirstItem = 0;
                            menuItemCount = messageLines.length;
                            menuTargetY = screenHeight - (menuItemCount > 5 ? 5 : menuItemCount) * 16 >> 1;
                            menuY = menuTargetY;
                            this.cardsReady = false;
                            this.cardsAnimating = true;
                        }
                }

                this.updateState();
            }

            // The game screen is painted only every second pass, so its logic runs up to twice as
            // often as it is drawn. Frames are padded to 50 ms, and sleeps of 8 ms or less are
            // skipped.
            if (currentScreen != 7 || frameCounter % 2 == 0) {
                painting = false;
                this.repaint();
                this.serviceRepaints();
                Thread.yield();
                if (System.currentTimeMillis() - nowMillis < 50L) {
                    frameSleepMillis = 50L + nowMillis - System.currentTimeMillis();
                    if (frameSleepMillis > 8L) {
                        try {
                            Thread.sleep(frameSleepMillis);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            ++frameCounter;
            frameCounter &= 255;
        }

        releaseUnusedImages();

        // Cached frame data is dropped on exit.
        for (byte i = 0; i < 4; ++i) {
            this.animationRows[i] = null;
            this.frameBoxes[i] = null;
        }

        stopSound();
        BonksReturn.quit();
    }

    /**
     * Sends the game to demo message screen 102; a demo-limited build uses this when it reaches a
     * limit.
     */
    private static void returnToTitle() {
        lastKeyCode = 0;
        menuSelection = 0;
        nextScreen = 102;
        screenTransition = false;
    }

    /**
     * Remainder of a signed int, so the result lies between -(bound - 1) and bound - 1;
     * randomInt(8) gives -7 to 7.
     */
    public static final int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Resets the clip to the whole logical screen before filling, so later drawing starts
     * unclipped.
     */
    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the level layers as a menu backdrop that scrolls right 2 pixels per call, 131072 in
     * fixed point, with parallax for the other layers. When the scroll layer passes its width,
     * every layer restarts at 0. Stage 1 is first filled with a fixed colour and stage 0 with
     * black.
     */
    private final void drawWorld(Graphics graphics) {
        if (worldId == 0 && levelId == 1) {
            fillScreen(graphics, 16445670);
        } else if (worldId == 0 && levelId == 0) {
            fillScreen(graphics, 0);
        }

        if (scrollPlatform.scrollX > scrollPlatform.widthTiles * 16 << 16) {
            for (byte i = 0; i < platformCount; ++i) {
                this.platforms[i].scrollX = 0;
            }

            cameraX = 0;
        }

        scrollPlatform.scrollX += 131072;
        int delta = scrollPlatform.scrollX - cameraX;
        Platform first;
        short firstY = (first = this.platforms[0]).offsetY;

        byte i;
        // Copies of the top layer are drawn above it, each one layer height higher, and its offset
        // is then restored.
        for (i = 0; i < leftPlatformRepeats; ++i) {
            first.offsetY -= first.heightTiles * 16;
            first.draw(graphics);
        }

        first.offsetY = firstY;

        for (i = 0; i < platformCount; ++i) {
            Platform platform;
            if ((platform = this.platforms[i]) != scrollPlatform) {
                platform.scrollX += delta * platform.parallax >> 7;
            }

            platform.draw(graphics);
        }

        cameraX = scrollPlatform.scrollX;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a framed box from the /p picture: a filled interior, edges tiled in 32-pixel steps
     * along the top and bottom and in 16-pixel steps down the sides, and four corners, each cut
     * out with a clip rectangle. The fixed offsets select parts of the picture. It leaves the clip
     * on the interior, so text drawn next is cut at the frame.
     */
    private final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        panelImageIndex = this.cacheImage("/p");
        graphics.setClip(x, y, width, height);
        graphics.setColor(12369637);
        graphics.fillRect(x + 5, y + 4, width - 10, height - 11);

        int tx;
        int ty;
        for (tx = x + 6; tx < x + width; tx += 32) {
            graphics.setClip(x, y, width - 6, height);
            graphics.clipRect(tx, y, 32, 4);
            graphics.drawImage(this.images[panelImageIndex], tx - 5, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x, y, width - 6, height);
            graphics.clipRect(tx, y + height - 7, 32, 7);
            graphics.drawImage(this.images[panelImageIndex], tx - 5, y + height - 7 - 22, Graphics.TOP | Graphics.LEFT);
        }

        for (ty = y + 5; ty < y + height; ty += 16) {
            graphics.setClip(x, y, width, height - 7);
            graphics.clipRect(x, ty, 5, 16);
            graphics.drawImage(this.images[panelImageIndex], x, ty - 5, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x, y, width, height - 7);
            graphics.clipRect(x + width - 5, ty, 5, 16);
            graphics.drawImage(this.images[panelImageIndex], x + width - 5 - 39, ty - 5, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(x, y, 6, 5);
        graphics.drawImage(this.images[panelImageIndex], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, y + height - 8, 6, 8);
        graphics.drawImage(this.images[panelImageIndex], x, y + height - 8 - 21, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + width - 6, y, 6, 5);
        graphics.drawImage(this.images[panelImageIndex], x + width - 6 - 38, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + width - 6, y + height - 8, 6, 8);
        graphics.drawImage(this.images[panelImageIndex], x + width - 6 - 38, y + height - 8 - 21, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, y + 4, width, height - 11);
    }

    /**
     * Renders the current screen into the offscreen buffer and shows it scaled by flushBuffer.
     */
    public final void paint(Graphics graphics) {
        if (!painting) {
            painting = true;
            // The first paint on screen 1 fixes the logical size at 176 by 208 and creates the
            // offscreen buffer and the scale arrays that every later frame uses.
            if (currentScreen == 1 && offscreenImage == null) {
                screenWidth = 176;
                screenHeight = 208;
                centerX = screenWidth >> 1;
                centerY = screenHeight >> 1;
                menuTargetY = centerY;
                menuY = menuTargetY;
                this.createBuffers();
            }

            Graphics buffer;
            (buffer = offscreenGraphics).setClip(0, 0, screenWidth, screenHeight);
            paused = false;
            // Loading view while a switch is pending. For a switch into play it shows the
            // background, the /p2 picture and the stage label; for the first screen it fills with
            // a colour.
            if (!screenTransition) {
                buffer.drawLine(0, 0, 1, 0);
                if (nextScreen == 7) {
                    this.updateBackground();
                    if (backgroundImage != null) {
                        fillScreen(buffer, 0);
                        buffer.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        fillScreen(buffer, 8106495);
                    }

                    int logoOffset = 0;

                    try {
                        Image image;
                        if ((image = this.images[this.cacheImage("/p2")]) != null) {
                            buffer.drawImage(image, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                            logoOffset = image.getHeight() >> 1;
                        }
                    } catch (Exception ignored) {
                    }

                    String text;
                    if (stageVariant != 0) {
                        // stageVariant 19, as set for a new game, shows strings[49] with '%'
                        // replaced by 19; world 9 shows its level name instead.
                        text = stageVariant == 1 ? strings[48] : replaceChar(strings[49], '%', stageVariant);
                    } else {
                        text = strings[47];
                    }

                    if (worldId == 9) {
                        text = strings[12 + levelId - 1];
                    }

                    drawText(buffer, text, centerX, centerY + logoOffset - 26, Graphics.TOP | Graphics.HCENTER);
                } else if (nextScreen == 1) {
                    fillScreen(buffer, 8106495);
                }
            } else {
                if (menuSelection < 0) {
                    menuSelection = 0;
                }

                switch (currentScreen) {
                    case 1:
                    case 2:
                    case 3:
                        if (currentScreen == 3) {
                            this.drawWorld(buffer);
                            buffer.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            fillScreen(buffer, 16777215);
                        }

                        if (logoImageIndex != -1 && this.images[logoImageIndex] != null) {
                            buffer.drawImage(this.images[logoImageIndex], centerX, menuY, Graphics.VCENTER | Graphics.HCENTER);
                        }

                        if (currentScreen == 3) {
                            this.player.drawAt(buffer, this.player.posX, this.player.posY);
                        }
                        break;
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                    case 14:
                    case 19:
                    case 100:
                    case 101:
                        this.drawWorld(buffer);
                        buffer.setClip(0, 0, screenWidth, screenHeight);
                        if (currentScreen != 9 && currentScreen != 101 && currentScreen != 19) {
                            // Menu panel and highlight: rows are 16 pixels apart starting at
                            // menuY, and the bar follows menuSelection.
                            this.drawPanel(buffer, 16, menuY - 8, screenWidth - 32, (menuItemCount + 1) * 16);
                            buffer.drawImage(cursorImage, centerX - 62 - 1, menuY + menuSelection * 16, Graphics.TOP | Graphics.LEFT);
                            byte i;
                            if (currentScreen == 100) {
                                for (i = 0; i < languageCount; ++i) {
                                    drawText(buffer, languageNames[i], centerX, menuY + i * 16, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else if (currentScreen == 4) {
                                for (i = 0; i < menuItemCount; ++i) {
                                    if (menuItemIds[i] == 33) {
                                        drawText(buffer, portalSubtitle, centerX, menuY + i * 16, Graphics.TOP | Graphics.HCENTER);
                                    } else {
                                        drawText(buffer, strings[menuItemIds[i]], centerX, menuY + i * 16, Graphics.TOP | Graphics.HCENTER);
                                    }
                                }
                            } else if (currentScreen == 5) {
                                for (i = 0; i < menuItemCount; ++i) {
                                    String label = strings[menuDisplayIds[i]];
                                    // Option rows add the on or off word for sfx on row 0 and for
                                    // music on row 1; row 2 shows the current language name.
                                    if (i == 1) {
                                        label = label + " " + strings[musicEnabled ? 10 : 11];
                                    }

                                    if (i == 0) {
                                        label = label + " " + strings[sfxEnabled ? 10 : 11];
                                    }

                                    if (i == 2) {
                                        label = languageNames[languageIndex];
                                    }

                                    drawText(buffer, label, centerX, menuY + i * 16, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else if (currentScreen == 14) {
                                for (i = 0; i < menuItemCount; ++i) {
                                    drawText(buffer, strings[PLAY_MENU_IDS[menuFirstItem + i]], centerX, menuY + i * 16, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                for (i = 0; i < menuItemCount; ++i) {
                                    drawText(buffer, strings[menuFirstItem + i], centerX, menuY + i * 16, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        }

                        switch (currentScreen) {
                            case 4:
                                buffer.setClip(0, 0, screenWidth, screenHeight);
                                // The title image sits 47 pixels above menuY. The menu player
                                // stands at the panel's right edge and shows action 4 while
                                // cursorBlinkTimer runs.
                                buffer.drawImage(this.images[titleImageIndex], 4, menuY - 8 - 39, Graphics.TOP | Graphics.LEFT);
                                if (this.player == null) {
                                    this.player = new PlayerSprite(this);
                                }

                                this.player.posX = screenWidth - 16 - this.player.frameWidth - 3;
                                this.player.posY = menuY - 8 - this.player.frameHeight;
                                this.player.facing = 0;
                                this.player.floating = true;
                                if (cursorBlinkTimer > 0) {
                                    --cursorBlinkTimer;
                                }

                                if (cursorBlinkTimer > 0) {
                                    this.player.setAction((byte) 4);
                                } else {
                                    this.player.setAction((byte) 2);
                                }

                                this.player.animate();
                                this.player.drawAt(buffer, this.player.posX, this.player.posY);
                                break;
                            case 5:
                            case 10:
                            case 14:
                                this.drawHeader(buffer);
                                break;
                            case 9:
                            case 19:
                            case 101:
                                this.drawDialog(buffer);
                        }
                        break;
                    case 7:
                    case 18:
                    case 29:
                    case 104: {
                        // Reuses the previous frame: the other buffer is drawn shifted by the
                        // scroll change, then the scroll layer redraws the view. If the view moved
                        // 3 pixels right, the old frame is drawn at x -3. The buffers then swap
                        // roles.
                        int scrollX = scrollPlatform.scrollX >> 16;
                        int scrollY = -scrollPlatform.offsetY;
                        int dx = scrollX - bgOffsetX;
                        int dy = scrollY - bgOffsetY;
                        Image image;
                        Graphics frameGraphics;
                        (frameGraphics = (image = useFrameBufferA ? frameBufferA : frameBufferB).getGraphics()).setClip(0, 0, screenWidth, screenHeight);
                        frameGraphics.drawImage(useFrameBufferA ? frameBufferB : frameBufferA, -dx, -dy, Graphics.TOP | Graphics.LEFT);
                        bgOffsetX = scrollX;
                        bgOffsetY = scrollY;
                        scrollPlatform.drawRegion(frameGraphics, 0, 0, screenWidth, screenHeight);
                        buffer.setClip(0, 0, screenWidth, screenHeight);
                        buffer.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                        useFrameBufferA = !useFrameBufferA;
                        if (this.bonusSprite != null) {
                            this.bonusSprite.draw(buffer);
                            this.bonusSprite.drawOverlay(buffer);
                        }

                        for (byte i = 0; i < enemyCount; ++i) {
                            this.enemies[i].draw(buffer);
                        }

                        for (byte i = 0; i < 5; ++i) {
                            Sprite extra;
                            if ((extra = this.extraEnemies[i]) != null) {
                                if (extra.isActive()) {
                                    extra.draw(buffer);
                                } else {
                                    // Inactive spawned enemies and effects are marked free here,
                                    // which is what lets spawnEnemy and findFreeSpriteSlot reuse
                                    // their slots.
                                    extra.state = 99;
                                }
                            }
                        }

                        try {
                            for (byte i = 0; i < spriteCount; ++i) {
                                this.sprites[i].draw(buffer);
                            }
                        } catch (Exception ignored) {
                        }

                        for (byte i = 0; i < 5; ++i) {
                            Sprite effect;
                            if ((effect = this.effects[i]) != null) {
                                if (effect.isActive()) {
                                    effect.draw(buffer);
                                } else {
                                    effect.state = 99;
                                }
                            }
                        }

                        this.player.draw(buffer);
                        // Rows below 208 are not covered by the frame buffers, so they are blacked
                        // out.
                        if (currentScreen != 104 && screenHeight > 208) {
                            buffer.setColor(0);
                            buffer.setClip(0, 0, screenWidth, screenHeight);
                            buffer.fillRect(0, 208, screenWidth, screenHeight - 208);
                        }

                        // Panel for the death pause, plus the retry prompt in world 9.
                        if (this.player.state == 32 && this.player.lives != 0) {
                            int panelWidth = textWidth(strings[46]) + 16;
                            this.drawPanel(buffer, centerX - (panelWidth >> 1), centerY + 16, panelWidth, 25);
                            drawText(buffer, strings[46], centerX, centerY + 16 + 4, Graphics.TOP | Graphics.HCENTER);
                            if (worldId == 9) {
                                int retryWidth = textWidth(strings[19]) + 16;
                                this.drawPanel(buffer, centerX - (retryWidth >> 1), centerY - 16, retryWidth, 25);
                                drawText(buffer, strings[19], centerX, centerY - 16 + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                        }

                        byte heart;
                        // Hearts: one full icon per health point, then the partial heart, whose
                        // icon strip is shifted left 9 pixels per missing piece inside a 9 by 9
                        // clip, then empty hearts up to maxHealth.
                        for (heart = 0; heart < this.player.health; ++heart) {
                            buffer.setClip(4 + 9 * heart, 4, 9, 9);
                            buffer.drawImage(this.images[healthIconIndex], 4 + 9 * heart, 4, Graphics.TOP | Graphics.LEFT);
                        }

                        buffer.setClip(4 + 9 * heart, 4, 9, 9);
                        buffer.drawImage(this.images[healthIconIndex], 4 + 9 * heart - (2 - this.player.heartPieces) * 9, 4, Graphics.TOP | Graphics.LEFT);

                        for (byte empty = (byte) (heart + 1); empty < this.player.maxHealth + 1; ++empty) {
                            buffer.setClip(4 + 9 * empty, 4, 9, 9);
                            buffer.drawImage(this.images[healthIconIndex], 4 + 9 * (empty - 2), 4, Graphics.TOP | Graphics.LEFT);
                        }

                        if (worldId != 9) {
                            if (this.player.lives > 0) {
                                // Lives are shown minus one, so 3 lives read "x 2".
                                String livesText = "x " + (this.player.lives - 1);
                                int iconX = screenWidth - 16 - textWidth(livesText);
                                buffer.setClip(0, 0, screenWidth, screenHeight);
                                buffer.drawImage(this.images[livesIconIndex], iconX, 2, Graphics.TOP | Graphics.LEFT);
                                drawText(buffer, livesText, screenWidth - 4, 1, Graphics.TOP | Graphics.RIGHT);
                            }

                            if (currentScreen != 18) {
                                buffer.setClip(0, 0, screenWidth, screenHeight);
                                drawText(buffer, String.valueOf(score), 2, screenHeight - 13, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        if (worldId == 9) {
                            // World 9 shows the mm:ss timer. Level 4 also shows the deaths
                            // remaining, 10 - deathCount, padded to two characters.
                            if (currentScreen != 18 && (worldId != 9 || levelId != 4 || deathCount < 10)) {
                                buffer.setClip(1, screenHeight - 7 - 4 + 2, 8, 8);
                                if (logoImageIndex != -1) {
                                    buffer.drawImage(this.images[logoImageIndex], -71, screenHeight - 7 - 4 + 2, Graphics.TOP | Graphics.LEFT);
                                }

                                int minutes = secondsPlayed / 60;
                                int seconds = secondsPlayed % 60;
                                buffer.setClip(0, 0, screenWidth, screenHeight);
                                drawText(buffer, (minutes < 10 ? "0" : "") + minutes + (seconds < 10 ? ":0" : ":") + seconds, 12, screenHeight - 13 - 2 + 2, Graphics.TOP | Graphics.LEFT);
                            }

                            if (levelId == 4) {
                                if (deathCount >= 10) {
                                    int panelWidth = textWidth(strings[23]) + 16;
                                    this.drawPanel(buffer, centerX - (panelWidth >> 1), centerY, panelWidth, 27);
                                    drawText(buffer, strings[23], centerX, centerY + 6, Graphics.TOP | Graphics.HCENTER);
                                }

                                buffer.setClip(screenWidth - 40, 1, 15, 16);
                                buffer.drawImage(this.images[timerIconIndex], screenWidth - 40, 1, Graphics.TOP | Graphics.LEFT);
                                int remaining = 10 - deathCount;
                                buffer.setClip(0, 0, screenWidth, screenHeight);
                                drawText(buffer, "x" + (remaining < 10 ? " " : "") + remaining, screenWidth - 2, 3, Graphics.TOP | Graphics.RIGHT);
                            }
                        }

                        if (currentScreen == 18) {
                            this.drawDialog(buffer);
                        } else if (currentScreen == 29) {
                            // Hint box: at most four rows are visible, the arrows picture is drawn
                            // when more exist, and lines are placed by menuScrollOffset and
                            // clipped to the box. Scrolling up stops once the last line is inside
                            // the box.
                            boolean more = menuItemCount > 4;
                            panelHeight = (menuItemCount + 1 > 4 ? 4 : menuItemCount) * 16 + 4;
                            int panelTop;
                            int titleTop = (panelTop = centerY - panelHeight) - 32;
                            this.drawPanel(buffer, 16, titleTop, screenWidth - 32, 26);
                            drawText(buffer, textBundle.getStrings("hints")[0], centerX, titleTop + 4, Graphics.TOP | Graphics.HCENTER);
                            this.drawPanel(buffer, 0, panelTop, screenWidth, panelHeight + 8 + (more ? 15 : 0));
                            if (more) {
                                int arrowY = panelTop + 4 + panelHeight;
                                buffer.drawImage(this.images[arrowsIndex], centerX, arrowY, Graphics.TOP | Graphics.HCENTER);
                                buffer.setClip(0, buffer.getClipY(), screenWidth, arrowY - buffer.getClipY());
                            }

                            int lineY = 0;

                            for (byte line = 0; line < menuItemCount; ++line) {
                                if ((lineY = panelTop + 4 - 16 + line * 16 + menuScrollOffset + 1) >= panelTop - 16 && lineY < panelTop + 4 + panelHeight - 6) {
                                    drawText(buffer, messageLines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                                }
                            }

                            if (!more || lineY < panelTop + panelHeight - 15 + 2 && scrollVelocity < 0) {
                                scrollVelocity = 0;
                            }
                        } else if ((this.player.state != 32 || this.player.lives == 0) && (worldId != 9 || levelId != 4 || deathCount < 10) && currentScreen != 104) {
                            // Otherwise the in-game soft label strings[33] is drawn at the bottom
                            // right.
                            int softWidth = textWidth(strings[33]) + 2;
                            this.drawPanel(buffer, screenWidth - softWidth - 4, screenHeight - 13 - 4, softWidth + 10, 25);
                            drawText(buffer, strings[33], screenWidth - 2, screenHeight - 13, Graphics.TOP | Graphics.RIGHT);
                        }
                        break;
                    }
                    case 8: {
                        this.drawWorld(buffer);
                        this.drawHeader(buffer);
                        // Lists show at most seven rows; the eighth row of panel height is margin.
                        int listHeight = (menuItemCount + 1 > 8 ? 8 : menuItemCount + 1) * 16;
                        this.drawPanel(buffer, 8, menuY - 8, screenWidth - 16, listHeight);

                        for (byte line = 0; line < menuItemCount; ++line) {
                            int lineY;
                            if ((lineY = menuScrollOffset + menuY + line * 16) >= menuY - 16 && lineY < menuY + listHeight) {
                                drawText(buffer, strings[menuFirstItem + line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        break;
                    }
                    case 11:
                    case 15:
                    case 16:
                    case 17: {
                        this.drawWorld(buffer);
                        this.drawHeader(buffer);
                        int listHeight = (menuItemCount + 1 > 8 ? 8 : menuItemCount + 1) * 16;
                        this.drawPanel(buffer, 8, menuY - 8, screenWidth - 16, listHeight);

                        for (byte line = 0; line < menuItemCount; ++line) {
                            int lineY;
                            if ((lineY = menuScrollOffset + menuY + line * 16) >= menuY - 16 && lineY < menuY + listHeight) {
                                drawText(buffer, strings[menuFirstItem + line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                            }
                        }

                        if (currentScreen == 11) {
                            this.player.state = 4;
                            this.player.facing = 1;
                            this.player.animate();
                            this.player.drawAt(buffer, 16, screenHeight - 60);
                        }
                        break;
                    }
                    case 12:
                    case 13:
                    case 102:
                    case 103:
                    case 105:
                    case 107: {
                        this.drawWorld(buffer);
                        buffer.setClip(0, 0, screenWidth, screenHeight);
                        this.drawHeader(buffer);
                        int listHeight = (menuItemCount + 1 > 7 ? 7 : menuItemCount + 1) * 16;
                        this.drawPanel(buffer, 9, menuY - 8, screenWidth - 18, listHeight + 16);
                        int lineY = 0;

                        for (int line = 0; line < menuItemCount; ++line) {
                            if ((lineY = menuScrollOffset + menuY + line * 16) >= menuY - 16 && lineY < menuY + listHeight + 16) {
                                drawText(buffer, messageLines[menuFirstItem + line], centerX, lineY - 13, Graphics.TOP | Graphics.HCENTER);
                            }
                        }

                        // Upward scrolling stops once the last line has risen above the bottom of
                        // the box.
                        if (lineY < menuY + listHeight && scrollVelocity < 0) {
                            scrollVelocity = 0;
                        }
                        break;
                    }
                    case 25:
                        // The story picture and its overlay are drawn only while storyRedraw is
                        // set. Step 7 draws its picture through Image.createImage with transform
                        // 2, Sprite.TRANS_MIRROR.
                        if (storyRedraw) {
                            buffer.setColor(16777215);
                            buffer.fillRect(0, 0, screenWidth, screenHeight);
                            buffer.setClip(0, 0, screenWidth, screenHeight);
                            int imageY = screenHeight - 4;
                            if (storyIndex == 7) {
                                try {
                                    buffer.drawImage(Image.createImage(storyImages[STORY_IMAGE_INDEX[storyIndex]], 0, 0, storyImages[STORY_IMAGE_INDEX[storyIndex]].getWidth(), storyImages[STORY_IMAGE_INDEX[storyIndex]].getHeight(), 2), 0, imageY, Graphics.BOTTOM | Graphics.LEFT);
                                } catch (Exception ignored) {
                                }
                            } else {
                                buffer.drawImage(storyImages[STORY_IMAGE_INDEX[storyIndex]], 0, imageY, Graphics.BOTTOM | Graphics.LEFT);
                            }

                            if (storyIndex > 9) {
                                buffer.drawImage(blackImage, 98, imageY, Graphics.BOTTOM | Graphics.LEFT);
                            }

                            storyRedraw = false;
                        }
                        break;
                    case 27:
                        // The card screen redraws only while cardsAnimating is true. It shows the
                        // background, the wrapped story text in a box 86 pixels above the bottom,
                        // and the card picture in the lower corner.
                        if (this.cardsAnimating) {
                            if (scrollStep == -1) {
                                this.cardsAnimating = false;
                            }

                            buffer.setClip(0, 0, screenWidth, screenHeight);
                            fillScreen(buffer, 0);
                            this.updateBackground();
                            if (backgroundImage != null) {
                                fillScreen(buffer, 0);
                                buffer.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            } else {
                                fillScreen(buffer, 8106495);
                            }

                            boolean more = menuItemCount > 5;
                            panelHeight = (menuItemCount + 1 > 5 ? 5 : menuItemCount) * 16 + 4;
                            int boxHeight = panelHeight + 8 + (more ? 15 : 0);
                            int panelTop = screenHeight - 86 - boxHeight;
                            this.drawPanel(buffer, 0, panelTop, screenWidth, boxHeight);
                            if (more) {
                                int arrowY = panelTop + 4 + panelHeight;
                                buffer.drawImage(this.images[arrowsIndex], centerX, arrowY, Graphics.TOP | Graphics.HCENTER);
                                buffer.setClip(0, buffer.getClipY(), screenWidth, arrowY - buffer.getClipY());
                            }

                            int lineY = 0;

                            for (byte line = 0; line < menuItemCount; ++line) {
                                if ((lineY = panelTop + 4 - 16 + line * 16 + menuScrollOffset + 1) >= panelTop - 16 && lineY < panelTop + 4 + panelHeight - 6) {
                                    drawText(buffer, messageLines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                                }
                            }

                            if (!more || lineY < panelTop + panelHeight - 15 + 2 && scrollVelocity < 0) {
                                scrollVelocity = 0;
                            }

                            buffer.setClip(0, 0, screenWidth, screenHeight);
                            // A card whose slot holds the /cbb1 picture is drawn at the left; any
                            // other card is drawn at the right edge.
                            if (slotImageIndices[stepIndex - 1] != this.cacheImage("/cbb1")) {
                                buffer.drawImage(this.images[slotImageIndices[stepIndex - 1]], screenWidth - this.images[slotImageIndices[stepIndex - 1]].getWidth(), screenHeight - this.images[slotImageIndices[stepIndex - 1]].getHeight(), Graphics.TOP | Graphics.LEFT);
                            } else {
                                buffer.drawImage(this.images[slotImageIndices[stepIndex - 1]], 6, screenHeight - this.images[slotImageIndices[stepIndex - 1]].getHeight(), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                }

                // Soft-key bar. On the language picker no language is loaded yet, so strings is
                // replaced by a two-entry array with "OK" on the left; the right entry is null and
                // is not drawn.
                if (strings != null || currentScreen == 100) {
                    buffer.setClip(0, screenHeight - 16, screenWidth, 16);
                    buffer.setColor(0);
                    int softWidth;
                    if (currentScreen == 100) {
                        strings = new String[2];
                        strings[0] = "OK";
                        leftSoftLabelIndex = 0;
                        rightSoftLabelIndex = 1;
                    }

                    if (leftSoftLabelIndex != 33 && strings[leftSoftLabelIndex] != null) {
                        softWidth = textWidth(strings[leftSoftLabelIndex]) + 2;
                        this.drawPanel(buffer, -6, screenHeight - 13 - 4, softWidth + 10, 25);
                        drawText(buffer, strings[leftSoftLabelIndex], 2, screenHeight - 13, Graphics.TOP | Graphics.LEFT);
                    }

                    if (rightSoftLabelIndex != 33 && strings[rightSoftLabelIndex] != null) {
                        softWidth = textWidth(strings[rightSoftLabelIndex]) + 2;
                        this.drawPanel(buffer, screenWidth - softWidth - 4, screenHeight - 13 - 4, softWidth + 10, 25);
                        drawText(buffer, strings[rightSoftLabelIndex], screenWidth - 2, screenHeight - 13, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }

            // World and level readout while cheatActive is true.
            if (cheatActive) {
                buffer.setClip(0, 0, screenWidth, screenHeight);
                buffer.setColor(255, 255, 0);
                buffer.drawString(worldId + "-" + levelId, 2, 12, Graphics.TOP | Graphics.LEFT);
            }

            try {
                // Exceptions while copying to the screen are ignored, so one failed frame does not
                // stop later painting.
                this.flushBuffer(graphics);
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Sizes the scale arrays for flushBuffer: a quarter of the rows at normal width, and half of
     * the rows at double width, which is one band after scaling.
     */
    private final void createBuffers() {
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        this.scaleRowBuffer = new int[screenWidth * (screenHeight >> 2)];
        this.scaleBuffer = new int[(screenWidth << 1) * (screenHeight >> 1)];
    }

    // Draws the offscreen buffer doubled in size, in four horizontal bands.
    private void flushBuffer(Graphics graphics) {
        int[] rowBuffer = this.scaleRowBuffer;
        int[] outBuffer = this.scaleBuffer;
        // With 208 rows, each band is 52 source rows, drawn as 104 rows that are 352 pixels wide.
        int rowsPerBand = screenHeight >> 2;

        for (int band = 0; band < 4; ++band) {
            int bandY = band * rowsPerBand;
            offscreenImage.getRGB(rowBuffer, 0, screenWidth, 0, bandY, screenWidth, rowsPerBand);

            for (int row = 0; row < rowsPerBand; ++row) {
                int src = row * screenWidth;
                int dst = row * (screenWidth << 1);

                for (int col = 0; col < screenWidth; ++col) {
                    int pixel = rowBuffer[src++];
                    // dst << 1 equals 2 * row * 2 * width, the start of output row 2 * row; each
                    // source pixel fills two neighbouring columns.
                    int out = (dst << 1) + (col << 1);
                    outBuffer[out++] = pixel;
                    outBuffer[out] = pixel;
                }

                // The doubled row is copied into the next output row, which doubles the image
                // vertically.
                System.arraycopy(outBuffer, (row << 1) * (screenWidth << 1), outBuffer, ((row << 1) + 1) * (screenWidth << 1), screenWidth << 1);
            }

            // The band is drawn at twice its source y.
            graphics.drawRGB(this.scaleBuffer, 0, screenWidth << 1, 0, bandY << 1, screenWidth << 1, screenHeight >> 1, false);
        }

    }

    /**
     * Replaces the first occurrence of target with the number, so "A%B" with 3 gives "A3B".
     * Without the character, substring throws and the text comes back unchanged.
     */
    private static String replaceChar(String text, char target, int value) {
        try {
            return text.substring(0, text.indexOf(target)) + value + text.substring(text.indexOf(target) + 1);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Draws the header panel 44 pixels above menuY, but never above y 2. Indexes outside strings,
     * such as -1, draw nothing.
     */
    private final void drawHeader(Graphics graphics) {
        if (titleStringIndex >= 0 && titleStringIndex < strings.length) {
            String header;
            if (titleStringIndex == 33) {
                header = portalSubtitle;
            } else {
                header = strings[titleStringIndex];
            }

            int top;
            if ((top = menuY - 32 - 12) < 2) {
                top = 2;
            }

            this.drawPanel(graphics, 16, top, screenWidth - 32, 26);
            drawText(graphics, header, centerX, top + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Wraps the dialog string to 80% of the width, 140 pixels on a 176-pixel screen, and centres
     * the box about 16 pixels above the middle, with 13-pixel lines.
     */
    private final void drawDialog(Graphics graphics) {
        int width = screenWidth * 8 / 10;
        String[] lines = this.wrapText(width - 8, strings[dialogIndex]);
        this.drawPanel(graphics, screenWidth - width >> 1, centerY - 16 - lines.length * 13 / 2, width, (lines.length + 1) * 13 + 3);

        for (int i = 0; i < lines.length; ++i) {
            drawText(graphics, lines[i], centerX, centerY - 16 - lines.length * 13 / 2 + 6 + 13 * i, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Every text is drawn 5 pixels above the given y, and then the font applies the anchor.
     */
    private static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        y -= 5;
        font.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Records the key for the loop and maps it to pressedKeys bits; the loop acts on them on its
     * next pass.
     */
    public final void keyPressed(int keyCode) {
        if (pauseRequested) {
            this.playSound((byte) 0);
            pauseRequested = false;
        }

        // The first key of a first-run session stamps the time, draws a 32-bit random number and
        // writes record 2 as installTime, sessionStamp and sessionCode.
        if (demoMode && sessionStamp == 0) {
            sessionStamp = (int) System.currentTimeMillis();
            sessionCode = nextRandom(32);

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutput output;
                (output = new DataOutputStream(stream)).writeLong(installTime);
                output.writeInt(sessionStamp);
                output.writeInt(sessionCode);
                this.store = new SaveStore();
                this.store.writeRecord((byte) 2, stream.toByteArray());
                this.store = null;
                stream.close();
            } catch (Exception ignored) {
            }
        }

        // Each matching key advances the sequence, and the last one toggles cheatActive and
        // replaces the key with 0, so it has no other effect. A wrong key restarts the count at 0
        // without being compared with the first key, so # # 0 0 * does not match.
        if (keyCode == CHEAT_KEYS[cheatIndex]) {
            if (++cheatIndex == CHEAT_KEYS.length) {
                cheatIndex = 0;
                cheatActive = !cheatActive;
                keyCode = 0;
            }
        } else {
            cheatIndex = 0;
        }

        // hintCountdown drops only on a key that differs from the last one, so repeated presses of
        // the same key count once.
        if (lastKeyCode != keyCode && hintCountdown != 0) {
            --hintCountdown;
            if (hintCountdown == 0) {
                this.player.held = false;
                this.player.moveDirection = this.player.facing;
                this.player.blinkTimer = 60;
                this.player.setAction((byte) 10);
            }
        }

        lastKeyCode = keyCode;
        // Soft keys set no bits; updateState reads them through lastKeyCode.
        if (lastKeyCode != -6 && lastKeyCode != -7) {
            switch (lastKeyCode) {
                // 1 and 3 are diagonal up moves on the game screen only; on other screens they set
                // nothing.
                case KEY_NUM1:
                    if (currentScreen == 7) {
                        pressedKeys |= 1;
                        pressedKeys |= 4;
                    }

                    return;
                case KEY_NUM2:
                    pressedKeys |= 4;
                    return;
                case KEY_NUM3:
                    if (currentScreen == 7) {
                        pressedKeys |= 2;
                        pressedKeys |= 4;
                    }

                    return;
                case KEY_NUM4:
                    pressedKeys |= 1;
                    return;
                case KEY_NUM5:
                    pressedKeys |= 8;
                    return;
                case KEY_NUM6:
                    pressedKeys |= 2;
                    return;
                case KEY_NUM8:
                    pressedKeys |= 0x10;
                    return;
                default:
                    int action = 0;

                    try {
                        // Other keys go through MIDP game actions.
                        action = this.getGameAction(keyCode);
                    } catch (Exception ignored) {
                    }

                    // getGameAction throws for codes that are not game keys, which leaves action 0
                    // and sets no bit.
                    switch (action) {
                        case UP:
                            pressedKeys |= 4;
                            return;
                        case LEFT:
                            pressedKeys |= 1;
                            return;
                        case RIGHT:
                            pressedKeys |= 2;
                            return;
                        case DOWN:
                            pressedKeys |= 0x10;
                            return;
                        case FIRE:
                            pressedKeys |= 8;
                            return;
                        default:
                    }
            }
        }
    }

    /**
     * Clears the bits of the released key. Releasing any key while the player is in state 10 sets
     * jumpSpeed to jumpCutSpeed.
     */
    public final void keyReleased(int keyCode) {
        lastKeyCode = keyCode;
        int action = 0;

        try {
            action = this.getGameAction(keyCode);
            if (this.player != null && this.player.state == 10) {
                this.player.jumpSpeed = this.player.jumpCutSpeed;
            }
        } catch (Exception ignored) {
        }

        if (lastKeyCode == -6 || lastKeyCode == -7) {
            lastKeyCode = 0;
        }

        switch (lastKeyCode) {
            case KEY_NUM1:
                pressedKeys &= ~1;
                pressedKeys &= ~4;
                break;
            case KEY_NUM2:
                pressedKeys &= ~4;
                break;
            case KEY_NUM3:
                pressedKeys &= ~2;
                pressedKeys &= ~4;
                break;
            case KEY_NUM4:
                pressedKeys &= ~1;
                break;
            case KEY_NUM5:
                pressedKeys &= ~8;
                break;
            case KEY_NUM6:
                pressedKeys &= ~2;
                break;
            case KEY_NUM8:
                pressedKeys &= ~0x10;
                break;
            default:
                switch (action) {
                    case UP:
                        pressedKeys &= ~4;
                        break;
                    case LEFT:
                        pressedKeys &= ~1;
                        break;
                    case RIGHT:
                        pressedKeys &= ~2;
                        break;
                    case DOWN:
                        pressedKeys &= ~0x10;
                        break;
                    case FIRE:
                        pressedKeys &= ~8;
                }
        }

        // The fire bit is cleared on every release, whichever key it was, and lastKeyCode is reset
        // so that the released key is not handled as a press.
        pressedKeys &= ~8;
        lastKeyCode = 0;
    }

    public final void showNotify() {
        paused = false;
    }

    /**
     * Drops held keys and stops sound when the canvas is hidden. During play it opens the in-game
     * menu, and during a pending switch into play it leaves that to the first game frame. On other
     * screens except 18 it may flag sound to restart on the next key.
     */
    public final void hideNotify() {
        paused = true;
        lastKeyCode = 0;
        pressedKeys = 0;
        if (currentScreen == 7 && nextScreen == currentScreen) {
            this.returnToMenu();
        } else if (!screenTransition && nextScreen == 7) {
            pausedWhileHidden = true;
        } else if (currentScreen != 7 && currentScreen != 18 && SoundPlayer.status == 0) {
            pauseRequested = true;
        }

        stopSound();
    }

    /**
     * Loads the 15 story pictures and /black.png, where a failed load leaves that entry null, and
     * starts the clock of the first step.
     */
    private void loadStoryImages() {
        for (int i = 0; i < 15; ++i) {
            try {
                storyImages[i] = Image.createImage("/" + (i + 1) + ".png");
                if (i == 0) {
                    blackImage = Image.createImage("/black.png");
                }
            } catch (Exception ignored) {
            }
        }

        lastStoryTick = System.currentTimeMillis();
    }

    /**
     * Loads the bitmap font from /font.png and /font.bin with letter spacing -1. On failure font
     * stays null, and textWidth returns 0.
     */
    public static final void loadFont() {
        try {
            font = new FontRenderer(fontData);
            font.load("/font.png", "/font.bin");
            font.letterSpacing = -1;
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds 4 pixels of padding to the font width.
     */
    public static final int textWidth(String text) {
        return font == null ? 0 : font.stringWidth(text) + 4;
    }

    /**
     * Reads the "lang" entries, each "code,name", from lang.txt, stops at the first empty entry,
     * and keeps only the languages whose /text__<code>.txt opens. Because count grows only on
     * success, codes and names stay aligned: with entries A, B and C where B's file is missing, A
     * and C end up at 0 and 1. An entry without a comma throws, which ends the scan and leaves
     * languageCount unchanged.
     */
    public static final void loadLanguages() {
        try {
            textBundle = new TextBundle("lang.txt");
        } catch (Exception e) {
            return;
        }

        try {
            String[] langs = textBundle.getStrings("lang");
            textBundle.entries.clear();
            textBundle = null;
            languageCodes = new String[langs.length];
            languageNames = new String[langs.length];
            int count = 0;
            Vector vector = new Vector();

            for (int i = 0; i < langs.length && langs[i].length() != 0; ++i) {
                int comma = langs[i].indexOf(",");
                languageCodes[count] = langs[i].substring(0, comma);
                languageNames[count] = langs[i].substring(comma + 1, langs[i].length());

                try {
                    // getResourceAsStream returns null for a missing file, so close throws, and
                    // that language is skipped.
                    new DataInputStream(midlet.getClass().getResourceAsStream("/text__" + languageCodes[count] + ".txt")).close();
                } catch (Exception e) {
                    continue;
                }

                vector.addElement(languageNames[count]);
                ++count;
            }

            languageCount = count;
            languageNames = new String[languageCount];
            int j = 0;

            for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); ++j) {
                languageNames[j] = (String) enumeration.nextElement();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the text bundle with /text__<code>.txt and takes its "game" strings. loadPortalInfo
     * runs first because it reuses textBundle for its own files; the new bundle is assigned after
     * it. On failure, strings keeps its old value.
     */
    public static final void loadLanguage(int index) {
        if (textBundle != null) {
            textBundle.entries.clear();
            textBundle = null;
        }

        loadPortalInfo(languageIndex);
        String suffix = "__" + languageCodes[index];

        try {
            textBundle = new TextBundle("/text" + suffix + ".txt");
            strings = textBundle.getStrings("game");
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the demo settings and links from lang.txt and the portal texts from
     * portal__<code>.txt, all for the language at languageIndex. A missing lang.txt leaves
     * everything unchanged.
     */
    public static final void loadPortalInfo(int index) {
        try {
            textBundle = new TextBundle("lang.txt");
        } catch (Exception e) {
            return;
        }

        demoUrl = null;

        try {
            // Demo lines are matched by "msg__<code>" and "url__<code>", and the value is whatever
            // follows '='. A non-empty message makes the build demo-limited. If the section is
            // missing, a default message is set when none exists yet.
            String[] demo = textBundle.getStrings("demo");

            for (int i = 0; i < demo.length; ++i) {
                if (demo[i].indexOf("msg__" + languageCodes[languageIndex]) != -1) {
                    demoMessage = valueAfterEquals(demo[i]);
                    if (demoMessage.length() > 0) {
                        demoLimited = true;
                    }
                }

                if (demo[i].indexOf("url__" + languageCodes[languageIndex]) != -1) {
                    demoUrl = valueAfterEquals(demo[i]);
                }
            }
        } catch (Exception e) {
            if (demoMessage == null) {
                demoMessage = "Demo is over";
            }
        }

        String[] urls;
        try {
            // The first url line must start with "portal=" and the second with "community="; the
            // community link is skipped in a demo-limited build. Fewer lines throw, and the
            // exception is ignored.
            if ((urls = textBundle.getStrings("urls")) != null) {
                if (urls[0].indexOf("portal=") == 0) {
                    portalUrl = urls[0].substring("portal=".length());
                    hasPortal = true;
                }

                if (urls[1].indexOf("community=") == 0 && !demoLimited) {
                    communityUrl = urls[1].substring("community=".length());
                }
            }
        } catch (Exception ignored) {
        }

        String code = languageCodes[languageIndex];

        try {
            textBundle = new TextBundle("portal__" + code + ".txt");
            portalTitle = textBundle.getStrings("portal")[0];
            portalSubtitle = textBundle.getStrings("portal")[1];
            portalBody = textBundle.getStrings("portal")[2];
        } catch (Exception e) {
            return;
        }

        if (textBundle != null) {
            textBundle.entries.clear();
            textBundle = null;
        }

    }

    /**
     * Text after the first '='. Without an '=', indexOf gives -1 and the whole string is returned.
     */
    public static final String valueAfterEquals(String text) {
        return text.substring(text.indexOf("=") + 1, text.length());
    }

    public final String[] wrapText(int maxWidth, String text) {
        return wrapLines(maxWidth, new String[]{text});
    }

    /**
     * Splits the lines into trimmed pieces no wider than maxWidth, counting each character as its
     * font width minus 1.
     */
    public final String[] wrapLines(int maxWidth, String[] lines) {
        Vector vector = new Vector(lines.length * 2);

        for (int index = 0; index < lines.length; ++index) {
            String line;
            // A '~' and everything after it are replaced by the MIDlet-Version property; without
            // that property, the whole line becomes empty.
            if ((line = lines[index]).indexOf('~') != -1) {
                String appProperty;
                if ((appProperty = midlet.getAppProperty("MIDlet-Version")) == null) {
                    line = "";
                } else {
                    line = line.substring(0, line.indexOf('~')) + appProperty;
                }
            }

            // In a demo-limited build, lines containing that title get the prefix "Demo ".
            if (line.indexOf("Bonk's Return") != -1 && demoLimited) {
                line = "Demo " + line;
            }

            int breakPos = 0;
            int lineStart = breakPos;
            int lineWidth = breakPos;
            int length = line.length();
            int pos = breakPos;

            while (pos <= length) {
                boolean doBreak = false;
                // The end of the line is treated as '|', the forced break.
                char ch = '|';
                if (pos < length) {
                    ch = line.charAt(pos);
                }

                // Spaces and hyphens are break candidates unless they are within the last two
                // characters or are followed by ':', '?' or '!'. A hyphen stays on the upper line.
                if (ch == ' ' || ch == '-') {
                    if (pos < length - 2 && line.charAt(pos + 1) != ':' && line.charAt(pos + 1) != '?' && line.charAt(pos + 1) != '!') {
                        breakPos = pos;
                        if (ch == '-') {
                            breakPos = pos + 1;
                        }
                    }
                }

                if (ch == '|') {
                    doBreak = true;
                } else if ((lineWidth += font.charWidth(ch) - 1) > maxWidth) {
                    doBreak = true;
                }

                // On overflow the line ends at the last candidate, or at the current character if
                // there is none. With characters 6 pixels wide and maxWidth 20, "ab cd" overflows
                // at 'd' and gives "ab", and the end of the line then gives "cd".
                if (doBreak) {
                    if (breakPos == lineStart || ch == '|') {
                        breakPos = pos;
                    }

                    if (breakPos != lineStart) {
                        pos = breakPos;
                    }

                    // A break at a space or '|' skips that character.
                    if (ch == '|' || ch == ' ') {
                        ++pos;
                    }

                    if (lineStart <= breakPos) {
                        vector.addElement(line.substring(lineStart, breakPos).trim());
                        lineStart = pos;
                        breakPos = pos;
                    } else {
                        lineStart = pos + 1;
                        breakPos = pos + 1;
                    }

                    lineWidth = 0;
                } else {
                    ++pos;
                }
            }
        }

        String[] result = new String[vector.size()];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (String) vector.elementAt(i);
        }

        return result;
    }

    /**
     * Builds the community link from communityUrl, '=', the 32-digit session code, the language
     * code after "&l=", and the encoded score after "&s=".
     */
    public static final String buildUrl(int bestScore) {
        String session = buildSessionCode();
        String checksum = encodeChecksum(bestScore);
        return communityUrl + "=" + session + "&l=" + languageCodes[languageIndex] + "&s=" + checksum;
    }

    // Hex of the masked value, prefixed with a one-byte checksum of its bytes.
    public static final String encodeChecksum(int value) {
        // The checksum is the two's complement of the byte sum of the masked value, so adding it
        // to that sum gives 0 modulo 256: bytes summing to 0x1F3 give 0x0D. It is padded to two
        // digits. The value's hex is not padded, and negative values show as eight digits.
        int mixed;
        int checksum = 256 - (((mixed = value ^ 0x40c2a537) & 255) + (mixed >> 8 & 255) + (mixed >> 16 & 255) + (mixed >> 24 & 255) & 255) & 255;
        StringBuffer buffer = new StringBuffer();
        String hex;
        if ((hex = Integer.toHexString(checksum)).length() != 2) {
            buffer.append('0');
        }

        buffer.append(hex);
        buffer.append(Integer.toHexString(mixed));
        return buffer.toString();
    }

    /**
     * Hex digits: 16 for installTime, 8 for sessionStamp and 8 for sessionCode.
     */
    public static final String buildSessionCode() {
        char[] chars;
        writeHex(chars = new char[32], 0, 16, installTime);
        writeHex(chars, 16, 8, sessionStamp);
        writeHex(chars, 24, 8, sessionCode);
        return new String(chars);
    }

    /**
     * Writes digits hex digits of value, most significant first, so only the low 4 * digits bits
     * appear. 0x1A with 8 digits gives 0000001a, and negative ints show their 32-bit form.
     */
    private static void writeHex(char[] chars, int offset, int digits, long value) {
        for (int digit = digits - 1; digit >= 0; --digit) {
            chars[offset++] = "0123456789abcdef".charAt((int) (value >>> 4 * digit) & 15);
        }

    }

    // 48-bit linear congruential generator returning the top bits.
    private static int nextRandomBits(int bits) {
        // Uses the same multiplier, increment and 48-bit mask as java.util.Random and returns the
        // top bits of the state. 32 bits gives state >>> 16, which may be negative as an int.
        rngState = rngState * 25214903917L + 11L & 281474976710655L;
        return (int) (rngState >>> 48 - bits);
    }

    /**
     * Public access to nextRandomBits; keyPressed asks it for 32 bits for sessionCode.
     */
    public static final int nextRandom(int bits) {
        return nextRandomBits(bits);
    }
}
