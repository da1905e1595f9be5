/*
 * MIDlet entry point. The first startApp creates the shared static GameCanvas with screenState 13
 * and its menu active, then shows it, and later resumes show the same canvas again. destroyApp
 * clears the display, stops the canvas timer and then shuts down through WRAPPER.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ww_Main extends MIDlet implements CommandListener {
   private Display display;
   public static GameCanvas gameScreen;
   /**
    * Screen state on which the timer closes the menu after the panel slides out.
    */
   public static int playScreen = 99;

   public final void initGame() {
      this.display = Display.getDisplay(this);
      gameScreen = new GameCanvas(this);
      gameScreen.screenState = 13;
      gameScreen.menuActive = 1;
   }

   public void startApp() {
      if (this.display == null) {
         this.initGame();
      }
      this.display.setCurrent(gameScreen);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.display.setCurrent(null);
      gameScreen.stopTimer();
      WRAPPER.shutdown(this);
   }

   public void commandAction(Command command, Displayable displayable) {
   }
}
