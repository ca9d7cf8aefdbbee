/*
 * Boots one headless MicroEmulator, with an in-memory record store and the test class path, and
 * offers helpers that act as a user would. Keys, taps and commands go to the display. Each step
 * waits for frames of the game loop, seen as changes of Main.time, instead of sleeping for a fixed
 * time. All tests share this MIDlet, so the helpers first steer it back to a known screen.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

// Starts the MIDlet once in MicroEmulator, headless, and plays it through the host as a user does.
final class Phone
{
  static
  {
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
    // Class loading blocks here until the menu is up, so no test sees a half-started program.
    await(() -> Main.instance != null && Game.state == 0);
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
  }

  // Waits for the condition, at most 30 s.
  static void await(BooleanSupplier done)
  {
    long end = System.currentTimeMillis() + 30000;
    // Polls every millisecond; passing the deadline fails the test.
    while (!done.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out");
      try
      {
        Thread.sleep(1);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }

  // Waits for n frames of the game loop.
  static void frames(int n)
  {
    for (int i = 0; i < n; i++)
    {
      long time = Main.time;
      // Each new value of the clock is one more pass of the game loop.
      await(() -> Main.time != time);
    }
  }

  static void key(int code)
  {
    display().keyPressed(code);
    // The key is held for two frames so that at least one update sees the press, and two more
    // frames follow the release.
    frames(2);
    display().keyReleased(code);
    frames(2);
  }

  // Presses the key until done: a press that comes while a frame runs may be lost, as on a phone.
  static void press(int code, BooleanSupplier done)
  {
    // Up to 5 presses, each followed by up to 10 frames; both loops end early once done holds.
    for (int i = 0; i < 5 && !done.getAsBoolean(); i++)
    {
      key(code);
      for (int f = 0; f < 10 && !done.getAsBoolean(); f++)
        frames(1);
    }
    assertTrue(done.getAsBoolean());
  }

  static void tap(int x, int y)
  {
    display().pointerPressed(x, y);
    frames(1);
    display().pointerReleased(x, y);
    frames(2);
  }

  // Runs on the host's event thread, between paints, as a size change does.
  static void serially(Runnable event)
  {
    Display.getDisplay(Main.instance).callSerially(event);
    // Three frames let the event run and the game draw its result.
    frames(3);
  }

  static void menu()
  {
    // Up to five tries: a pending name box is answered with OK, and otherwise the right soft key
    // is sent.
    for (int i = 0; i < 5 && (Game.state != 0 || display().getCurrent() != Main.canvas); i++)
    {
      if (display().getCurrent() == Assets.nameBox)
        display().commandAction(new Command("OK", Command.OK, 1), Assets.nameBox);
      else
        key(GameCanvas.KEY_SOFT_RIGHT);
      frames(5);
    }
    assertTrue(Game.state == 0 && display().getCurrent() == Main.canvas);
  }

  static void choose(String item)
  {
    menu();
    // The menu has at most four items, so five presses of down reach any of them.
    press(Canvas.KEY_NUM8, () -> Assets.itemNames[Assets.items[Assets.selection]].equals(item));
    press(Canvas.KEY_NUM5, () -> Game.state != 0);
  }

  static void newGame()
  {
    choose("NEW GAME");
    await(() -> BlockGame.state == 2);
  }

  // Ends the program with EXIT and starts it again from the host's launcher, with what a new
  // program has in memory: no game to resume and no table read yet.
  static void restart()
  {
    menu();
    press(Canvas.KEY_NUM8, () -> Assets.itemNames[Assets.items[Assets.selection]].equals("EXIT"));
    // Pressed but never released: the program ends on the press.
    display().keyPressed(Canvas.KEY_NUM5);
    await(() -> Main.instance == null);
    await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    // Reset by hand, because the classes stay loaded across the restart.
    Assets.canResume = false;
    Assets.count = 0;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    await(() -> Main.instance != null && Game.state == 0);
  }

  // Fills row 1 but the cells that the piece's lowest row falls into.
  static void fillUnderPiece()
  {
    int[][] piece = BlockGame.piece;
    int lowest = piece.length - 1;
    // Finds the piece's lowest row that has a filled cell.
    while (isEmpty(piece[lowest]))
      lowest--;
    int mask = -1;
    // The + 1 skips wall bit 0. Example: a piece at column 3 whose lowest row is 1 1 0 clears bits
    // 4 and 5 of the all-ones mask.
    int col = (BlockGame.pieceX - BlockGame.boardX) / BlockGame.cellSize + 1;
    for (int c = 0; c < piece[lowest].length; c++)
      if (piece[lowest][c] != 0)
        mask &= ~(1 << col + c);
    BlockGame.rowMasks[1] = mask;
  }

  private static boolean isEmpty(int[] row)
  {
    for (int cell : row)
      if (cell != 0)
        return false;
    return true;
  }

  // Drops the piece at once and, as it falls, fills the stack up to the top row but one, all but
  // the last column, so that it lands above the board.
  static void dropOnAFullStack()
  {
    display().keyPressed(Canvas.KEY_NUM8);
    frames(2);
    display().keyReleased(Canvas.KEY_NUM8);
    // State 5 is the fall after the drop, and the stack is filled while it lasts.
    await(() -> BlockGame.state == 5);
    for (int row = 1; row < BlockGame.rows; row++)
      BlockGame.rowMasks[row] = ~(1 << BlockGame.columns);
    await(() -> BlockGame.state != 5);
  }
}
