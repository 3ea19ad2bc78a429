/*
 * Boots with a saved game already in record 4, says no to starting a new one, and then continues.
 * It checks that the stage, lives, hearts and the private score all come back from that record's
 * bytes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continuingRestoresTheSavedGameAfterNewGameWasDeclined() {
        Phone.boot();
        // Record 4 as saveProgress writes it: world 1 level 2, 5 lives, score 1234 low byte first,
        // maxHealth 3, energy 3, 18 stages left, health 2.
        new SaveStore().writeRecord((byte) 4, new byte[]{1, 2, 5, (byte) 0xd2, 4, 0, 0, 3, 3, 18, 2});
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(14);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9);
        // With record 4 present, the second row leads to screen 9, and the right soft key there
        // goes back to screen 14, whose first row then starts play on screen 7.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(14);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
        assertEquals(1, BonkCanvas.worldId);
        assertEquals(2, BonkCanvas.levelId);
        assertEquals(18, BonkCanvas.stageVariant);
        PlayerSprite player = Phone.player();
        assertEquals(5, player.lives);
        assertEquals(3, player.maxHealth);
        assertEquals(2, player.health);
        // The score bytes 0xd2, 4, 0, 0 read low byte first give 210 + 4 * 256 = 1234.
        assertEquals(1234, Phone.hidden("score"));
    }
}
