import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font. The glyphs stand left to right in one image, one line high, and a table gives each
 * glyph's char and width in the same order.
 */
public class FontRenderer {

    /**
     * Pixels added after each char. Negative values pull the chars together.
     */
    public int letterSpacing = 0;

    /**
     * One entry per glyph: the char's high and low byte, then its width. Null until load.
     */
    private byte[][] glyphs;

    /**
     * X of each glyph in the image, summed from the widths.
     */
    private int[] glyphX;

    private Image image;

    public FontRenderer(byte[][] glyphs) {
        this.glyphs = glyphs;
    }

    /**
     * Reads the glyph table from the data file (a big-endian short count, then per glyph a short
     * char and a byte width) and the glyphs from the image.
     */
    public void load(String imageName, String dataName) throws Exception {
        SaveStore store = new SaveStore();
        InputStream stream = store.openResource(dataName);
        int count = store.readShort(stream);
        this.glyphs = new byte[count][3];
        this.glyphX = new int[count];
        int x = 0;

        for (int i = 0; i < count; ++i) {
            this.glyphs[i][0] = (byte) stream.read();
            this.glyphs[i][1] = (byte) stream.read();
            this.glyphs[i][2] = (byte) stream.read();
            this.glyphX[i] = x;
            x += this.glyphs[i][2] & 255;
        }

        stream.close();
        this.image = Image.createImage(imageName);
    }

    /**
     * Index of the glyph for the char. Unknown chars use the space, and -1 means neither exists.
     */
    private int glyphIndex(char ch) {
        int space = -1;

        for (int i = 0; i < this.glyphs.length; ++i) {
            char glyph = (char) ((this.glyphs[i][0] & 255) << 8 | this.glyphs[i][1] & 255);
            if (glyph == ch) {
                return i;
            }

            if (glyph == ' ') {
                space = i;
            }
        }

        return space;
    }

    /**
     * The glyph's own width, without letterSpacing.
     */
    public int charWidth(char ch) {
        int index = this.glyphIndex(ch);
        return index == -1 ? 0 : this.glyphs[index][2] & 255;
    }

    public int stringWidth(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); ++i) {
            width += this.charWidth(text.charAt(i)) + this.letterSpacing;
        }

        return width;
    }

    /**
     * Anchors: top-left, top-centre or top-right. Each glyph is cut from the image inside the clip
     * already set, which is put back afterwards.
     */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
            x -= this.stringWidth(text) >> 1;
        } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            x -= this.stringWidth(text);
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        for (int i = 0; i < text.length(); ++i) {
            int index = this.glyphIndex(text.charAt(i));
            if (index == -1) {
                continue;
            }

            int width = this.glyphs[index][2] & 255;
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(x, y, width, this.image.getHeight());
            graphics.drawImage(this.image, x - this.glyphX[index], y, Graphics.TOP | Graphics.LEFT);
            x += width + this.letterSpacing;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
