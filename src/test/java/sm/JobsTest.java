/*
 * Drives the app as a phone user would, through Phone's helpers. Each test starts a fresh Ui on a
 * pinned date, sends key codes with keys, press or menu, and then reads Ui's fields directly. A
 * plain start empties the RecordStore, while start(date, false) keeps it, so a test can leave the
 * app and then check what a restart reads back. Tests step through homeTo, openWeek and menu to
 * reach the screen they check, so each key sequence depends on the screen the previous keys left
 * open.
 */
package sm;

import static org.junit.Assert.*;
import static sm.Phone.*;

import org.junit.Test;

/** One test a job of the app, keys into Ui as a phone user presses them. */
public class JobsTest {

    /** 2026-10-10 is Bereshit's Shabbat (and machar chodesh); Israel and diaspora agree. */
    static final String BERESHIT = "2026-10-10";

    /**
     * Fire on home row 1 opens the page list at pageP 1. Down twice and fire opens aliya 2 for
     * reading. Soft-right goes back to the page. The digit 8 with fire then opens unit kind 1, and
     * two soft-rights return home.
     */
    @Test public void browse() {
        Ui ui = start("2026-12-19");
        homeTo(ui, 1);
        keys(ui, FIRE);
        assertEquals(Ui.PAGE, ui.mode);
        assertEquals(1, ui.pageP);
        keys(ui, DOWN, DOWN, FIRE);
        assertEquals(Ui.READ, ui.mode);
        assertEquals(2, ui.uA);
        keys(ui, SOFT_R);
        assertEquals(Ui.PAGE, ui.mode);
        keys(ui, '8', FIRE);
        assertEquals(1, ui.uKind);
        keys(ui, SOFT_R, SOFT_R);
        assertEquals(Ui.HOME, ui.mode);
        keys(ui, '2');
        // Counts forward from homeTop to the second row whose code is not negative; i stops one
        // past it. So i - 1 is the row the digit 2 must select. For example, if rows[homeTop] is
        // -1 and the next two are set, n reaches 2 at homeTop + 2, i ends at homeTop + 3, and
        // homeSel must be homeTop + 2.
        int n = 0, i = ui.homeTop;
        for (; n < 2; i++) if (ui.rows[i] >= 0) n++;
        assertEquals(i - 1, ui.homeSel);
    }

    /**
     * A weekday date resolves to the coming week, 8, which is the first Chanukah special. The home
     * selection starts on that week's aliya row 3. Only week 8 gets the special haftarah; week 9
     * keeps its regular one.
     */
    @Test public void thisWeek() {
        Ui ui = start("2026-12-02");
        assertEquals(8, ui.weekP);
        assertEquals(Cal.S_CHANUKAH1, ui.weekSpecial);
        assertEquals(Ui.ROW_AL + 3, ui.rows[ui.homeSel]);
        assertEquals(Data.SPECIAL_A[Cal.S_CHANUKAH1], ui.haftOf(8));
        assertEquals(Data.HAFT_A[9], ui.haftOf(9));
    }

