import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in this JVM on MicroEmulator's headless phone (RMS in memory) and presses
 * its keys. The game's state is static, so each test class needs a JVM of its own.
 */
public final class Phone {

    public static final int UP = '2';
    public static final int DOWN = '8';
    public static final int LEFT = '4';
    public static final int RIGHT = '6';
    public static final int FIRE = '5';
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static BonkCanvas canvas;

    private Phone() {
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet and waits for its canvas.
     */
    public static BonkCanvas boot() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--appclassloader", "system", "BonksReturn"});
        waitFor("the canvas", 10000, () -> BonkCanvas.midlet != null && BonkCanvas.currentScreen != 0);
        try {
            Field field = BonksReturn.class.getDeclaredField("canvas");
            field.setAccessible(true);
            canvas = (BonkCanvas) field.get(BonkCanvas.midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return canvas;
    }

    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + BonkCanvas.currentScreen + ", player " + (canvas == null || canvas.player == null ? "-" : canvas.player.state + " at " + px(canvas.player.posX) + "," + px(canvas.player.posY)) + ")");
            }
            sleep(20);
        }
    }

    /**
     * Waits until the screen is live: changed to and done loading.
     */
    public static void waitForScreen(final int screen) {
        waitFor("screen " + screen, 30000, () -> BonkCanvas.currentScreen == screen && BonkCanvas.nextScreen == screen && BonkCanvas.screenTransition);
        sleep(150);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses and releases the key, with time for the loop to see it.
     */
    public static void press(int key) {
        hold(key, 150);
    }

    public static void hold(int key, long millis) {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        sleep(120);
    }

    /**
     * From a fresh start with no settings: the language list (first entry), the sound question
     * (yes) and the main menu.
     */
    public static void toMainMenu() {
        waitForScreen(100);
        press(FIRE);
        waitForScreen(101);
        press(LEFT_SOFT);
        waitForScreen(4);
    }

    /**
     * Main menu, Play, New game, the three story cards, and stage 1-1 once it is live.
     */
    public static void newGameFromMenu() {
        press(FIRE);
        waitForScreen(14);
        press(FIRE);
        waitForScreen(27);
        for (int card = 0; card < 3; ++card) {
            press(FIRE);
        }
        waitForScreen(7);
    }

    public static PlayerSprite player() {
        return canvas.player;
    }

    /**
     * Pixels of a 16.16 value.
     */
    public static int px(int fixed) {
        return fixed >> 16;
    }

    /**
     * Puts the player at the tile column, standing where it is.
     */
    public static void putPlayerAt(int column) {
        player().posX = column * 16 << 16;
    }
}
