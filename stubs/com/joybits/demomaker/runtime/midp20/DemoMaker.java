/*
 * Stand-in for the DemoMaker runtime that the MIDlet was wrapped in. The real runtime is outside
 * code that no registry serves; this plain stand-in only keeps the MIDlet and ends it on request.
 */
package com.joybits.demomaker.runtime.midp20;

import javax.microedition.midlet.MIDlet;

public class DemoMaker {

  private static MIDlet midlet;

  public static void startApp(MIDlet m) {
    midlet = m;
  }

  public static void notifyDestroyed() {
    if (midlet != null) {
      midlet.notifyDestroyed();
    }
  }
}
