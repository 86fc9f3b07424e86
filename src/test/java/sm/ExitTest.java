package sm;

import static org.junit.Assert.*;
import static sm.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    /** Soft-right on home saves and ends the MIDlet; the host is started anew after it. */
    @Test public void exitSavesAndEnds() throws Exception {
        Ui ui = start("2026-12-19");
        serially(() -> ui.keyPressed(SOFT_R));
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        assertEquals(22, RecordStore.openRecordStore("shnayim", false).getRecord(1).length);
        app = null;
    }
}
