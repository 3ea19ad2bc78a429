import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The community page sends the best score with the session and the language, then quits.
 */
public class CommunityTest {

    @Test
    public void communityOpensTheScorePageWithTheBestScore() {
        Phone.boot();
        Phone.writeTable(4660);
        Phone.toMainMenu();
        BonkCanvas.installTime = 0x0123456789abL;
        BonkCanvas.sessionStamp = 255;
        BonkCanvas.sessionCode = -1;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(107);
        Phone.press(Phone.FIRE);
        // 4660 ^ 0x40c2a537 = 0x40c2b703, whose bytes add up to 0x1bc: the check byte is 0x44.
        assertEquals("http://www.example.com/scores?id=0000012345678" + "9ab000000ffffffffff&l=en&s=4440c2b703", Phone.requestedUrl());
        Phone.waitFor("the MIDlet to end", 3000, Phone::ended);
        assertEquals("2240c2a537", BonkCanvas.encodeChecksum(0));
    }
}
