import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One tile layer, loaded from name + ".map": a parallax byte, a height byte, then the tile bytes
 * row by row. Tile 0 is empty and every other value is solid, drawn from the "/t" tileset, where
 * value v stands at x (v - 1) * 16.
 */
public class Platform {

    public short widthTiles;

    public short heightTiles;

    /**
     * Y of the layer's top relative to the scroll platform, in pixels once loadWorld is done.
     */
    public short baseY;

    /**
     * Screen y of row 0, in pixels.
     */
    public short offsetY;

    /**
     * World x of the screen's left edge, 16.16.
     */
    public int scrollX;

    /**
     * How far the layer moves with the camera, in 1/128 units.
     */
    public int parallax;

    private byte[] tiles;

    private Image tileset;

    public Platform(String name, short width, BonkCanvas canvas) {
        this.widthTiles = width;

        try {
            DataInputStream stream = new DataInputStream(new SaveStore().openResource(name + ".map"));
            this.parallax = stream.read();
            this.heightTiles = (short) stream.read();
            this.tiles = new byte[width * this.heightTiles];
            stream.readFully(this.tiles);
            stream.close();
        } catch (Exception ignored) {
        }

        this.tileset = canvas.images[canvas.cacheImage("/t")];
    }

    /**
     * Draws the visible tiles. Columns past either end wrap round, so menu backgrounds can scroll
     * on for ever.
     */
    public void draw(Graphics graphics) {
        int left = this.scrollX >> 16;
        int column = left >> 4;

        for (int row = 0; row < this.heightTiles; ++row) {
            int y = this.offsetY + row * 16;
            if (y <= -16 || y >= BonkCanvas.screenHeight) {
                continue;
            }

            for (int x = (column << 4) - left, col = column; x < BonkCanvas.screenWidth; x += 16, ++col) {
                int wrapped = (col % this.widthTiles + this.widthTiles) % this.widthTiles;
                int tile = this.tiles[row * this.widthTiles + wrapped] & 255;
                if (tile != 0) {
                    graphics.drawRegion(this.tileset, (tile - 1) * 16, 0, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Repaints a screen area for gameplay: the world's background image, or a flat colour without
     * one, then the tiles, so nothing of the previous frame is left under the sprites.
     */
    public void drawRegion(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        if (BonkCanvas.backgroundImage != null) {
            graphics.drawImage(BonkCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(8106495);
            graphics.fillRect(x, y, width, height);
        }

        this.draw(graphics);
    }

    /**
     * Whether the world pixel is solid. Outside the map, left and right are solid, above and below
     * are empty.
     */
    public boolean isSolid(int x, int y) {
        if (y < 0 || y >= this.heightTiles * 16) {
            return false;
        }

        if (x < 0 || x >= this.widthTiles * 16) {
            return true;
        }

        return this.tiles[(y >> 4) * this.widthTiles + (x >> 4)] != 0;
    }

    public void dispose() {
        this.tiles = null;
        this.tileset = null;
    }
}
