package sm;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font drawn from one packed alpha atlas. The atlas is tinted into an
 * RGB image per colour, and the last few tints are cached in a small ring.
 */
final class BFont {

    final int h;
    final int ascent;
    final int n;
    final int aw;

    final int ph;
    final int pasc;

    /**
     * Must be sorted ascending without duplicates, because index() binary-searches it.
     */
    final char[] chars;
    final int[]  cellX;
    final byte[] adv;      // advance per glyph
    final int[]  cw;       // glyph cell width, without the gutter
    final byte[] alpha;    // atlas alpha, aw * h, row-major, 0..255

    private final int[] tintColor;
    private final Image[] tint;
    private int tintNext;

    // topmost ink row per glyph, -2 until measured, -1 if the glyph is blank
    private int[] rowTop;
    private int[] rowBot;   // lowest ink row per glyph
    private int betTop = -2;
    static final String BELOW =
        "\u0591\u0596\u059a\u059b\u05a2\u05a3\u05a4\u05a5\u05a6\u05a7\u05aa\u05ad";

    /**
     * Format: [height][ascent][count u16][atlasWidth u16][punctHeight][punctAscent]
     * then count x { [char u16][cellX u16][advance u8] }, then the atlas.
     */
    BFont(byte[] d, int tintSlots) {
        int i = 0;
        this.tintColor = new int[tintSlots];
        this.tint = new Image[tintSlots];

        h = d[i++] & 0xFF;
        ascent = d[i++] & 0xFF;
        n = ((d[i++] & 0xFF) << 8) | (d[i++] & 0xFF);
        aw = ((d[i++] & 0xFF) << 8) | (d[i++] & 0xFF);
        ph = d[i++] & 0xFF;
        pasc = d[i++] & 0xFF;

        chars = new char[n];
        cellX = new int[n];
        adv   = new byte[n];
        // Each glyph entry is 5 bytes, and the atlas starts right after the last one.
        for (int k = 0; k < n; k++, i += 5) {
            chars[k] = (char) (((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF));
            cellX[k] = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
            adv[k] = d[i + 4];
        }
        cw = new int[n];
        for (int k = 0; k < n; k++) {
            // A cell runs to the next glyph's cellX, or to aw for the last glyph; e.g. cellX 10
            // and a next cellX of 18 give cw 6.
            cw[k] = (k + 1 < n ? cellX[k + 1] : aw)
                  - cellX[k] - 2; // minus the 1px gutter each side
        }
        // d must hold at least aw * h bytes after the glyph table.
        alpha = new byte[aw * h];
        System.arraycopy(d, i, alpha, 0, alpha.length);
    }

    int index(char c) {
        int lo = 0, hi = n - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if      (chars[mid] < c) lo = mid + 1;
            else if (chars[mid] > c) hi = mid - 1;
            else return mid;
        }
        return -1;
    }

    /** Advance width. Glyphs outside the bundle get 0 for combining marks
     *  and a third of the height otherwise. */
    int w(char c) {
        int idx = index(c);
        if (idx < 0) return isMark(c) ? 0 : h / 3;
        // The advance is stored as a signed byte, so the mask restores 0..255.
        return adv[idx] & 0xFF;
    }

    private Image img(int color) {
        for (int k = 0; k < tint.length; k++) {
            if (tint[k] != null && tintColor[k] == color) return tint[k];
        }
        // A miss builds a full atlas-sized image, taking per-pixel alpha from the atlas and colour
        // from color.
        int[] rgba = new int[aw * h];
        for (int i = 0; i < rgba.length; i++) {
            rgba[i] = ((alpha[i] & 0xFF) << 24) | color;
        }
        Image im = Image.createRGBImage(rgba, aw, h, true);
        // Unlimited colors would be unbounded heap; cycle a few slots instead.
        int k = tintNext;
        // Slots are reused round-robin; tintSlots must be at least 1 or this modulo divides by
        // zero.
        tintNext = (tintNext + 1) % tint.length;
        tint[k] = im;
        tintColor[k] = color;
        return im;
    }

