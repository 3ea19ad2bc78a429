/*
 * Checks a second start: a settings record written while the game boots is read, so the music
 * question comes up in German with sound effects and demo mode off, and the right soft key leaves
 * music off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SecondStartTest {

    @Test
    public void savedSettingsSkipTheLanguageList() {
        Phone.boot();
        // Written while the first logo shows, before loadSettings reads it.
        new SaveStore().writeRecord((byte) 1, new byte[]{0, 0, 1});
        Phone.waitForScreen(101);
        assertFalse(BonkCanvas.demoMode);
        assertFalse(BonkCanvas.sfxEnabled);
        assertEquals("Mit Musik spielen?", BonkCanvas.strings[50]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
        assertFalse(BonkCanvas.musicEnabled);
    }
}
