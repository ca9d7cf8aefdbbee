/*
 * Starts once per MIDlet instance: it loads the assets, builds the menu, shows the canvas and
 * reports its size, then starts a thread. Every 20 ms that thread stamps the frame clock, runs
 * Game.update and repaints. The loop ends once instance no longer refers to this MIDlet, which
 * destroyApp causes after pausing any game in play.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

// The MIDlet: loads the assets, shows the canvas and runs the game loop.
public final class Main extends MIDlet implements Runnable
{
  public static Main instance;

  // The frame clock, set once a frame.
  public static long time;

  public static GameCanvas canvas;

  protected void startApp()
  {
    // A resume after pauseApp finds everything in place.
    if (instance == this)
      return;
    // Set before the loop starts, because run tests it on every pass.
    instance = this;
    time = System.currentTimeMillis();
    Assets.load();
    Assets.buildMenu();
    Assets.showScreen(0, true);
    canvas = new GameCanvas();
    canvas.initCommands();
    GameCanvas.showScreen(canvas);
    // The host does not report the first size, so it is passed on once here.
    canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
    // The loop starts last, once everything it reads exists.
    new Thread(this).start();
  }

  public void run()
  {
    // Runs until this MIDlet is destroyed or another one is started.
    while (instance == this)
    {
      time = System.currentTimeMillis();
      Game.update();
      canvas.repaintNow();
      try
      {
        // This sleep comes on top of the frame's own work, so there are at most about 50 frames a
        // second.
        Thread.sleep(20);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }

  protected void pauseApp()
  {
    Game.pause();
  }

  protected void destroyApp(boolean unconditional)
  {
    // Saves a game in play, then ends the loop.
    Game.pause();
    instance = null;
  }

  public static void exit()
  {
    Main midlet = instance;
    midlet.destroyApp(true);
    // destroyApp runs first, so the game is paused before the host ends the MIDlet.
    midlet.notifyDestroyed();
  }

  // Opens a bundled file by its plain name.
  public static InputStream openResource(String name) throws IOException
  {
    InputStream in = Main.class.getResourceAsStream("/" + name);
    // getResourceAsStream returns null for a missing file; that case becomes an IOException here.
    if (in == null)
      throw new IOException("missing resource " + name);
    return in;
  }
}
