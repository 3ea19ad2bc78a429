import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A UTF-8 text resource in sections. A line "[name]" opens a section, and every following line,
 * empty ones included, is one of its entries until the next line that starts with "[".
 */
public class TextBundle {

    /**
     * Section name to its entries (String[]).
     */
    public Hashtable entries = new Hashtable();

    public TextBundle(String name) throws IOException {
        InputStream stream = new SaveStore().openResource(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        while ((value = stream.read()) != -1) {
            bytes.write(value);
        }

        stream.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        String section = null;
        Vector lines = new Vector();
        int start = 0;

        // A last line without its newline still counts, but nothing after the final newline does.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }

            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            start = end + 1;
            if (line.startsWith("[")) {
                this.store(section, lines);
                section = line.substring(1, line.indexOf(']'));
                lines = new Vector();
            } else {
                lines.addElement(line);
            }
        }

        this.store(section, lines);
    }

    private void store(String section, Vector lines) {
        if (section != null) {
            String[] strings = new String[lines.size()];
            lines.copyInto(strings);
            this.entries.put(section, strings);
        }
    }

    /**
     * Returns the section's entries, or null when the file has no such section.
     */
    public String[] getStrings(String name) {
        return (String[]) this.entries.get(name);
    }
}
