/*
 * Drives the whole program through MicroEmulator with the Phone helpers. Keys, taps, drags and
 * size changes go in through the host, and each test checks the game's static state, mostly by
 * waiting for a condition rather than for a fixed time. All tests play on one running MIDlet, so
 * each starts by going back to the main menu or to a new game. Board rows are read as bit masks,
 * and EMPTY is the mask of an empty row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The game, played on one MIDlet in the host; each test starts from the main menu.
public class GameTest
{
  /**
   * (1 << 10) - 1 sets ten bits, and the shift left by one moves them to bits 1 to 10. The
   * complement sets every other bit: the walls around ten empty columns.
   */
  static final int EMPTY = ~((1 << 10) - 1 << 1);

  @Test
  public void startLoadsTheFontAndImagesAndShowsTheMenu()
  {
    Phone.menu();
    assertSame(Main.canvas, Phone.display().getCurrent());
    // The width of digits checks that the font's glyphs loaded, not only its height.
    assertTrue(BlockGame.text.charHeight > 0 && BlockGame.text.getStringWidth("88:88") > 0);
    for (int i = 13; i <= 17; i++)
      assertNotNull(Assets.images[i]);
  }

  @Test
  public void theMenuMovesWithKeysAndChoosesWithKeysAndTaps()
  {
    Phone.menu();
    int first = Assets.selection;
    int count = Assets.items.length;
    // Down moves the selection one row, wrapping by count, and up brings it back.
    Phone.press(Canvas.KEY_NUM8, () -> Assets.selection == (first + 1) % count);
    Phone.press(Canvas.KEY_NUM2, () -> Assets.selection == first);
    Phone.press(Canvas.KEY_NUM8, () -> Assets.itemNames[Assets.items[Assets.selection]] == "HIGH SCORES");
    // The left soft key picks the highlighted HIGH SCORES; the right one returns to the menu with
    // that item still highlighted.
    Phone.press(GameCanvas.KEY_SOFT_LEFT, () -> Game.state == 1);
    Phone.press(GameCanvas.KEY_SOFT_RIGHT, () -> Game.state == 0);
    // NEW GAME is row 1 when RESUME is shown and row 0 when it is not. count - 3 gives that row,
    // and + 2 puts the tap just inside it.
    Phone.tap(10, Assets.menuTop() + (count - 3) * Assets.rowHeight() + 2);
    Phone.await(() -> Game.state == 2);
  }

  @Test
  public void aNewGameDropsCentredPiecesOnAFreshBoard()
  {
    Phone.newGame();
    for (int row = 1; row < BlockGame.rowMasks.length; row++)
      assertEquals(EMPTY, BlockGame.rowMasks[row]);
    // The shift binds after the subtraction: a piece 3 cells wide starts (10 - 3) >> 1 = 3 cells
    // in from the board's left edge.
    assertEquals(BlockGame.boardX + (10 - BlockGame.piece[0].length >> 1) * BlockGame.cellSize, BlockGame.pieceX);
    int y = BlockGame.pieceY;
    // Gravity alone must move the piece at least one cell.
    Phone.await(() -> BlockGame.pieceY >= y + BlockGame.cellSize);
  }

  @Test
  public void eachNewGameBeginsWithANewRandomShapeNotTheOldPreview()
  {
    boolean fresh = false;
    // Up to eight tries, because the random first shape may match the preview by chance.
    for (int i = 0; i < 8 && !fresh; i++)
    {
      Phone.menu();
      int preview = BlockGame.nextShape;
      Phone.newGame();
      fresh = BlockGame.currentShape != preview;
    }
    assertTrue(fresh);
  }

  @Test
  public void keysMoveThePieceRepeatWhenHeldAndTheWallRefuses()
  {
    Phone.newGame();
    int x = BlockGame.pieceX;
    Phone.press(Canvas.KEY_NUM4, () -> BlockGame.pieceX == x - BlockGame.cellSize);
    // The key is held by its game-action code and must repeat, so one press moves the piece two
    // cells or more.
    int right = Main.canvas.getKeyCode(Canvas.RIGHT);
    Phone.display().keyPressed(right);
    Phone.await(() -> BlockGame.pieceX >= x + 2 * BlockGame.cellSize);
    Phone.display().keyReleased(right);
    // Twelve steps left are more than the board is wide, so the piece ends pressed against the
    // wall.
    for (int i = 0; i < 12; i++)
      Phone.key(Canvas.KEY_NUM4);
    int left = 10;
    for (int[] row : BlockGame.piece)
      for (int c = 0; c < row.length; c++)
        if (row[c] != 0)
          left = Math.min(left, c);
    // The piece's leftmost filled column, not the edge of its box, must touch the board's left
    // edge.
    assertEquals(BlockGame.boardX, BlockGame.pieceX + left * BlockGame.cellSize);
  }

  @Test
  public void upAndFireTurnThePiece()
  {
    Phone.newGame();
    Phone.await(() -> BlockGame.pieceY > BlockGame.boardY + 2 * BlockGame.cellSize);
    int[][] old = BlockGame.piece;
    Phone.press(Canvas.KEY_NUM2, () -> BlockGame.piece != old);
    // A turned piece is as wide as the old piece was tall.
    assertEquals(old.length, BlockGame.piece[0].length);
    int[][] turned = BlockGame.piece;
    Phone.press(Main.canvas.getKeyCode(Canvas.FIRE), () -> BlockGame.piece != turned);
  }

  @Test
  public void aTapOfDownDropsThePieceWithABonus()
  {
    Phone.newGame();
    // The drop alone gives points, and row 1 holds the landed piece once play is back in state 2.
    Phone.press(Canvas.KEY_NUM8, () -> BlockGame.score > 0);
    Phone.await(() -> BlockGame.state == 2);
    assertNotEquals(EMPTY, BlockGame.rowMasks[1]);
  }

  @Test
  public void aFullRowClearsScoresAndRaisesTheLevel()
  {
    Phone.newGame();
    // Row 1 is full except under the piece, so the drop completes it.
    Phone.fillUnderPiece();
    // From 70, one cleared line is expected to bring at least 80 points and level 2.
    BlockGame.score = 70;
    Phone.press(Canvas.KEY_NUM8, () -> BlockGame.lines == 1);
    Phone.await(() -> BlockGame.state == 2);
    assertTrue(BlockGame.score >= 80);
    assertEquals(2, BlockGame.level);
    assertTrue(BlockGame.baseFallInterval < 500);
    // Once cleared, row 1 is no longer fully set.
    assertNotEquals(-1, BlockGame.rowMasks[1]);
  }

  @Test
  public void aSizeChangeDuringAClearFinishesIt()
  {
    Phone.newGame();
    Phone.fillUnderPiece();
    // State 4 is a clear in progress, and both size changes run while it is on show.
    Phone.press(Canvas.KEY_NUM8, () -> BlockGame.state == 4);
    int width = GameCanvas._screenWidth;
    int height = GameCanvas._screenHeight;
    // Shrink and then restore, each run on the host's event thread as a real size change arrives.
    Phone.serially(() -> Main.canvas.sizeChanged(width, height - 40));
    Phone.serially(() -> Main.canvas.sizeChanged(width, height));
    // The clear is counted once, despite the new layouts.
    assertEquals(1, BlockGame.lines);
    for (int row = 1; row < BlockGame.rowMasks.length; row++)
      assertNotEquals(1, BlockGame.rowMasks[row]);
  }

  @Test
  public void dragsMoveSwipesDropTapsTurnAndTheButtonPauses()
  {
    Phone.newGame();
    int x = BlockGame.pieceX;
    // Presses start in the middle of the board near its top, away from the pause button.
    int px = BlockGame.boardX + BlockGame.boardWidth / 2;
    int py = BlockGame.boardY + 10;
    Phone.display().pointerPressed(px, py);
    // A drag of one cell and one pixel sideways moves the piece exactly one cell.
    Phone.display().pointerDragged(px + BlockGame.cellSize + 1, py);
    Phone.display().pointerReleased(px + BlockGame.cellSize + 1, py);
    Phone.await(() -> BlockGame.pieceX == x + BlockGame.cellSize);
    int[][] old = BlockGame.piece;
    Phone.tap(px, py);
    Phone.await(() -> BlockGame.piece != old);
    Phone.display().pointerPressed(px, py);
    // The press is held past 150 ms before the drag of five tapSlop downward, and that drag must
    // drop the piece.
    long time = Main.time;
    Phone.await(() -> Main.time - time > 150);
    Phone.display().pointerDragged(px, py + 5 * BlockGame.tapSlop);
    Phone.display().pointerReleased(px, py + 5 * BlockGame.tapSlop);
    Phone.await(() -> BlockGame.score > 0 && BlockGame.state == 2);
    // A tap near the bottom-right corner, at the board's left margin mirrored, hits the pause
    // button and shows the menu.
    Phone.tap(GameCanvas._screenWidth - BlockGame.boardX - 2, GameCanvas._screenHeight - 6);
    Phone.await(() -> Game.state == 0);
  }

  @Test
  public void aDragBackToTheRowOfTheLastSidewaysStepIsASlowSwipe()
  {
    Phone.newGame();
    int px = BlockGame.boardX + BlockGame.boardWidth / 2;
    int py = BlockGame.boardY + 10;
    int x2 = px + BlockGame.cellSize + 1;
    // The drag goes right by one cell and down just past tapSlop, then comes again to the same
    // point after 150 ms before the release. No drop follows, so play stays in state 2.
    int y2 = py + BlockGame.tapSlop + 1;
    Main.canvas.pointerPressed(px, py);
    Main.canvas.pointerDragged(x2, y2);
    long time = Main.time;
    Phone.await(() -> Main.time - time > 150);
    Main.canvas.pointerDragged(x2, y2);
    Main.canvas.pointerReleased(x2, y2);
    assertEquals(2, BlockGame.state);
  }

  @Test
  public void aDropOntoAFullStackEndsTheGameAtOnceAndOnlyTapsActThen()
  {
    Phone.newGame();
    Phone.dropOnAFullStack();
    // Checked with no wait: the landing itself ends the game.
    assertEquals(3, BlockGame.state);
    int px = BlockGame.boardX + BlockGame.boardWidth / 2;
    Main.canvas.pointerPressed(px, 20);
    long time = Main.time;
    Phone.await(() -> Main.time - time > 150);
    // A slow downward drag after the end must start nothing.
    Main.canvas.pointerDragged(px, 20 + 3 * BlockGame.tapSlop);
    Main.canvas.pointerReleased(px, 20 + 3 * BlockGame.tapSlop);
    assertEquals(3, BlockGame.state);
    // Key 5 starts a fresh game with an empty row 1.
    Phone.press(Canvas.KEY_NUM5, () -> BlockGame.state == 2);
    assertEquals(EMPTY, BlockGame.rowMasks[1]);
  }

  @Test
  public void aHighScoreAsksForANameAndTheTableKeepsItBestFirst()
  {
    Phone.newGame();
    // Set high so that the end of the game offers the name box.
    BlockGame.score = 30000;
    Phone.dropOnAFullStack();
    Phone.await(() -> Phone.display().getCurrent() == Assets.nameBox);
    Assets.nameBox.setString("ANN");
    Phone.display().commandAction(new Command("OK", Command.OK, 1), Assets.nameBox);
    Phone.await(() -> Game.state == 1 && Phone.display().getCurrent() == Main.canvas);
    // After the restart, count stays 0 until the table is read again from the store, so ANN at
    // index 0 shows that the record was saved.
    Phone.restart();
    assertEquals("ANN", Assets.names[0]);
    assertTrue(Assets.scores[0] >= 30000);
    Phone.choose("HIGH SCORES");
    assertEquals(1, Game.state);
  }

  @Test
  public void theRightSoftKeyOrAPauseOfTheProgramSavesTheGame() throws Exception
  {
    Phone.newGame();
    // The right soft key in play goes to the menu and leaves the game both resumable in memory and
    // saved.
    Phone.press(GameCanvas.KEY_SOFT_RIGHT, () -> Game.state == 0);
    assertTrue(Assets.canResume && BlockGame.hasSavedGame());
    assertEquals("RESUME", Assets.itemNames[Assets.items[0]]);
    Phone.choose("RESUME");
    // A host pause during play returns to the menu. startApp on the same instance returns at once,
    // so the menu stays.
    MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
    assertEquals(0, Game.state);
    MIDletBridge.getMIDletAccess(Main.instance).startApp();
  }

  @Test
  public void resumeContinuesThePausedGameInItsCell()
  {
    Phone.newGame();
    Phone.await(() -> BlockGame.pieceY > BlockGame.boardY + BlockGame.cellSize);
    Phone.press(GameCanvas.KEY_SOFT_RIGHT, () -> Game.state == 0);
    // Column and row are taken while paused, so RESUME must put the piece back in the same cell.
    int col = (BlockGame.pieceX - BlockGame.boardX) / BlockGame.cellSize;
    int row = (BlockGame.pieceY - BlockGame.boardY) / BlockGame.cellSize;
    Phone.choose("RESUME");
    assertEquals(2, BlockGame.state);
    assertEquals(col, (BlockGame.pieceX - BlockGame.boardX) / BlockGame.cellSize);
    assertEquals(row, (BlockGame.pieceY - BlockGame.boardY) / BlockGame.cellSize);
  }

  @Test
  public void exitEndsTheProgramAndAfterARestartResumeLoadsTheSave()
  {
    Phone.newGame();
    Phone.await(() -> BlockGame.pieceY > BlockGame.boardY + BlockGame.cellSize);
    // Set before pausing and cleared after the restart, so seeing 123 again can only come from the
    // save.
    BlockGame.score = 123;
    Phone.press(GameCanvas.KEY_SOFT_RIGHT, () -> Game.state == 0);
    int row = (BlockGame.pieceY - BlockGame.boardY) / BlockGame.cellSize;
    Phone.restart();
    BlockGame.score = 0;
    Phone.choose("RESUME");
    assertEquals(123, BlockGame.score);
    assertEquals(row, (BlockGame.pieceY - BlockGame.boardY) / BlockGame.cellSize);
  }

  @Test
  public void aSizeChangeLaysTheBoardOutAgainKeepingThePieceInItsCell()
  {
    Phone.newGame();
    Phone.await(() -> BlockGame.pieceY > BlockGame.boardY);
    int width = GameCanvas._screenWidth;
    int height = GameCanvas._screenHeight;
    int cell = BlockGame.cellSize;
    Phone.press(GameCanvas.KEY_SOFT_RIGHT, () -> Game.state == 0);
    int col = (BlockGame.pieceX - BlockGame.boardX) / cell;
    // Shrinks the screen by 60 pixels while the menu is on show; RESUME then lays the board out
    // again.
    Phone.serially(() -> Main.canvas.sizeChanged(width, height - 60));
    Phone.choose("RESUME");
    assertTrue(BlockGame.cellSize < cell);
    // The board fills the new height, with equal margins above and below.
    assertEquals(height - 60, BlockGame.boardHeight + 2 * BlockGame.boardY);
    assertEquals(col, (BlockGame.pieceX - BlockGame.boardX) / BlockGame.cellSize);
    Phone.serially(() -> Main.canvas.sizeChanged(width, height));
    // Restoring the size restores the cell size.
    assertEquals(cell, BlockGame.cellSize);
  }

  @Test
  public void softKeyCommandsActAsTheSoftKeys()
  {
    Phone.newGame();
    // OK_CMD in play leads to the menu, and BACK_CMD from the menu leads back to play.
    Phone.display().commandAction(GameCanvas.OK_CMD, Main.canvas);
    Phone.await(() -> Game.state == 0);
    Phone.display().commandAction(GameCanvas.BACK_CMD, Main.canvas);
    Phone.await(() -> Game.state == 2);
  }
}
