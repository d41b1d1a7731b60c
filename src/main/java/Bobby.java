import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The Bobby MIDP game.
 */
public final class Bobby extends MIDlet {

  /**
   * Public so Game can reach the display.
   */
  public Display display;
  private Game game;
  private Thread thread = null;


  /** Construct the Bobby MIDlet. */
  public Bobby() {
    this.display = Display.getDisplay(this);
    this.game = new Game(this);
  }

  public final void startApp() {
    this.display.setCurrent(this.game);

    // startApp runs again after each resume, so the thread is only created once; a second start
    // would run two game loops on the same Game.
    if (this.thread == null) {
      this.thread = new Thread(this.game);
      this.thread.start();
    }
  }

  public final void pauseApp() {}

  public final void destroyApp(boolean unconditional) {
    // Signal the game loop to stop.
    this.game.quit = true;
  }
}
