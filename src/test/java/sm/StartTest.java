package sm;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test public void startShowsHome() {
        Ui ui = Phone.start("2026-12-19");
        System.out.println(ui.getWidth() + "x" + ui.getHeight() + " " + ui.getGameAction(-1)+ " " + ui.getGameAction(-2)+ " " + ui.getGameAction(-3)+ " " + ui.getGameAction(-4)+ " " + ui.getGameAction(-5));
        assertEquals(Ui.HOME, ui.mode);
    }
}
