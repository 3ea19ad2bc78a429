/*
 * From a fresh main menu, up wraps to Exit and opens the question on screen 19. The left soft key
 * answers yes, and the MIDlet must end within three seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAnsweredYesEndsTheMidlet() {
        Phone.boot();
        Phone.toMainMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(19, BonkCanvas.currentScreen);
        assertFalse(Phone.ended());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to end", 3000, Phone::ended);
    }
}