    /** Draw one glyph at (x, y); spaces and glyphs outside the bundle draw nothing. */
    void draw(Graphics g, char c, int x, int y, int color) {
        int idx = index(c);
        if (idx < 0) return;
        if (c == ' ') return;
        // The region includes both 1px gutters, so drawing at x - 1 puts the ink cell at x.
        g.drawRegion(
            img(color),
            cellX[idx], 0, cw[idx] + 2, h,
            Sprite.TRANS_NONE,
            x - 1, y,
            Graphics.TOP | Graphics.LEFT
        );
    }

    static boolean isMark(char c) {
        return c >= 0x0591 && c <= 0x05C7;
    }

    /**
     * Each glyph is measured lazily and only once; ink in any column of a row, gutters included,
     * counts.
     */
    private void rows(int idx) {
        if (rowTop == null) {
            rowTop = new int[n];
            rowBot = new int[n];
            for (int k = 0; k < n; k++) rowTop[k] = -2;
        }
        if (rowTop[idx] != -2) return;
        int top = -1, bot = -1;
        for (int y = 0; y < h; y++) {
            for (int x = cellX[idx], e = x + cw[idx] + 2; x < e; x++) {
                if (alpha[y * aw + x] != 0) {
                    if (top < 0) top = y;
                    bot = y;
                    break;
                }
            }
        }
        rowTop[idx] = top;
        rowBot[idx] = bot;
    }

    /** Draws a combining mark centered over a letter cell of width cellW.
     *  state[0] tracks the lowest ink row used so far in the cluster,
     *  state[1] the height already stacked by upper cantillation marks. */
    void drawMark(Graphics g, char c, int cellLeft, int cellW, int y,
                  int color, int[] state) {
        int idx = index(c);
        if (idx < 0) return;
        // e.g. cellW 10 and cw 4 put the mark 3px into the cell.
        int x0 = cellLeft + (cellW - cw[idx]) / 2;
        int dy = 0;

        rows(idx);
        int mTop = rowTop[idx], mLow = rowBot[idx];
        if (c == 0x05B9) {
            // U+05B9 sits wholly left of the cell, with its right edge at cellLeft.
            x0 = cellLeft - cw[idx];
        } else if (c == 0x05BD) {
            // The 2px shift applies only once an earlier mark has raised state[0] above -1000.
            if (state[0] > -1000) x0 -= 2;
        } else if (c >= 0x0591 && c <= 0x05AF) {
            if (BELOW.indexOf(c) >= 0) {
                // below marks stack downwards under whatever is already there
                if (state[0] >= mTop) dy = state[0] + 1 - mTop;
                state[0] = mLow + dy;
            } else {
                // upper marks stack upwards
                dy = -state[1];
                // Reserves the ink height plus a 1px gap; e.g. ink rows 3..5 add 4.
                state[1] += mLow - mTop + 2;
            }
        } else if (mLow > state[0]) {
            // Other marks keep their place and only record how low they reach.
            state[0] = mLow;
        }
        g.drawRegion(
            img(color),
            cellX[idx], 0, cw[idx] + 2, h,
            Sprite.TRANS_NONE,
            x0 - 1, y + dy,
            Graphics.TOP | Graphics.LEFT
        );
    }

    /** Pixels the glyph's top ink row sits above the top of the letter bet;
     *  0 if it does not reach higher or either glyph is missing. */
    int rise(char c) {
        int idx = index(c);
        if (idx < 0) return 0;
        // Bet is measured only once; -1 caches either its absence or a blank glyph.
        if (betTop == -2) {
            int b = index('\u05D1');
            if (b < 0) betTop = -1;
            else { rows(b); betTop = rowTop[b]; }
        }
        rows(idx);
        int t = rowTop[idx];
        return (t < 0 || betTop < 0 || t >= betTop) ? 0 : betTop - t;
    }
}
