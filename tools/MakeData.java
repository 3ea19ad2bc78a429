/*
 * Generates the game's data files into src/main/resources in one run. It writes flat-coloured
 * PNGs, a font strip rendered from a system font with its width table, ten minimal MIDI files,
 * frame boxes and animation rows, the sprite table, and for each level a tile map and a header
 * listing enemies, sprites and exits. main creates the folder first and then calls each group
 * once; each group writes only its own files, so their order does not matter. The PNGs go out
 * through ImageIO, every other file through write, and multi-byte numbers come out big-endian from
 * DataOutputStream.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources into src/main/resources: placeholder images (flat colours),
 * the font rendered from a JDK font, silent MIDI sounds, frame data, sp.dat and the levels with
 * their maps. Run from the project root: java tools/MakeData.java
 */
public class MakeData {

    /**
     * Resolved against the working directory, so a run from anywhere else creates the tree there
     * instead.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        // Creates missing parent folders; its result is not checked, so a folder that cannot be
        // made shows up as an IOException when the first file is opened.
        OUT.mkdirs();
        images();
        font();
        // All ten sound files get the same silent bytes.
        for (String name : new String[]{"intro", "win", "lose", "oneup", "eat", "headbutt", "hit", "jump", "grab", "killed"}) {
            write(name + ".mid", silentMidi());
        }
        frames();
        spriteTable();
        levels();
    }

    // ---- images

    static void flat(String name, int width, int height, int rgb) throws IOException {
        // A single cell, so the image is exactly width by height in one colour.
        cells(name, height, new int[]{width}, new int[]{rgb});
    }

    /** Cells side by side, each one flat colour. */
    static void cells(String name, int height, int[] widths, int[] colours) throws IOException {
        // The image width is the sum of the cell widths; colours needs at least as many entries as
        // widths, or the loop throws ArrayIndexOutOfBoundsException.
        int total = 0;
        for (int w : widths) {
            total += w;
        }
        // TYPE_INT_RGB has no alpha, so these images come out opaque.
        BufferedImage image = new BufferedImage(total, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int x = 0;
        // Each cell starts where the last ended, e.g. widths {71, 8} give a 79-pixel image with
        // the second colour from x 71.
        for (int i = 0; i < widths.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(x, 0, widths[i], height);
            x += widths[i];
        }
        ImageIO.write(image, "png", new File(OUT, name + ".png"));
    }

    static int[] repeat(int value, int count) {
        // count copies of value, e.g. repeat(16, 11) gives eleven 16-pixel cell widths.
        int[] values = new int[count];
        java.util.Arrays.fill(values, value);
        return values;
    }

    static void images() throws IOException {
        flat("l0", 120, 60, 0x8040a0);
        flat("l1", 120, 60, 0xc06030);
        flat("l2", 120, 60, 0x30a050);
        flat("title", 168, 36, 0xe0a020);
        flat("arrows", 16, 8, 0x404080);
        flat("p", 44, 29, 0x3c3c78);
        flat("p2", 100, 50, 0xe0a020);
        flat("cbb1", 60, 80, 0x806040);
        flat("cbd1", 60, 80, 0x408060);
        flat("cbp1", 60, 80, 0x604080);
        // Images 1 to 15 with hues spread evenly by i / 15; masking with 0xffffff drops the alpha
        // byte HSBtoRGB sets.
        for (int i = 1; i <= 15; i++) {
            flat(String.valueOf(i), 176, 160, Color.HSBtoRGB(i / 15f, 0.5f, 0.9f) & 0xffffff);
        }
        flat("black", 78, 160, 0x000000);
        flat("GRSbg", 176, 208, 0x9ad0f0);
        flat("HIHbg", 176, 208, 0xf0c890);
        flat("ICEbg", 176, 208, 0xd8f0ff);
        flat("INVbg", 176, 208, 0x503070);
        // o0: the clock cell at x 71; o2: full, half and empty heart; o3: the lives icon.
        cells("o0", 8, new int[]{71, 8}, new int[]{0x000000, 0xf0f0f0});
        // Fifteen 16-pixel cells, one for each listed colour.
        cells("o1", 16, repeat(16, 15), new int[]{0x808080, 0xf08020, 0xe02040, 0xa05030, 0x40c040, 0xff0060,
            0xffffff, 0x905020, 0x30a030, 0x2070d0, 0xd0d020, 0x8040a0, 0x20c0c0, 0xc08080, 0x606060});
        cells("o2", 9, new int[]{9, 9, 9}, new int[]{0xe02020, 0xf0a0a0, 0x606060});
        flat("o3", 12, 12, 0x3060c0);
        // e0 to e14, two 16-pixel cells each; XOR with 0x202020 flips one bit per channel so the
        // second cell differs slightly, e.g. 0x404040 becomes 0x606060.
        for (int n = 0; n <= 14; n++) {
            int colour = Color.HSBtoRGB(n / 15f, 0.8f, 0.7f) & 0xffffff;
            cells("e" + n, 16, new int[]{16, 16}, new int[]{colour, colour ^ 0x202020});
        }
        cells("bo0", 32, new int[]{32, 32}, new int[]{0x802020, 0xa03030});
        cells("bo1", 32, new int[]{32, 32}, new int[]{0x202080, 0x3030a0});
        // Player frames: stand, walk, jump, fall, headbutt, dive, hurt, dead, wall, eat, held.
        int[] player = {0x2040c0, 0x3050d0, 0x4070e0, 0x3060a0, 0xc04020, 0xe06000, 0xe02080, 0x707070, 0x20a0a0, 0x80a020, 0xa020a0};
        // Eleven 16 by 24 cells, matching strip(11, 16, 24) in bd.dat.
        cells("b0", 24, repeat(16, 11), player);
        int[] meat = new int[player.length];
        for (int i = 0; i < meat.length; i++) {
            // Each b1 colour is the b0 colour XOR 0x804000, e.g. 0x2040c0 becomes 0xa000c0.
            meat[i] = player[i] ^ 0x804000;
        }
        cells("b1", 24, repeat(16, 11), meat);
        // Tiles: 1 grass, 2 ground, 3 stone, 4 ice.
        cells("t", 16, new int[]{16, 16, 16, 16}, new int[]{0x40a030, 0x8a5a30, 0x808890, 0xa0d8f0});
        flat("icon", 16, 16, 0x2040c0);
    }

    /** Glyphs from a font the JDK finds (DejaVu Sans Condensed where installed), dark on clear, 18 px high with the tops of capitals near y 6. */
    static void font() throws IOException {
        // Characters 32 to 126 first, then the extra letters and signs; font.bin lists them in the
        // same order, so glyph i starts at the sum of the widths before it.
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++) {
            chars.append(c);
        }
        chars.append("ÄÖÜäöüßéèêàâçôûîïëœ€°«»¿¡áíóúñ");
        // A font name that is not installed makes Java fall back to a default face, and the widths
        // follow that face.
        Font font = new Font("DejaVu Sans Condensed", Font.BOLD, 11);
        // A 1 by 1 image only supplies a Graphics for the metrics, since the strip's width is not
        // known yet.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int[] widths = new int[chars.length()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            // Each cell is the glyph's advance plus one pixel of spacing.
            widths[i] = metrics.charWidth(chars.charAt(i)) + 1;
            total += widths[i];
        }
        BufferedImage image = new BufferedImage(total, 18, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // With antialiasing off every glyph pixel is fully the text colour or left clear in the
        // ARGB image.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(0x18183c));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // font.bin: a short count, then for each glyph its char as two bytes and its cell width as
        // one byte.
        data.writeShort(widths.length);
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            // Baseline at y 15 in the 18-pixel strip, leaving three rows below it.
            g.drawString(String.valueOf(chars.charAt(i)), x, 15);
            data.writeChar(chars.charAt(i));
            data.writeByte(widths[i]);
            x += widths[i];
        }
        ImageIO.write(image, "png", new File(OUT, "font.png"));
        write("font.bin", bytes.toByteArray());
    }

    /** A type-0 MIDI file with one track that only ends. */
    static byte[] silentMidi() {
        // Header chunk of length 6: format 0, one track, 96 ticks per quarter note; the track
        // chunk of 4 bytes holds delta 0 and the end-of-track meta event FF 2F 00.
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
    }

    // ---- frame data

    /** "d.dat": count, then per frame (x << 16 | y) and (w << 16 | h). */
    static void boxes(String name, int[][] boxes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Two 16-bit halves per int; box[1] and box[3] are ORed in unmasked, so they must stay in
        // 0 to 65535 or they spill into the upper half, e.g. {32, 0, 16, 16} writes 0x00200000 and
        // 0x00100010.
        data.writeInt(boxes.length);
        for (int[] box : boxes) {
            data.writeInt(box[0] << 16 | box[1]);
            data.writeInt(box[2] << 16 | box[3]);
        }
        write(name, bytes.toByteArray());
    }

    /** ".dat": -rows, then per row -length and its frame numbers. */
    static void rows(String name, int[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Counts are stored negated, e.g. rows {{0}, {5}} write -2, -1, 0, -1, 5.
        data.writeInt(-rows.length);
        for (int[] row : rows) {
            data.writeInt(-row.length);
            for (int frame : row) {
                data.writeInt(frame);
            }
        }
        write(name, bytes.toByteArray());
    }

    static int[][] strip(int count, int width, int height) {
        int[][] boxes = new int[count][];
        for (int i = 0; i < count; i++) {
            // Frame i starts at x i * width, so strip(3, 16, 16) gives boxes at x 0, 16 and 32.
            boxes[i] = new int[]{i * width, 0, width, height};
        }
        return boxes;
    }

    static void frames() throws IOException {
        // Objects: row = type (1 to 5 items, 6 puff), 16 + subtype for decorations (frames 7 up).
        boxes("od.dat", strip(15, 16, 16));
        int[][] objects = new int[24][];
        for (int row = 0; row < 24; row++) {
            // Rows 0 to 6 show frames 0 to 6, rows 16 to 23 frames 7 to 14 (row - 9), and rows 7
            // to 15 fall back to frame 0.
            objects[row] = new int[]{row < 7 ? row : row >= 16 ? row - 9 : 0};
        }
        rows("o.dat", objects);
        // Player: row = state >> 1.
        boxes("bd.dat", strip(11, 16, 24));
        // All 25 rows start at frame 0 and the lines below set the rest; e.g. state 42, which
        // StagesTest checks for a held player, gives row 21 and frame 10, the last cell of the
        // player strip.
        int[][] player = new int[25][];
        for (int row = 0; row < 25; row++) {
            player[row] = new int[]{0};
        }
        player[2] = new int[]{0, 1};
        player[5] = new int[]{2};
        player[24] = new int[]{2};
        player[9] = new int[]{2};
        player[6] = new int[]{2};
        player[7] = new int[]{3};
        player[4] = new int[]{4};
        player[8] = new int[]{5};
        player[3] = new int[]{6};
        player[16] = new int[]{7};
        player[17] = new int[]{8};
        player[23] = new int[]{8, 0};
        player[20] = new int[]{9, 0};
        player[21] = new int[]{10};
        rows("b.dat", player);
        // Every enemy row alternates frames 0 and 1, the two 16 by 16 cells of an e image.
        boxes("ed.dat", strip(2, 16, 16));
        int[][] enemies = new int[15][];
        for (int row = 0; row < 15; row++) {
            enemies[row] = new int[]{0, 1};
        }
        rows("e.dat", enemies);
        // Two rows of two 32 by 32 frames, matching the cells of bo0 and bo1.
        boxes("bod.dat", strip(2, 32, 32));
        rows("bo.dat", new int[][]{{0, 1}, {0, 1}});
    }

    /** sp.dat: entry 0 the player, entry t + 1 enemy type t: frame set, speed x, speed y. */
    static void spriteTable() throws IOException {
        // px is 1.0 in 16.16 fixed point, so 3 * px / 2 is 1.5 and 170000 is about 2.59.
        int px = 65536;
        // Eighteen entries: the player, then enemy types 0 to 16; types 15 and 16, the boss types
        // stage() is given, use frame sets 0 and 1, the two rows of bo.dat.
        int[][] table = {
            {0, 170000, 9 * px},
            {0, px, 0}, {1, px, 6 * px}, {2, 3 * px / 2, 0}, {3, 3 * px / 4, 8 * px}, {4, px, 0},
            {5, 3 * px / 2, 0}, {6, px, 5 * px}, {7, 3 * px / 2, 7 * px}, {8, 2 * px, 0}, {9, 0, 0},
            {10, px, 0}, {11, px, 6 * px}, {12, px, px}, {13, 0, 8 * px}, {14, 2 * px, 0},
            {0, px, 8 * px}, {1, 3 * px / 2, 9 * px}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // A one-byte count, then nine bytes per entry, so 18 entries take 163 bytes.
        data.writeByte(table.length);
        for (int[] entry : table) {
            data.writeByte(entry[0]);
            data.writeInt(entry[1]);
            data.writeInt(entry[2]);
        }
        write("sp.dat", bytes.toByteArray());
    }

    // ---- levels

    /**
     * A stage drawn as text, one char a tile column:
     * _ ground, h one higher, H two higher, w wall four high, W tall wall six high (the
     * second exit on it), p pit, o ground with a ledge three above, and on ground: e walker,
     * j hopper, k fast walker, g grabber, f fruit, r heart, m meat, u one-up, b big heart,
     * E exit, B boss.
     */
    static final String[][] STAGES = {
        {"11", "W_________________pp____e___f__h__H___pp_____j__f___o__f_____w__e___ff__w___e____pp___f__E____"},
        {"12", "W__________e___pp__f__h_j_H__w___e__pp___r__k__o__g____f_w__j____ppp__e___f__h__E___"},
        {"13", "W_________j___f__pp__e__w__f__ppp__k__m___H__j__w___e___pp__f__g___E___"},
        {"14", "W______e___pp__f__w__j___r____w_______________________B_______E__"},
        {"21", "W______k___pp__f__e__hH__j___pp__o__g___w___e___f___pp___k___E___"},
        {"22", "W______e__f__ppp__j__w___k___u__pp__e__w__H__g___f__pp__j___E___"},
        {"23", "W_____k__e__pp__f__H__w__j__ppp__m__e__w__k___pp__g___f__E___"},
        {"24", "W______j___pp__f__w__k___r____w_______________________B_______E__"},
        {"31", "W_____e__k__pp__f__w__j__ppp__e__o__w___g__k__pp__f___E___"},
        {"32", "W_____j__pp__e__H__w__k__ppp__b__e__w___j__pp__g__f__E___"},
        {"33", "W_____k___pp__f__w__e___r____w________________________B_______E__"},
        {"41", "W_____k__e__ppp__f__w__j__pp__u__e__w__k__pp__g__f__E___"},
        {"42", "W_____j__k__pp__H__w__e__ppp__m__k__w__j__pp__g__f__E___"},
        {"43", "W_____e___pp__f__w__k___r____w________________________B_______E__"},
        {"51", "W_____k__j__ppp__f__w__e__pp__r__k__w__j__ppp__g__f__E___"},
        {"52", "W_____e__k__pp__H__w__j__ppp__b__e__w__k__pp__g__f__E___"},
        {"53", "W_____j__e__ppp__f__w__k__pp__u__j__w__e__ppp__g__f__E___"},
        {"54", "W_____k__j__pp__H__w__e__ppp__m__k__w__j__pp__g__f__E___"},
        {"55", "W_____e___pp__f__w__k___r____w________________________B_______E__"},
    };

    /**
     * Tiles are stored row by row at y * width + x, and 0 is empty since a new byte array starts
     * zeroed; the lists hold what save writes: enemies and sprites as {type, x, y}, pickups as {x,
     * y, kind, world, level}.
     */
    static final class Level {
        String name;
        int width;
        int height;
        byte[] tiles;
        int startX;
        int startY;
        List<int[]> enemies = new ArrayList<>();
        List<int[]> sprites = new ArrayList<>();
        List<int[]> pickups = new ArrayList<>();

        Level(String name, int width, int height) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.tiles = new byte[width * height];
        }

        void set(int x, int y, int tile) {
            // Writes outside the grid are dropped, so a ledge tile at x - 1 on column 0 is simply
            // lost.
            if (x >= 0 && x < width && y >= 0 && y < height) {
                tiles[y * width + x] = (byte) tile;
            }
        }

        /** Ground from row top down, grass on its top. */
        void column(int x, int top, int tile) {
            // The top row gets tile and every row below it tile 2; a top at or below the height
            // draws nothing.
            for (int y = top; y < height; y++) {
                set(x, y, y == top ? tile : 2);
            }
        }
    }

    static void levels() throws IOException {
        // H01: the menu backdrop, rolling ground; H00: the ending backdrop.
        Level menu = new Level("01", 32, 13);
        for (int x = 0; x < 32; x++) {
            // x / 4 % 3 == 1 lifts columns 4 to 7, 16 to 19 and 28 to 31 one row, a rise every
            // twelve columns.
            menu.column(x, 9 + (x / 4 % 3 == 1 ? -1 : 0), 1);
        }
        menu.startX = 0;
        menu.startY = 0;
        save(menu);
        // The ending map keeps start 0, 0 from the int defaults and has no records.
        Level ending = new Level("00", 16, 13);
        for (int x = 0; x < 16; x++) {
            ending.column(x, 10, 1);
        }
        save(ending);
        for (int i = 0; i < STAGES.length; i++) {
            String id = STAGES[i][0];
            int world = id.charAt(0) - '0';
            int level = id.charAt(1) - '0';
            int kind;
            int targetWorld;
            int targetLevel;
            // A stage is the last of its world when it is the final entry or the next id starts
            // with another digit, e.g. 14 before 21 gives kind 1.
            boolean lastOfWorld = i + 1 == STAGES.length || STAGES[i + 1][0].charAt(0) - '0' != world;
            // Only the final entry, 55, gets kind 5 and points at itself; every other stage points
            // at the next entry, so 1-4's exits lead to 2-1.
            if (i + 1 == STAGES.length) {
                kind = 5;
                targetWorld = world;
                targetLevel = level;
            } else {
                kind = lastOfWorld ? 1 : 0;
                targetWorld = STAGES[i + 1][0].charAt(0) - '0';
                targetLevel = STAGES[i + 1][0].charAt(1) - '0';
            }
            // loadWorld shows 1-3 and 1-4 two rows higher, so they get two more rows at the bottom.
            int height = id.equals("13") || id.equals("14") ? 15 : 13;
            // Ground top at row 8 for every story stage; worlds 3 to 5 get boss type 16, worlds 1
            // and 2 type 15.
            save(stage(id, STAGES[i][1], 8, height, world >= 3 ? 16 : 15, kind, targetWorld, targetLevel));
        }
        trials();
    }

    /**
     * The stage from its text, with the ground's top at the row given and five rows of ground.
     */
    static Level stage(String id, String text, int ground, int height, int bossType, int kind, int targetWorld, int targetLevel) {
        // One tile column per character, so the width is the text length; the player starts in
        // column 1, two rows above the ground top.
        Level level = new Level(id, text.length(), height);
        level.startX = 1;
        level.startY = ground - 2;
        // second stays null unless the text has a W, and the pickup added after the loop then
        // throws NullPointerException, so every stage text needs a W; a later W replaces an
        // earlier one. The E exit is added inside the loop, before that one, so it is pickup 0.
        int[] second = null;
        int[] boss = null;
        for (int x = 0; x < text.length(); x++) {
            char c = text.charAt(x);
            // Raised tiles lower the top row by h 1, H 2, w 4 and W 6, e.g. with ground 8 a W
            // column starts at row 2.
            int top = ground - (c == 'h' ? 1 : c == 'H' ? 2 : c == 'w' ? 4 : c == 'W' ? 6 : 0);
            if (c != 'p') {
                // A pit leaves its whole column empty; walls get stone on top, all else grass.
                level.column(x, top, c == 'w' || c == 'W' ? 3 : 1);
            }
            if (c == 'o') {
                level.set(x - 1, ground - 3, 3);
                level.set(x, ground - 3, 3);
                level.set(x + 1, ground - 3, 3);
                // Record type 2, the same as an f fruit, placed on the row above the three-tile
                // ledge.
                level.sprites.add(new int[]{1 + 1, x, ground - 4});
            }
            if (c == 'W') {
                second = new int[]{x, top - 1};
                level.sprites.add(new int[]{33, x, top - 1});
            }
            int enemy = "ejkg".indexOf(c);
            if (enemy != -1) {
                // Enemy type byte: e 1, j 2, k 3, g 10, plus 128 on even columns, e.g. j at column
                // 24 gives 130; enemies stand on the row above the ground top.
                level.enemies.add(new int[]{new int[]{0, 1, 2, 9}[enemy] + 1 | (x % 2 == 0 ? 128 : 0), x, ground - 1});
            }
            int item = "frmub".indexOf(c);
            if (item != -1) {
                // f, r, m, u and b become types 2 to 6, one row higher than enemies.
                level.sprites.add(new int[]{item + 2, x, ground - 2});
            }
            if (c == 'E') {
                // The exit carries the kind and target from levels and gets a type-33 sprite on
                // the same tile.
                level.pickups.add(new int[]{x, ground - 1, kind, targetWorld, targetLevel});
                level.sprites.add(new int[]{33, x, ground - 1});
            }
            if (c == 'B') {
                // bossType + 1 with bit 128, three rows above the ground top; it is held back and
                // added after the loop so it is the last enemy record, as StagesTest expects.
                boss = new int[]{bossType + 1 | 128, x, ground - 3};
            }
        }
        // The second exit, on top of the tall wall behind the start, leads the same way.
        level.pickups.add(new int[]{second[0], second[1], kind, targetWorld, targetLevel});
        if (boss != null) {
            level.enemies.add(boss);
        }
        return level;
    }

    /**
     * Time trials. 9-1 and 9-2 climb a shaft: its left and its right wall lead up to an exit each,
     * past ledges with walkers. 9-3 and 9-4 run. They start on ground at rows 47, 15, 10 and
     * 8, and any exit ends them.
     */
    static void trials() throws IOException {
        // Ground rows for 9-1 and 9-2; each map is ground + 5 rows high.
        int[] grounds = {47, 15};
        for (int t = 0; t < 2; t++) {
            int ground = grounds[t];
            Level level = new Level("9" + (t + 1), 12, ground + 5);
            for (int x = 0; x < 12; x++) {
                // Columns 0 and 11 are stone from row 3 down, the shaft walls; the columns between
                // are grass-topped ground.
                level.column(x, x == 0 || x == 11 ? 3 : ground, x == 0 || x == 11 ? 3 : 1);
            }
            // A ledge every five rows up from ground - 5 while above row 4, three stone tiles at
            // columns 4 to 6 with a type-1 walker on top; ground 15 gives rows 10 and 5, ground 47
            // eight ledges from row 42 to row 7.
            for (int y = ground - 5; y > 4; y -= 5) {
                for (int x = 4; x < 7; x++) {
                    level.set(x, y, 3);
                }
                level.enemies.add(new int[]{1, 5, y - 1});
            }
            level.startX = 2;
            level.startY = ground - 2;
            // Both exits sit at row 2 on top of a wall, kind 0 and aimed at the stage itself, each
            // with a type-33 sprite.
            level.pickups.add(new int[]{11, 2, 0, 9, t + 1});
            level.pickups.add(new int[]{0, 2, 0, 9, t + 1});
            level.sprites.add(new int[]{33, 11, 2});
            level.sprites.add(new int[]{33, 0, 2});
            save(level);
        }
        String[] runs = {"W_e__pp__w__j__ppp__k__H__pp__g__w__e__pp__f__E___", "W_____pp__e__w__ppp__j__w__k__pp__E___"};
        // 9-3 and 9-4 also get kind 0 and a target of the stage itself; ground 10 at height 15 and
        // ground 8 at height 13.
        save(stage("93", runs[0], 10, 15, 15, 0, 9, 3));
        save(stage("94", runs[1], 8, 13, 15, 0, 9, 4));
    }

    static void save(Level level) throws IOException {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        // L<name>.map: a zero byte, the height as one byte, then the tiles row by row; the width
        // is only in the header.
        map.write(0);
        map.write(level.height);
        map.write(level.tiles);
        write("L" + level.name + ".map", map.toByteArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // H<name>: a 1 byte, the map name as one byte per char, the width and the start as shorts,
        // then the enemy and the sprite lists, each a count byte and five bytes per record.
        data.writeByte(1);
        data.writeBytes("L" + level.name);
        data.writeShort(level.width);
        data.writeShort(level.startX);
        data.writeShort(level.startY);
        for (List<int[]> records : List.of(level.enemies, level.sprites)) {
            data.writeByte(records.size());
            for (int[] record : records) {
                data.writeByte(record[0]);
                data.writeShort(record[1]);
                data.writeShort(record[2]);
            }
        }
        // Pickups: a count byte, then for each the x and y as shorts and kind, world and level as
        // bytes, seven bytes each.
        data.writeByte(level.pickups.size());
        for (int[] pickup : level.pickups) {
            data.writeShort(pickup[0]);
            data.writeShort(pickup[1]);
            data.writeByte(pickup[2]);
            data.writeByte(pickup[3]);
            data.writeByte(pickup[4]);
        }
        write("H" + level.name, bytes.toByteArray());
    }

    static void write(String name, byte[] bytes) throws IOException {
        // The stream is closed even when the write fails; an existing file of that name is
        // truncated and replaced.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(bytes);
        }
    }
}
