import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * More games: the page, then OK asks the phone to open the portal and quits.
 */
public class LeaveTest {

    @Test
    public void moreGamesOpensThePortalAndQuits() {
        Phone.boot();
        Phone.toMainMenu();
        for (int row = 0; row < 3; ++row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(105);
        assertEquals("More games are waiting", BonkCanvas.messageLines[0]);
        Phone.press(Phone.FIRE);
        assertEquals("http://www.example.com/games", Phone.requestedUrl());
        Phone.waitFor("the MIDlet to end", 3000, Phone::ended);
        // The loop's own quit after that leaves the phone's launcher running.
        BonksReturn.quit();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
