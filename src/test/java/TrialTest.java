/*
 * Runs the time trial in one booted game, the tests going in name order and all but the last
 * ending back on screen 10, the trial list. play selects a row and closes the hint that opens on
 * the stage. reachExit stands the player on the first exit and waits for screen 17. bestTime reads
 * the times stored in save record 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Time trial: the four stages, the result screen, best times and the ten tries of 9-4.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

    @BeforeClass
    public static void start() {
        Phone.boot();
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
    }

    /**
     * From the trial list, the stage on that row; its hint opens at once and is closed.
     */
    private static void play(int row) {
        select(row);
        Phone.waitForScreen(7);
        Phone.waitFor("the hint", 2000, () -> BonkCanvas.currentScreen == 29);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        // Trial stages are world 9 with level row + 1, so row 2 is 9-3.
        assertEquals(9, BonkCanvas.worldId);
        assertEquals(row + 1, BonkCanvas.levelId);
    }

    private static void select(int row) {
        // Presses DOWN until menuSelection equals the row, at most five times, so a row that never
        // comes up still ends in a FIRE on whatever is selected.
        for (int i = 0; i < 5 && (Integer) Phone.hidden("menuSelection") != row; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static void reachExit() {
        Pickup exit = ((Pickup[]) Phone.hidden("pickups"))[0];
        Phone.player().posX = exit.x;
        Phone.player().posY = exit.y - (8 << 16);
        Phone.waitForScreen(17);
    }

    private static int bestTime(int level) {
        SaveStore store = new SaveStore();
        // Each best time is a four-byte int at byte (3 + level) * 4 of record 3, so bestTime(3)
        // reads offset 24.
        return store.bytesToInt(store.readRecord(3), (3 + level) * 4);
    }

    @Test
    public void a_aFinishedTrialKeepsItsTimeOnlyWhenBetter() {
        play(2);
        // Over two seconds of play, so secondsPlayed is at least 2 when the exit is reached.
        Phone.sleep(2200);
        int lives = Phone.player().lives;
        reachExit();
        int seconds = BonkCanvas.secondsPlayed;
        assertTrue(seconds >= 2);
        assertEquals(seconds, bestTime(3));
        assertEquals(String.format("00:%02d", seconds), BonkCanvas.strings[44]);
        assertTrue(Phone.canvas.newHighScore);
        assertEquals(lives, Phone.player().lives);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        assertEquals(2, Phone.hidden("menuSelection"));
        play(2);
        // A forced 75 seconds, worse than the first run, shows as 01:15 but keeps the stored time
        // and sets no new high score.
        BonkCanvas.secondsPlayed = 75;
        reachExit();
        assertEquals("01:15", BonkCanvas.strings[44]);
        assertFalse(Phone.canvas.newHighScore);
        assertEquals(seconds, bestTime(3));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
    }

    @Test
    public void b_bestTimesShowEachStageAsMinutesAndSeconds() {
        // Stored times of 75 and 605 seconds show as 1:15 and 10:05; the third row keeps the time
        // earned above, and the fourth, zero, shows 0:00.
        Phone.writeTable(0, 0, 0, 0, 75, 605, bestTime(3));
        select(4);
        Phone.waitForScreen(16);
        assertEquals(Arrays.asList("Tower climb  1:15", "Cliff climb  10:05", "Hill run  0:0" + bestTime(3), "Ten tries  0:00"), Arrays.asList(BonkCanvas.strings).subList(38, 42));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(10);
    }

    @Test
    public void c_aDeathInTheClimbReturnsToTheList() {
        play(0);
        PlayerSprite player = Phone.player();
        // With one half left the hurt kills: state 32 and the first death counted, then 9 leads
        // back to the list.
        player.setHalves(1);
        player.hurt(player.posX);
        assertEquals(32, player.state);
        assertEquals(1, BonkCanvas.deathCount);
        Phone.press('9');
        Phone.waitForScreen(10);
    }

    @Test
    public void d_tenDeathsInTheTenTriesEndTheRun() {
        play(3);
        PlayerSprite player = Phone.player();
        // Each pass clears blinkTimer and leaves one half before the hurt, so every hurt counts a
        // death, yet here the player is back in state 2.
        for (int death = 1; death <= 10; ++death) {
            player.blinkTimer = 0;
            player.setHalves(1);
            player.hurt(player.posX);
            assertEquals(death, BonkCanvas.deathCount);
            assertEquals(2, player.state);
            Phone.sleep(100);
        }
        // After the tenth death the run is suspended; the first 9 keeps screen 7, and another
        // after 1.6 s reaches screen 17.
        Phone.waitFor("the run to stop", 1000, () -> BonkCanvas.suspended);
        Phone.press('9');
        assertEquals(7, BonkCanvas.currentScreen);
        Phone.sleep(1600);
        Phone.press('9');
        Phone.waitForScreen(17);
    }
}
