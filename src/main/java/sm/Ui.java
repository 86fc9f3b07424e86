/*
 * Draws and drives the reader's screens on one full-screen canvas: a home list, a per-parsha page,
 * and a reading view for one aliya or haftarah, with menu, goto, bookmark, aliya and settings
 * dialogs drawn on top. paint dispatches on mode, and keyPressed/keyRepeated funnel through
 * handleKey, which maps raw codes with action, gives the key to the first open dialog before the
 * mode handler, then repaints. Opening a unit fills the parallel buf/attr arrays with text read
 * from resource files and records paragraph spans in para; layout wraps these into the lines
 * table, and paintRead draws from topLine, resolving anchorKey and toBottom on the next paint.
 * Preferences, the resume point, the week's done mask and bookmarks live in fields that loadPrefs
 * fills at construction and save writes back to a two-record store.
 */
package sm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class Ui extends Canvas {

    /**
     * ALIYA is indexed by aliya number 0-6, the same index as uA and the done bits in mask.
     */
    static final String[] ALIYA = {"ראשון","שני","שלישי","רביעי","חמישי","ששי","שביעי"};
    static final String[] DAYS = {"יום ראשון","יום שני","יום שלישי","יום רביעי","יום חמישי","יום שישי","שבת"};
    /**
     * FACES follows face indices, so PIXEL and ORIG must point at matching entries; SIZES follows
     * size 0-4, matching setSize's upper bound of 4.
     */
    static final String[] FACES = {"אריאל","דוד","גישה","פיקסלים","מקורי"};
    static final String[] SIZES = {"קטן","בינוני","גדול","גדול מאוד","ענק"};
    /**
     * Row count of the settings dialog; it must equal the cases of setItem (0 to 5 plus the
     * default 6) and the branches of keySettings.
     */
    static final int SET_N = 7;
    /**
     * FACE_N bounds face in setFace cycling and in loadPrefs; PIXEL selects the separate font tags
     * in setTextFont, and ORIG is the default face.
     */
    static final int FACE_N = 5, PIXEL = 3, ORIG = 4;
    static final int SCROLL_LINES = 3;  // lines per down press
    /**
     * Two non-repeat DOWN presses closer than this many milliseconds become one full-screen jump
     * in keyRead.
     */
    static final int DOUBLE_MS = 450;
    /**
     * Capacity of the bookmark arrays; addBookmark drops the oldest entry when full, and loadPrefs
     * stops reading at this count.
     */
    static final int MAX_BOOKMARKS = 30;
    /**
     * Non-breaking space that pads tag chips; layout only breaks at ' ', so a tag and its padding
     * stay on one line as a single word.
     */
    static final char NB = '\u00A0';

    /**
     * Fixed brand colors from palette slots 0-3, plus four part colors from slots 4-7 used for
     * book bands and row stripes.
     */
    int MAIN, STEEL, GOLD, SUB;
    int[] PART_COL = new int[4];
    /**
     * 36 RGB colors from the /pal resource; slots 8-21 are the day theme and 22-35 the night
     * theme, copied by setTheme.
     */
    int[] pal = new int[36];
    /**
     * Record store name for prefs and bookmarks; loadPalette replaces it with any bytes that
     * follow the palette data.
     */
    String rmsName = "shnayim";
    static final int WHITE = 0xffffff;

    /**
     * Theme colors, all reassigned together by setTheme from one 14-slot palette block.
     */
    int PAPER, ROW, SEL, INK, MUTED, LINE, TAB_BG, ACCENT, BORDER, RESUME, LABEL, MARK, DIB, DIB_L;
    boolean night;

    static final int HOME = 0, READ = 1, PAGE = 2;
    static final int MARGIN = 8;
    /**
     * back is the mode toHome returns to: PAGE when a unit was opened from a parsha page,
     * otherwise HOME.
     */
    int mode = HOME, back;
    /**
     * Dialog flags; handleKey gives keys to the first open one in the order marks, settings,
     * aliyot, menu, goto, while paintOverlays draws only one, checking menu first.
     */
    boolean menuOpen, gotoOpen, marksOpen, aliyaOpen, setOpen;
    /**
     * Full-screen reading hides the top bar and tab strip, and the soft-key bar is then drawn only
     * while a dialog is open.
     */
    boolean full;
    int menuSel, setSel, aliyaSel;

    int W, H;
    /**
     * uR, uB, uS and fTitle are interface fonts loaded once in the constructor; gR and gB are the
     * text fonts replaced by setTextFont when face or size changes.
     */
    BFont uR, uB, uS, fTitle, gR, gB;

    int face = ORIG;
    int size = 1;
    /**
     * minhag 1 picks the _S haftarah tables and 0 the _A tables; dia is passed to Cal when the
     * week is computed.
     */
    int minhag;
    /**
     * rashi includes commentary paragraphs in loaded aliyot and taamim keeps bytes 0x80 and above
     * in pointed text; both are applied at load time, so changing either needs a reload.
     */
    boolean dia, rashi, taamim = true;

    /**
     * Home list entries: values 0 and up are parsha indices, -1 to -5 are book bands, BAND_WEEK
     * and BAND_JOINED are the other bands, and values from 1000 are the fixed action rows.
     */
    int[] rows = new int[100];
    int rowCount, homeSel, homeTop, homeVis;
    boolean homeInit;
    /**
     * The seven aliya rows use ROW_AL to ROW_AL+6; drawRow's week test covers the whole span up to
     * ROW_HAFT.
     */
    static final int ROW_RESUME = 1000, ROW_AL = 1001, ROW_HAFT = 1010, ROW_MARKS = 1011, ROW_SET = 1012;
    static final int BAND_WEEK = -7, BAND_JOINED = -6;

    /**
     * idx is the /i index: per book, a chapter-count byte followed by two bytes per chapter, the
     * first of which is that chapter's verse count. chAt[b] is the offset just past book b's count
     * byte, and stays 0 for books the file does not reach.
     */
    byte[] idx;
    int[] chAt = new int[26];

    /**
     * The current week from Cal: its Shabbat, parsha index, special-Shabbat index and weekday, the
     * first three -1 when there is none. Bits 0-6 of mask mark aliyot done and bit 7 (128) the
     * haftarah.
     */
    int weekS = -1, weekP = -1, weekSpecial = -1, weekday, mask;
    /**
     * The week that mask belongs to; computeWeek clears mask when the current week differs, and
     * both values are saved, so marks survive a restart within the same week.
     */
    int trackS = -1, trackP = -1;
    /**
     * Resume point: lastKind is -1 for none, 0 for an aliya and 1 for a haftarah; lastKey is the
     * key of the top visible paragraph.
     */
    int lastKind = -1, lastP, lastA, lastH, lastHK = -1, lastKey;

    int pageP, pageSel, pageTop;

    /**
     * The unit on screen: uKind 0 with parsha uP and aliya uA, or 1 with haftarah uH and special
     * index uHK (-1 when none). uBook is the book used for verse counts and the range line.
     */
    int uKind, uP, uA, uH, uHK = -1, uBook;
    boolean uWeekH;

    /**
     * Text of the open unit with one attribute byte per char; only the first len entries are used,
     * and ensure grows both arrays together.
     */
    char[] buf = new char[4096];
    byte[] attr = new byte[4096];
    int len;
    static final byte A_TEXT = 0, A_LABEL = 1, A_DIB = 2, A_HEAD = 3, A_TAG = 4, A_TARG = 5;

    /**
     * Paragraph kinds; each fits in the low 8 bits of a line's flags.
     */
    static final int P_HEAD = 0, P_VERSE = 1, P_AGAIN = 2, P_TARG = 3, P_RASHI = 4, P_RASHI2 = 5, P_HVERSE = 6;
    /**
     * Four ints per paragraph: start and end offsets in buf, kind, and key. Keys pack
     * chapter<<8|verse, with the book also in bits 16 and up for haftarah paragraphs.
     */
    int[] para = new int[400];
    int paraN;

    /**
     * Four ints per laid-out line: start, end, flags and y from the top of the text. Flags hold
     * the kind in bits 0-7, bit 8 on a paragraph's first line, and the paragraph index from bit 9.
     */
    int[] lines = new int[800];
    /**
     * laidW is the width the lines table was built for; -1 forces layout to run again.
     */
    int lineN, lineH, lineAsc, laidW = -1;
    int topLine;
    boolean toBottom;
    /**
     * A key to scroll to on the next paintRead, -1 for none; set after changes that rebuild the
     * text so the reader stays at the same verse.
     */
    int anchorKey = -1;

    /**
     * Time of the last single DOWN press and the top line it started from; lastDownTop is -1 when
     * no double press is pending.
     */
    int lastDownTime, lastDownTop = -1;

    /**
     * Goto dialog state: typed chapter and verse values with their digit counts (0 meaning empty),
     * and gotoField 0 for chapter, 1 for verse.
     */
    int gotoC, gotoCLen, gotoV, gotoVLen, gotoField;

    /**
     * Bookmarks as parallel parsha, chapter and verse arrays, newest at index 0.
     */
    int[] bmP = new int[MAX_BOOKMARKS], bmC = new int[MAX_BOOKMARKS], bmV = new int[MAX_BOOKMARKS];
    int bmN, bmSel, bmTop;

    /**
     * Menu entries for the open unit; openMenu fills at most nine, so every entry gets a digit
     * shortcut.
     */
    int[] menuItems = new int[12];
    int menuN;
    static final int M_RASHI = 0, M_ALIYA = 1, M_GOTO = 2, M_MARKS = 3, M_DONE = 4, M_FULL = 5, M_SET = 6, M_HOME = 7, M_EXIT = 8;

    // key actions
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, SOFT_L = 6, SOFT_R = 7, NONE = 0;

    /**
     * Pointing chars for bytes 0x15 to 0x1f, one per byte in order; pch indexes it with b - 0x15.
     */
    static final String VOWELS = "\u05b4\u05b8\u05b7\u05b5\u05b6\u05bb\u05b0\u05b3\u05b2\u05b1\u05b9";
    /**
     * Letters and their numeric values in the same order; hebNum walks both from the end.
     */
    static final String LETTERS = "אבגדהוזחטיכלמנסעפצקרשת";
    static final int[] VALUES = {1,2,3,4,5,6,7,8,9,10,20,30,40,50,60,70,80,90,100,200,300,400};

    Shnayim app;
    /**
     * Output of lineOfFile; static and overwritten on each call, so a caller must use it before
     * calling again.
     */
    static int lineStart, lineEnd;
    boolean rashiShown;
    /**
     * Ascent and line height for verse lines while taamim is on; layout takes them from the fonts'
     * ascent/h metrics rather than pasc/ph.
     */
    int taamAsc, taamH;

    /**
     * Order matters: the palette loads first because it may rename the record store, loadPrefs
     * then sets night, face, size and dia, and only after that are the theme, text fonts and week
     * computed. computeWeek runs after the saved trackS/trackP are loaded, so the saved mask is
     * kept when the week is unchanged.
     */
    Ui(Shnayim a) {
        app = a;
        setFullScreenMode(true);
        loadPalette();
        idx = read("/i");
        // An empty index leaves the loop below idle, so every chAt stays 0 and chapters reports 0.
        if (idx == null) idx = new byte[0];
        int p = 0;
        // Walks the per-book blocks: if idx[0] is 50, book 0 gets chAt 1 and the next count byte
        // is at 1 + 2*50 = 101.
        for (int b = 0; b < 26 && p < idx.length; b++) {
            chAt[b] = p + 1;
            p += 1 + 2 * (idx[p] & 0xff);
        }
        loadPrefs();
        setTheme(night);
        uR = font("ur", 6);
        uB = font("ub", 4);
        uS = font("us", 4);
        fTitle = font("tt", 2);
        setTextFont();
        computeWeek();
        buildRows();
    }

    /**
     * Needs at least 108 bytes, 3 per color; with a shorter or absent file every color stays 0 and
     * rmsName keeps its default. Each byte after the colors becomes one char of the store name.
     */
    void loadPalette() {
        byte[] p = read("/pal");
        if (p != null && p.length >= 108) {
            for (int i = 0; i < 36; i++)
                pal[i] = ((p[3*i] & 0xff) << 16) | ((p[3*i+1] & 0xff) << 8) | (p[3*i+2] & 0xff);
            if (p.length > 108) {
                StringBuffer nm = new StringBuffer();
                for (int i = 108; i < p.length; i++) nm.append((char) p[i]);
                rmsName = nm.toString();
            }
        }
        MAIN = pal[0]; STEEL = pal[1]; GOLD = pal[2]; SUB = pal[3];
        for (int i = 0; i < 4; i++) PART_COL[i] = pal[4 + i];
    }

    /**
     * Offset 8 or 22 picks the day or night block; 22 + 14 ends exactly at the 36 palette slots.
     */
    void setTheme(boolean night) {
        this.night = night;
        int o = night ? 22 : 8;
        PAPER = pal[o]; ROW = pal[o+1]; SEL = pal[o+2]; INK = pal[o+3]; MUTED = pal[o+4];
        LINE = pal[o+5]; TAB_BG = pal[o+6]; ACCENT = pal[o+7]; BORDER = pal[o+8];
        RESUME = pal[o+9]; LABEL = pal[o+10]; MARK = pal[o+11]; DIB = pal[o+12]; DIB_L = pal[o+13];
    }

    /**
     * weekday is Cal.today() reduced to 0-6 and is read later by todayAliya; the parsha and
     * special index are only looked up when Cal reports a week.
     */
    void computeWeek() {
        weekday = Cal.today() % 7;
        weekS = Cal.weekShabbat(dia);
        weekP = -1; weekSpecial = -1;
        if (weekS >= 0) {
            weekP = Cal.parshaIndex(Cal.reading(weekS, dia));
            weekSpecial = Cal.special(weekS, dia);
        }
        // A different Shabbat or parsha starts a fresh done mask; the same week keeps the loaded
        // one.
        if (weekS != trackS || weekP != trackP) { trackS = weekS; trackP = weekP; mask = 0; }
    }

    // Plain concatenation helpers.
    static String cat(String a, String b) {
        StringBuffer sb = new StringBuffer(a);
        sb.append(b);
        return sb.toString();
    }

    static String cat3(String a, String b, String c) {
        StringBuffer sb = new StringBuffer(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    /**
     * Reads a whole resource into memory in 1 KB chunks; an absent resource or any exception gives
     * null, which callers turn into an empty array or treat as absent.
     */
    byte[] read(String n) {
        try {
            InputStream s = getClass().getResourceAsStream(n);
            if (s == null) return null;
            ByteArrayOutputStream o = new ByteArrayOutputStream(4096);
            byte[] b = new byte[1024]; int n2;
            while ((n2 = s.read(b)) > 0) o.write(b, 0, n2);
            s.close();
            return o.toByteArray();
        } catch (Exception e) { return null; }
    }

    /**
     * Builds /book/chapterIndex with chapters numbered from 0, plus an optional one-letter suffix:
     * book 2, chapter 5, kind 'o' gives /2/4o, and kind 0 adds nothing.
     */
    static String path(int book, int ch, char kind) {
        StringBuffer sb = new StringBuffer();
        sb.append('/');
        sb.append(book);
        sb.append('/');
        sb.append(ch - 1);
        if (kind != 0) sb.append(kind);
        return sb.toString();
    }

    BFont font(String n, int tintSlots) {
        return new BFont(read(cat("/f/", n)), tintSlots);
    }

    /**
     * The pixel face uses tags 3s, 3g or 3l by size, with sizes 2-4 all giving 3l. Other faces use
     * the face digit then the size digit, except that ORIG caps size at 2: face 0 size 3 gives 03,
     * face 4 size 4 gives 42. The r and b suffixes then pick regular and bold.
     */
    void setTextFont() {
        String tag;
        if (face == PIXEL) tag = size == 0 ? "3s" : size == 1 ? "3g" : "3l";
        else tag = "" + face + (face >= PIXEL && size > 2 ? 2 : size);
        // Drops the old font references before loading the new pair, so the previous fonts are
        // unreferenced while the new ones are read.
        gR = gB = null;
        gR = font(cat(tag, "r"), 4);
        gB = font(cat(tag, "b"), 4);
        // New glyph widths invalidate the current line breaks.
        laidW = -1;
    }

    static boolean vowelByte(int b) { return b >= 0x15 && b <= 0x1f; }

    /**
     * Maps one byte of pointed text to a char: 0x80-0x9e go to U+0591 onward (0x85 gives U+0596),
     * 0x9f and above all give U+05BD, 0x15-0x1f are points from VOWELS, 0x10, 0x12, 0x14 and A-Z
     * go to the private-use area at U+E000 + b, and the rest fall through to ch.
     */
    static char pch(int b) {
        if (b >= 0x80) return b < 0x9f ? (char)(0x0591 + b - 0x80) : 0x05BD;
        if (vowelByte(b)) return VOWELS.charAt(b - 0x15);
        if (b == 0x10 || b == 0x12 || b == 0x14 || (b >= 'A' && b <= 'Z'))
            return (char)(0xE000 + b);
        return ch(b);
    }

    /**
     * Bytes a to { map onto U+05D0-U+05EA in order, and < and > become parentheses; other bytes
     * keep their value.
     */
    static char ch(int b) {
        if (b >= 'a' && b <= '{') return (char) (0x5d0 + (b - 'a'));
        if (b == '<') return '('; if (b == '>') return ')';
        return (char) b;
    }

    /**
     * Keeps 30 bits so the value stays a positive int; keyRead only compares differences of it.
     */
    static int now() { return (int) (System.currentTimeMillis() & 0x3fffffff); }

    /**
     * Both return 0 when the offset falls outside idx, for example when the index is empty.
     */
    int chapters(int b) { int p = chAt[b] - 1; return p >= 0 && p < idx.length ? idx[p] & 0xff : 0; }
    int verses(int b, int c) { int p = chAt[b] + 2*(c-1); return p >= 0 && p < idx.length ? idx[p] & 0xff : 0; }

    /**
     * PARSHA_AT packs the book in the high 16 bits and the start key in the low 16.
     */
    static int book(int p) { return Data.PARSHA_AT[p] >> 16; }
    static int startKey(int p) { return Data.PARSHA_AT[p] & 0xffff; }
    static int aliyaStart(int p, int a) { return Data.ALIYA[p*7 + a]; }
    /**
     * End key of aliya a: the parsha end for the last one, else one verse before the next aliya's
     * start. When the next start is verse 1, the end is the last verse of the previous chapter:
     * next start 5:1 gives 4:N with N from verses(book, 4), while next start 5:10 gives 5:9.
     */
    int aliyaEnd(int p, int a) {
        if (a == 6) return Data.PARSHA_END[p];
        int s = aliyaStart(p, a+1), c = s >> 8;
        return (s & 0xff) > 1 ? s - 1 : ((c - 1) << 8) | verses(book(p), c - 1);
    }
    /**
     * Returns the last aliya whose start is at or before key, counting from 0; a key before aliya
     * 1's start yields 0.
     */
    int aliyaOf(int p, int key) { int a = 0; while (a < 6 && aliyaStart(p, a+1) <= key) a++; return a; }

    /**
     * Greedy conversion from the largest value down, with 15 and 16 spelled as special pairs
     * whenever they remain: 118 gives 100, 10 and 8; 115 gives 100 and then the 15 pair; 0 gives
     * an empty string.
     */
    static String hebNum(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = VALUES.length - 1; i >= 0 && n > 0;) {
            if (n == 15) { sb.append("טו"); n = 0; }
            else if (n == 16) { sb.append("טז"); n = 0; }
            else if (n >= VALUES[i]) { sb.append(LETTERS.charAt(i)); n -= VALUES[i]; }
            else i--;
        }
        return sb.toString();
    }

    /**
     * Formats a key as chapter, verse in Hebrew numerals; book bits above 16 would join the
     * chapter, so paintRead masks haftarah keys to 16 bits first.
     */
    static String cv(int k) { StringBuffer sb = new StringBuffer(hebNum(k >> 8)); sb.append(", "); sb.append(hebNum(k & 0xff)); return sb.toString(); }

    /**
     * Shows only the end verse when both keys share a chapter: 3:1 to 3:16 gives the book, 3:1,
     * then just 16 after the dash; equal keys give a single reference.
     */
    static String range(int b, int a, int e) {
        StringBuffer sb = new StringBuffer(Data.BOOK[b]);
        sb.append(' ');
        sb.append(cv(a));
        if (e != a) { sb.append(" - "); sb.append((e >> 8) == (a >> 8) ? hebNum(e & 0xff) : cv(e)); }
        return sb.toString();
    }

    /**
     * The week's parsha uses the special-Shabbat table when the week has one, otherwise the
     * per-parsha table, each in its _S or _A form by minhag.
     */
    int haftOf(int p) {
        if (p == weekP && weekSpecial >= 0) return minhag == 1 ? Data.SPECIAL_S[weekSpecial] : Data.SPECIAL_A[weekSpecial];
        return minhag == 1 ? Data.HAFT_S[p] : Data.HAFT_A[p];
    }

    /**
     * HAFT_AT[h] is the offset of a record in HAFT: a segment count, then per segment a start
     * packing book<<16|key and an end key. The range shows the first segment only and appends '
     * ...' when there are more.
     */
    static String haftRange(int h) {
        int p = Data.HAFT_AT[h], n = Data.HAFT[p], a = Data.HAFT[p+1], last = Data.HAFT[p+2];
        String s = range(a >> 16, a & 0xffff, last);
        return n > 1 ? cat(s, " ...") : s;
    }

    /**
     * Book name and start chapter of the first segment, read from bits 8-15 of its start.
     */
    static String haftBook(int h) {
        int a = Data.HAFT[Data.HAFT_AT[h]+1];
        StringBuffer sb = new StringBuffer(Data.BOOK[a >> 16]);
        sb.append(' ');
        sb.append(hebNum((a >> 8) & 0xff));
        return sb.toString();
    }

    static boolean digit(char c) { return c >= '0' && c <= '9'; }

    /**
     * Paired brackets swap because rtl places glyphs from the right; unswapped they would face the
     * wrong way.
     */
    static char mirror(char c) {
        if (c == '(') return ')'; if (c == ')') return '(';
        if (c == '[') return ']'; if (c == ']') return '[';
        return c;
    }

    static int charsW(BFont f, char[] t, int a, int b) {
        int w = 0;
        for (int i = a; i < b; i++) w += f.w(t[i]);
        return w;
    }

    /**
     * Draws chars a to b-1 leftward from right and returns the new left edge. A run of marks
     * attaches to the last base glyph (px, pw), drawing marks outside U+0591-U+05AF before those
     * inside it; r carries stacking state and is reset per base glyph with its rise. A digit run,
     * including a '.' or '/' between digits, is placed as one left-to-right block so 12/3 reads in
     * order; other chars are mirrored and drawn right to left.
     */
    static int rtl(Graphics g, BFont f, int col, char[] t, int a, int b, int right, int y) {
        int x = right, px = x, pw = 0;
        int[] r = new int[2]; r[0] = -1000;
        for (int i = a; i < b;) {
            char c = t[i];
            if (BFont.isMark(c)) {
                int j = i; while (j < b && BFont.isMark(t[j])) j++;
                for (int k = i; k < j; k++) if (t[k] < 0x591 || t[k] > 0x5AF) f.drawMark(g, t[k], px, pw, y, col, r);
                for (int k = i; k < j; k++) if (t[k] >= 0x591 && t[k] <= 0x5AF) f.drawMark(g, t[k], px, pw, y, col, r);
                i = j;
            } else if (digit(c)) {
                int j = i;
                for (;;) {
                    while (j < b && digit(t[j])) j++;
                    // A dot or slash continues the number only when a digit follows it, so a
                    // trailing period stays outside the block.
                    if ((j < b && (t[j] == '.' || t[j] == '/')) && j + 1 < b && digit(t[j+1])) { j++; continue; }
                    break;
                }
                // The block's left edge is found from its total width first, then its chars are
                // drawn forward from there.
                int ax = x - charsW(f, t, i, j); x = ax;
                for (int k = i; k < j; k++) { f.draw(g, t[k], ax, y, col); ax += f.w(t[k]); }
                i = j;
            } else {
                char m = mirror(c); int w = f.w(m); x -= w;
                f.draw(g, m, x, y, col); px = x; pw = w; r[0] = -1000; r[1] = f.rise(m);
                i++;
            }
        }
        return x;
    }

    static int textW(BFont f, String s) { char[] a = s.toCharArray(); return charsW(f, a, 0, a.length); }
    /**
     * Converts the alignment to a right edge for rtl: RIGHT uses x as is, HCENTER adds half the
     * width, and anything else treats x as the left edge.
     */
    static void text(Graphics g, BFont f, int col, String s, int x, int y, int a) {
        char[] t = s.toCharArray(); int w = charsW(f, t, 0, t.length);
        int rx = (a & Graphics.RIGHT) != 0 ? x : (a & Graphics.HCENTER) != 0 ? x + w/2 : x + w;
        rtl(g, f, col, t, 0, t.length, rx, y);
    }

    /**
     * Shortens s until it plus '..' fits w, then backs up to the last space when that space lies
     * past half the kept length, so a word is not cut mid-way; at least one char is kept even when
     * nothing fits.
     */
    static String fit(BFont f, String s, int w) {
        if (textW(f, s) <= w) return s;
        String dots = ".."; int dw = textW(f, dots), e = s.length();
        while (e > 1 && textW(f, s.substring(0, e)) + dw > w) e--;
        int sp = s.lastIndexOf(' ', e); if (sp > e/2) e = sp;
        return cat(s.substring(0, e).trim(), dots);
    }

    /**
     * Top y that vertically centers font f in a band of height h.
     */
    static int mid(BFont f, int top, int h) { return top + (h - f.h)/2; }
    int barH() { return uR.h + 9; }
    int rowH() { return uR.h + 10; }

    // rounded label chip ending at right
    int chip(Graphics g, String s, int right, int top, int h, int bg, int col) {
        // Returns the chip's width so a caller can place further items left of it.
        int w = textW(uS, s) + 8;
        g.setColor(bg); g.fillRoundRect(right - w, top + (h - uS.h - 4)/2, w, uS.h + 4, 5, 5);
        text(g, uS, col, s, right - 4, mid(uS, top, h), Graphics.RIGHT); return w;
    }
    /**
     * Two-pixel-thick check mark whose short stroke starts at (x, y).
     */
    void check(Graphics g, int x, int y, int col) {
        g.setColor(col);
        for (int t = 0; t < 2; t++) { g.drawLine(x, y+t, x+2, y+2+t); g.drawLine(x+2, y+2+t, x+7, y-3+t); }
    }

    // ======= prefs =======
    static int getInt(byte[] b, int o) { return ((b[o]&0xff)<<24) | ((b[o+1]&0xff)<<16) | ((b[o+2]&0xff)<<8) | (b[o+3]&0xff); }
    /**
     * Big-endian, the inverse of getInt; used for lastKey and trackS, which do not fit in a byte.
     */
    static void putInt(byte[] b, int o, int v) { b[o]=(byte)(v>>24); b[o+1]=(byte)(v>>16); b[o+2]=(byte)(v>>8); b[o+3]=(byte)v; }

    /**
     * Record 1 holds settings and resume state: bytes 0-5 size, face, night, minhag, dia, rashi;
     * 6-10 lastKind, lastP, lastA, lastH, lastHK; 11-14 lastKey; 15-18 trackS; 19 trackP; 20 mask;
     * 21 taamim. A 21-byte record keeps taamim at its default. Record 2 holds three bytes per
     * bookmark.
     */
    void loadPrefs() {
        try {
            RecordStore rs = RecordStore.openRecordStore(rmsName, true);
            if (rs.getNumRecords() > 0) {
                byte[] r = rs.getRecord(1);
                if (r.length >= 21) {
                    size = r[0]; face = r[1]; night = r[2] != 0; minhag = r[3]; dia = r[4] != 0; rashi = r[5] != 0;
                    lastKind = r[6]; lastP = r[7]; lastA = r[8]; lastH = r[9]; lastHK = r[10];
                    lastKey = getInt(r, 11); trackS = getInt(r, 15); trackP = r[19]; mask = r[20] & 0xff;
                    if (r.length >= 22) taamim = r[21] != 0;
                }
            }
            if (rs.getNumRecords() > 1) {
                byte[] r = rs.getRecord(2);
                bmN = 0;
                for (int p = 0; p + 2 < r.length && bmN < MAX_BOOKMARKS; p += 3) {
                    // Parsha bytes are read signed, so entries outside 0 to PARSHA.length-1,
                    // including bytes of 128 or more, are skipped.
                    if (r[p] < 0 || r[p] >= Data.PARSHA.length) continue;
                    bmP[bmN] = r[p]; bmC[bmN] = r[p+1] & 0xff; bmV[bmN] = r[p+2] & 0xff; bmN++;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        if (size < 0 || size > 4) size = 1;
        if (face < 0 || face >= FACE_N) face = ORIG;
        if (minhag < 0 || minhag > 1) minhag = 0;
        // An out-of-range resume state clears it, which hides the resume row; lastHK is only
        // checked against its upper bound, so -1 passes.
        if (lastKind < -1 || lastKind > 1 || lastP < 0 || lastP >= Data.PARSHA.length ||
            lastA < 0 || lastA > 6 || lastH < 0 || lastH >= Data.HAFT_AT.length ||
            lastHK >= Data.SPECIAL.length) lastKind = -1;
    }

    /**
     * Refreshes the resume point first when reading, then writes both records. Record IDs in a new
     * store start at 1, so adding them in order makes settings record 1 and bookmarks record 2; an
     * empty bookmark list is written as a zero-length record. Errors are ignored.
     */
    void save() {
        if (mode == READ) remember();
        byte[] r = new byte[22];
        r[0] = (byte) size; r[1] = (byte) face; r[2] = (byte) (night ? 1 : 0);
        r[3] = (byte) minhag; r[4] = (byte) (dia ? 1 : 0); r[5] = (byte) (rashi ? 1 : 0);
        r[6] = (byte) lastKind; r[7] = (byte) lastP; r[8] = (byte) lastA; r[9] = (byte) lastH; r[10] = (byte) lastHK;
        putInt(r, 11, lastKey); putInt(r, 15, trackS); r[19] = (byte) trackP; r[20] = (byte) mask;
        r[21] = (byte) (taamim ? 1 : 0);
        byte[] bm = new byte[bmN * 3];
        for (int i = 0; i < bmN; i++) { bm[3*i] = (byte) bmP[i]; bm[3*i+1] = (byte) bmC[i]; bm[3*i+2] = (byte) bmV[i]; }
        try {
            RecordStore rs = RecordStore.openRecordStore(rmsName, true);
            if (rs.getNumRecords() > 0) rs.setRecord(1, r, 0, r.length);
            else rs.addRecord(r, 0, r.length);
            if (rs.getNumRecords() > 1) rs.setRecord(2, bm, 0, bm.length);
            else rs.addRecord(bm, 0, bm.length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * lastKey is the key of the paragraph at the top line, so resuming lands on that verse; for a
     * haftarah it includes the book bits.
     */
    void remember() {
        lastKind = uKind; lastP = uP; lastA = uA; lastH = uH; lastHK = uHK;
        lastKey = topKey();
    }

    // ======= home =======
    void buildRows() {
        // Keep the selection on the same row after rebuilding.
        final int prevRow = (rowCount > 0 && homeSel < rowCount) ? rows[homeSel] : -100;
        // Rows in order: the resume row if a resume point exists, the week band with seven aliya
        // rows and the haftarah when a week is known, bookmarks, settings, a band per book
        // followed by its parshiot among 0-53, then the joined band with each parsha from 54 on.
        int n = 0;
        if (lastKind >= 0) rows[n++] = ROW_RESUME;
        if (weekP >= 0) {
            rows[n++] = BAND_WEEK;
            for (int i = 0; i < 7; i++) rows[n++] = ROW_AL + i;
            rows[n++] = ROW_HAFT;
        }
        rows[n++] = ROW_MARKS;
        rows[n++] = ROW_SET;
        // One band per book with its parshiot, then the joined parshiot.
        for (int g = 0; g < 5; g++) {
            rows[n++] = -1 - g;
            for (int p = 0; p < 54; p++) if (book(p) == g) rows[n++] = p;
        }
        rows[n++] = BAND_JOINED;
        for (int p = 54; p < Data.PARSHA.length; p++) rows[n++] = p;
        rowCount = n;
        // Resets an out-of-range selection, then moves it to the row that was selected before,
        // which may now sit at another index.
        if (homeSel >= n) homeSel = 0;
        for (int i = 0; i < n; i++) if (rows[i] == prevRow) homeSel = i;
        // Only the first build jumps to today's aliya; later rebuilds keep the user's selection.
        if (homeInit) return;
        homeInit = true;
        for (int i = 0; i < n; i++) if (weekP >= 0 && rows[i] == ROW_AL + todayAliya()) homeSel = i;
    }

    int headerH() { return fTitle.h + uS.h + 40; }
    /**
     * Weekday 0-6 is used directly as the aliya index, so day 0 selects the first aliya.
     */
    int todayAliya() { return weekday; }
    /**
     * Counts bits 0-6 only, so the haftarah bit 128 is not part of the x/7 figure.
     */
    int doneCount() { int n = 0; for (int d = 0; d < 7; d++) if ((mask & (1 << d)) != 0) n++; return n; }

    /**
     * Paints the header with seven aliya bars, the list scrolled so homeSel is visible, the soft
     * bar, then any open dialog on top.
     */
    void paintHome(Graphics g) {
        g.setColor(PAPER); g.fillRect(0, 0, W, H);
        int h = headerH();
        g.setColor(MAIN); g.fillRect(0, 0, W, h);
        text(g, fTitle, GOLD, "שניים מקרא", W/2, 6, Graphics.HCENTER);
        text(g, uS, SUB, "ואחד תרגום", W/2, 10 + fTitle.h, Graphics.HCENTER);

        // seven bars, one per aliya; done ones in gold
        int baseY = h - 5, w = 9, step = 5, span = 7 * w + 6 * step;
        // Bar heights form an arch that peaks at the middle aliya.
        int[] tn = {9, 12, 15, 18, 15, 12, 9};
        for (int d = 0; d < 7; d++) {
            // Centers the seven bars with aliya 0 at the right: with W 240, span is 93, so bar 0
            // starts at 157 and bar 6 at 73.
            int x = (W + span)/2 - (d + 1) * w - d * step;
            boolean done = weekP >= 0 && (mask & (1 << d)) != 0;
            g.setColor(done ? GOLD : PART_COL[d % 2 == 0 ? 1 : 2]);
            g.fillRect(x, baseY - 2 - tn[d], w, tn[d]);
            if (weekP >= 0 && d == todayAliya()) { g.setColor(SUB); g.fillRect(x + w/2 - 1, baseY - 6 - tn[d], 3, 2); }
        }
        g.setColor(GOLD); g.fillRect(6, baseY, W - 12, 2);

        // list
        int top = h, bottom = H - barH(), rh = rowH();
        // Scrolls the window only as far as needed to keep homeSel in view.
        int vis = (bottom - top) / rh; if (vis < 1) vis = 1;
        if (homeSel < homeTop) homeTop = homeSel;
        if (homeSel >= homeTop + vis) homeTop = homeSel - vis + 1;
        // When the selection sits at the top directly below a band, the band is pulled into view
        // too.
        if (homeTop > 0 && homeSel == homeTop && rows[homeTop - 1] < 0) homeTop--;
        // Clips to the list area so a partly shown last row cannot overlap the soft bar.
        g.setClip(0, top, W, bottom - top);
        int y = top, shown = 0;
        homeVis = vis;
        for (int i = homeTop; i < rowCount && y < bottom; i++, y += rh) {
            if (rows[i] >= 0) shown++;
            // Numbers only selectable rows, and only the first nine inside the fully visible
            // window; pickDigit counts rows the same way, so a digit selects the row showing that
            // number.
            int nb = rows[i] >= 0 && shown <= 9 && i < homeTop + vis ? shown : 0;
            drawRow(g, rows[i], i == homeSel, weekP, y, rh, nb);
        }
        g.setClip(0, 0, W, H);
        softBar(g, "פתח", "יציאה", null);
        paintOverlays(g);
    }

    String count(int n, String word) {
        StringBuffer sb = new StringBuffer();
        sb.append(n);
        sb.append(' ');
        sb.append(word);
        return sb.toString();
    }

    /**
     * Draws one list row; cur is the parsha whose aliyot and haftarah are shown (weekP on home,
     * pageP on a parsha page), and num > 0 adds a digit prefix. Negative rows are bands with a
     * title on the right and a count on the left.
     */
    void drawRow(Graphics g, int r, boolean sel, int cur, int y, int h, int num) {
        int by = mid(uR, y, h), sy = mid(uS, y, h);
        if (r < 0) {
            // Book bands cycle through part colors 0-2 by book index modulo 3; the joined band
            // uses part color 3.
            g.setColor(r == BAND_WEEK ? MAIN : r == BAND_JOINED ? PART_COL[3] : PART_COL[(-1 - r) % 3]);
            g.fillRect(0, y, W, h);
            g.setColor(GOLD); g.fillRect(0, y + h - 1, W, 1);
            if (sel) { g.drawRect(1, y+1, W-3, h-3); g.drawRect(2, y+2, W-5, h-5); }
            String t, s;
            if (r == BAND_WEEK) { t = cat("פרשת השבוע: ", Data.PARSHA[weekP]);
                StringBuffer sb = new StringBuffer(); sb.append(doneCount()); sb.append("/7"); s = sb.toString(); }
            else if (r == BAND_JOINED) { t = "פרשיות מחוברות"; s = count(Data.PARSHA.length - 54, "פרשיות"); }
            else { int b = -1 - r, n = 0; for (int i = 0; i < 54; i++) if (book(i) == b) n++;
                // The count covers parshiot 0-53 in that book, the same rows buildRows puts under
                // the band.
                t = cat("ספר ", Data.BOOK[b]); s = count(n, "פרשיות"); }
            int sw = textW(uS, s);
            text(g, uB, r == BAND_WEEK ? GOLD : WHITE, fit(uB, t, W - 26 - sw), W - 10, by, Graphics.RIGHT);
            text(g, uS, SUB, s, 8, sy, Graphics.LEFT);
            return;
        }
        // res marks the action rows, drawn on the resume background with a gold stripe; wk covers
        // the week aliya and haftarah rows.
        boolean res = r == ROW_RESUME || r == ROW_MARKS || r == ROW_SET, wk = r >= ROW_AL && r <= ROW_HAFT;
        g.setColor(sel ? SEL : res ? RESUME : ROW); g.fillRect(0, y, W, h);
        // Parsha rows take the part color of their book, and joined parshiot (54 and up) the
        // fourth color.
        g.setColor(res ? GOLD : wk ? STEEL : PART_COL[r < 54 ? book(r) % 3 : 3]);
        g.fillRect(W - 5, y + 1, 5, h - 2);
        if (!res) { g.setColor(TAB_BG); g.fillRect(8, y + h - 1, W - 16, 1); }
        if (sel) { g.setColor(BORDER); g.drawRect(1, y, W-8, h-1); g.drawRect(2, y+1, W-10, h-3); }

        String n1, n2; boolean done = false, today = false;
        if (r == ROW_RESUME) { n1 = "המשך"; n2 = lastName(); }
        else if (r >= ROW_AL && r < ROW_AL + 7) {
            int d = r - ROW_AL;
            n1 = ALIYA[d]; n2 = cv(aliyaStart(cur, d));
            // Done and today marks apply only when cur is the current week's parsha, since mask
            // belongs to that week.
            done = cur == weekP && (mask & (1 << d)) != 0;
            today = cur == weekP && (mode == HOME || mode == PAGE) && d == todayAliya();
        } else if (r == ROW_HAFT) {
            n1 = "הפטרה";
            // A special Shabbat shows its name; otherwise the book and chapter of the haftarah
            // chosen by haftOf.
            n2 = cur == weekP && weekSpecial >= 0 ? Data.SPECIAL[weekSpecial] : haftBook(haftOf(cur));
            done = cur == weekP && (mask & 128) != 0;
        } else if (r == ROW_MARKS) { n1 = "סימניות"; n2 = String.valueOf(bmN); }
        else if (r == ROW_SET) { n1 = "הגדרות"; n2 = cat3(dia ? "חו\"ל" : "ארץ ישראל", ", ", minhag == 1 ? "ספרד" : "אשכנז"); }
        else { n1 = Data.PARSHA[r]; n2 = cv(startKey(r)); if (r == weekP) n2 = cat("השבוע · ", n2); }
        if (num > 0) n1 = cat3(String.valueOf(num), ". ", n1);

        // Width reserved on the left for the secondary text and the optional check mark; the main
        // text is trimmed to what remains.
        int taw = textW(uS, n2) + (done ? 12 : 0);
        int right = W - 12;
        text(g, uR, INK, fit(uR, n1, W - 40 - taw), right, by, Graphics.RIGHT);
        // The today chip is placed 6 px left of the main text, using its untrimmed width.
        if (today) chip(g, "היום", right - textW(uR, n1) - 6, y, h, ACCENT, night ? PAPER : WHITE);
        int x = 8;
        if (done) { check(g, x, y + h/2, ACCENT); x += 12; }
        text(g, uS, MUTED, n2, x, sy, Graphics.LEFT);
    }

    /**
     * Haftarah resume names are trimmed to half the screen width.
     */
    String lastName() {
        if (lastKind == 1) return fit(uS, cat("הפטרת ", Data.PARSHA[lastP]), W/2);
        return cat3(Data.PARSHA[lastP], " · ", ALIYA[lastA]);
    }

    // ======= parsha page =======
    void openPage(int p) { pageP = p; pageSel = 0; pageTop = 0; mode = PAGE; }
    int topBarH() { return uR.h + 9; }

    /**
     * Header with the parsha name and its book or a this-week label, a strip with the parsha's
     * full range, then eight rows numbered 1-8: seven aliyot and the haftarah.
     */
    void paintPage(Graphics g) {
        g.setColor(PAPER); g.fillRect(0, 0, W, H);
        int h = topBarH();
        g.setColor(MAIN); g.fillRect(0, 0, W, h);
        g.setColor(GOLD); g.fillRect(W - 5, 0, 5, h); g.fillRect(0, h, W, 2);
        String b = pageP == weekP ? "פרשת השבוע" : cat("ספר ", Data.BOOK[book(pageP)]);
        text(g, uB, GOLD, fit(uB, cat("פרשת ", Data.PARSHA[pageP]), W - 24 - textW(uS, b)), W - 10, mid(uB, 0, h), Graphics.RIGHT);
        text(g, uS, SUB, b, 8, mid(uS, 0, h), Graphics.LEFT);

        int y = h + 2, rh = rowH();
        int th = uS.h + 8;
        g.setColor(TAB_BG); g.fillRect(0, y, W, th);
        text(g, uS, MUTED, fit(uS, range(book(pageP), startKey(pageP), Data.PARSHA_END[pageP]), W - 16), W - 10, mid(uS, y, th), Graphics.RIGHT);
        y += th;
        for (int i = 0; i < 8; i++) { drawRow(g, i < 7 ? ROW_AL + i : ROW_HAFT, i == pageSel, pageP, y, rh, i + 1); y += rh; }
        softBar(g, "פתח", "חזרה", null);
        paintOverlays(g);
    }

    /**
     * UP and DOWN wrap around the eight rows. Opening sets back to PAGE so toHome returns to this
     * page; row 7 opens the haftarah.
     */
    void keyPage(int act) {
        if (act == UP) pageSel = (pageSel + 7) % 8;
        else if (act == DOWN) pageSel = (pageSel + 1) % 8;
        else if (act == FIRE || act == SOFT_L) { back = PAGE; if (pageSel < 7) openAliya(pageP, pageSel, -1); else openHaft(pageP); }
        else if (act == SOFT_R) mode = HOME;
    }

    // ======= reading =======
    void ensure(int n) {
        // Grows buf and attr together to the next doubling that fits n more chars, copying only
        // the used part: len 4090 with n 20 gives 8192.
        if (len + n <= buf.length) return;
        int cap = buf.length * 2; while (cap < len + n) cap *= 2;
        char[] t = new char[cap]; System.arraycopy(buf, 0, t, 0, len);
        byte[] a = new byte[cap]; System.arraycopy(attr, 0, a, 0, len);
        buf = t; attr = a;
    }
    void put(char c, byte a) { ensure(1); buf[len] = c; attr[len] = a; len++; }
    void putS(String s, byte a) { for (int i = 0; i < s.length(); i++) put(s.charAt(i), a); }

    /**
     * A tag is the label between two non-breaking spaces followed by a plain space, so layout
     * treats it as one word and the text after it starts a new one.
     */
    void tag(String l) { put(NB, A_TAG); putS(l, A_TAG); put(NB, A_TAG); put(' ', A_TEXT); }
    /**
     * Verse number in parentheses as Hebrew numerals, then a space.
     */
    void label(int n) { put('(', A_LABEL); putS(hebNum(n), A_LABEL); put(')', A_LABEL); put(' ', A_TEXT); }

    /**
     * Finds the want-th line (counting from 0) of d by counting newlines; past the last line both
     * ends land at d.length, giving an empty line.
     */
    static void lineOfFile(byte[] d, int want) {
        int p = 0, cur = 0;
        while (cur < want && p < d.length) { if (d[p] == '\n') cur++; p++; }
        int e = p; while (e < d.length && d[e] != '\n') e++;
        lineStart = p; lineEnd = e;
    }
    /**
     * Reserves room for the whole span up front; bytes 0x80 and above, which pch maps from U+0591
     * onward, are skipped when taamim is off.
     */
    void putPointed(byte[] d, int a, int b, byte at) {
        ensure(b - a);
        for (int i = a; i < b; i++) { int code = d[i] & 0xff; if (code < 0x80 || taamim) put(pch(code), at); }
    }

    /**
     * Clears text, paragraphs, scroll and any anchor, and forces a new layout for the next unit.
     */
    void startUnit() { len = 0; paraN = 0; topLine = 0; laidW = -1; anchorKey = -1; }

    /**
     * Stores the current unit as the resume point before switching. A key of -1 leaves the view at
     * the top; otherwise the next paint scrolls to that verse.
     */
    void openAliya(int p, int a, int key) {
        if (mode == READ) remember();
        uKind = 0; uP = p; uA = a; uHK = -1; uWeekH = false; uBook = book(p);
        loadAliya(); anchorKey = key; mode = READ;
    }

    /**
     * Builds the aliya chapter by chapter from the Hebrew file, the translation file ('o') and,
     * when rashi is on, the commentary file ('r'). Each verse gives a P_VERSE paragraph, a P_AGAIN
     * paragraph with the same text, a P_TARG paragraph when its translation line is not empty, and
     * any commentary paragraphs.
     */
    void loadAliya() {
        int book = uBook, s = aliyaStart(uP, uA), e = aliyaEnd(uP, uA);
        // Old arrays are released before new 4096-char ones are allocated, so a unit that grew
        // them does not pass on its size.
        buf = null; attr = null;
        buf = new char[4096]; attr = new byte[4096];
        startUnit();
        for (int ch = s >> 8; ch <= e >> 8; ch++) {
            byte[] he = read(path(book, ch, '\0'));
            byte[] ta = read(path(book, ch, 'o'));
            byte[] ra = rashi ? read(path(book, ch, 'r')) : null;
            if (he == null) he = new byte[0];
            // The first chapter starts at the aliya's start verse and the last ends at its end
            // verse; chapters between run from 1 to the index's verse count.
            int v0 = ch == s >> 8 ? (s & 0xff) : 1;
            int v1 = ch == e >> 8 ? (e & 0xff) : verses(book, ch);
            int mark = len; putS(cat("פרק ", hebNum(ch)), A_HEAD);
            // The heading's key is the first verse shown in that chapter, so keyAt shows the
            // heading when jumping to that verse.
            addPara(mark, len, P_HEAD, (ch << 8) | v0);
            int rp = 0, hp = 0, tp = 0;
            // Counts from verse 1 because the files hold one line per verse from the chapter's
            // start; lines before v0 are passed over, not shown.
            for (int v = 1; v <= v1; v++) {
                int h0 = hp; while (hp < he.length && he[hp] != '\n') hp++;
                // hp moves past the newline so the next verse starts on the next line; an absent
                // Hebrew file leaves every verse empty.
                int h1 = hp; hp++;
                // the translation has one line per verse like the Hebrew;
                // advance it for verses before the aliya starts too
                int t0 = tp, t1 = tp;
                if (ta != null) { while (t1 < ta.length && ta[t1] != '\n') t1++; tp = t1 + 1; }
                if (v < v0) continue;
                int key = (ch << 8) | v;
                int p0 = len; label(v); tag("מקרא");
                putPointed(he, h0, h1, A_TEXT); addPara(p0, len, P_VERSE, key);
                int p1 = len; tag("מקרא");
                putPointed(he, h0, h1, A_TEXT); addPara(p1, len, P_AGAIN, key);
                // No translation file, or an empty line, adds no P_TARG paragraph.
                if (ta != null && t1 > t0) { int q = len; tag("תרגום"); putPointed(ta, t0, t1, A_TARG); addPara(q, len, P_TARG, key); }
                // rp carries over between verses because commentary lines are ordered by verse;
                // putRashi resumes where the previous verse stopped.
                if (ra != null) rp = putRashi(ra, rp, v, key);
            }
        }
        rashiShown = rashi;
    }

    /**
     * Each line of the commentary file is a leading byte, a decimal verse number, an optional
     * space and the text. Lines for earlier verses are passed over, lines starting with 'H' are
     * skipped, and the scan stops at the first line for a later verse, whose offset it returns (or
     * ra.length). The first comment on a verse gets the tag and P_RASHI, later ones P_RASHI2.
     */
    int putRashi(byte[] ra, int c, int v, int key) {
        boolean first = true;
        int p = c;
        while (p < ra.length) {
            int e2 = p; while (e2 < ra.length && ra[e2] != '\n') e2++;
            int q = p + 1, rv = 0;
            // Reads the verse number: digits 12 give rv 12; a line without digits gives 0 and is
            // passed over.
            while (q < e2 && ra[q] >= '0' && ra[q] <= '9') { rv = rv*10 + ra[q] - '0'; q++; }
            if (q < e2 && ra[q] == ' ') q++;
            if (rv > v) break;
            if (rv == v && ra[p] != 'H') {
                int q0 = len; if (first) tag("רש\"י");
                boolean multi = false;
                // Byte 1 splits the quoted opening words from the comment; when it is present the
                // text before it is bold A_DIB, otherwise the whole line is plain.
                for (int i = q; i < e2; i++) if (ra[i] == 1) multi = true;
                byte at = multi ? A_DIB : A_TEXT;
                ensure(e2 - q + 4);
                for (int i = q; i < e2; i++) {
                    byte b = ra[i];
                    if (b == 1) {
                        at = A_TEXT;
                        // At the split, ' -' follows the quoted words unless they already end in
                        // '.' or ':', then a space.
                        if (len > 0 && buf[len-1] != '.' && buf[len-1] != ':') putS(" -", A_TEXT);
                        put(' ', A_TEXT);
                    } else put(ch(b), at);
                }
                addPara(q0, len, first ? P_RASHI : P_RASHI2, key);
                first = false;
            }
            p = e2 + 1;
        }
        return p;
    }

    /**
     * The week flag and special index are fixed when the haftarah opens, so a later minhag switch
     * keeps the same occasion. uA is set to 0, and since loadHaft clears anchorKey, a caller
     * wanting a position sets it after this returns.
     */
    void openHaft(int p) {
        if (mode == READ) remember();
        uKind = 1; uP = p; uA = 0; uWeekH = p == weekP;
        uHK = uWeekH ? weekSpecial : -1; uH = haftOf(p); loadHaft(); mode = READ;
    }

    /**
     * Builds the haftarah from its segments, each possibly in another book and spanning chapters.
     * A heading is added when book or chapter changes; headings and verses use keys packing
     * book<<16|chapter<<8|verse, and each verse is located with lineOfFile.
     */
    void loadHaft() {
        buf = null; attr = null;
        buf = new char[4096]; attr = new byte[4096];
        startUnit();
        int p = Data.HAFT_AT[uH], n = Data.HAFT[p];
        int lb = -1, lc = -1;
        for (int i = 0; i < n; i++) {
            int a = Data.HAFT[p + 1 + 2*i], e = Data.HAFT[p + 2 + 2*i];
            int b = a >> 16; uBook = b;
            for (int ch = (a >> 8) & 0xff; ch <= (e >> 8); ch++) {
                byte[] he = read(path(b, ch, '\0'));
                if (he == null) he = new byte[0];
                // A segment start packs the chapter in bits 8-15 and the verse in bits 0-7 under
                // the book in bits 16 and up; the end key has no book.
                int v0 = ch == ((a >> 8) & 0xff) ? (a & 0xff) : 1;
                int v1 = ch == (e >> 8) ? (e & 0xff) : verses(b, ch);
                if (b != lb || ch != lc) {
                    int mark = len; StringBuffer hs = new StringBuffer(Data.BOOK[b]);
                    hs.append(' ');
                    hs.append(hebNum(ch));
                    putS(hs.toString(), A_HEAD);
                    addPara(mark, len, P_HEAD, (b << 16) | (ch << 8) | v0);
                    lb = b; lc = ch;
                }
                for (int v = v0; v <= v1; v++) {
                    // lineOfFile rescans the chapter file from its start for every verse.
                    lineOfFile(he, v - 1);
                    int p0 = len; label(v);
                    putPointed(he, lineStart, lineEnd, A_TEXT);
                    addPara(p0, len, P_HVERSE, (b << 16) | (ch << 8) | v);
                }
            }
        }
        uBook = Data.HAFT[p + 1] >> 16;
    }

    /**
     * Doubles the table when the next four ints would not fit.
     */
    void addPara(int s, int e, int kind, int key) {
        if (4*paraN + 4 > para.length) { int[] t = new int[para.length*2]; System.arraycopy(para, 0, t, 0, para.length); para = t; }
        para[4*paraN] = s; para[4*paraN+1] = e; para[4*paraN+2] = kind; para[4*paraN+3] = key;
        paraN++;
    }

    /**
     * Index of the last paragraph starting at or before pos, by linear scan; positions before the
     * second paragraph give 0.
     */
    int paraOf(int pos) { int i = 0; while (i + 1 < paraN && para[4*(i+1)] <= pos) i++; return i; }
    /**
     * Lays out first, since the lines table may be stale; returns the key of the paragraph holding
     * the top line's first char, or 0 for an empty unit.
     */
    int topKey() { if (paraN == 0) return 0; layout(); return para[4*paraOf(lineN > 0 ? lines[4*topLine] : 0) + 3]; }

    /**
     * Returns the buf position to show for key: the first verse paragraph whose key is at least
     * key, or the chapter heading just before it when the heading has the same key, so a jump to
     * 5:1 at a chapter start lands on chapter 5's heading. A key past every verse gives the last
     * paragraph's start.
     */
    int keyAt(int key) {
        for (int i = 0; i < paraN; i++) {
            int k = para[4*i+2];
            if ((k == P_VERSE || k == P_HVERSE) && para[4*i+3] >= key) {
                if (i > 0 && para[4*(i-1)+2] == P_HEAD && para[4*(i-1)+3] == para[4*i+3]) return para[4*(i-1)];
                return para[4*i];
            }
        }
        return paraN > 0 ? para[4*(paraN-1)] : 0;
    }

    /**
     * Bold text font for quoted words, headings and verse labels, the small interface font for
     * tags, the regular text font otherwise; cw and width measure with the same choice used for
     * drawing.
     */
    BFont fontOf(byte a) { switch (a) {
        case A_DIB: case A_HEAD: case A_LABEL: return gB; case A_TAG: return uS; default: return gR; } }
    int cw(int i) { return fontOf(attr[i]).w(buf[i]); }
    int width(int a, int b) { int w = 0; for (int i = a; i < b; i++) w += cw(i); return w; }

    /**
     * Space above a paragraph as a fraction of lineH, none above the first: with lineH 20 a verse
     * gets 15, a heading 13, a commentary start 6, a haftarah verse 5, and other kinds 4.
     */
    int gapBefore(int kind, int i) {
        if (i == 0) return 0;
        if (kind == P_VERSE) return lineH * 3/4;
        if (kind == P_HEAD) return lineH * 2/3;
        if (kind == P_HVERSE) return lineH * 1/4;
        if (kind == P_RASHI) return lineH * 1/3;
        return lineH * 1/5;
    }

    /**
     * Greedy word wrap of every paragraph to W - 18 pixels, skipped when already laid out at that
     * width, so a width change or laidW of -1 triggers it. Words split only at ' '; a word wider
     * than the line still gets a line of its own. Each line records its absolute y, built from the
     * gaps and per-kind line heights.
     */
    void layout() {
        int maxW = W - 16 - 2;
        if (laidW == maxW) return;
        // line metrics from the larger of the two text fonts
        int a = gB.pasc > gR.pasc ? gB.pasc : gR.pasc;
        // Two metric sets: pasc/ph for plain lines and ascent/h for verse lines with taamim, each
        // the larger of the regular and bold fonts.
        int d = gR.ph - gR.pasc;
        if (gB.ph - gB.pasc > d) d = gB.ph - gB.pasc;
        lineAsc = a; lineH = a + d + 3;
        taamAsc = gB.ascent > gR.ascent ? gB.ascent : gR.ascent;
        int td = gR.h - gR.ascent;
        if (gB.h - gB.ascent > td) td = gB.h - gB.ascent;
        taamH = taamAsc + td + 2;
        // Spaces between words are measured in the regular font whatever the words' attribute.
        int space = gR.w(' ');
        lineN = 0;
        int y = 0;
        for (int p = 0; p < paraN; p++) {
            int start = para[4*p], end = para[4*p+1], kind = para[4*p+2];
            y += gapBefore(kind, p);
            int i = start; boolean first = true;
            while (i < end && buf[i] == ' ') i++;
            while (i < end) {
                int ls = i, le = i, w = 0;
                while (i < end) {
                    int j = i; while (j < end && buf[j] != ' ') j++;
                    int ww = width(i, j);
                    int nw = i == ls ? ww : w + space + ww;
                    // Breaks before a word that would overflow, except the first word of a line,
                    // which always stays so the loop advances.
                    if (nw > maxW && i != ls) break;
                    // le ends at the last word's end, so trailing spaces are not part of the line.
                    w = nw; le = j; i = j;
                    while (i < end && buf[i] == ' ') i++;
                }
                // Packs kind, the first-line bit and the paragraph index into flags for paintRead.
                addLine(ls, le, kind | (first ? 256 : 0) | (p << 9), y);
                first = false;
                y += lhOf(kind);
            }
        }
        laidW = maxW;
    }

    void addLine(int s, int e, int flags, int y) {
        if (4*lineN + 4 > lines.length) { int[] t = new int[lines.length*2]; System.arraycopy(lines, 0, t, 0, lines.length); lines = t; }
        lines[4*lineN] = s; lines[4*lineN+1] = e; lines[4*lineN+2] = flags; lines[4*lineN+3] = y;
        lineN++;
    }

    int tabsH() { return uS.h + 9; }
    /**
     * The text area starts below the top bar, its 2-pixel rule and the tab strip unless in
     * full-screen mode; areaH also leaves out the soft bar when not full, plus a 6-pixel margin.
     */
    int areaTop() { return full ? 0 : topBarH() + 2 + tabsH(); }
    int areaH() { return (full ? H : H - barH()) - areaTop() - 6; }

    /**
     * Only the scripture kinds get the taller metrics, and only while taamim is shown.
     */
    boolean taamType(int kind) {
        return taamim && (kind == P_VERSE || kind == P_AGAIN || kind == P_HVERSE);
    }
    int lhOf(int kind) { return taamType(kind) ? taamH : lineH; }
    int laOf(int kind) { return taamType(kind) ? taamAsc : lineAsc; }
    int hOfLine(int l) { return lhOf(lines[4*l+2] & 0xff); }

    /**
     * Number of lines from 'from' whose bottoms fit in the text area measured from that line's y;
     * returns at least 1 even when one line is taller than the area.
     */
    int visibleFrom(int from) {
        int n = 0, a = areaH();
        while (from + n < lineN && (lines[4*(from+n)+3] - lines[4*from+3] + hOfLine(from+n)) <= a) n++;
        return n < 1 ? 1 : n;
    }
    /**
     * Smallest top line from which everything to the end still fits, so the last screen is full
     * instead of scrolling past the end. If the last line's bottom is at 500 and the area is 200,
     * the result is the first line whose y is 300 or more.
     */
    int maxTop() {
        int a = areaH();
        if (lineN == 0) return 0;
        int bottom = lines[4*(lineN-1)+3] + hOfLine(lineN-1);
        int t = lineN - 1;
        while (t > 0 && bottom - lines[4*(t-1)+3] <= a) t--;
        return t;
    }
    /**
     * Last line starting at or before pos, by linear scan.
     */
    int lineOf(int pos) { int i = 0; while (i + 1 < lineN && lines[4*(i+1)] <= pos) i++; return i; }

    int colorOf(byte a) {
        if (a == A_LABEL) return LABEL; if (a == A_DIB) return DIB_L;
        if (a == A_HEAD) return ACCENT; if (a == A_TARG) return DIB; return INK;
    }

    String unitTitle() { return uKind == 1 ? cat("הפטרת ", Data.PARSHA[uP]) : Data.PARSHA[uP]; }
    String unitSub() { return uKind == 1 ? (uHK >= 0 ? Data.SPECIAL[uHK] : "") : ALIYA[uA]; }

    /**
     * Resolves scrolling before drawing: a pending anchor becomes the line holding keyAt's
     * position, then toBottom jumps to maxTop, and the result is clamped to 0..maxTop. Both
     * requests are used once and cleared.
     */
    void paintRead(Graphics g) {
        layout();
        int top = maxTop();
        if (anchorKey >= 0) { topLine = lineOf(keyAt(anchorKey)); anchorKey = -1; }
        if (toBottom) { topLine = top; toBottom = false; }
        if (topLine > top) topLine = top; if (topLine < 0) topLine = 0;

        g.setColor(PAPER); g.fillRect(0, 0, W, H);
        int y0 = areaTop(), aH = areaH();

        if (!full) {
            int h = topBarH();
            g.setColor(MAIN); g.fillRect(0, 0, W, h);
            g.setColor(GOLD); g.fillRect(W - 5, 0, 5, h);
            String sub = unitSub();
            int sw = textW(uR, sub);
            text(g, uB, GOLD, fit(uB, unitTitle(), W - 30 - sw), W - 10, mid(uB, 0, h), Graphics.RIGHT);
            text(g, uR, SUB, fit(uR, sub, W/2), 8, mid(uR, 0, h), Graphics.LEFT);

            int tabY = h; int th = tabsH();
            g.setColor(TAB_BG); g.fillRect(0, tabY, W, th);
            String rng = uKind == 1 ? haftRange(uH)
                : range(uBook, aliyaStart(uP, uA), aliyaEnd(uP, uA));
            // For aliyot, 67 pixels on the left are kept for the seven aliya squares, 7 x 9 plus
            // margin.
            int daysW = uKind == 0 ? 67 : 0;
            text(g, uS, MUTED, fit(uS, rng, W - 20 - daysW), W - 10, mid(uS, tabY, th), Graphics.RIGHT);
            if (uKind == 0) for (int d = 0; d < 7; d++) {
                // Aliya 0 is the rightmost square: d 0 gives x 62 and d 6 gives 8.
                int x = 8 + (6 - d) * 9, ty = tabY + th/2 - 3;
                // Done squares appear only when this parsha is the current week's.
                boolean dn = uP == weekP && (mask & (1 << d)) != 0;
                g.setColor(d == uA ? ACCENT : dn ? STEEL : MUTED);
                if (d == uA || dn) g.fillRect(x, ty, 6, 6); else g.drawRect(x, ty, 5, 5);
            }
            g.setColor(GOLD); g.fillRect(0, tabY + th, W, 2);
        }

        if (lineN == 0) text(g, uR, MUTED, "אין טקסט", W/2, y0 + 20, Graphics.HCENTER);
        // Line y values are absolute, so subtracting the top line's y gives screen offsets;
        // drawing stops at the first line that would overflow the area.
        int origin = lineN > 0 ? lines[4*topLine+3] : 0;
        for (int i = topLine; i < lineN; i++) {
            int ly = lines[4*i+3] - origin, s = lines[4*i], e = lines[4*i+1];
            int fl = lines[4*i+2], kind = fl & 255;
            if (ly + lhOf(kind) > aH) break;
            int y = y0 + 4 + ly;
            int asc = laOf(kind);
            boolean firstOfPara = (fl & 256) != 0;
            int p = fl >> 9;

            // A thin rule separates verses, but not directly after a chapter heading and not on a
            // line at the very top.
            if (firstOfPara && kind == P_VERSE && p > 0 && para[4*(p-1)+2] != P_HEAD && ly > 2) {
                g.setColor(TAB_BG); g.fillRect(28, y - lineH*3/8 - 1, W - 16 - 40, 1);
            }

            int right = W - 8;
            // Headings are centered on their measured width with short rules on each side.
            if (kind == P_HEAD) {
                int w = width(s, e); right = (W + w)/2;
                g.setColor(TAB_BG); g.fillRect(12, y + lineH/2 - 1, (W - w)/2 - 8 - 10, 1);
                g.fillRect(right + 6, y + lineH/2 - 1, (W - 8) - 10 - right - 6, 1);
            }
            // Draws runs of equal attribute right to left, each rtl call returning the left edge
            // where the next run begins.
            while (s < e) {
                byte a = attr[s]; int j = s + 1;
                while (j < e && attr[j] == a) j++;
                BFont f = fontOf(a);
                // Tags sit on a rounded chip whose color depends on the paragraph kind, with text
                // in paper or white.
                if (a == A_TAG) {
                    int tw = width(s, j), ty = y + asc - uS.ascent - 2;
                    g.setColor(kind == P_TARG ? DIB_L : kind == P_RASHI ? MUTED : STEEL);
                    g.fillRoundRect(right - tw, ty, tw, uS.h + 3, 5, 5);
                    right = rtl(g, f, night ? PAPER : WHITE, buf, s, j, right, ty + 2);
                } else right = rtl(g, f, colorOf(a), buf, s, j, right, y + asc - f.ascent);
                s = j;
            }
        }

        // Scrollbar only when the text is longer than one screen: thumb height is the bar height
        // times visible lines over total lines, at least 10 px, and its position follows topLine
        // over maxTop.
        if (top > 0) {
            int bh = aH - 2, th = bh * visibleFrom(topLine) / lineN; if (th < 10) th = 10;
            g.setColor(TAB_BG); g.fillRect(1, y0 + 3, 3, bh);
            g.setColor(night ? GOLD : STEEL);
            g.fillRect(1, y0 + 3 + (bh - th) * topLine / top, 3, th);
        }

        // In full-screen mode the soft bar appears only with a dialog; its middle shows the top
        // chapter and verse with any book bits masked off.
        if (!full || overlay()) {
            softBar(g, "תפריט", "חזרה", cv(topKey() & 0xffff));
            paintOverlays(g);
        }
    }

    // ======= overlays =======
    boolean overlay() { return menuOpen || gotoOpen || marksOpen || aliyaOpen || setOpen; }

    /**
     * Each dialog replaces the soft-key labels before painting itself; only the first open dialog
     * in this order is drawn.
     */
    void paintOverlays(Graphics g) {
        if (menuOpen) { softBar(g, "בחר", "חזרה", null); paintMenu(g); }
        else if (gotoOpen) {
            softBar(g, "אישור", gotoLen() > 0 ? "מחק" : "ביטול", null);
            paintGoto(g);
        } else if (marksOpen) { softBar(g, "פתח", "סגור", null); paintMarks(g); }
        else if (aliyaOpen) { softBar(g, "פתח", "סגור", null); paintAliyot(g); }
        else if (setOpen) { softBar(g, "שנה", "סגור", null); paintSettings(g); }
    }

    /**
     * Draws the frame and title bar and returns the y where content starts.
     */
    int dialog(Graphics g, String title, int x, int y, int w, int h) {
        g.setColor(MAIN); g.fillRect(x-2, y-2, w+4, h+4);
        g.setColor(GOLD); g.drawRect(x-3, y-3, w+5, h+5);
        g.setColor(PAPER); g.fillRect(x, y, w, h);
        int th = uR.h + 8;
        g.setColor(MAIN); g.fillRect(x, y, w, th);
        g.setColor(GOLD); g.fillRect(x, y + th - 1, w, 1);
        text(g, uB, GOLD, title, x + w/2, mid(uB, y, th), Graphics.HCENTER);
        return y + th;
    }

    void selRow(Graphics g, int x, int y, int w, int h) {
        g.setColor(SEL); g.fillRect(x, y, w, h);
        g.setColor(BORDER); g.drawRect(x, y, w-1, h-1); g.drawRect(x+1, y+1, w-3, h-3);
    }

    /**
     * Adds a 1-9 prefix for indices 0-8, matching the digits pickDigit accepts; later indices get
     * none.
     */
    static String numbered(int i, String s) {
        if (i < 0 || i > 8) return s;
        StringBuffer sb = new StringBuffer();
        sb.append(i + 1);
        sb.append(". ");
        sb.append(s);
        return sb.toString();
    }

    /**
     * An aliya belongs to the week when its parsha is weekP; a haftarah uses the flag fixed in
     * openHaft.
     */
    boolean weekUnit() { return uKind == 0 ? uP == weekP : uWeekH; }
    /**
     * Bit uA for an aliya, bit 7 (128) for a haftarah.
     */
    int doneBit() { return uKind == 0 ? (1 << uA) : 128; }

    /**
     * Rashi, aliya and goto entries are offered only for aliyot, and the done toggle only for the
     * week's unit, so the list holds five to nine items.
     */
    void openMenu() {
        int n = 0;
        if (uKind == 0) { menuItems[n++] = M_RASHI; menuItems[n++] = M_ALIYA; menuItems[n++] = M_GOTO; }
        menuItems[n++] = M_MARKS;
        if (weekUnit()) menuItems[n++] = M_DONE;
        menuItems[n++] = M_FULL; menuItems[n++] = M_SET; menuItems[n++] = M_HOME; menuItems[n++] = M_EXIT;
        menuN = n; menuSel = 0; menuOpen = true;
    }

    String menuItem(int item) {
        switch (item) {
            case M_RASHI: return rashi ? "הסתר רש\"י" : "הצג רש\"י";
            case M_ALIYA: return "מעבר לעלייה";
            case M_GOTO: return "מעבר לפרק ופסוק";
            case M_MARKS: return "סימניות";
            case M_DONE: return (mask & doneBit()) != 0 ? "בטל סימון נלמד" : "סמן כנלמד";
            case M_FULL: return "מסך מלא";
            case M_SET: return "הגדרות";
            case M_HOME: return "דף הבית";
            default: return "יציאה";
        }
    }

    void paintMenu(Graphics g) {
        int rh = rowH(), w = W - 24;
        int h = uR.h + 8 + rh * menuN + 8;
        int x = 12, y = dialog(g, "תפריט", x, (H - barH() - h)/2, w, h) + 4;
        for (int i = 0; i < menuN; i++) {
            int ry = y + i * rh;
            if (i == menuSel) selRow(g, x+4, ry, w-8, rh);
            text(g, uR, INK, numbered(i, menuItem(menuItems[i])), x + w - 12, mid(uR, ry, rh), Graphics.RIGHT);
        }
    }

    /**
     * Closes the menu before acting, so an item that opens another dialog leaves only that one
     * open; toggling done saves at once.
     */
    void keyMenu(int act) {
        if (act == UP) menuSel = (menuSel + menuN - 1) % menuN;
        else if (act == DOWN) menuSel = (menuSel + 1) % menuN;
        else if (act == SOFT_R) menuOpen = false;
        else if (act == FIRE || act == SOFT_L) {
            int item = menuItems[menuSel]; menuOpen = false;
            if (item == M_RASHI) toggleRashi();
            else if (item == M_ALIYA) { aliyaOpen = true; aliyaSel = uA; }
            else if (item == M_GOTO) openGoto();
            else if (item == M_MARKS) { marksOpen = true; bmSel = 0; bmTop = 0; }
            else if (item == M_DONE) { mask ^= doneBit(); save(); }
            else if (item == M_FULL) full = !full;
            else if (item == M_SET) { setOpen = true; setSel = 0; }
            else if (item == M_HOME) { back = HOME; toHome(); }
            else app.quit();
        }
    }

    /**
     * Captures the top key before rebuilding the aliya with or without commentary, then anchors to
     * it so the same verse stays at the top; a haftarah is left unchanged.
     */
    void toggleRashi() {
        if (uKind != 0) return;
        int key = topKey();
        rashi = !rashi;
        loadAliya();
        anchorKey = key;
    }

    /**
     * Row text for each settings index 0-6; keySettings acts on the same indices.
     */
    String setItem(int i) {
        switch (i) {
            case 0: return cat("גופן: ", FACES[face]);
            case 1: return cat("גודל כתב: ", SIZES[size]);
            case 2: return cat("ערכת צבעים: ", night ? "לילה" : "יום");
            case 3: return cat("רש\"י: ", rashi ? "מוצג" : "מוסתר");
            case 4: return cat("טעמי מקרא: ", taamim ? "מוצגים" : "מוסתרים");
            case 5: return cat("מנהג ההפטרה: ", minhag == 1 ? "ספרד" : "אשכנז");
            default: return cat("לוח הפרשיות: ", dia ? "חו\"ל" : "ארץ ישראל");
        }
    }

    void paintSettings(Graphics g) {
        int rh = rowH(), w = W - 16;
        // Height covers the title bar, seven rows, padding and a hint line below them.
        int h = uR.h + 8 + rh * SET_N + 8 + uS.h + 6;
        int x = 8, y = dialog(g, "הגדרות", x, (H - barH() - h)/2, w, h) + 4;
        for (int i = 0; i < SET_N; i++) {
            int ry = y + i * rh;
            if (i == setSel) selRow(g, x+4, ry, w-8, rh);
            text(g, uR, INK, fit(uR, numbered(i, setItem(i)), w - 20), x + w - 12, mid(uR, ry, rh), Graphics.RIGHT);
        }
        text(g, uS, MUTED, "מקש מספר לבחירת שורה", x + w - 10, y + rh * SET_N + 6, Graphics.RIGHT);
    }

    /**
     * FIRE, the left soft key and LEFT/RIGHT all change the selected setting; the right soft key
     * closes and saves. The top key is captured before the change so the view can return to it
     * after fonts or text are rebuilt.
     */
    void keySettings(int act) {
        if (act == UP) setSel = (setSel + SET_N - 1) % SET_N;
        else if (act == DOWN) setSel = (setSel + 1) % SET_N;
        else if (act == SOFT_R) { setOpen = false; save(); }
        else if (act == FIRE || act == SOFT_L || act == LEFT || act == RIGHT) {
            int key = mode == READ ? topKey() : -1;
            // Rows in order are face, size, theme, rashi, taamim, minhag and calendar; taamim
            // reloads the unit because putPointed filters marks at load time, and the calendar
            // switch recomputes the week and the home rows.
            if (setSel == 0) setFace((face + 1) % FACE_N);
            else if (setSel == 1) setSize((size + 1) % SIZES.length);
            else if (setSel == 2) setTheme(!night);
            else if (setSel == 3) { if (mode == READ && uKind == 0) toggleRashi(); else rashi = !rashi; }
            else if (setSel == 4) { taamim = !taamim; laidW = -1; if (mode == READ) { if (uKind == 0) loadAliya(); else loadHaft(); } }
            else if (setSel == 5) {
                // Switching minhag while reading a haftarah reloads it with the haftarah chosen
                // for uHK or uP, which clears the anchor.
                minhag = 1 - minhag;
                // Picks the haftarah the same way haftOf does, but for the open unit, whose special
                // Shabbat (uHK) was fixed when it opened or resumed.
                if (mode == READ && uKind == 1) { uH = uHK >= 0 ? (minhag == 1 ? Data.SPECIAL_S[uHK] : Data.SPECIAL_A[uHK]) : (minhag == 1 ? Data.HAFT_S[uP] : Data.HAFT_A[uP]); loadHaft(); }
            } else { dia = !dia; computeWeek(); buildRows(); }
            // Rows 3 and 5 are left out: toggleRashi already anchors, and a newly chosen haftarah
            // has no matching verse.
            if (key >= 0 && setSel != 5 && setSel != 3) anchorKey = key;
        }
    }

    /**
     * Lists the seven aliyot of the open parsha, highlighting the current one and checking done
     * ones when the parsha is the week's.
     */
    void paintAliyot(Graphics g) {
        int rh = rowH(), w = W - 24;
        int h = uR.h + 8 + rh * 7 + 8;
        int x = 12, y0 = (H - barH() - h)/2;
        int y = dialog(g, cat("פרשת ", Data.PARSHA[uP]), x, y0, w, h) + 4;
        for (int i = 0; i < 7; i++) {
            int ry = y + i * rh;
            if (i == aliyaSel) selRow(g, x+4, ry, w-8, rh);
            text(g, uR, i == uA ? ACCENT : INK, numbered(i, ALIYA[i]), x + w - 12, mid(uR, ry, rh), Graphics.RIGHT);
            int lx = x + 10;
            if (uP == weekP && (mask & (1 << i)) != 0) { check(g, lx, ry + rh/2, ACCENT); lx += 12; }
            text(g, uS, MUTED, cv(aliyaStart(uP, i)), lx, mid(uS, ry, rh), Graphics.LEFT);
        }
    }

    /**
     * UP and DOWN wrap over seven rows; choosing one opens it at its top.
     */
    void keyAliyot(int act, int code) {
        if (act == UP) aliyaSel = (aliyaSel + 6) % 7;
        else if (act == DOWN) aliyaSel = (aliyaSel + 1) % 7;
        else if (act == SOFT_R) aliyaOpen = false;
        else if (act == FIRE || act == SOFT_L) { aliyaOpen = false; openAliya(uP, aliyaSel, -1); }
    }

    // ======= goto =======
    int gotoLen() { return gotoField == 0 ? gotoCLen : gotoVLen; }
    /**
     * Chapter of the top paragraph; the goto dialog is reached only for aliyot, whose keys carry
     * no book bits.
     */
    int curChap() { return topKey() >> 8; }
    /**
     * An empty chapter field means the current chapter.
     */
    int gotoTargetC() { return gotoCLen == 0 ? curChap() : gotoC; }
    /**
     * The chapter must lie within the parsha's chapters, and a typed verse must exist in that
     * chapter and fall inside the parsha: for a parsha from 6:9 to 11:32, chapter 6 alone is valid
     * but 6:3 is not.
     */
    boolean gotoValid() {
        int c = gotoTargetC(), v = gotoVLen == 0 ? 0 : gotoV;
        int s = startKey(uP), e = Data.PARSHA_END[uP];
        if (c < (s >> 8) || c > (e >> 8)) return false;
        if (gotoVLen == 0) return true;
        int key = (c << 8) | v;
        return v >= 1 && v <= verses(uBook, c) && key >= s && key <= e;
    }
    /**
     * A missing verse means verse 1, and a key before the parsha start is raised to it: chapter 6
     * alone in a parsha starting at 6:9 gives 6:9.
     */
    int gotoKey() {
        int key = (gotoTargetC() << 8) | (gotoVLen > 0 ? gotoV : 1);
        int s = startKey(uP);
        return key < s ? s : key;
    }

    /**
     * Chapter field on the right, verse on the left; the active one is underlined, and the status
     * line shows the target with its aliya, or a red message when invalid.
     */
    void paintGoto(Graphics g) {
        int w = W - 40, h = uR.h + 8 + uS.h + fTitle.h + uR.h + uS.h + 40;
        int x = 20, y = dialog(g, "מעבר לפרק ופסוק", x, (H - barH() - h)/2, w, h) + 6;
        int cx = x + w * 3 / 4, vx = x + w/4;
        text(g, uS, gotoField == 0 ? INK : MUTED, "פרק", cx, y, Graphics.HCENTER);
        text(g, uS, gotoField == 1 ? INK : MUTED, "פסוק", vx, y, Graphics.HCENTER);
        int ny = y + uS.h + 4;
        String ct = String.valueOf(gotoTargetC()), vt = gotoVLen == 0 ? "-" : String.valueOf(gotoV);
        text(g, fTitle, gotoCLen == 0 ? MUTED : ACCENT, ct, cx, ny, Graphics.HCENTER);
        text(g, fTitle, gotoVLen == 0 ? MUTED : ACCENT, vt, vx, ny, Graphics.HCENTER);
        int ux = gotoField == 0 ? cx : vx;
        int uw = textW(fTitle, gotoField == 0 ? ct : vt);
        g.setColor(GOLD); g.fillRect(ux - uw/2 - 4, ny + fTitle.h + 1, uw + 8, 2);
        g.setColor(TAB_BG); g.fillRect(x + w/2, ny, 1, fTitle.h);

        int sy = ny + fTitle.h + 8;
        boolean ok = gotoValid();
        String st;
        if (!ok) st = cat("לא בפרשת ", Data.PARSHA[uP]);
        else { int k = gotoKey();
            st = cat3(cv(k), " · ", ALIYA[aliyaOf(uP, k)]); }
        text(g, uR, ok ? INK : 0xc03030, fit(uR, st, w - 8), x + w/2, sy, Graphics.HCENTER);
        int hy = sy + uR.h + 8;
        text(g, uS, MUTED, "הקלד מספר", x + w - 10, hy, Graphics.RIGHT);
        text(g, uS, MUTED, "# פרק/פסוק", x + 10, hy, Graphics.LEFT);
    }

    void openGoto() { gotoOpen = true; gotoC = 0; gotoCLen = 0; gotoV = 0; gotoVLen = 0; gotoField = 0; }

    /**
     * Digits build the active field up to two chapter or three verse digits, the first replacing
     * the 0; they arrive here because handleKey sends digits to pickDigit only while goto is
     * closed. '#' or LEFT/RIGHT switch fields, UP/DOWN step the value within range, and the right
     * soft key deletes a digit, then moves from verse to chapter, then closes.
     */
    void keyGoto(int act, int code) {
        // chapter is true while the chapter field is active.
        boolean chapter = gotoField == 0;
        if (code >= '0' && code <= '9') {
            int d = code - '0';
            if (chapter && gotoCLen < 2) { gotoC = (gotoCLen == 0 ? 0 : gotoC * 10) + d; gotoCLen++; }
            else if (!chapter && gotoVLen < 3) { gotoV = (gotoVLen == 0 ? 0 : gotoV * 10) + d; gotoVLen++; }
        } else if (code == '#' || act == LEFT || act == RIGHT) {
            gotoField = 1 - gotoField;
        } else if (act == UP || act == DOWN) {
            int dir = act == UP ? 1 : -1;
            if (chapter) {
                int v = gotoTargetC() + dir;
                // An out-of-range step keeps the current target, turning an empty field into an
                // explicit value.
                if (v >= (startKey(uP) >> 8) && v <= (Data.PARSHA_END[uP] >> 8)) gotoC = v;
                else gotoC = gotoTargetC();
                // The digit count follows the value so deleting with the soft key removes whole
                // digits.
                gotoCLen = gotoC > 9 ? 2 : 1;
            } else {
                int v = (gotoVLen == 0 ? 0 : gotoV) + dir;
                if (v >= 1 && v <= verses(uBook, gotoTargetC())) gotoV = v;
                gotoVLen = gotoV > 99 ? 3 : gotoV > 9 ? 2 : 1;
            }
        } else if (act == SOFT_R) {
            if (!chapter && gotoVLen > 0) { gotoV /= 10; gotoVLen--; }
            else if (!chapter) gotoField = 0;
            else if (gotoCLen > 0) { gotoC /= 10; gotoCLen--; }
            else gotoOpen = false;
        } else if (act == FIRE || act == SOFT_L) {
            // Confirm does nothing while the target is invalid; a target in another aliya opens
            // it, otherwise only the anchor moves.
            if (!gotoValid()) return;
            gotoOpen = false;
            int k = gotoKey(), a = aliyaOf(uP, k);
            if (a != uA) openAliya(uP, a, k); else anchorKey = k;
        }
    }

    // ======= bookmarks =======
    boolean canAdd() { return mode == READ && uKind == 0; }
    /**
     * While reading an aliya, row 0 is the add row, so bookmark j sits at row j + 1.
     */
    int marksRows() { return bmN + (canAdd() ? 1 : 0); }
    String markName(int p, int key) { return cat3(Data.PARSHA[p], " · ", cv(key)); }

    /**
     * Shows at most seven rows, scrolling bmTop to follow bmSel; the dialog keeps one row of
     * height even when empty.
     */
    void paintMarks(Graphics g) {
        int rh = rowH(), vis = 7;
        int total = marksRows(); int shown = total < vis ? (total < 1 ? 1 : total) : vis;
        int w = W - 16, h = uR.h + 8 + rh * shown + uS.h + 14;
        int x = 8, y = dialog(g, "סימניות", x, (H - barH() - h)/2, w, h) + 4;
        if (bmSel < bmTop) bmTop = bmSel;
        if (bmSel >= bmTop + vis) bmTop = bmSel - vis + 1;
        if (total == 0) text(g, uR, MUTED, "אין סימניות עדיין", x + w/2, mid(uR, y, rh), Graphics.HCENTER);
        for (int i = bmTop; i < total && i < bmTop + vis; i++) {
            int ry = y + (i - bmTop) * rh;
            if (i == bmSel) selRow(g, x+4, ry, w-8, rh);
            String t; int col = INK;
            if (canAdd() && i == 0) { t = cat("+ הוסף: ", markName(uP, topKey())); col = ACCENT; }
            else { int j = i - (canAdd() ? 1 : 0); t = markName(bmP[j], (bmC[j] << 8) | bmV[j]);
                g.setColor(STEEL); g.fillRect(x + w - 9, ry + 3, 3, rh - 6); }
            text(g, uR, col, fit(uR, numbered(i - bmTop, t), w - 24), x + w - 14, mid(uR, ry, rh), Graphics.RIGHT);
        }
        if (bmN > 0) text(g, uS, MUTED, "* מחיקת סימניה", x + w - 10, y + rh * shown + 4, Graphics.RIGHT);
    }

    /**
     * '*' deletes the selected bookmark by shifting later ones down, keeps the selection inside
     * the shorter list and saves; the add row cannot be deleted.
     */
    void keyMarks(int act, int code) {
        int total = marksRows();
        if (act == UP && bmSel > 0) bmSel--;
        else if (act == DOWN && bmSel < total - 1) bmSel++;
        else if (act == SOFT_R) marksOpen = false;
        else if (code == '*') {
            int j = bmSel - (canAdd() ? 1 : 0);
            if (j < 0 || j >= bmN) return;
            for (int i = j; i < bmN - 1; i++) { bmP[i] = bmP[i+1]; bmC[i] = bmC[i+1]; bmV[i] = bmV[i+1]; }
            bmN--;
            if (bmSel >= marksRows() && bmSel > 0) bmSel--;
            save();
        } else if (act == FIRE || act == SOFT_L) {
            if (total == 0) return;
            // The add row keeps the dialog open; other rows close it and open the aliya that
            // contains the bookmark, anchored at its verse.
            if (canAdd() && bmSel == 0) { addBookmark(); return; }
            int j = bmSel - (canAdd() ? 1 : 0);
            marksOpen = false;
            // From home or a parsha page the return target is recorded; while reading, back keeps
            // its value.
            if (mode != READ) back = mode;
            int key = (bmC[j] << 8) | bmV[j];
            openAliya(bmP[j], aliyaOf(bmP[j], key), key);
        }
    }

    /**
     * Ignores a bookmark already at this parsha, chapter and verse. When full the last, oldest
     * entry is dropped, the rest shift right, and the new one goes in at index 0 before saving.
     */
    void addBookmark() {
        int key = topKey(), c = key >> 8, v = key & 0xff;
        for (int i = 0; i < bmN; i++) if (bmP[i] == uP && bmC[i] == c && bmV[i] == v) return;
        if (bmN == MAX_BOOKMARKS) bmN--;
        int i = bmN;
        while (i > 0) { bmP[i] = bmP[i-1]; bmC[i] = bmC[i-1]; bmV[i] = bmV[i-1]; i--; }
        bmP[0] = uP; bmC[0] = c; bmV[0] = v; bmN++;
        save();
    }

    // ======= softkey bar =======
    void softBar(Graphics g, String l, String r, String mid2) {
        // Left and right labels plus an optional middle label along the screen bottom.
        int h = barH(), y = H - h;
        g.setColor(MAIN); g.fillRect(0, y, W, h);
        g.setColor(GOLD); g.fillRect(0, y, W, 1);
        int ty = mid(uR, y + 1, h - 1);
        text(g, uR, GOLD, l, 6, ty, Graphics.LEFT);
        text(g, uR, GOLD, r, W - 6, ty, Graphics.RIGHT);
        if (mid2 != null) text(g, uS, SUB, mid2, W/2, mid(uS, y + 1, h - 1), Graphics.HCENTER);
    }

    // ======= paint / input =======
    protected void paint(Graphics g) {
        // Size is read on every paint; layout notices a width change through laidW.
        W = getWidth(); H = getHeight();
        if (mode == HOME) paintHome(g);
        else if (mode == PAGE) paintPage(g);
        else paintRead(g);
    }

    /**
     * Forces a new layout even when the width is unchanged.
     */
    protected void sizeChanged(int w, int h) { laidW = -1; repaint(); }

    /**
     * Several raw soft-key and select codes are matched directly, then the game action. Digits
     * return NONE on home, the parsha page and over dialogs, so there they only pick rows and
     * never become directions.
     */
    int action(int code) {
        if (code == -6 || code == -21 || code == 21) return SOFT_L;
        if (code == -7 || code == -22 || code == 22) return SOFT_R;
        if (code == -5 || code == -20 || code == 20) return FIRE;
        // outside plain reading, digits are shortcuts and get no game action
        if (isDigit(code) && (mode != READ || overlay())) return NONE;
        int ga = 0;
        try { ga = getGameAction(code); } catch (Exception e) {}
        if (ga == Canvas.UP) return UP; if (ga == Canvas.LEFT) return LEFT;
        if (ga == Canvas.DOWN) return DOWN; if (ga == Canvas.RIGHT) return RIGHT;
        if (ga == Canvas.FIRE) return FIRE;
        return NONE;
    }

    /**
     * Only direction keys auto-repeat; the repeat flag keeps repeated DOWN from counting as a
     * double press.
     */
    public void keyRepeated(int code) {
        int a = action(code);
        if (a == UP || a == DOWN || a == LEFT || a == RIGHT) handleKey(code, true);
    }

    public void keyPressed(int code) { handleKey(code, false); }

    static boolean isDigit(int c) { return c >= '0' && c <= '9'; }

    /**
     * Digits outside plain reading, with goto closed, pick a row and return early. Otherwise the
     * first open dialog takes the key, then the mode handler.
     */
    void handleKey(int code, boolean repeat) {
        int act = action(code);

        if (isDigit(code) && !gotoOpen && (mode != READ || overlay())) {
            pickDigit(code - '0');
            repaint();
            return;
        }

        if (marksOpen) keyMarks(act, code);
        else if (setOpen) keySettings(act);
        else if (aliyaOpen) keyAliyot(act, code);
        else if (menuOpen) keyMenu(act);
        else if (gotoOpen) keyGoto(act, code);
        else if (mode == HOME) keyHome(act);
        else if (mode == PAGE) keyPage(act);
        else keyRead(act, code, repeat);

        // quick settings while reading: text size and font
        if (!overlay() && mode == READ) {
            // Runs after the handler, so it applies only if no dialog is open afterward and the
            // mode is still READ.
            if (code == '1') setSize(size - 1);
            else if (code == '3') setSize(size + 1);
            else if (code == '0') setFace((face + 1) % FACE_N);
        }
        repaint();
    }

    /**
     * Digit 0 is ignored; d selects the d-th row from the dialog's top or scroll position, and on
     * home the d-th selectable row in the visible window.
     */
    void pickDigit(int d) {
        if (d < 1) return;
        int idx = d - 1;
        if (marksOpen) { if (bmTop + idx < marksRows()) bmSel = bmTop + idx; }
        else if (setOpen) { if (idx < SET_N) setSel = idx; }
        else if (aliyaOpen) { if (idx < 7) aliyaSel = idx; }
        else if (menuOpen) { if (idx < menuN) menuSel = idx; }
        else if (mode == HOME) {
            int n = 0;
            for (int i = homeTop; i < rowCount && i < homeTop + homeVis; i++)
                if (rows[i] >= 0) { n++; if (n == d) { homeSel = i; return; } }
        } else if (mode == PAGE) { if (idx < 8) pageSel = idx; }
    }

    /**
     * UP at the first row scrolls back to the top so any rows above show. FIRE on a band moves the
     * selection to the next row; the right soft key quits.
     */
    void keyHome(int act) {
        if (act == UP && homeSel > 0) homeSel--;
        else if (act == UP) homeTop = 0;
        else if (act == DOWN && homeSel < rowCount - 1) homeSel++;
        else if (act == FIRE || act == SOFT_L) {
            int r = rows[homeSel];
            back = HOME;
            // openHaft takes no key and picks the haftarah afresh, so the saved haftarah is loaded
            // and the anchor set afterward. Before that, loadHaft would have cleared it.
            if (r == ROW_RESUME) { if (lastKind == 1) { openHaft(lastP); uH = lastH; uHK = lastHK; loadHaft(); anchorKey = lastKey; } else openAliya(lastP, lastA, lastKey); }
            else if (r >= ROW_AL && r < ROW_AL + 7) openAliya(weekP, r - ROW_AL, -1);
            else if (r == ROW_HAFT) openHaft(weekP);
            else if (r == ROW_MARKS) { marksOpen = true; bmSel = 0; bmTop = 0; }
            else if (r == ROW_SET) { setOpen = true; setSel = 0; }
            else if (r >= 0) openPage(r);
            else if (homeSel < rowCount - 1) homeSel++;
        } else if (act == SOFT_R) app.quit();
    }

    /**
     * Sets the unit's done bit only for the week's unit and only once, saving when it changes.
     */
    void markDone() { if (!weekUnit()) return; if ((mask & doneBit()) == 0) { mask |= doneBit(); save(); } }

    /**
     * Forward past the seventh aliya opens the haftarah and back from the haftarah opens the
     * seventh aliya; back from the first aliya and forward from the haftarah do nothing. atBottom
     * makes the next paint show the end, used when paging up into the previous unit.
     */
    void stepUnit(int dir, boolean atBottom) {
        if (uKind == 0) {
            int a = uA + dir;
            if (a > 6) { openHaft(uP); return; }
            if (a < 0) return;
            openAliya(uP, a, -1);
        } else {
            if (dir > 0) return;
            openAliya(uP, 6, -1);
        }
        toBottom = atBottom;
    }

    /**
     * DOWN scrolls up to three lines, and a second non-repeat DOWN within DOUBLE_MS instead jumps
     * a full screen from where the first press started; at the end, DOWN marks the unit done and
     * moves on. UP scrolls back three lines or, at the top, opens the previous unit at its end.
     * LEFT goes forward and RIGHT back, matching right-to-left reading.
     */
    void keyRead(int act, int code, boolean repeat) {
        layout();
        int top = maxTop();
        if (act == DOWN) {
            int t = now();
            if (!repeat && t - lastDownTime < DOUBLE_MS && lastDownTop >= 0) {
                int lt = lastDownTop + visibleFrom(lastDownTop);
                if (lt > top) lt = top;
                topLine = lt; lastDownTime = 0; lastDownTop = -1;
            } else {
                // Already at the bottom: marks done and opens the next unit at its top.
                if (topLine >= top) { lastDownTop = -1; markDone(); stepUnit(1, false); return; }
                int vf = visibleFrom(topLine);
                int n = vf < SCROLL_LINES ? vf : SCROLL_LINES;
                int lt = topLine + n;
                if (lt > top) lt = top;
                lastDownTop = topLine; lastDownTime = t;
                topLine = lt;
            }
            // Reaching the bottom by scrolling marks the unit done.
            if (topLine >= top) markDone();
        }
        else if (act == UP) {
            if (topLine > 0) topLine = topLine > SCROLL_LINES ? topLine - SCROLL_LINES : 0;
            else stepUnit(-1, true);
        }
        else if (act == LEFT) stepUnit(1, false);
        else if (act == RIGHT) stepUnit(-1, false);
        else if (act == FIRE) toggleRashi();
        else if (code == '#') full = !full;
        else if (act == SOFT_L) openMenu();
        else if (act == SOFT_R) toHome();
        else if (code == '*' && uKind == 0) openGoto();
    }

    /**
     * Ignores sizes outside 0-4 and the current size, so the 1 and 3 keys stop at the ends;
     * anchors to the top key when reading.
     */
    void setSize(int s) {
        if (s < 0 || s > 4 || s == size) return;
        int key = mode == READ ? topKey() : -1;
        size = s;
        setTextFont();
        if (key >= 0) anchorKey = key;
    }

    /**
     * Reloads the text fonts and keeps the top verse when reading.
     */
    void setFace(int f) {
        int key = mode == READ ? topKey() : -1;
        face = f;
        setTextFont();
        if (key >= 0) anchorKey = key;
    }

    /**
     * Saves the resume point and settings, returns to the page or home, closes menu and goto and
     * leaves full screen. The text arrays shrink to 16 chars to release the unit, and the rows are
     * rebuilt so the resume row appears.
     */
    void toHome() {
        if (mode == READ) remember();
        save();
        mode = back == PAGE ? PAGE : HOME;
        back = HOME;
        menuOpen = gotoOpen = false;
        full = false;
        buf = new char[16]; attr = new byte[16]; len = 0; paraN = 0; lineN = 0; laidW = -1;
        buildRows();
    }
}
