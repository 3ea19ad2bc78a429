/*
 * The tests run in name order on one booted MIDlet, and each one ends back on the main menu so
 * that the next can start there. The time trial and reaching a stage exit both end on the
 * demo-over page, screen 102. Exit answered yes goes to screen 103, then the attract stages play
 * before the MIDlet quits.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The demo edition's rules, with demoLimited set as a [demo] section in lang.txt would set it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

    @BeforeClass
    public static void start() {
        Phone.boot();
        BonkCanvas.demoLimited = true;
        Phone.toMainMenu();
        // Sound effects are turned off only once the menu is reached, after the startup screens.
        BonkCanvas.sfxEnabled = false;
    }

    @Test
    public void a_aTimeTrialShowsTheDemoOverPage() {
        // Down moves from Play to the Time trial row.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(102);
        assertEquals("Demo is over", BonkCanvas.messageLines[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
    }

    @Test
    public void b_reachingAStageExitShowsTheDemoOverPage() {
        // Up moves back to Play, since the selection is still on Time trial from the test before.
        Phone.press(Phone.UP);
        Phone.newGameFromMenu();
        Pickup exit = ((Pickup[]) Phone.hidden("pickups"))[0];
        Phone.player().posX = exit.x;
        // Puts the player 8 px above the first pickup's y, with its x the same.
        Phone.player().posY = exit.y - (8 << 16);
        Phone.waitForScreen(102);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
    }

    @Test
    public void c_exitShowsTheExitPageAndTheAttractStagesThenQuits() {
        // From Play, up wraps to Exit, the last row.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(103);
        Phone.press(Phone.FIRE);
        // World and level pairs of the attract stages, in order; each must show on screen 104
        // before fire skips it.
        int[][] stages = {{2, 2}, {3, 1}, {5, 4}};
        for (int[] stage : stages) {
            Phone.waitFor("stage " + stage[0] + "-" + stage[1], 8000, () -> BonkCanvas.currentScreen == 104 && BonkCanvas.worldId == stage[0] && BonkCanvas.levelId == stage[1]);
            Phone.sleep(300);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the MIDlet to end", 3000, Phone::ended);
    }
}
