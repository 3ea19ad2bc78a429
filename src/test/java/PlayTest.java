import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing stage 1-1 with the keys, from the main menu and back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() {
        Phone.boot();
        Phone.toMainMenu();
    }

    private static byte state() {
        return ((Sprite) Phone.player()).state;
    }

    @Test
    public void a_newGameReachesStageOneOneThroughTheCards() {
        Phone.newGameFromMenu();
        assertEquals(1, BonkCanvas.worldId);
        assertEquals(1, BonkCanvas.levelId);
        assertEquals(19, BonkCanvas.stageVariant);
        assertEquals(3, Phone.player().lives);
        // With hints on, the first one opens near the start; fire closes it.
        Phone.waitForScreen(29);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", 2000, () -> BonkCanvas.currentScreen == 7);
        BonkCanvas.sfxEnabled = false;
    }

    @Test
    public void b_walkingAndJumpingMoveThePlayerAndCameraAndTilesStopThem() {
        PlayerSprite player = Phone.player();
        assertEquals(104, Phone.px(player.posY));
        int startX = player.posX;
        Phone.hold(Phone.RIGHT, 1500);
        assertTrue(player.posX > startX + (40 << 16));
        assertEquals(Phone.px(player.posX) - 88, Phone.px(BonkCanvas.scrollPlatform.scrollX));
        assertEquals(2, state());
        // Holding up jumps higher than a tap, whose release cuts the jump.
        int longJump = jumpHeight(false);
        int shortJump = jumpHeight(true);
        assertTrue(longJump + " > " + shortJump, longJump > shortJump + 8);
        assertEquals(104, Phone.px(player.posY));
        // A jump starts in state 48, the last row of the player's frame data, with frame 2.
        assertArrayEquals(new int[]{2}, canvas().animationRows[1][24]);
        // The tall wall behind the start stops the walk.
        Phone.hold(Phone.LEFT, 2500);
        assertEquals(16, Phone.px(player.posX));
        assertEquals(0, BonkCanvas.scrollPlatform.scrollX);
    }

    /**
     * Jumps and measures the height; a cut jump lets go as soon as the player leaves the ground.
     */
    private static int jumpHeight(boolean cut) {
        PlayerSprite player = Phone.player();
        int ground = player.posY;
        int top = ground;
        canvas().keyPressed(Phone.UP);
        long release = System.currentTimeMillis() + 400;
        long end = System.currentTimeMillis() + 1500;
        boolean released = false;
        while (System.currentTimeMillis() < end) {
            if (!released && (cut ? state() == 10 : System.currentTimeMillis() > release)) {
                canvas().keyReleased(Phone.UP);
                released = true;
            }
            top = Math.min(top, player.posY);
            Phone.sleep(2);
        }
        return Phone.px(ground - top);
    }

    private static BonkCanvas canvas() {
        return Phone.canvas;
    }

    @Test
    public void c_aPitCostsALifeAndAKeyRevivesWhereThePlayerStood() {
        PlayerSprite player = Phone.player();
        // From where it stood at the wall, straight over the pit at columns 18 and 19.
        Phone.putPlayerAt(18);
        Phone.waitFor("death", 2000, () -> state() == 32);
        assertTrue(BonkCanvas.suspended);
        assertEquals(2, player.lives);
        Phone.press('9');
        assertEquals(2, state());
        assertFalse(BonkCanvas.suspended);
        assertEquals(104, Phone.px(player.posY));
        assertEquals(16, Phone.px(player.posX));
        assertEquals(2, player.health);
        assertEquals(2, player.heartPieces);
    }

    @Test
    public void d_hitsCostHalfAHeartUntilNoneIsLeft() {
        PlayerSprite player = Phone.player();
        byte[][] expected = {{2, 1}, {1, 2}, {1, 1}, {0, 2}, {0, 1}};
        for (byte[] left : expected) {
            player.blinkTimer = 0;
            player.hurt(player.posX + 1);
            assertArrayEquals(left, new byte[]{player.health, player.heartPieces});
        }
        // A heart gives a whole one back, at most maxHealth + 1.
        player.setHalves(player.health * 2 + player.heartPieces + 2);
        assertArrayEquals(new byte[]{1, 1}, new byte[]{player.health, player.heartPieces});
        player.setHalves(99);
        assertArrayEquals(new byte[]{2, 2}, new byte[]{player.health, player.heartPieces});
        player.blinkTimer = 0;
        player.setHalves(1);
        player.hurt(player.posX + 1);
        assertEquals(32, state());
        assertEquals(1, player.lives);
        Phone.press('9');
        assertEquals(2, state());
    }

    @Test
    public void e_pauseResumesAndQuitsToTheMenu() {
        Phone.waitFor("the hurt state to end", 3000, () -> state() == 2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(18, BonkCanvas.currentScreen);
        int x = Phone.player().posX;
        Phone.hold(Phone.RIGHT, 500);
        assertEquals(x, Phone.player().posX);
        Phone.press(Phone.FIRE);
        assertEquals(7, BonkCanvas.currentScreen);
        // The phone hiding the game pauses it too.
        Phone.canvas.hideNotify();
        assertEquals(18, BonkCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4);
    }

    @Test
    public void f_losingTheLastLifeRanksTheScoreOnGameOver() {
        SaveStore store = new SaveStore();
        Phone.writeTable(900, 500, 300, 100);
        Phone.newGameFromMenu();
        assertNotNullRecord(4);
        // Hints are off since the first test: none opens at the start.
        Phone.sleep(1500);
        assertEquals(7, BonkCanvas.currentScreen);
        BonkCanvas.addScore(600);
        Phone.player().lives = 1;
        Phone.putPlayerAt(18);
        Phone.waitForScreen(8);
        assertEquals("600", BonkCanvas.strings[25]);
        assertFalse(Phone.canvas.newHighScore);
        byte[] ranked = store.readRecord(3);
        int[] expected = {900, 600, 500, 300};
        for (int i = 0; i < 4; ++i) {
            assertEquals(expected[i], store.bytesToInt(ranked, i * 4));
        }
        assertNull(store.readRecord(4));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
    }

    private static void assertNotNullRecord(int id) {
        assertTrue(new SaveStore().readRecord(id) != null);
    }
}
