// Stand-in for the phone maker's UI API, which no registry serves: only what the game calls, a
// MIDP Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are not refused here; the real FullCanvas throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
