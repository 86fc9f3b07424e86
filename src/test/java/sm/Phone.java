package sm;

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

    /** Paints the screen once more onto an image, after the display's own pending paint. */
    static Image paint(Ui ui) {
        ui.serviceRepaints();
        Image im = Image.createImage(240, 320);
        ui.paint(im.getGraphics());
        return im;
    }

    /** Presses keys, each apart from the last, so no two downs count as a quick double, and
     *  waits for the display to paint after each. */
    static void keys(Ui ui, int... codes) {
        for (int c : codes) { ui.lastDownTime = -10000; ui.keyPressed(c); ui.serviceRepaints(); }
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
