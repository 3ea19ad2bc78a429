/*
 * Loads lang.txt through TextBundle and checks that a section comes back as its lines in order,
 * with a trailing empty line kept as an empty string, while a section the file lacks gives null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextBundleTest {

    @Test
    public void sectionsKeepTheirEmptyLinesAndMissingOnesAreNull() throws Exception {
        TextBundle bundle = new TextBundle("lang.txt");
        assertArrayEquals(new String[]{"en,English", "de,Deutsch", ""}, bundle.getStrings("lang"));
        assertArrayEquals(new String[]{"portal=http://www.example.com/games", "community=http://www.example.com/scores?id"}, bundle.getStrings("urls"));
        assertNull(bundle.getStrings("demo"));
    }
}
