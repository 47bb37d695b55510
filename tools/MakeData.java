import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource of the game into src/main/resources; run from the repository root as
 * {@code java tools/MakeData.java}. The formats are the ones GameUtil.loadPak, TileMap and
 * Sprite.parseData read. All art is flat-colour placeholder PNGs, all texts are placeholders.
 */
public class MakeData {
    static final Path OUT = Paths.get("src/main/resources");
    /** Course size in 16-pixel cells: rows 0 and H-1 are wall, rows 1..H-2 are the lanes. */
    static final int W = 120, H = 10, FINISH = 112;

    static class Bytes extends ByteArrayOutputStream {
        Bytes b(int... v) { for (int x : v) write(x); return this; }
        Bytes s(int v) { return b(v >> 8, v); }
        Bytes i(int v) { return s(v >> 16).s(v); }
        Bytes a(byte[] v) { write(v, 0, v.length); return this; }
    }

    static byte[] png(int w, int h, int rgb) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, rgb);
        im.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try { ImageIO.write(im, "png", o); } catch (IOException e) { throw new RuntimeException(e); }
        return o.toByteArray();
    }

    /** Images given as {w, h, rgb} triples, one PNG each. */
    static List<byte[]> pngs(int... whc) {
        List<byte[]> l = new ArrayList<>();
        for (int k = 0; k < whc.length; k += 3) l.add(png(whc[k], whc[k + 1], whc[k + 2]));
        return l;
    }

    static byte[] text(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** A pak: 16-bit count, then per entry a 16-bit length and its bytes, each plus count*2+1. */
    static void pak(String name, List<byte[]> entries) throws IOException {
        int bias = entries.size() * 2 + 1;
        Bytes o = new Bytes().s(entries.size());
        for (byte[] e : entries) {
            if (e.length > Short.MAX_VALUE) throw new IllegalStateException(name + ": entry too long");
            o.s(e.length);
            for (byte x : e) o.write(x + bias);
        }
        write(name, o.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.printf("%-12s %6d bytes%n", name, data.length);
    }

    // ---- img0.pak: map tiles, map objects and sprite images -------------------------------------

    /** {w, h, rgb} of every image in img0.pak, by index. */
    static final int[] IMG = {
        // 0..15: one 16x16 tile per cell kind (the layout's palette gives image i kind i)
        16, 16, 0x5a8f3c, 16, 16, 0x505050, 16, 16, 0x2f6fd0, 16, 16, 0x7a5230,
        16, 16, 0xb03030, 16, 16, 0xd07020, 16, 16, 0x9030a0, 16, 16, 0xe0c040,
        16, 16, 0x9a9a7a, 16, 16, 0x30d0d0, 16, 16, 0xff4080, 16, 16, 0x80ff40,
        16, 16, 0x4080ff, 16, 16, 0xff8040, 16, 16, 0x40ffc0, 16, 16, 0xa08060,
        // 16 floor second shade, 17 wall second shade, 18 finish line (kinds 0, 1, 0)
        16, 16, 0x4e7f33, 16, 16, 0x444444, 16, 16, 0xf0f0f0,
        // 19..22: map objects: obstacles of kind 4, 5, 6 and the debris of kind 15
        12, 12, 0xb03030, 12, 12, 0xd07020, 12, 12, 0x9030a0, 12, 8, 0xa08060,
        // 23..27: racers 0..4
        14, 24, 0xffe000, 14, 24, 0xff60c0, 14, 24, 0x60a0ff, 14, 24, 0xc080ff, 14, 24, 0x202020,
        // 28..33: attack items 5, 6, 7, each held and dropped
        8, 8, 0xe04040, 8, 8, 0x802020, 8, 8, 0x40e0e0, 8, 8, 0x208080, 8, 8, 0x303030, 12, 12, 0xff8000,
        // 34..41: course objects 8, 9, 10, 11, each idle and active
        16, 14, 0x8b5a2b, 16, 14, 0xc08050, 14, 10, 0x6060c0, 14, 10, 0x9090ff,
        10, 10, 0x404040, 10, 10, 0x808080, 12, 16, 0x207020, 12, 16, 0x40c040,
        // 42 shot, 43/44 shadow low/high, 45/46 item types 0/1, 47 spark, 48 flash, 49/50 banner
        6, 6, 0xff2020, 12, 4, 0x203010, 8, 3, 0x203010, 8, 8, 0xa08060, 8, 8, 0xb03030,
        4, 4, 0xffff80, 24, 24, 0xffffff, 120, 40, 0x20c020, 120, 40, 0xc02020,
    };
    static final int LAYOUT_IMAGES = 19;

    static int imgW(int i) { return IMG[i * 3]; }
    static int imgH(int i) { return IMG[i * 3 + 1]; }

    // ---- sprite definitions (config.pak entries from sectionOffsets[3] on) ----------------------

    /** Boxes {mask, x, y, z, width, height, depth}. */
    static final int[][] RACER_BOXES = {
        {0x01, -6, -4, 0, 12, 8, 24},  // 0: body; mask 1 meets walls and floor
        {0x08, -6, -4, -2, 12, 8, 4},  // 1: feet, for the jump cells (mask 8)
        {0x04, -8, -6, 0, 16, 12, 16}, // 2: reach, against another racer's box 1
        {0x00, 0, 0, 0, 1, 1, 24},     // 3: where a held item sits
        {0x00, 0, 0, 0, 1, 1, 8},      // 4: where a held item sits while swimming
    };

    static int[][] pair(int mask0, int hw, int hh, int d, int mask1, int hw1, int hh1, int d1) {
        return new int[][] {{mask0, -hw, -hh, 0, hw * 2, hh * 2, d}, {mask1, -hw1, -hh1, 0, hw1 * 2, hh1 * 2, d1}};
    }

    /**
     * Where a sprite's image hangs from its position: STAND with its foot 4 px below it (racers
     * stand mid-lane), CENTRE around it, CELL inside the 16x16 cell whose corner spawnItem gives,
     * BANNER from its left edge (the banner's position is 48 px into the view).
     */
    static final int STAND = 0, CENTRE = 1, CELL = 2, BANNER = 3;

    /**
     * One sprite: images first..first+n-1 of img0, frame i shows image i (racers: two frames of
     * their image, one pixel apart), sequence s shows frame min(s, frames-1) six times.
     */
    static byte[] sprite(int kind, int group, int layer, int first, int n, int anchor, int seqs,
                         int[][] boxes, int data, int ints) {
        Bytes d = new Bytes().b(n, 0, first, n);
        boolean racer = kind < 5;
        int frames = racer ? 2 : n;
        d.b(frames);
        for (int f = 0; f < frames; f++) {
            int img = racer ? 0 : f, w = imgW(first + img), h = imgH(first + img);
            int ox = -w / 2, oy = 4 - h - (racer ? f : 0);
            if (anchor == CENTRE) oy = -h / 2;
            if (anchor == CELL) { ox = (16 - w) / 2; oy = (16 - h) / 2; }
            if (anchor == BANNER) { ox = 0; oy = -h / 2; }
            d.b(0, 1, img, ox, oy, 0);
        }
        d.b(seqs);
        for (int s = 0; s < seqs; s++) {
            d.b(6);
            for (int k = 0; k < 6; k++) d.b(racer ? k & 1 : Math.min(s, frames - 1));
        }
        d.b(1, boxes.length);
        for (int[] x : boxes) d.i(x[0]).b(x[1], x[2], x[3], x[4], x[5], x[6]);
        // transform sets: only the mirror (2) that placeEntities applies to direction-3 objects
        return d.b(1 << 2, group << 4 | layer, kind, data, 0, ints).toByteArray();
    }

    /**
     * Groups are the TileMap sprite groups Level walks for each kind: racers 3, attack items 2,
     * course objects 4, the shot 5, effects 9. Layer 2 is depth-sorted, shadows lie below it on 1.
     * Box masks: 1 collides with walls and floors (and the crate's box 0 stops racers); 0x10
     * collides with walls and floors but not with racers, so racers pass launcher, bomb and turret.
     */
    static List<byte[]> sprites() {
        List<byte[]> l = new ArrayList<>();
        for (int k = 0; k < 5; k++) l.add(sprite(k, 3, 2, 23 + k, 1, STAND, 24, RACER_BOXES, 6, 4));
        for (int k = 5; k < 8; k++)
            l.add(sprite(k, 2, 2, 28 + (k - 5) * 2, 2, STAND, 2, pair(1, 4, 4, 8, 1, 4, 4, 8), 2, 2));
        l.add(sprite(8, 4, 2, 34, 2, STAND, 3, pair(0x01, 7, 6, 12, 0x01, 9, 7, 16), 2, 2));
        l.add(sprite(9, 4, 2, 36, 2, STAND, 3, pair(0x10, 7, 6, 8, 0x10, 8, 7, 16), 2, 2));
        l.add(sprite(10, 4, 2, 38, 2, STAND, 2, pair(0x10, 5, 5, 10, 0x10, 7, 7, 12), 2, 2));
        l.add(sprite(11, 4, 2, 40, 2, STAND, 2, pair(0x10, 6, 5, 16, 0x10, 24, 8, 24), 2, 2));
        l.add(sprite(12, 5, 2, 42, 1, STAND, 4, pair(0x01, 3, 3, 6, 0x01, 3, 3, 6), 2, 2));
        l.add(sprite(13, 9, 1, 43, 2, CENTRE, 2, new int[][] {{0, -6, -2, 0, 12, 4, 1}}, 0, 0));
        l.add(sprite(14, 9, 2, 45, 2, CELL, 2, new int[][] {{0, 0, 0, 0, 16, 16, 1}}, 0, 0));
        l.add(sprite(15, 9, 3, 47, 1, CENTRE, 1, new int[][] {{0, -2, -2, 0, 4, 4, 1}}, 0, 0));
        l.add(sprite(16, 9, 3, 48, 1, STAND, 1, new int[][] {{0, -12, -4, 0, 24, 8, 1}}, 0, 0));
        l.add(sprite(17, 9, 3, 49, 2, BANNER, 2, new int[][] {{0, 0, -20, 0, 120, 40, 1}}, 0, 0));
        return l;
    }

    // ---- gameconfig: the cell kinds' boxes, config.pak's section starts, image counts --------------

    static byte[] gameconfig() {
        Bytes g = new Bytes().b(16);
        for (int kind = 0; kind < 16; kind++) {
            int mask = 0x11, z = -16, d = 16, in = 0;                   // floor: top at z 0
            if (kind == 1) d = 255;                                      // wall: stands above any jump
            if (kind >= 4 && kind <= 6) { mask = kind == 5 ? 4 : 2; d = 24; in = 2; } // obstacle
            if (kind == 7 || kind == 15) mask = 0x19;                    // floor that throws up
            // kind 12 has a floor box but stands nowhere: Level.attackNearby fails on it
            g.i(mask).b(in, in, z, 16 - 2 * in, 16 - 2 * in, d);
        }
        g.b(4, 0, 12, 13, 14);                   // courses, layouts, object sets, sprites
        return g.b(1, IMG.length / 3).toByteArray();
    }

    // ---- config.pak ------------------------------------------------------------------------------

    static int[][] grid() {
        int[][] g = new int[H][W];
        for (int r = 0; r < H; r++)
            for (int c = 0; c < W; c++) {
                boolean wall = r == 0 || r == H - 1, shade = (c / 4) % 2 == 1;
                g[r][c] = wall ? (shade ? 17 : 1) : (shade ? 16 : 0);
            }
        // {image (= kind), first column, last column, first row, last row}
        int[][] areas = {
            {2, 18, 25, 1, 3}, {3, 18, 23, 6, 8},                   // water, mud
            {8, 26, 29, 1, 8},                                      // plain kind 8
            {9, 32, 36, 3, 6},                                      // speed strip
            {10, 40, 40, 1, 2}, {11, 40, 40, 4, 5}, {13, 40, 40, 7, 8}, // item pads
            {14, 44, 48, 2, 7},                                     // gauge pad
            {2, 52, 57, 1, 8},                                      // water across the track
            {1, 62, 65, 4, 5},                                      // wall block inside the track
            {7, 70, 70, 1, 4}, {15, 70, 70, 5, 8},                  // jump cells
            {9, 104, 107, 1, 8},                                    // speed strip
            {18, FINISH, FINISH, 1, H - 2},                         // finish line
        };
        for (int[] a : areas)
            for (int r = a[3]; r <= a[4]; r++) Arrays.fill(g[r], a[1], a[2] + 1, a[0]);
        return g;
    }

    /** Obstacles placed as map objects {object, column, row}; objects 0/1/2 are kinds 4/5/6. */
    static final int[][] OBSTACLES = {
        {0, 76, 2}, {1, 76, 4}, {2, 76, 6}, {0, 76, 8}, {1, 80, 1}, {2, 80, 3}, {1, 80, 7},
    };
    /** Course objects {kind, column, row, direction}; direction 3 is mirrored. */
    static final int[][] THINGS = {
        {10, 30, 5, 0}, {10, 54, 3, 0}, {8, 60, 2, 0}, {8, 60, 7, 0}, {9, 86, 4, 0},
        {11, 92, 7, 0}, {11, 92, 2, 3}, {8, 96, 5, 0}, {10, 100, 3, 0},
    };
    static final int OBJECTS = 25;

    static byte[] course() {
        int[][] g = grid();
        Bytes cells = new Bytes();
        for (int r = H - 1; r >= 0; r--)
            for (int c = W - 1; c >= 0; c--) cells.b(g[r][c]);
        Bytes blocks = new Bytes().s(0);
        Bytes objects = new Bytes().s(OBSTACLES.length);
        for (int[] o : OBSTACLES) objects.b(o[0], o[1], o[2]);
        Bytes things = new Bytes().s(THINGS.length);
        for (int[] t : THINGS) things.b(t[0] | t[3] << 6, 1, t[1], t[2], 0);
        byte[] margins = new byte[OBJECTS];
        Bytes anims = new Bytes().b(13);
        for (int k = 5; k <= 17; k++) anims.b(k);
        int a = 20 + cells.size(), b = a + blocks.size(), c = b + objects.size(), d = c + things.size();
        // layout 0, object set 0, no object margins, no weather; the animation list goes last
        // because loadMapSection appends the racers' kinds to it
        return new Bytes().s(a).s(b).s(c).s(d).s(d + margins.length)
            .b(0, 0, 0, 0, 0, 0, W, H, 16, 16)
            .a(cells.toByteArray()).a(blocks.toByteArray()).a(objects.toByteArray())
            .a(things.toByteArray()).a(margins).a(anims.toByteArray()).toByteArray();
    }

    static byte[] layout() {
        Bytes l = new Bytes().b(LAYOUT_IMAGES, 0, 0, LAYOUT_IMAGES);
        int[] kind = new int[LAYOUT_IMAGES + 1];
        for (int i = 0; i < 16; i++) kind[i] = i;
        kind[17] = 1;
        for (int i = 0; i < LAYOUT_IMAGES; i += 2) l.b(kind[i] << 4 | kind[i + 1]);
        return l.toByteArray();
    }

    /** Map objects: image 19..21 as kinds 4..6 in turn, object 24 (what a kind-5 hit leaves) kind 15. */
    static byte[] objectSet() {
        Bytes o = new Bytes().b(OBJECTS);
        for (int i = 0; i < OBJECTS; i++) {
            int img = i == OBJECTS - 1 ? 22 : 19 + i % 3, kind = i == OBJECTS - 1 ? 15 : 4 + i % 3;
            o.i(img << 19 | 1 << 16 | 1 << 13 | 2 << 7 | kind);
        }
        return o.toByteArray();
    }

    // ---- the screens' paks ------------------------------------------------------------------------

    static final String CREDITS = "Text page two. This game is a placeholder build: every picture"
        + " is a block of one colour and every text is a stand-in.";
    static final String HELP = "Text page one. Pick a racer and a course, then race along the lanes"
        + " to the finish line before the others. Up and down change lane and fire jumps. When the"
        + " gauge is full, fire uses the racer's own skill. Walls block the way, pads change your"
        + " speed or give items, and obstacles hurt. A better time opens the next course.";

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);

        List<byte[]> logo = pngs(120, 60, 0x3060c0, 120, 60, 0xc06030);
        logo.add(text(CREDITS));
        logo.add(new byte[] {0x10, (byte) 0xa0, (byte) 0xc0, 0x40, 0x20, 0x10}); // backgrounds
        pak("logo.pak", logo);

        pak("cover.pak", pngs(160, 100, 0x2040a0, 240, 40, 0x208040));

        List<byte[]> menu = pngs(8, 8, 0x808080, 8, 8, 0x808080,
            78, 16, 0xc0c040, 78, 16, 0xc04040, 78, 16, 0x40c040,   // items 2 menu, 3 exit, 4 play
            78, 16, 0x40c0c0, 78, 16, 0x4080e0, 78, 16, 0x8060e0);  // 5 resume, 6/7 text pages
        for (int i = 8; i <= 14; i++) menu.add(png(8, 8, 0x808080));
        menu.addAll(pngs(40, 20, 0x30a030, 40, 20, 0xa03030,       // 15 select, 16 back
            120, 40, 0x606060, 82, 20, 0x202020, 15, 14, 0xffd000)); // 17 pause, 18 item back, 19 arrow
        menu.add(text(HELP));
        pak("menu.pak", menu);

        List<byte[]> select = new ArrayList<>();
        for (int i = 0; i <= 9; i++) select.add(png(8, 12, 0xf0f0f0 - i * 0x0a0a0a));     // 0..9 digits
        select.addAll(pngs(25, 14, 0xe05050, 25, 14, 0x50e050, 25, 14, 0x5050e0,   // 10..13 stat names
            25, 14, 0xe0e050, 8, 10, 0xff6000,                                       // 14 bar dot
            25, 14, 0xe050e0, 25, 14, 0x50e0e0, 25, 14, 0xa0a0a0,                    // 15..17 stat names
            39, 40, 0xffd000, 32, 32, 0x304060, 91, 91, 0x506080,                    // 18 arrow, 19 tile, 20 panel
            56, 56, 0xffe000, 56, 56, 0x202020, 56, 56, 0x909090,                    // 21, 22, 23 pictures
            100, 16, 0xc0a000, 100, 16, 0x404040, 100, 16, 0xc040a0,                 // 24..26 names
            100, 16, 0x4070c0, 100, 16, 0x9060c0,                                    // 27, 28 names
            56, 56, 0xff60c0, 56, 56, 0x60a0ff, 56, 56, 0xc080ff,                    // 29..31 pictures
            32, 32, 0x403050, 30, 30, 0x7080a0, 8, 8, 0x808080,                      // 32 tile, 33 cell
            34, 5, 0xffff00, 34, 5, 0xff8000, 20, 20, 0xe0e0e0, 200, 40, 0x605080)); // 35/36 cursor, 37, 38
        pak("select.pak", select);

        List<byte[]> hud = pngs(10, 10, 0xe02040, 10, 10, 0x404040,    // 0 heart kept, 1 heart lost
            28, 36, 0xe0e0e0, 28, 36, 0xff4040, 28, 36, 0xffc040, 28, 36, 0x40ff40, // 2..5 count 0..3
            12, 58, 0x303030, 8, 52, 0x40e0ff, 6, 16, 0xffffff);          // 6 gauge, 7 fill, 8 finish mark
        for (int i = 0; i < 15; i++) hud.add(png(6, 6, hue(i)));      // 9..23 confetti
        for (int rgb : new int[] {0x807000, 0x803060, 0x305080, 0x604080, 0x303030})
            hud.add(png(240, 64, rgb));                                  // 24..28 footer per racer
        hud.addAll(pngs(230, 4, 0xc0c0c0, 6, 6, 0x909090, 6, 8, 0xffff00)); // 29 track, 30 other, 31 you
        for (int i = 0; i <= 10; i++) hud.add(png(8, 12, 0xffffff - i * 0x101000)); // 32..42 '0'..'9', ':'
        pak("else.pak", hud);

        write("gameconfig", gameconfig());

        List<byte[]> config = new ArrayList<>();
        for (int i = 0; i < 12; i++) config.add(course());
        config.add(layout());
        config.add(objectSet());
        config.addAll(sprites());
        pak("config.pak", config);

        List<byte[]> img = new ArrayList<>();
        for (int i = 0; i < IMG.length; i += 3) img.add(png(IMG[i], IMG[i + 1], IMG[i + 2]));
        pak("img0.pak", img);
    }

    static int hue(int i) { return java.awt.Color.HSBtoRGB(i / 15f, 0.8f, 1f) & 0xffffff; }
}
