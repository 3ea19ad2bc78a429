import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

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

    /**
     * What the phone was asked to show: the URLs the MIDlet asked it to open among them.
     */
    public static final List<String> messages = new Vector<String>();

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
        Message.addListener((level, title, text, cause) -> messages.add(text));
        // The JAD's properties: the about page shows MIDlet-Version.
        File jad;
        try {
            jad = File.createTempFile("BonksReturn", ".jad");
            jad.deleteOnExit();
            FileWriter writer = new FileWriter(jad);
            writer.write("MIDlet-Name: BonksReturn\nMIDlet-Version: 9.9\nMIDlet-1: BonksReturn, /icon.png, BonksReturn\n");
            writer.close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(), "BonksReturn"});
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
     * (no: this phone has no audio line) and the main menu.
     */
    public static void toMainMenu() {
        waitForScreen(100);
        press(FIRE);
        waitForScreen(101);
        press(RIGHT_SOFT);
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

    /**
     * A static field of the canvas that it keeps private.
     */
    public static Object hidden(String name) {
        try {
            Field field = BonkCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the MIDlet to ask the phone to open a URL, and returns it.
     */
    public static String requestedUrl() {
        String prefix = "MIDlet requests that the device handle the following URL: ";
        waitFor("a URL request", 3000, () -> {
            for (String message : messages) {
                if (message != null && message.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        });
        for (String message : messages) {
            if (message != null && message.startsWith(prefix)) {
                return message.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * The MIDlet has quit: the phone has gone back to its launcher.
     */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != BonkCanvas.midlet;
    }

    /**
     * Types the keys one after another.
     */
    public static void type(String keys) {
        for (int i = 0; i < keys.length(); ++i) {
            press(keys.charAt(i));
        }
    }

    /**
     * Puts the player's box over the sprite's, blinking so that the touch does not hurt first.
     */
    public static void touch(Sprite sprite, int blink) {
        player().blinkTimer = blink;
        player().posX = sprite.posX;
        player().posY = sprite.posY + (sprite.frameHeight - 24 << 16);
    }

    /**
     * Writes record 3's first slots: the best scores, then the best times.
     */
    public static void writeTable(int... values) {
        SaveStore store = new SaveStore();
        byte[] table = new byte[32];
        for (int i = 0; i < values.length; ++i) {
            System.arraycopy(store.intToBytes(values[i]), 0, table, i * 4, 4);
        }
        store.writeRecord((byte) 3, table);
    }
}