    /**
     * A single down scrolls three lines, while a quick second down jumps to visibleFrom(0).
     * Scrolling past the end of aliya 0 opens aliya 1 at its top, and up from there returns to
     * aliya 0 at maxTop.
     */
    @Test public void readScrollsAndStepsUnits() {
        Ui ui = openWeek(BERESHIT, 0);
        keys(ui, DOWN);
        assertEquals(3, ui.topLine);
        press(ui, DOWN, true);
        assertEquals(ui.visibleFrom(0), ui.topLine);
        int t = ui.topLine;
        keys(ui, UP);
        assertEquals(t - 3, ui.topLine);
        for (int i = 0; i < 300 && ui.uA == 0; i++) keys(ui, DOWN);
        assertEquals(1, ui.uA);
        assertEquals(0, ui.topLine);
        keys(ui, UP);
        assertEquals(0, ui.uA);
        assertTrue(ui.topLine > 0 && ui.topLine == ui.maxTop());
        // Left steps to the next aliya and right to the previous one. From aliya 6, one more left
        // moves on to unit kind 1, and up from there comes back to aliya 6.
        keys(ui, LEFT);
        assertEquals(1, ui.uA);
        keys(ui, RIGHT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(6, ui.uA);
        keys(ui, LEFT);
        assertEquals(1, ui.uKind);
        keys(ui, UP);
        assertEquals(6, ui.uA);
    }

    /**
     * The 2026-12-12 week opens its Chanukah haftarah. The 2027-01-02 week has regular haftarah
     * 12, which switches from the HAFT_A list to HAFT_S as soon as setting 6 sets minhag 1, and
     * its first heading then names the new book.
     */
    @Test public void haftarahFollowsMinhag() {
        Ui ui = start("2026-12-12");
        keys(ui, DOWN, FIRE);
        assertEquals(Data.SPECIAL_A[Cal.S_CHANUKAH2], ui.uH);
        assertEquals(Cal.S_CHANUKAH2, ui.uHK);
        ui = start("2027-01-02");
        keys(ui, DOWN, FIRE);
        assertEquals(Data.HAFT_A[12], ui.uH);
        menu(ui, Ui.M_SET);
        keys(ui, '6', FIRE);
        assertEquals(1, ui.minhag);
        assertEquals(Data.HAFT_S[12], ui.uH);
        assertEquals("ירמיה א", text(ui, 0));
    }

    /**
     * Reaching aliya 1 by scrolling sets bit 0 of mask. M_DONE toggles bit 1, so the mask goes 1,
     * 3, 1. The mask survives a restart in the same week but reads 0 a week later.
     */
    @Test public void doneMarksFollowTheWeek() {
        Ui ui = openWeek(BERESHIT, 0);
        for (int i = 0; i < 300 && ui.uA == 0; i++) keys(ui, DOWN);
        assertEquals(1, ui.mask);
        assertEquals(1, ui.doneCount());
        menu(ui, Ui.M_DONE);
        assertEquals(3, ui.mask);
        menu(ui, Ui.M_DONE);
        assertEquals(1, ui.mask);
        keys(ui, SOFT_R);
        ui = start(BERESHIT, false);
        assertEquals(1, ui.mask);
        ui = start("2026-10-17", false);
        assertEquals(0, ui.mask);
    }

    /**
     * The reading menu here has 9 items, and up moves the selection to index 8. Item 6 closes the
     * menu and turns on full screen. A reading opened from the page list offers only the five
     * items listed below, and item 4 goes home.
     */
    @Test public void menuPicks() {
        Ui ui = openWeek(BERESHIT, 0);
        keys(ui, SOFT_L);
        assertEquals(9, ui.menuN);
        keys(ui, UP);
        assertEquals(8, ui.menuSel);
        keys(ui, '6', FIRE);
        assertFalse(ui.menuOpen);
        assertTrue(ui.full);
        ui = start(BERESHIT);
        homeTo(ui, 1);
        keys(ui, FIRE, UP, FIRE, SOFT_L);
        int[] items = {Ui.M_MARKS, Ui.M_FULL, Ui.M_SET, Ui.M_HOME, Ui.M_EXIT};
        assertEquals(items.length, ui.menuN);
        for (int i = 0; i < items.length; i++) assertEquals(items[i], ui.menuItems[i]);
        keys(ui, '4', FIRE);
        assertEquals(Ui.HOME, ui.mode);
    }

    @Test public void aliyaList() {
        Ui ui = openWeek(BERESHIT, 0);
        menu(ui, Ui.M_ALIYA);
        assertTrue(ui.aliyaOpen);
        keys(ui, DOWN, DOWN, FIRE);
        assertFalse(ui.aliyaOpen);
        assertEquals(2, ui.uA);
    }

    /**
     * The key packs chapter << 8 | verse, so 1:5 is 0x105. Chapter 7 lies outside Bereshit, so
     * fire leaves the dialog open; soft-right first clears the typed chapter and a second one
     * closes it. Verse 3:1 falls in aliya 2, so the reading switches aliya.
     */
    @Test public void gotoChapterAndVerse() {
        Ui ui = openWeek(BERESHIT, 0);
        keys(ui, STAR, '1', HASH, '5', FIRE);
        assertFalse(ui.gotoOpen);
        assertEquals(0x105, ui.topKey());
        keys(ui, STAR, '7', FIRE);
        assertTrue(ui.gotoOpen);
        keys(ui, SOFT_R);
        assertEquals(0, ui.gotoCLen);
        keys(ui, UP);
        assertEquals(2, ui.gotoC);
        keys(ui, SOFT_R, SOFT_R);
        assertFalse(ui.gotoOpen);
        keys(ui, STAR, '3', RIGHT, '1', FIRE);
        assertEquals(2, ui.uA);
        assertEquals(0x301, ui.topKey());
    }

    /**
     * Fire twice from the marks menu stores the top verse as one bookmark. After a restart that
     * keeps the store, the home marks row opens it at 0x105, and star deletes the selected entry.
     */
    @Test public void bookmarks() {
        Ui ui = openWeek(BERESHIT, 0);
        top(ui, 0x105);
        menu(ui, Ui.M_MARKS);
        keys(ui, FIRE, FIRE);
        assertEquals(1, ui.bmN);
        assertEquals(0x105, ui.bmC[0] << 8 | ui.bmV[0]);
        keys(ui, SOFT_R, SOFT_R);
        ui = start(BERESHIT, false);
        homeTo(ui, Ui.ROW_MARKS);
        keys(ui, FIRE, FIRE);
        assertEquals(Ui.READ, ui.mode);
        assertEquals(0x105, ui.topKey());
        menu(ui, Ui.M_MARKS);
        keys(ui, DOWN, STAR);
        assertEquals(0, ui.bmN);
    }

    /**
     * With the diaspora setting (7) on, week 35 becomes week 34, because the two schedules differ
     * in this season. The second half checks that a change of size keeps the same verse on top.
     */
    @Test public void settings() {
        Ui ui = start("2027-06-19");
        assertEquals(35, ui.weekP);
        homeTo(ui, Ui.ROW_SET);
        keys(ui, FIRE, FIRE, RIGHT);
        assertEquals(1, ui.face);
        keys(ui, '2', FIRE, '3', FIRE, '7', FIRE);
        assertEquals(2, ui.size);
        assertTrue(ui.night);
        assertTrue(ui.dia);
        assertEquals(34, ui.weekP);
        keys(ui, SOFT_R);
        assertFalse(ui.setOpen);
        ui = openWeek("2027-06-19", 0);
        top(ui, ui.aliyaStart(ui.uP, 0) + 4);
        int key = ui.topKey();
        menu(ui, Ui.M_SET);
        keys(ui, '2', FIRE, '1', FIRE);
        assertEquals(key, ui.topKey());
    }

    @Test public void quickKeys() {
        Ui ui = openWeek(BERESHIT, 0);
        keys(ui, '1');
        assertEquals(0, ui.size);
        keys(ui, '3', '3');
        assertEquals(2, ui.size);
        keys(ui, '0');
        assertEquals(0, ui.face);
        keys(ui, HASH);
        assertTrue(ui.full);
        keys(ui, STAR);
        assertTrue(ui.gotoOpen);
    }

    /**
     * Leaving an aliya puts the resume row first on home, and after a restart it reopens at the
     * saved verse. A haftarah key also carries the book in bits 16 and up: book 9, chapter 7,
     * verse 45. It resumes a week later with its special haftarah, which switches to the SPECIAL_S
     * list when minhag changes.
     */
    @Test public void resume() {
        Ui ui = openWeek(BERESHIT, 2);
        top(ui, 0x305);
        keys(ui, SOFT_R);
        assertEquals(Ui.ROW_RESUME, ui.rows[0]);
        ui = start(BERESHIT, false);
        while (ui.homeSel > 0) keys(ui, UP);
        keys(ui, FIRE);
        assertEquals(2, ui.uA);
        assertEquals(0x305, ui.topKey());
        ui = start("2026-12-12");
        keys(ui, DOWN, FIRE);
        top(ui, 9 << 16 | 7 << 8 | 45);
        keys(ui, SOFT_R);
        ui = start("2026-12-19", false);
        while (ui.homeSel > 0) keys(ui, UP);
        keys(ui, FIRE);
        assertEquals(1, ui.uKind);
        assertEquals(Data.SPECIAL_A[Cal.S_CHANUKAH2], ui.uH);
        assertEquals(9 << 16 | 7 << 8 | 45, ui.topKey());
        menu(ui, Ui.M_SET);
        keys(ui, '6', FIRE);
        assertEquals(Data.SPECIAL_S[Cal.S_CHANUKAH2], ui.uH);
    }

    /**
     * The settings keys 2 to 7 each toggle one preference, and a restart that keeps the store must
     * read back every one of them.
     */
    @Test public void keptPreferences() {
        Ui ui = start(BERESHIT);
        homeTo(ui, Ui.ROW_SET);
        keys(ui, FIRE, FIRE, '2', FIRE, '3', FIRE, '4', FIRE, '5', FIRE, '6', FIRE, '7', FIRE, SOFT_R);
        ui = start(BERESHIT, false);
        assertEquals(0, ui.face);
        assertEquals(2, ui.size);
        assertTrue(ui.night && ui.rashi && !ui.taamim && ui.dia);
        assertEquals(1, ui.minhag);
    }
}
