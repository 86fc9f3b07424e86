package sm;

import static org.junit.Assert.*;
import static sm.Phone.*;

import org.junit.Test;

/** Reading through the verse index and the chapter texts the build makes. */
public class ReadTest {

    /** Bereshit's first aliya, Genesis 1:1 to 2:3: each verse twice under its label. */
    @Test public void weekAliyaReadsEveryVerseTwice() {
        Ui ui = start("2026-10-10");
        keys(ui, UP, UP, UP, UP, UP, UP, FIRE);
        assertEquals(Ui.READ, ui.mode);
        assertEquals(0, ui.uP);
        assertEquals(0, ui.uA);
        assertEquals(Ui.P_HEAD, ui.para[2]);
        assertEquals("פרק א", text(ui, 0));
        int key = 0x101, verses = 0;
        for (int p = 0; p < ui.paraN; p++) {
            if (ui.para[4*p+2] != Ui.P_VERSE) continue;
            assertEquals(key, ui.para[4*p+3]);
            String v = text(ui, p), again = text(ui, p + 1);
            assertEquals(Ui.P_AGAIN, ui.para[4*p+6]);
            assertTrue(v.startsWith("(" + Ui.hebNum(key & 0xff) + ") "));
            assertTrue(v.length() > again.length() && v.endsWith(again.substring(again.indexOf(' '))));
            assertTrue(v.indexOf(':') > 0);
            verses++;
            key = key == 0x11f ? 0x201 : key + 1;
        }
        assertEquals(34, verses);
        String first = text(ui, 1);
        // In the beginning: bet with dagesh drawn whole, sheva, resh, tsere, alef, shin with its dot
        assertTrue(first.contains("\ue042\u05b0\u05e8\u05b5\u05d0\ue010"));
        assertEquals(2, count(ui, Ui.P_HEAD));
    }

    /** Shemot's Ashkenazi haftarah: Isaiah 27:6-28:13 and 29:22-23, a heading per chapter. */
    @Test public void haftarahReadsEveryPart() {
        Ui ui = start("2026-12-19");
        homeTo(ui, 12);
        keys(ui, FIRE, UP, FIRE);
        assertEquals(1, ui.uKind);
        assertEquals(16, ui.uH);
        assertEquals(3, count(ui, Ui.P_HEAD));
        assertEquals(8 + 13 + 2, count(ui, Ui.P_HVERSE));
        assertEquals("ישעיה כז", text(ui, 0));
        assertEquals(11 << 16 | 29 << 8 | 23, ui.para[4*(ui.paraN-1)+3]);
        assertTrue(text(ui, ui.paraN - 1).startsWith("(כג) "));
    }

    /** The test's Targum file for Genesis 2 follows each of its verses. */
    @Test public void targumFollowsVerse() {
        Ui ui = start("2026-10-10");
        keys(ui, UP, UP, UP, UP, UP, UP, FIRE);
        assertEquals(3, count(ui, Ui.P_TARG));
        for (int p = 0; p < ui.paraN; p++) if (ui.para[4*p+2] == Ui.P_TARG) {
            assertEquals(Ui.P_AGAIN, ui.para[4*p-2]);
            assertEquals(ui.para[4*p-1], ui.para[4*p+3]);
            assertTrue(text(ui, p).endsWith("תרגום פסוק " + Ui.hebNum(ui.para[4*p+3] & 0xff)));
        }
    }

    /** Fire shows the test's Rashi on Genesis 2 and hides it again; the top verse stays. */
    @Test public void rashiToggleKeepsTopVerse() {
        Ui ui = start("2026-10-10");
        keys(ui, UP, UP, UP, UP, UP, UP, FIRE);
        top(ui, 0x11a);
        assertEquals(0x11a, ui.topKey());
        keys(ui, FIRE);
        assertTrue(ui.rashi);
        assertEquals(0x11a, ui.topKey());
        assertEquals(2, count(ui, Ui.P_RASHI));
        assertEquals(1, count(ui, Ui.P_RASHI2));
        String r = "";
        for (int p = 0; p < ui.paraN; p++) if (ui.para[4*p+2] == Ui.P_RASHI) r += text(ui, p) + "|";
        String nb = String.valueOf(Ui.NB);
        assertEquals(nb + "רש\"י" + nb + " דבור - פירוש ראשון|" + nb + "רש\"י" + nb + " פירוש בלי דבור|", r);
        keys(ui, FIRE);
        assertFalse(ui.rashi);
        assertEquals(0, count(ui, Ui.P_RASHI));
        assertEquals(0x11a, ui.topKey());
    }
}
