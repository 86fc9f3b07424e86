/*
 * Checks the rules under the jobs directly through Cal's and Ui's methods: the Israel and diaspora
 * schedules, special Shabbatot, Hebrew numerals and verse ranges, aliya bounds, goto validation,
 * bookmark list order and the saved record. Most tests call methods or set fields rather than
 * pressing keys. Where Cal.today is pinned, it is put back to -1 afterwards.
 */
package sm;

import static org.junit.Assert.*;
import static sm.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    /**
     * Converts a civil date to a day with Cal.fixed, takes that Shabbat's reading for Israel or
     * the diaspora, and maps it to a parsha index.
     */
    static int reading(int y, int m, int d, boolean dia) {
        return Cal.parshaIndex(Cal.reading(Cal.fixed(y, m, d), dia));
    }

    /** 2022: Israel reads Acharei Mot on the diaspora's eighth day of Pesach and stays a week
     *  ahead until the diaspora joins Matot-Masei; 2027: the diaspora's second day of Shavuot. */
    @Test public void israelAndDiasporaSchedules() {
        // On 2022-04-23 Israel reads index 28 while the diaspora has no reading (-1), and the
        // diaspora reads 28 a week later.
        assertEquals(28, reading(2022, 4, 23, false));
        assertEquals(-1, Cal.reading(Cal.fixed(2022, 4, 23), true));
        assertEquals(28, reading(2022, 4, 30, true));
        assertEquals(42, reading(2022, 7, 30, false));
        assertEquals(59, reading(2022, 7, 30, true));
        assertEquals(39, reading(2027, 7, 17, false));
        assertEquals(58, reading(2027, 7, 17, true));
        assertEquals(54, reading(2026, 3, 14, false));
        assertEquals(60, reading(2026, 9, 5, true));
        assertEquals(-1, Cal.reading(Cal.fixed(2026, 9, 26), false));
        // From Wednesday 2022-04-20, weekShabbat for Israel is the 23rd. For the diaspora it is
        // the 30th, since the 23rd has no diaspora reading.
        Cal.today = Cal.fixed(2022, 4, 20);
        assertEquals(Cal.fixed(2022, 4, 23), Cal.weekShabbat(false));
        assertEquals(Cal.fixed(2022, 4, 30), Cal.weekShabbat(true));
        Cal.today = -1;
    }

    @Test public void specialShabbatot() {
        int[][] days = {
            {2026, 9, 19, Cal.S_SHUVA}, {2026, 12, 5, Cal.S_CHANUKAH1}, {2026, 12, 12, Cal.S_CHANUKAH2},
            {2027, 3, 6, Cal.S_SHEKALIM}, {2027, 3, 20, Cal.S_ZACHOR}, {2027, 3, 27, Cal.S_PARAH},
            {2027, 4, 3, Cal.S_HACHODESH}, {2027, 4, 17, Cal.S_HAGADOL}, {2027, 1, 9, Cal.S_RC},
            {2026, 10, 10, Cal.S_MACHAR}, {2027, 7, 24, Cal.S_ADMON1}, {2027, 7, 31, Cal.S_ADMON2},
            {2026, 12, 19, -1}, {2027, 8, 21, -1},
        };
        // The message names the date on failure. Ordinary Shabbatot must give -1.
        for (int[] d : days) assertEquals(d[0] + "-" + d[1] + "-" + d[2], d[3], Cal.special(Cal.fixed(d[0], d[1], d[2]), false));
    }

    @Test public void numeralsAndRanges() {
        assertEquals("טו", Ui.hebNum(15));
        assertEquals("טז", Ui.hebNum(16));
        assertEquals("קטו", Ui.hebNum(115));
        assertEquals("שמה", Ui.hebNum(345));
        assertEquals("תת", Ui.hebNum(800));
        assertEquals("", Ui.hebNum(0));
        // Verse keys pack chapter << 8 | verse, so 3 << 8 | 16 prints as chapter 3, verse 16. A
        // range within one chapter names the chapter once, a range across chapters names both, and
        // a haftarah with more parts ends in "...".
        assertEquals("ג, טז", Ui.cv(3 << 8 | 16));
        assertEquals("בראשית ג, א - טז", Ui.range(0, 0x301, 0x310));
        assertEquals("שמות ו, ב - ט, לה", Ui.range(1, 0x602, 0x923));
        assertEquals("ישעיה כז, ו - כח, יג ...", Ui.haftRange(16));
    }

    @Test public void aliyaBounds() {
        Ui ui = start("2026-12-19");
        // aliyaEnd returns the packed key of an aliya's last verse, and the last aliya ends at the
        // parsha's end. aliyaOf maps a verse back to its aliya: 6:1 is in Shemot's aliya 0 and 3:1
        // in Bereshit's aliya 2.
        assertEquals(2 << 8 | 3, ui.aliyaEnd(0, 0));
        assertEquals(6 << 8 | 22, ui.aliyaEnd(1, 0));
        assertEquals(Data.PARSHA_END[1], ui.aliyaEnd(1, 6));
        assertEquals(0, ui.aliyaOf(1, 0x601));
        assertEquals(2, ui.aliyaOf(0, 0x301));
    }

    /** Bereshit runs from 1:1 to 6:8. */
    @Test public void gotoValidation() {
        Ui ui = openWeek("2026-10-10", 0);
        int[][] cases = {{6, 8, 1}, {6, 9, 0}, {7, 0, 0}, {2, 25, 1}, {2, 26, 0}, {1, 0, 1}};
        for (int[] c : cases) {
            // A verse of 0 stands for no verse typed, so its length is 0. Genesis 2 has 25 verses,
            // so 2:26 fails, as does anything past 6:8.
            ui.gotoC = c[0]; ui.gotoCLen = 1; ui.gotoV = c[1]; ui.gotoVLen = c[1] > 0 ? 1 : 0;
            assertEquals(c[0] + ":" + c[1], c[2] == 1, ui.gotoValid());
        }
        // The last case left chapter 1 with no verse, which goes to 1:1. Noach begins at 6:9, so
        // chapter 6 alone there goes to 0x609, its first verse inside the parsha.
        assertEquals(0x101, ui.gotoKey());
        ui = openWeek("2026-10-17", 0);
        ui.gotoC = 6; ui.gotoCLen = 1; ui.gotoVLen = 0;
        assertEquals(0x609, ui.gotoKey());
    }

    /** Newest first, no duplicates, the oldest dropped past 30, delete keeps the selection. */
    @Test public void bookmarkRules() {
        Ui ui = openWeek("2026-10-10", 0);
        // Adds MAX_BOOKMARKS + 1 bookmarks, for parshiot 0 up to MAX_BOOKMARKS. The newest sits at
        // index 0 and the oldest, parsha 0, is dropped, so the list ends at parsha 1.
        for (int p = 0; p <= Ui.MAX_BOOKMARKS; p++) { ui.uP = p; ui.addBookmark(); }
        assertEquals(Ui.MAX_BOOKMARKS, ui.bmN);
        assertEquals(Ui.MAX_BOOKMARKS, ui.bmP[0]);
        assertEquals(1, ui.bmP[Ui.MAX_BOOKMARKS - 1]);
        // Adding the same parsha again leaves the count and the order unchanged.
        ui.addBookmark();
        assertEquals(Ui.MAX_BOOKMARKS, ui.bmP[0]);
        assertEquals(Ui.MAX_BOOKMARKS - 1, ui.bmP[1]);
        ui.uP = 0;
        menu(ui, Ui.M_MARKS);
        // Star deletes the entry for MAX_BOOKMARKS - 1, so MAX_BOOKMARKS - 2 moves up to index 1
        // while the selection stays at 2.
        keys(ui, DOWN, DOWN, STAR);
        assertEquals(Ui.MAX_BOOKMARKS - 1, ui.bmN);
        assertEquals(Ui.MAX_BOOKMARKS - 2, ui.bmP[1]);
        assertEquals(2, ui.bmSel);
    }

    /** What save writes loadPrefs reads back; a bad record falls back to the defaults. */
    @Test public void prefsRoundTripAndFallbacks() throws Exception {
        Ui ui = start("2026-10-10");
        ui.size = 3; ui.face = 2; ui.night = true; ui.minhag = 1; ui.dia = true; ui.rashi = true; ui.taamim = false;
        // lastKey needs more than 16 bits, so the round trip covers the whole key. The track
        // fields are not set here and must simply come back unchanged.
        ui.lastKind = 1; ui.lastP = 60; ui.lastA = 6; ui.lastH = 81; ui.lastHK = 13; ui.lastKey = 11 << 16 | 0x1234;
        ui.mask = 129; ui.bmN = 1; ui.bmP[0] = 60; ui.bmC[0] = 200; ui.bmV[0] = 176;
        ui.save();
        Ui b = new Ui(app);
        assertEquals(3, b.size); assertEquals(2, b.face); assertEquals(1, b.minhag);
        assertTrue(b.night && b.dia && b.rashi && !b.taamim);
        assertEquals(1, b.lastKind); assertEquals(60, b.lastP); assertEquals(6, b.lastA);
        assertEquals(81, b.lastH); assertEquals(13, b.lastHK); assertEquals(11 << 16 | 0x1234, b.lastKey);
        assertEquals(ui.trackS, b.trackS); assertEquals(ui.trackP, b.trackP);
        assertEquals(1, b.bmN); assertEquals(60, b.bmP[0]); assertEquals(200, b.bmC[0]); assertEquals(176, b.bmV[0]);

        // Writes a hand-made 21-byte preferences record and a bookmark record. The preferences
        // fall back to their defaults, with no resume unit and taamim on, while exactly one
        // bookmark, at 1:5, is read.
        RecordStore.deleteRecordStore("shnayim");
        RecordStore rs = RecordStore.openRecordStore("shnayim", true);
        byte[] r = new byte[21];
        r[0] = 9; r[1] = 7; r[3] = 5; r[6] = 0; r[7] = 99;
        rs.addRecord(r, 0, r.length);
        byte[] bm = {99, 1, 1, 0, 1, 5, 1, 2};
        rs.addRecord(bm, 0, bm.length);
        rs.closeRecordStore();
        Ui c = new Ui(app);
        assertEquals(1, c.size); assertEquals(Ui.ORIG, c.face); assertEquals(0, c.minhag);
        assertEquals(-1, c.lastKind);
        assertTrue(c.taamim);
        assertEquals(1, c.bmN); assertEquals(0x105, c.bmC[0] << 8 | c.bmV[0]);
    }
}
