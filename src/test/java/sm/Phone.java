package sm;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts Shnayim once in MicroEmulator's headless host, with a 240x320 screen and
 * an in-memory RecordStore, then restarts it (a new Ui, as startApp makes) on a pinned date.
 */
final class Phone {
    static Shnayim app;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final int STAR = '*', HASH = '#';

    /** A start on the given date (YYYY-MM-DD); clean empties the RecordStore first. */
    static Ui start(String date, boolean clean) {
        if (app == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "sm.Shnayim"});
            app = (Shnayim) MIDletBridge.getCurrentMIDlet();
        }
        if (clean) try { RecordStore.deleteRecordStore("shnayim"); } catch (Exception e) {}
        System.setProperty("shnayim.date", date);
        Cal.today = -1;
        app.ui = null;
        app.startApp();
        paint(app.ui);
        return app.ui;
    }

    static Ui start(String date) { return start(date, true); }

    /**
     * Runs r on the display's event thread, where the host delivers keys and paints, so the test
     * never races the display.
     */
    static void serially(final Runnable r) {
        final Throwable[] err = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(() -> { try { r.run(); } catch (Throwable t) { err[0] = t; } done.countDown(); });
        try { done.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) {}
        if (err[0] instanceof RuntimeException) throw (RuntimeException) err[0];
        if (err[0] != null) throw new AssertionError(err[0]);
    }

    /** Paints the screen onto an image, as the display does. */
    static void paint(final Ui ui) {
        final Image im = Image.createImage(240, 320);
        serially(() -> ui.paint(im.getGraphics()));
    }

    /** Presses a key and paints, as the display does; a quick press may count as a double. */
    static void press(final Ui ui, final int c, final boolean quick) {
        serially(() -> { if (!quick) ui.lastDownTime = -10000; ui.keyPressed(c); });
        paint(ui);
    }

    /** Presses keys, each apart from the last, so no two downs count as a quick double. */
    static void keys(Ui ui, int... codes) {
        for (int c : codes) press(ui, c, false);
    }

    /** Starts on date and opens aliya a of the week from the home list. */
    static Ui openWeek(String date, int a) {
        Ui ui = start(date);
        while (ui.rows[ui.homeSel] > Ui.ROW_AL + a) keys(ui, UP);
        while (ui.rows[ui.homeSel] < Ui.ROW_AL + a) keys(ui, DOWN);
        keys(ui, FIRE);
        return ui;
    }

    /** Opens the reading menu and picks the item by its digit. */
    static void menu(Ui ui, int item) {
        keys(ui, SOFT_L);
        for (int i = 0; i < ui.menuN; i++) if (ui.menuItems[i] == item) keys(ui, '1' + i, FIRE);
    }

    /** Puts this verse at the top of the reading. */
    static void top(final Ui ui, final int key) {
        serially(() -> ui.anchorKey = key);
        paint(ui);
    }

    /** Moves the home selection down to the row with this code. */
    static void homeTo(Ui ui, int row) {
        for (int i = 0; i < 100 && ui.rows[ui.homeSel] != row; i++) keys(ui, DOWN);
    }

    static String text(Ui ui, int p) { return new String(ui.buf, ui.para[4*p], ui.para[4*p+1] - ui.para[4*p]); }

    /** Number of paragraphs of this kind. */
    static int count(Ui ui, int kind) {
        int n = 0;
        for (int p = 0; p < ui.paraN; p++) if (ui.para[4*p+2] == kind) n++;
        return n;
    }
}
