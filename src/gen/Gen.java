import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: writes the resources the app reads into the class output folder.
 * /pal from the colour table below, /f/* bitmap fonts in BFont's format from the Debian packages
 * culmus and fonts-sil-ezra, and /i with /B/N from bibledit-data's morphhb OSIS books.
 * Usage: java Gen.java OUT_DIR MORPHHB_DIR FONTS_DIR
 */
public class Gen {

    /** MAIN, STEEL, GOLD, SUB, four part colours; then day and night, each PAPER ROW SEL INK
     *  MUTED LINE TAB_BG ACCENT BORDER RESUME LABEL MARK DIB DIB_L, as Ui.setTheme reads them. */
    static final int[] PAL = {
        0x1f2a44, 0x4a6785, 0xd4af37, 0xc9d3e0, 0x2e4a6b, 0x3d6b8f, 0x7a5c99, 0x8a4b2e,
        0xfaf7f0, 0xffffff, 0xfcefc7, 0x1a1a1a, 0x6b6b6b, 0xd8d2c4, 0xe9e3d3, 0xb5481e,
        0xc9a227, 0xfff6dc, 0x8a5a00, 0xffe08a, 0x2c5e8a, 0x5a3e8c,
        0x14161c, 0x1d2029, 0x3a3320, 0xe8e4d8, 0x9a968c, 0x343844, 0x2a2e38, 0xf0a050,
        0xd4af37, 0x262218, 0xe0b050, 0x5a4a10, 0x8ab8e0, 0xb59ae0,
    };

    /** Data.BOOK's 26 books, in order, as morphhb names them. */
    static final String[] BOOKS = ("Gen Exod Lev Num Deut Josh Judg 1Sam 2Sam 1Kgs 2Kgs Isa Jer Ezek"
        + " Hos Joel Amos Obad Jonah Mic Nah Hab Zeph Hag Zech Mal").split(" ");

    /** The letters drawn whole: Ui.pch turns byte WHOLE_AT[k] into U+E000 + that byte, and the
     *  fonts draw WHOLE[k] there. Dagesh and mappiq are both U+05BC. */
    static final String[] WHOLE = {
        "\u05e9\u05c1", "\u05e9\u05c2", "\u05d5\u05bc",
        "\u05d0\u05bc", "\u05d1\u05bc", "\u05d2\u05bc", "\u05d3\u05bc", "\u05d4\u05bc", "\u05d6\u05bc",
        "\u05d8\u05bc", "\u05d9\u05bc", "\u05da\u05bc", "\u05db\u05bc", "\u05dc\u05bc", "\u05de\u05bc",
        "\u05e0\u05bc", "\u05e1\u05bc", "\u05e3\u05bc", "\u05e4\u05bc", "\u05e6\u05bc", "\u05e7\u05bc",
        "\u05e8\u05bc", "\u05e9\u05bc", "\u05ea\u05bc", "\u05e9\u05bc\u05c1", "\u05e9\u05bc\u05c2",
        "\u05e5\u05bc", "\u05df\u05bc", "\u05dd\u05bc",
    };
    static final int[] WHOLE_AT = new int[29];
    static {
        WHOLE_AT[0] = 0x10; WHOLE_AT[1] = 0x12; WHOLE_AT[2] = 0x14;
        for (int k = 3; k < 29; k++) WHOLE_AT[k] = 'A' + k - 3;
    }
    /** Points in the order of Ui.VOWELS, written as bytes 0x15 on. */
    static final String VOWELS = "\u05b4\u05b8\u05b7\u05b5\u05b6\u05bb\u05b0\u05b3\u05b2\u05b1\u05b9";

    static File out;
    /** Draws what a font lacks (the no-break space, the middle dot); Ezra SIL holds both. */
    static Font alt;

    public static void main(String[] a) throws Exception {
        out = new File(a[0]);
        write("pal", palette());
        fonts(new File(a[2]));
        texts(new File(a[1]));
    }

