/*
 * MIDlet entry point holding the app's shared static state: the display, the single GameCanvas,
 * the thread that runs it, and the setting flags. The constructor deletes the "debugrs" record
 * store, builds the canvas and its thread, and prints the bytes from Hasher.hash to the error
 * stream. startApp starts the game thread only while midletState is 0, so a resume after pauseApp
 * (state 2) does not start it again.
 */
package App;

import com.joybits.demomaker.runtime.midp20.DemoMaker;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainApp extends MIDlet {

  public static MainApp midlet;
  public static GameCanvas main = null;

  public static byte sound = 0;
  public static byte vibro = 1;
  public static byte touch = 0;
  public static boolean haveSavedGame = true;

  public static int midletState = 0;

  public static Display display;
  private static Thread gameThread;

  public static boolean canvasHidden;

  public MainApp() {
    try {
      // If the store does not exist, the exception is ignored.
      RecordStore.deleteRecordStore("debugrs");
    } catch (Exception ex) {
    };
    midlet = this;
    display = Display.getDisplay(midlet);
    main = new GameCanvas();
    gameThread = new Thread(main);
    byte[] data = Hasher.hash();
    if (data != null) {
      for (int j=0; j < data.length; j++)
      System.err.print("" + data[j] + "|");
    }
    System.err.println();
  }

  public void startApp() {
    DemoMaker.startApp(midlet);
    display.setCurrent(main);
    if (midletState == 0) {
      gameThread.start();
    }
    midletState = 1;
    canvasHidden = false;
  }

  public void pauseApp() {
    midletState = 2;
    canvasHidden = true;
  }

  public void destroyApp(boolean flag) {
    gameThread = null;
    main = null;
    display = null;
    midletState = 0;
    DemoMaker.notifyDestroyed();
  }
}
