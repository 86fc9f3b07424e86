/*
 * MIDlet lifecycle that creates one Ui, shows it on each start, and has it save on pause, destroy
 * or quit.
 */
package sm;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Shnayim extends MIDlet {
  Ui ui;

  protected void startApp() {
    // startApp runs again after each resume, so the first Ui is kept.
    if (ui == null)
      ui = new Ui(this);
    Display.getDisplay(this).setCurrent(ui);
  }
  protected void pauseApp() {
    if (ui != null)
      ui.save();
  }
  protected void destroyApp(boolean unconditional) {
    if (ui != null)
      ui.save();
  }
  void quit() {
    destroyApp(false);
    notifyDestroyed();
  }
} // end of Shnayim class
