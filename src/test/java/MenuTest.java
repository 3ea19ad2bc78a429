/*
 * The tests share one booted MIDlet and its record store, so what one test changes holds for the
 * ones after it. The language picked in the options test is why the instructions are checked in
 * German. Each test leaves on screen 4 so that openRow can start from the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's pages that return to it: options, instructions, about, records and the exit
 * question answered No. Main menu rows: Play, Time trial, community, More games, Options,
 * Instructions, About, Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.boot();
        Phone.toMainMenu();
    }

    /**
     * Presses down until the private menuSelection equals the row, then presses fire. It presses
     * at most 8 times, one turn round the 8 rows, and none at all when the row is already
     * selected.
     */
    private static void openRow(int row) {
        for (int i = 0; i < 8 && (Integer) Phone.hidden("menuSelection") != row; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_optionsToggleHintsAndMusicChangeTheLanguageAndAreSaved() {
        openRow(4);
        Phone.waitForScreen(5);
        // Options has three rows, and the first three presses below change each of them in turn.
        assertEquals(3, Phone.hidden("menuItemCount"));
        Phone.press(Phone.FIRE);
        assertFalse(BonkCanvas.sfxEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(BonkCanvas.musicEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Fire on the language row moves on from the first entry to "de", and the menu text
        // changes with it at once.
        assertEquals("de", BonkCanvas.languageCodes[BonkCanvas.languageIndex]);
        assertEquals("Optionen", BonkCanvas.strings[3]);
        assertEquals("Community", Phone.hidden("portalSubtitle"));
        // Leaving options writes record 1 and keeps the selection on the Options row, 4.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
        assertArrayEquals(new byte[]{0, 0, 1}, new SaveStore().readRecord(1));
        assertEquals(4, Phone.hidden("menuSelection"));
    }

    @Test
    public void b_instructionsScrollByThemselvesAndWithTheKeys() {
        openRow(5);
        Phone.waitForScreen(12);
        String[] lines = BonkCanvas.messageLines;
        // The text is German because of the language set in the test before.
        assertTrue(lines[0].startsWith("Laufen mit 4 und 6"));
        int rest = (Integer) Phone.hidden("menuScrollOffset");
        Phone.press(Phone.DOWN);
        Phone.sleep(300);
        int down = (Integer) Phone.hidden("menuScrollOffset");
        // One press of down lowers the scroll offset by at least 38, and one press of up raises it
        // again by as much.
        assertTrue(down <= rest - 38);
        Phone.press(Phone.UP);
        Phone.sleep(300);
        int up = (Integer) Phone.hidden("menuScrollOffset");
        assertTrue(up >= down + 38);
        // Left alone for 3.8 s, the offset keeps falling by itself.
        Phone.sleep(3800);
        assertTrue((Integer) Phone.hidden("menuScrollOffset") < up);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
    }

    @Test
    public void c_aboutShowsTheVersionFromTheJad() {
        openRow(6);
        Phone.waitForScreen(13);
        // The failure message lists the lines with the MIDlet-Version that Phone.boot wrote into
        // the JAD.
        assertTrue(Arrays.asList(BonkCanvas.messageLines) + " " + BonkCanvas.midlet.getAppProperty("MIDlet-Version"), Arrays.asList(BonkCanvas.messageLines).contains("Version 9.9"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
    }

    @Test
    public void d_recordsListTheFourBestScores() {
        // Only the first two score slots are filled; the other slots of the 32 bytes stay zero.
        Phone.writeTable(1500, 700);
        openRow(0);
        Phone.waitForScreen(14);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        // Strings 34 to 37 hold the four ranked scores, each after two spaces.
        assertEquals(Arrays.asList("  1500", "  700", "  0", "  0"), Arrays.asList(BonkCanvas.strings).subList(34, 38));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
    }

    @Test
    public void e_exitAnsweredNoStaysInTheMenu() {
        // The exit question opens at once on screen 19, and the right soft key answers no.
        openRow(7);
        assertEquals(19, BonkCanvas.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, BonkCanvas.currentScreen);
        assertTrue(BonkCanvas.midlet != null && Phone.canvas.isShown());
    }

    @Test
    public void f_wrapLinesBreaksAtBarsAndSpaces() {
        // At 60 px wide, a line breaks at a space when the next word would not fit, and always at
        // a bar. Each input string also starts a line of its own.
        String[] lines = Phone.canvas.wrapLines(60, new String[]{"one two three four five|six", "seven"});
        assertEquals(Arrays.asList("one two", "three four", "five", "six", "seven"), Arrays.asList(lines));
    }
}
