/*
 * Drives a first start: DOWN then FIRE on screen 100 picks the language with code de, the left
 * soft key on screen 101 turns music on, and the main menu's strings come out in German.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void freshStartReachesTheMainMenuThroughLanguageAndSound() {
        Phone.boot();
        Phone.waitForScreen(100);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(101);
        assertEquals("de", BonkCanvas.languageCodes[BonkCanvas.languageIndex]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4);
        assertTrue(BonkCanvas.musicEnabled);
        assertEquals("Spielen", BonkCanvas.strings[18]);
        // Settings record 1 keeps the language for the next start.
        assertEquals(1, new SaveStore().readRecord(1)[2]);
    }
}
