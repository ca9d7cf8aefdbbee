// Top-level dispatch: hands frames, drawing and pauses to the screen on show.
public final class Game
{
  // The screen on show: 0 the main menu, 1 the high-score table, 2 the block game.
  public static int state = -1;

  public static boolean pointerHandled;

  /**
   * Raised by _reframe after a size change; update clears it on the next frame.
   */
  public static boolean resumed;

  public static void draw()
  {
    if (state == 2)
      BlockGame.paint(GameCanvas._gc);
    else
      Assets.draw(GameCanvas._gc);
  }

  public static void update()
  {
    if (resumed)
    {
      // The canvas is back on show: draw all of it again.
      resumed = false;
      BlockGame.dirty = true;
      BlockGame.spawnNew = true;
    }
    if (state == 2)
      BlockGame.update();
    else
      Assets.update();
  }

  public static void pause()
  {
    // Only a game in play is suspended; the menu and the table need nothing.
    if (state == 2)
      BlockGame.suspend(true);
  }

  public static void _reframe(boolean sizeChanged)
  {
    // Drops the board's buffer; the game lays it out again when it is next on show.
    if (sizeChanged && BlockGame.isBackgroundReady())
    {
      // The board is suspended whatever the screen on show, but onShow lays it out again only when
      // the game is the current screen.
      BlockGame.suspend(false);
      if (state == 2)
        BlockGame.onShow();
      // A paint that ran during the layout may have drawn the old one.
      resumed = true;
    }
  }
}
