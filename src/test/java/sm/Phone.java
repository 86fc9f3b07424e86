package sm;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts Shnayim once in MicroEmulator's headless host, with a 240x320 screen and
 * an in-memory RecordStore, then restarts its Ui for each test on a pinned date.
 */
final class Phone {
    static Shnayim app;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    /** A fresh start on the given date (YYYY-MM-DD), the store emptied first when clean. */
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

    /** Paints the screen, as the display does after each key. */
    static Image paint(Ui ui) {
        Image im = Image.createImage(240, 320);
        ui.paint(im.getGraphics());
        return im;
    }

    static void keys(Ui ui, int... codes) {
        for (int c : codes) { ui.keyPressed(c); paint(ui); }
    }
}