    static void write(String name, byte[] d) throws Exception {
        File f = new File(out, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), d);
    }

    static byte[] palette() {
        byte[] p = new byte[PAL.length * 3];
        for (int i = 0; i < PAL.length; i++) {
            p[3*i] = (byte) (PAL[i] >> 16); p[3*i+1] = (byte) (PAL[i] >> 8); p[3*i+2] = (byte) PAL[i];
        }
        return p;
    }

    // ======= fonts =======

    /** Regular and bold file of each text face, in Ui.FACES order, and the pixel sizes. */
    static final String[][] FACE = {
        {"culmus/NachlieliCLM-Light.otf", "culmus/NachlieliCLM-Bold.otf"},
        {"culmus/FrankRuehlCLM-Medium.ttf", "culmus/FrankRuehlCLM-Bold.ttf"},
        {"culmus/ShofarRegular.ttf", "culmus/ShofarDemi-Bold.ttf"},
        {"culmus/MiriamMonoCLM-Book.ttf", "culmus/MiriamMonoCLM-Bold.ttf"},
        {"ezra/SILEOT.ttf", null},
    };
    static final int[] TEXT_PX = {15, 18, 21, 25, 30}, ORIG_PX = {16, 20, 24}, PIXEL_PX = {12, 14, 16};
    static final String[] PIXEL_TAG = {"3s", "3g", "3l"};

    static void fonts(File dir) throws Exception {
        String ui = uiChars(), tx = textChars();
        alt = load(dir, FACE[4][0]);
        Font simple = load(dir, "culmus/SimpleCLM-Medium.ttf"), simpleB = load(dir, "culmus/SimpleCLM-Bold.ttf");
        write("f/ur", font(simple, 15, true, ui));
        write("f/ub", font(simpleB, 15, true, ui));
        write("f/us", font(simple, 12, true, ui));
        write("f/tt", font(simpleB, 24, true, ui));
        for (int f = 0; f < FACE.length; f++) {
            Font r = load(dir, FACE[f][0]);
            Font b = FACE[f][1] == null ? r.deriveFont(Font.BOLD) : load(dir, FACE[f][1]);
            int[] px = f == 3 ? PIXEL_PX : f == 4 ? ORIG_PX : TEXT_PX;
            for (int s = 0; s < px.length; s++) {
                String tag = f == 3 ? PIXEL_TAG[s] : "" + f + s;
                write("f/" + tag + "r", font(r, px[s], f != 3, tx));
                write("f/" + tag + "b", font(b, px[s], f != 3, tx));
            }
        }
    }

    static Font load(File dir, String name) throws Exception {
        return Font.createFont(Font.TRUETYPE_FONT, new File(dir, name));
    }

    /** Every char of the app's own strings: ASCII, no-break space, middle dot, Hebrew letters. */
    static String uiChars() {
        StringBuilder sb = new StringBuilder();
        for (char c = ' '; c < 0x7f; c++) sb.append(c);
        sb.append('\u00a0').append('\u00b7');
        for (char c = 0x5d0; c <= 0x5ea; c++) sb.append(c);
        return sb.toString();
    }

    /** What Ui.pch and Ui.ch can produce: ASCII, marks, letters and the whole letters. */
    static String textChars() {
        StringBuilder sb = new StringBuilder(uiChars());
        for (char c = 0x591; c <= 0x5af; c++) sb.append(c);
        sb.append(VOWELS).append('\u05bd');
        for (int k = 0; k < WHOLE.length; k++) sb.append((char) (0xe000 + WHOLE_AT[k]));
        return sb.toString();
    }

    static boolean mark(char c) { return c >= 0x591 && c <= 0x5c7; }
    static boolean taam(char c) { return c >= 0x591 && c <= 0x5af; }

    /**
     * One bitmap font in BFont's format. Every glyph is drawn on a common baseline; a mark's
     * cell is its ink, other cells span the advance and any ink past it, with a 1px gutter.
     */
    static byte[] font(Font base, int px, boolean smooth, String chars) throws Exception {
        Font ff = base.deriveFont((float) px), fa = alt.deriveFont((float) px);
        int pad = px * 2, cw = px * 5, chh = px * 5, baseY = px * 3;
        FontRenderContext frc = new FontRenderContext(null, smooth, false);
        TreeMap<Character, int[]> box = new TreeMap<>();   // char -> x0, x1, y0, y1, adv
        TreeMap<Character, BufferedImage> pic = new TreeMap<>();
        for (char c : chars.toCharArray()) {
            String s = c >= 0xe000 ? WHOLE[whole(c)] : String.valueOf(c);
            Font f = s.length() == 1 && !ff.canDisplay(c) ? fa : ff;
            if (f.canDisplayUpTo(s) != -1) continue;
            GlyphVector gv = c >= 0xe000
                ? f.layoutGlyphVector(frc, s.toCharArray(), 0, s.length(), Font.LAYOUT_RIGHT_TO_LEFT)
                : f.createGlyphVector(frc, s);
            int adv = mark(c) ? 0 : (int) Math.round(gv.getGlyphPosition(gv.getNumGlyphs()).getX());
            BufferedImage im = new BufferedImage(cw, chh, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, smooth
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, smooth
                ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setColor(java.awt.Color.WHITE);
            g.drawGlyphVector(gv, pad, baseY);
            g.dispose();
            int x0 = cw, x1 = -1, y0 = chh, y1 = -1;
            for (int y = 0; y < chh; y++)
                for (int x = 0; x < cw; x++)
                    if ((im.getRaster().getSample(x, y, 0)) != 0) {
                        if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y;
                    }
            if (mark(c) && x1 < 0) continue;
            if (!mark(c)) { if (x1 < 0) { x0 = pad; x1 = pad - 1; }
                if (x0 > pad) x0 = pad; if (x1 < pad + adv - 1) x1 = pad + adv - 1; }
            box.put(c, new int[] {x0, x1, y0, y1, adv});
            pic.put(c, im);
        }
        int top = chh, bot = -1, ptop = chh, pbot = -1;
        for (char c : box.keySet()) {
            int[] b = box.get(c);
            if (b[3] < b[2]) continue;
            top = Math.min(top, b[2]); bot = Math.max(bot, b[3]);
            if (!taam(c)) { ptop = Math.min(ptop, b[2]); pbot = Math.max(pbot, b[3]); }
        }
        int h = bot - top + 1, aw = 0;
        for (int[] b : box.values()) aw += b[1] - b[0] + 1 + 2;
        byte[] alpha = new byte[aw * h];
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(h); o.write(baseY - top); o.write(box.size() >> 8); o.write(box.size());
        o.write(aw >> 8); o.write(aw); o.write(pbot - ptop + 1); o.write(baseY - ptop);
        int x = 0;
        for (char c : box.keySet()) {
            int[] b = box.get(c);
            o.write(c >> 8); o.write(c); o.write(x >> 8); o.write(x); o.write(b[4]);
            BufferedImage im = pic.get(c);
            for (int y = top; y <= bot; y++)
                for (int i = b[0]; i <= b[1]; i++)
                    alpha[(y - top) * aw + x + 1 + i - b[0]] = (byte) im.getRaster().getSample(i, y, 0);
            x += b[1] - b[0] + 3;
        }
        o.write(alpha);
        return o.toByteArray();
    }

    static int whole(char c) {
        for (int k = 0; k < WHOLE_AT.length; k++) if (WHOLE_AT[k] == c - 0xe000) return k;
        return -1;
    }

    // ======= texts =======

    static final Pattern VERSE = Pattern.compile("<verse osisID=\"[^.]+\\.(\\d+)\\.(\\d+)\">(.*?)</verse>", Pattern.DOTALL);
    static final Pattern TOKEN = Pattern.compile("<w[^>]*>(.*?)</w>|<seg type=\"([^\"]*)\">([^<]*)</seg>", Pattern.DOTALL);

    /** /i holds each book's chapter count and each chapter's verse count; /B/N its verses. */
    static void texts(File dir) throws Exception {
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        for (int b = 0; b < BOOKS.length; b++) {
            String x = new String(Files.readAllBytes(new File(dir, BOOKS[b] + ".xml").toPath()), StandardCharsets.UTF_8);
            x = x.replaceAll("(?s)<note.*?</note>", "");
            List<List<String>> chs = new ArrayList<>();
            Matcher m = VERSE.matcher(x);
            while (m.find()) {
                int c = Integer.parseInt(m.group(1)), v = Integer.parseInt(m.group(2));
                while (chs.size() < c) chs.add(new ArrayList<>());
                List<String> vs = chs.get(c - 1);
                while (vs.size() < v) vs.add("");
                vs.set(v - 1, verse(m.group(3)));
            }
            idx.write(chs.size());
            for (int c = 0; c < chs.size(); c++) {
                idx.write(chs.get(c).size()); idx.write(0);
                write(b + "/" + c, String.join("\n", chs.get(c)).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        write("i", idx.toByteArray());
    }

    /** One verse's words in the app's byte encoding; a maqaf joins words, sof pasuq ends them. */
    static String verse(String v) {
        StringBuilder sb = new StringBuilder();
        Matcher m = TOKEN.matcher(v);
        while (m.find()) {
            String t = m.group(2);
            if (t == null) { space(sb); word(sb, m.group(1).replaceAll("<[^>]*>", "")); }
            else if (t.equals("x-maqqef")) sb.append('-');
            else if (t.equals("x-sof-pasuq")) sb.append(':');
            else if (t.equals("x-paseq")) { space(sb); sb.append('|'); }
            else if (t.equals("x-pe") || t.equals("x-samekh")) { space(sb); word(sb, m.group(3)); }
        }
        return sb.toString();
    }

    static void space(StringBuilder sb) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') sb.append(' ');
    }

    static void word(StringBuilder sb, String w) {
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (c < 0x5d0 || c > 0x5ea) continue;
            int j = i + 1;
            while (j < w.length() && mark(w.charAt(j))) j++;
            StringBuilder dots = new StringBuilder().append(c);
            for (char d : "\u05bc\u05c1\u05c2".toCharArray()) if (w.substring(i + 1, j).indexOf(d) >= 0) dots.append(d);
            int k0 = -1;
            for (int k = 0; k < WHOLE.length; k++) if (WHOLE[k].contentEquals(dots)) k0 = k;
            sb.append(k0 >= 0 ? (char) WHOLE_AT[k0] : (char) ('a' + c - 0x5d0));
            for (int k = i + 1; k < j; k++) {
                char p = w.charAt(k);
                if (p == 0x5ba) p = 0x5b9;         // holam haser for vav draws as holam
                if (p == 0x5c7) p = 0x5b8;         // qamats qatan as qamats
                int vi = VOWELS.indexOf(p);
                if (vi >= 0) sb.append((char) (0x15 + vi));
                else if (taam(p)) sb.append((char) (0x80 + p - 0x591));
                else if (p == 0x5bd) sb.append((char) 0x9f);
            }
            i = j - 1;
        }
    }
}
