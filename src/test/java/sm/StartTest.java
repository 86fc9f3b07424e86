package sm;

import static org.junit.Assert.*;
import static sm.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start as the host does it, and the bitmap fonts the build makes. */
public class StartTest {

    /** Vayigash week, on its Shabbat: the week band, seven aliyot, haftarah, the book bands. */
    @Test public void startShowsHome() {
        Ui ui = start("2026-12-19");
        assertSame(ui, app.ui);
        assertEquals(Ui.HOME, ui.mode);
        assertEquals(10, ui.weekP);
        assertEquals(-1, ui.weekSpecial);
        int[] head = {Ui.BAND_WEEK, 1001, 1002, 1003, 1004, 1005, 1006, 1007, Ui.ROW_HAFT, Ui.ROW_MARKS, Ui.ROW_SET, -1, 0};
        for (int i = 0; i < head.length; i++) assertEquals(head[i], ui.rows[i]);
        assertEquals(Ui.ROW_AL + 6, ui.rows[ui.homeSel]);
        int bands = 0;
        for (int i = 0; i < ui.rowCount; i++) if (ui.rows[i] < 0 && ui.rows[i] > Ui.BAND_JOINED) bands++;
        assertEquals(5, bands);
        assertEquals(Ui.BAND_JOINED, ui.rows[ui.rowCount - 8]);
        assertEquals(60, ui.rows[ui.rowCount - 1]);
        assertEquals(11 + 5 + 54 + 1 + 7, ui.rowCount);
    }

    /** Every face and size loads; advances of a letter, a mark and a missing char; a letter
     *  and a mark leave ink. */
    @Test public void fontDrawsLettersAndMarks() {
        Ui ui = start("2026-12-19");
        for (ui.face = 0; ui.face < Ui.FACE_N; ui.face++)
            for (ui.size = 0; ui.size < Ui.SIZES.length; ui.size++) ui.setTextFont();
        BFont f = new BFont(ui.read("/f/01r"), 2);
        char alef = '\u05d0', qamats = '\u05b8';
        assertTrue(f.w(alef) > 4);
        assertEquals(0, f.w(qamats));
        assertEquals(f.h / 3, f.w('\u0416'));
        assertTrue(f.index(qamats) >= 0 && f.index('\ue010') >= 0 && f.index('\u0591') >= 0);
        Image im = Image.createImage(40, f.h);
        Graphics g = im.getGraphics();
        int x = 10;
        f.draw(g, alef, x, 0, 0x000000);
        f.drawMark(g, qamats, x, f.w(alef), 0, 0xff0000, new int[] {-1000, 0});
        int[] px = new int[40 * f.h];
        im.getRGB(px, 0, 40, 0, 0, 40, f.h);
        int black = 0, red = 0, outside = 0;
        for (int y = 0; y < f.h; y++)
            for (int i = 0; i < 40; i++) {
                int c = px[y * 40 + i] & 0xffffff;
                if (c == 0xffffff) continue;
                if (i < x - 1 || i > x + f.w(alef)) outside++;
                if ((c >> 16) == (c & 0xff)) { assertTrue(y < f.ascent); black++; }
                else { assertTrue(y >= f.ascent - 1); red++; }
            }
        assertTrue(black > 10);
        assertTrue(red > 1);
        assertEquals(0, outside);
    }
}
