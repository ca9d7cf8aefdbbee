/*
 * Runs a falling-block puzzle game as one set of static fields and methods. update advances play
 * each frame according to the state code and the key in GameCanvas._keyMapped, and paint hands its
 * Graphics to drawFrame, which redraws only what the state and the dirty and spawnNew flags call
 * for. The board is kept as one bit mask per row plus a grid of palette indexes, while the falling
 * piece is a shape matrix placed at screen pixel coordinates, its fall driven by a fixed-point y
 * and the wall clock. Landing, row clearing, level-ups, the landing bounce and game over each
 * change the state code and run their own timed animation, and touch handlers feed the same moves
 * as the keys. start must run before update or paint, and the game is written to or read from the
 * record store "_cat" when leaving for the menu or resuming.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BlockGame
{
  public static Graphics graphics;

  /**
   * Phase code read by update and drawFrame: 2 falling, 3 game-over animation, 4 row-clear
   * animation, 5 hard drop, 6 landing bounce; start and togglePause set -1 while play is stopped.
   */
  public static int state = -100;

  public static boolean paused = false;

  public static Random random;

  public static Tint background = null;

  public static BitmapFont text;

  /**
   * Points for clearing 1 to 4 rows at once, indexed by the cleared count minus one in addScore.
   */
  public static final int[] scoreSteps = { 10, 25, 45, 70 };

  public static int level = 0;

  public static int score = 0;

  public static int lines = 0;

  public static Image[] labels;

  public static int labelWidth;

  /**
   * Index within the piece row where findLandingRow last found an overlap; rotatePiece uses it to
   * pick the side to nudge toward.
   */
  public static int dropColumn;

  /**
   * Offscreen grid background, rowHeight taller than the board so drawBuffer can draw it shifted
   * up by slideOffset.
   */
  public static Image buffer;

  public static Image[] blockImages;

  /**
   * Set by suspend so onShow rebuilds the layout and the buffer before play goes on.
   */
  public static boolean bufferInvalid;

  public static long nextTickTime;

  /**
   * True while the background scrolls after a level-up; slideOffset is the scroll within the
   * current rowHeight step.
   */
  public static boolean sliding;

  public static int slideOffset;

  public static int tickInterval;

  /**
   * Deadline base for the fall; the clear and game-over animations reuse it as their timer origin.
   */
  public static long spawnTimer;

  /**
   * Milliseconds the piece takes to fall one cell; tick resets it to baseFallInterval, which
   * shrinks on each level-up.
   */
  public static long fallInterval;

  public static long baseFallInterval;

  /**
   * Current piece matrix, rows top to bottom: 0 is empty, 1 a cell, 2 a cell that rotatePiece
   * keeps fixed on screen.
   */
  public static int[][] piece;

  /**
   * Screen pixel position of the piece's top-left corner; pieceY is above boardY while the piece
   * enters the board.
   */
  public static int pieceX;

  public static int pieceY;

  public static int cellSize;

  public static int[][][] shapes;

  /**
   * Board row numbers being cleared, bottom first, filled by prepareClear.
   */
  public static int[] clearingRows;

  /**
   * Per cleared row, an animation size counting down from cellSize + 2 * animStep; see
   * drawClearing for how it maps to a drawn size.
   */
  public static int[] clearAnim;

  public static int clearCount;

  public static int animStep;

  /**
   * Palette indexed by shape number, which is also what cellColors stores.
   */
  public static int[] colors = { 0xff0000, 0x00ff00, 0x00ffff, 0xffff00, 0xff00ff, 0x0000ff, 0xffa500, 0xffffff };

  /**
   * Makes the next dirty redraw of states 2 and 5 also repaint the frame and the side panel.
   */
  public static boolean spawnNew;

  /**
   * Score at which the next level starts; levelGap is the step added after each level-up.
   */
  public static int scoreTarget;

  public static int levelGap;

  public static int animTimer;

  public static int speed;

  public static boolean startAnim;

  public static long lastMillis;

  public static int shift = 16;

  /**
   * pieceY with shift fraction bits, advanced by stepFall and softDrop and rebuilt from pieceY by
   * resetTimer.
   */
  public static long fixedY = 0;

  /**
   * Cells a hard drop advances per frame.
   */
  public static int dropSteps;

  // One bit mask per board row; bits 1..columns are the cells, a full row is -1
  public static int[] rowMasks;

  /**
   * Shape number of each set cell, indexed [row - 1][col - 1] to match the 1-based row and bit
   * numbers of rowMasks.
   */
  public static int[][] cellColors;

  public static int boardX;

  /**
   * Top margin of the board; its bottom edge is at GameCanvas._screenHeight - boardY, which is
   * where row numbers count up from.
   */
  public static int boardY;

  public static int columns;

  public static int rows;

  public static int boardWidth;

  public static int boardHeight;

  /**
   * Shows the glow trail above the piece; hardDrop sets it, spawnPiece and landing clear it.
   */
  public static boolean trailVisible;

  /**
   * Piece position in cells, kept by suspend so onShow can place it again after the layout is
   * rebuilt.
   */
  public static int saveCol;

  public static int saveRow;

  public static int[] gradientColors = { 0xe6e694, 0x96d292, 0xb4d5d6, 0x9898cc, 0xd6abd2, 0xe79c9b };

  /**
   * Pixel height of one background gradient band, set to the screen height in layoutBoard.
   */
  public static int gradientStep;

  /**
   * Total pixels scrolled by all slides so far; drawBackground picks the gradient phase from it.
   */
  public static int elapsed = 0;

  /**
   * Background scroll per redraw, two cells; maxRemaining is the total of one slide, eight such
   * steps.
   */
  public static int rowHeight;

  public static int remaining;

  public static int maxRemaining;

  public static Image[] glowImages;

  /**
   * x where the last sideways drag move happened; onDrag measures the next move from here.
   */
  public static int pressX;

  public static int pressY;

  /**
   * x of the initial press, used with startY by onRelease to tell a tap from a drag.
   */
  public static int downX;

  /**
   * y at the last sideways move, the start point for onDrag's swipe speed test.
   */
  public static int downY;

  public static int startY;

  public static int dragThreshold;

  /**
   * What the current drag has done: -1 nothing, 1 moved sideways, 2 soft-dropped.
   */
  public static int swipeDir;

  public static int tapSlop = 15;

  public static int sweepLength = 10;

  public static int sweepPos;

  public static int sweepColor = 0xffffff;

  public static int sweepSpeed = 20;

  /**
   * Key-repeat delay for held left or right; moveDeadline -1 means the key was just pressed.
   */
  public static int moveDelay;

  public static long moveDeadline;

  public static int lastInput;

  /**
   * Side (0 left, 1 right) of a blocked move that stepFall retries when the piece reaches the next
   * cell boundary; -1 for none.
   */
  public static int pendingSide;

  /**
   * Extra pixels movePiece(2) adds to pieceY; hardDrop sets it to cellSize and back to 0 on
   * landing.
   */
  public static int pendingShift;

  public static int currentShape;

  public static int nextShape;

  /**
   * Vertical pixel offset added to the board drawing: 2 and then -1 during the landing bounce,
   * otherwise 0.
   */
  public static int shake;

  public static long lastSwipe;

  public static long lastMove;

  /**
   * True while a drag started in play may still move or drop the piece; cleared when a drop has
   * been triggered or the piece locks.
   */
  public static boolean touchActive;

  public static long nextSweep;

  public static long sweepPause = 10000L;

  public static boolean sweeping = false;

  public static int gameOverStep;

  /**
   * Per cell animation size for the game-over wave, indexed [row][col - 1], including the rows
   * above the board.
   */
  public static int[][] gameOverSizes;

  /**
   * Requests a redraw in drawFrame; cleared there once drawn.
   */
  public static boolean dirty = true;

  /**
   * Set when the final score qualifies for the high-score list; resumeGame then opens the
   * high-score entry.
   */
  public static boolean gameOver;

  public static long bounceStart;

  /**
   * Hard-drop tap window for KEY_NUM8: 1 none open, 0 blocked for a key held over from the last
   * piece, otherwise the deadline in Main.time.
   */
  public static long hardDropUntil;

  public static void paint(Graphics g)
  {
    // Kept so the draw helpers, which take no Graphics argument, can reach it.
    graphics = g;
    drawFrame();
  }

  /**
   * Leaves play for the menu: the save is kept only when paused and deleted otherwise, and
   * Assets.canResume tells the menu whether to offer a resume. A qualifying score opens the
   * high-score entry after the menu is shown.
   */
  private static void resumeGame()
  {
    saveGame();
    System.gc();
    boolean wasPaused = paused;
    if (paused)
      saveGame();
    else
      deleteSave();
    Assets.canResume = wasPaused;
    Assets.buildMenu();
    Assets.showScreen(0, true);
    if (gameOver)
    {
      Assets.enterHighScore();
      gameOver = false;
    }
  }

  /**
   * Needs text and Assets.images ready, since layoutBoard measures text and reads the label
   * images. With resume set, a fresh game is set up first and then overwritten by the stored one.
   */
  public static final void start(boolean resume) throws Exception
  {
    state = -1;
    random = new Random(System.currentTimeMillis());
    background = new Tint(0, 8);

    labels = new Image[5];
    labels[0] = Assets.images[13];
    labels[1] = Assets.images[17];
    labels[3] = Assets.images[16];
    labels[4] = Assets.images[15];
    labels[2] = Assets.images[14];

    columns = 10;
    rows = 18;
    layoutBoard();
    // Index 0 is the floor; 1 to rows is the board; the four entries above let a piece spawned up
    // to four cells over the top be tested.
    rowMasks = new int[rows + 1 + 4];
    cellColors = new int[rows][columns];
    clearingRows = new int[rows + 1];
    shapes = new int[7][][];
    // A 2 marks the cell rotatePiece keeps in place; shapes without one rotate about their
    // top-left corner.
    shapes[0] = new int[][] { { 1, 1 }, { 1, 1 } };
    shapes[1] = new int[][] { { 0, 1, 0, 0 }, { 0, 1, 1, 0 }, { 0, 0, 1, 0 } };
    shapes[2] = new int[][] { { 0, 0, 1 }, { 0, 1, 1 }, { 0, 1, 0 }, { 0, 0, 0 } };
    shapes[3] = new int[][] { { 0, 1, 0 }, { 1, 2, 1 } };
    shapes[4] = new int[][] { { 1, 1 }, { 2, 0 }, { 1, 0 } };
    shapes[5] = new int[][] { { 1, 1 }, { 0, 2 }, { 0, 1 } };
    shapes[6] = new int[][] { { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 } };
    levelGap = 80;

    newGame(false);
    if (resume)
    {
      loadGame();
      // The stored shape number is restored without its rotation, so the piece comes back in its
      // base form.
      piece = shapes[currentShape];
    }
    resetSweep();
    state = 2;
  }

  private static void beginSlide()
  {
    // Starts a background scroll of maxRemaining pixels, stepped every tickInterval by
    // updateSlide.
    nextTickTime = Main.time + tickInterval;
    sliding = true;
    slideOffset = 0;
    remaining = maxRemaining;
  }

  private static void updateSlide()
  {
    int step = cellSize;
    // Each tick moves cellSize px; each rowHeight (two cells) of movement redraws the buffer. With
    // cellSize 20, rowHeight is 40 and maxRemaining 320, so the slide takes 16 ticks and 8
    // redraws.
    if (Main.time > nextTickTime)
    {
      nextTickTime = Main.time + tickInterval;
      elapsed += step;
      slideOffset += step;
      if (slideOffset >= rowHeight)
      {
        remaining -= rowHeight;
        slideOffset = 0;
        drawBackground();
      }
      if (remaining <= 0)
        sliding = false;
      dirty = true;
    }
  }

  private static void drawFrame()
  {
    switch (state)
    {
      case 2:
      case 5:
        if (dirty)
        {
          // Frame and side panel are repainted only on a spawn, since drawBoardFrame clears the
          // whole screen.
          if (spawnNew)
          {
            spawnNew = false;
            drawBoardFrame();
            drawResults();
          }
          dirty = false;
          drawBuffer();
          drawBoard();
          drawShape(piece, currentShape, pieceX, pieceY, cellSize);
        }
        // While sweeping is set the sweep moves every frame, so cells and their overlay are
        // redrawn regardless of dirty.
        if (sweeping)
        {
          int cols = columns + 1;
          for (int row = 1; row < rowMasks.length; row++)
          {
            int mask = rowMasks[row];
            for (int col = 1; col < cols; col++)
              if ((mask >> col & 1) == 1)
              {
                drawCellAt(col, row);
                drawSweep(boardX + (col - 1) * cellSize, GameCanvas._screenHeight - boardY - row * cellSize);
              }
          }
          return;
        }
        break;
      case 3:
        drawBuffer();
        drawGameOver();
        return;
      case 4:
        // startAnim gives one redraw of the locked piece before the first clear frame.
        if (startAnim)
        {
          startAnim = false;
          drawBuffer();
          drawBoard();
          drawShape(piece, currentShape, pieceX, pieceY, cellSize);
        }
        if (dirty)
        {
          dirty = false;
          drawBuffer();
          drawBoard();
          drawClearing();
        }
        break;
      case 6:
        // During the bounce only the shaken board is redrawn; the piece is already part of the
        // board.
        if (dirty)
        {
          dirty = false;
          drawBuffer();
          drawBoard();
          return;
        }
        break;
      default:
        break;
    }
  }

  private static void drawBoardFrame()
  {
    // A white outline, a light filled border and a dark inner outline frame the board.
    graphics.setColor(0x243b6c);
    graphics.fillRect(0, 0, GameCanvas._screenWidth, GameCanvas._screenHeight);
    graphics.setColor(0xfeffff);
    graphics.drawRect(boardX - 4, boardY - 4, boardWidth + 8, boardHeight + 8);
    graphics.setColor(0x95a3cb);
    graphics.fillRect(boardX - 3, boardY - 3, boardWidth + 6 + 1, boardHeight + 6 + 1);
    graphics.setColor(0x425795);
    graphics.drawRect(boardX - 1, boardY - 1, boardWidth + 2, boardHeight + 2);
    // Anchor 40 is BOTTOM|RIGHT, putting labels[4] in the bottom-right corner that onRelease
    // checks for taps.
    if (state != 1)
      graphics.drawImage(labels[4], GameCanvas._screenWidth - boardX, GameCanvas._screenHeight - 4, 40);
  }

  public static final void update()
  {
    switch (state)
    {
      case 2:
        updateSweep();
        switch (GameCanvas._keyMapped)
        {
          case GameCanvas.KEY_NUM4:
          case GameCanvas.KEY_NUM6:
            lastInput = GameCanvas._keyMapped;
            // The first press moves at once and waits 300; each repeat after that waits delay *
            // 100 / 256, so 300, 117, 45, 17, 6, 2, 0, speeding up until the piece moves every
            // frame.
            if (moveDeadline < Main.time || moveDeadline == -1)
            {
              moveDelay = moveDeadline == -1 ? 300 : moveDelay * 100 >> 8;
              moveDeadline = Main.time + moveDelay;
              movePiece(GameCanvas._keyMapped == GameCanvas.KEY_NUM6 ? 1 : 0);
            }
            break;
          case GameCanvas.KEY_NUM2:
          case GameCanvas.KEY_NUM5:
            rotatePiece();
            break;
          case GameCanvas.KEY_NUM8:
            softDrop();
            // hardDropUntil 1 means no window is open. The first frame of KEY_NUM8 opens a 300 ms
            // window, and releasing the key inside it (onKeyRelease) turns the press into a hard
            // drop.
            if (hardDropUntil == 1)
              hardDropUntil = Main.time + 300;
            break;
          case GameCanvas.KEY_SOFT_RIGHT2:
            togglePause();
            break;
          default:
            break;
        }
        if (sliding)
          updateSlide();
        // Any change of key ends the repeat, so the next press of left or right acts at once.
        if (GameCanvas._keyMapped != lastInput)
        {
          lastInput = GameCanvas.KEY_NONE;
          moveDeadline = -1;
        }
        tick();
        break;
      case 3:
        // KEY_NUM5 restarts only when no high score is pending; the soft key goes to the menu.
        updateGameOver();
        if (GameCanvas._keyMapped == GameCanvas.KEY_NUM5 && !gameOver)
          newGame(true);
        else if (GameCanvas._keyMapped == GameCanvas.KEY_SOFT_RIGHT2)
        {
          paused = false;
          resumeGame();
        }
        break;
      case 4:
      {
        // When the last row's size has fallen below 5 the cascade is over and the rows are
        // removed.
        if (clearAnim[clearAnim.length - 1] < 5)
        {
          finishClear();
          break;
        }
        int oldTimer = animTimer;
        // Redraws only when (spawnTimer - Main.time) / 4 changes, not on every update.
        animTimer = (int)((spawnTimer - Main.time) / 4);
        dirty = oldTimer != animTimer;

        int last = clearAnim.length - 1;
        int target = cellSize + (animStep << 1);
        // Rows shrink in a cascade: each row keeps shrinking, and the next row starts only once
        // this one has dropped below cellSize; the break stops at the first row whose follower has
        // not yet started.
        for (int i = 0; i < clearAnim.length; i++)
        {
          clearAnim[i] -= speed;
          if (i < last && clearAnim[i + 1] == target)
          {
            if (clearAnim[i] < cellSize)
              clearAnim[i + 1] -= speed;
            break;
          }
        }
        break;
      }
      case 5:
        updateSweep();
        hardDrop();
        break;
      case 6:
        updateBounce();
        break;
      default:
        break;
    }
    // KEY_NUM4, KEY_NUM6 and KEY_NUM8 stay set while playing so a held key keeps acting each frame;
    // any other key is consumed once.
    if ((GameCanvas._keyMapped == GameCanvas.KEY_NUM8 || GameCanvas._keyMapped == GameCanvas.KEY_NUM4
        || GameCanvas._keyMapped == GameCanvas.KEY_NUM6) && state == 2)
      ;
    else
    {
      moveDeadline = -1;
      GameCanvas._keyMapped = GameCanvas.KEY_NONE;
    }
    if (GameCanvas._keyJustReleased)
    {
      GameCanvas._keyJustReleased = false;
      onKeyRelease();
    }
  }

  public static final void togglePause()
  {
    // In the game-over state it just leaves for the menu; otherwise a running clear is finished
    // first so the saved board has no rows marked 1.
    if (state == 3)
    {
      paused = false;
    }
    else
    {
      if (state == 4)
        finishClear();
      paused = true;
      state = -1;
    }
    resumeGame();
  }

  private static void spawnPiece()
  {
    spawnTimer = Main.time + fallInterval;
    moveDeadline = -1;
    lastInput = GameCanvas.KEY_NONE;
    moveDelay = 117;
    currentShape = nextShape;
    // Inclusive range, so every shape number from 0 to 6 can come up.
    nextShape = randomInt(0, shapes.length - 1);
    piece = shapes[currentShape];
    // Centers the piece: with 10 columns and a width of 4 it starts (10 - 4) >> 1 = 3 cells in,
    // and fully above the board.
    pieceX = boardX + (columns - piece[0].length >> 1) * cellSize;
    pieceY = boardY - piece.length * cellSize;
    resetTimer();
    trailVisible = false;
    pendingSide = -1;
    // If KEY_NUM8 is still held from the previous piece, hardDropUntil 0 keeps its release from
    // counting as a quick tap.
    if (GameCanvas._keyMapped == GameCanvas.KEY_NUM8)
    {
      hardDropUntil = 0L;
    }
    else
    {
      hardDropUntil = 1;
      GameCanvas._keyMapped = GameCanvas.KEY_NONE;
    }
    spawnNew = true;
  }

  private static void newGame(boolean startPlaying)
  {
    if (startPlaying)
      state = 2;
    nextShape = randomInt(0, shapes.length - 1);
    clearBoard();
    fallInterval = 500L;
    baseFallInterval = fallInterval;
    spawnPiece();
    scoreTarget = levelGap = 80;
    sliding = false;
    resetSweep();
    score = lines = level = 0;
    dirty = true;
    spawnNew = true;
    hardDropUntil = 1;
    // level is set to 1 after being zeroed with score and lines above.
    level = 1;
    gameOver = paused = false;
    elapsed = 0;
  }

  private static void drawBuffer()
  {
    graphics.setClip(boardX, boardY, boardWidth + 1, boardHeight);
    int offset = sliding ? slideOffset : 0;
    // The buffer scrolls up by slideOffset during a slide and moves with shake during a bounce,
    // clipped to the board.
    graphics.drawImage(buffer, boardX, boardY - offset + shake, 20);
  }

  private static void drawBoard()
  {
    int cols = columns + 1;
    for (int row = 1; row < rowMasks.length; row++)
    {
      int mask = rowMasks[row];
      for (int col = 1; col < cols; col++)
        if ((mask >> col & 1) == 1)
          drawCellAt(col, row);
    }
  }

  /**
   * Mixes each channel as from * percent + to * (100 - percent), clamped to 0..255. Example:
   * blendColor(0xff0000, 0, 70) gives 255 * 70 / 100 = 178, so 0xb20000.
   */
  private static int blendColor(int from, int to, int percent)
  {
    int result = 0;
    for (int shiftBits = 0; shiftBits < 24; shiftBits += 8)
    {
      int value = ((from >> shiftBits & 0xff) * percent + (to >> shiftBits & 0xff) * (100 - percent)) / 100;
      value = value > 255 ? 255 : value;
      value = value < 0 ? 0 : value;
      result |= value << shiftBits;
    }
    return result;
  }

  private static void fillGradient(Graphics g, int x, int y, int width, int height, int colorA, int colorB)
  {
    if (height == 0)
      return;
    int aR = colorA & 0xff0000;
    int aG = colorA & 0xff00;
    int aB = colorA & 0xff;
    // Steps each channel in fixed point with span = 65536 / height, shifted so each lands at its
    // own bit position. Example: height 2 from 0 to 0x0000ff gives 255 * 32768 >> 16 = 127 blue on
    // the second line.
    int span = 65536 / height;
    int dR = ((colorB & 0xff0000) - aR >> 16) * span;
    int dG = ((colorB & 0xff00) - aG >> 8) * span;
    int dB = ((colorB & 0xff) - aB) * span;
    int cy = y;
    for (int i = 0; i < height; i++)
    {
      g.setColor(aR + dR * i & 0xff0000 | aG + (dG * i >> 8) & 0xff00 | aB + (dB * i >> 16) & 0xff);
      g.fillRect(x, cy, width, 1);
      cy++;
    }
    int rest = y + height - cy;
    if (rest > 0)
      g.fillRect(x, cy, width, rest);
  }

  private static void drawCell(int x, int y, int size, int color)
  {
    // Full-size cells use the prerendered blockImages; other sizes, such as the preview and
    // animations, are drawn directly.
    if (size == cellSize)
    {
      graphics.drawImage(blockImages[color], x, y, 20);
      return;
    }
    drawBlock(graphics, x, y, size, color);
  }

  private static void drawBlock(Graphics g, int x, int y, int size, int color)
  {
    // While playing, color is a palette index; in the clear and game over animations it is an RGB value
    boolean solid = state != 4 && state != 3;
    int base = solid ? colors[color] : color;
    // A dark square, a lighter face inset by edge, a small highlight near the lower left and a
    // gradient body give the block its shading.
    g.setColor(blendColor(base, 0, 70));
    g.fillRect(x, y, size, size);
    int inset = size >> 3;
    int edge = inset > 1 ? inset : 1;
    g.setColor(blendColor(base, 0xffffff, 80));
    g.fillRect(x + edge, y, size - edge, size - edge);
    g.setColor(blendColor(base, 0xffffff, 60));
    g.fillRect(x + edge, y + size - (edge * 3), edge, edge << 1);
    g.fillRect(x + (edge << 1), y + size - (edge << 1), edge, edge);
    fillGradient(g, x + (edge << 1), y, size - (edge << 1), size - (edge << 1), blendColor(base, 0xffffff, 40), blendColor(base, 0, 70));
    if (solid || size > 10)
    {
      g.setColor(blendColor(base, 0, 40));
      g.drawRect(x, y, size, size);
    }
  }

  private static void drawCellAt(int col, int row)
  {
    // Example: row 1 has its top edge one cell above the board's bottom edge, col 1 starts at
    // boardX.
    drawCell(boardX + (col - 1) * cellSize, shake + (GameCanvas._screenHeight - boardY) - row * cellSize, cellSize, cellColors[row - 1][col - 1]);
  }

  private static void drawShape(int[][] shape, int color, int x, int y, int size)
  {
    for (int row = 0; row < shape.length; row++)
      for (int col = 0; col < shape[row].length; col++)
        if (shape[row][col] != 0)
          drawCell(x + col * size, y + row * size, size, color);
    // Each column gets a glow above its topmost cell, since the loop breaks after the first filled
    // row.
    if (trailVisible && size == cellSize && glowImages[0] != null)
    {
      Image glowImage = glowImages[color];
      int length = shape[0].length;
      for (int col = 0; col < length; col++)
        for (int row = 0; row < shape.length; row++)
          if (shape[row][col] != 0)
          {
            // Anchor 36 is BOTTOM|LEFT, so the glow image extends upward from the top of the cell.
            graphics.drawImage(glowImage, x + col * size, y + row * size, 36);
            break;
          }
    }
  }

  private static void drawResults()
  {
    // Side panel: a next-piece preview, then labelled boxes for level, score, lines and the clock.
    // When the four full boxes don't fit, lines is dropped and boxes shrink to text height.
    int lineH = text.getCharHeight() + labels[0].getHeight() - 5 + 4;
    int spare = GameCanvas._screenHeight - labels[4].getHeight() - 8 - boardY - 4 * (lineH + 10);
    boolean full = true;
    if (spare < 0)
    {
      full = false;
      spare = 20;
    }
    int resultX = boardX + boardWidth + 4 + (GameCanvas._screenWidth - boardX - boardWidth - 4 - labelWidth >> 1);
    int[][] next = shapes[nextShape];
    // Preview cell size fits four preview cells into both the spare height and the label width,
    // and never exceeds cellSize.
    int size = Math.min(spare >> 2, Math.min(labelWidth >> 2, cellSize));
    int shapeX = resultX + (labelWidth - next[0].length * size >> 1);
    drawShape(next, nextShape, shapeX, boardY, size);

    int labelY = boardY + (size << 2) + 10 + (spare - (size << 2) >> 1);
    int rowH = full ? lineH : text.getCharHeight() + 4;
    drawLabel(labels[0], level + "", resultX, labelY, labelWidth, rowH);
    int y2 = labelY + (rowH + 10);
    drawLabel(labels[1], score + "", resultX, y2, labelWidth, rowH);
    int y3 = y2 + (rowH + 10);
    if (full)
    {
      drawLabel(labels[2], lines + "", resultX, y3, labelWidth, rowH);
      y3 += rowH + 10;
    }
    // Local time as zero-padded hours and minutes, so 9:05 is shown as 09:05.
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    int minute = Calendar.getInstance().get(Calendar.MINUTE);
    drawLabel(labels[3], (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute, resultX, y3, labelWidth, rowH);
  }

  private static void drawLabel(Image image, String value, int x, int y, int width, int height)
  {
    fillGradient(graphics, x, y, width, height, 0x102148, 0x223869);
    graphics.setColor(0x61739c);
    graphics.drawRect(x, y, width, height);
    int textY;
    if (image != null)
    {
      int bottom = y + height;
      // The label image sits 5 px above the box top, and the text is centered in the space left
      // below it.
      y -= 5;
      graphics.drawImage(image, x + (width >> 1), y, 17);
      int imgBottom = y + image.getHeight();
      textY = imgBottom + (bottom - imgBottom - text.charHeight >> 1);
    }
    else
      textY = y + (height - text.charHeight >> 1);
    text.drawString(graphics, value, x + (width >> 1), textY, 17);
  }

  /**
   * Kind 0 scores cleared rows from scoreSteps; kind 1 scores a hard drop as a quarter of its
   * amount, at least 1.
   */
  private static void addScore(int kind, int amount)
  {
    switch (kind)
    {
      case 0:
        score += scoreSteps[amount - 1];
        break;
      case 1:
        score += Math.max(amount >> 2, 1);
        break;
      default:
        break;
    }
    // The loop allows several level-ups at once. From a new game: at 80 points level 2 starts,
    // levelGap becomes 80 * 150 >> 7 = 93, scoreTarget 173, and the fall interval 500 * 115 >> 7 =
    // 449.
    while (score >= scoreTarget)
    {
      level++;
      levelGap = levelGap * 150 >> 7;
      scoreTarget += levelGap;
      fallInterval = baseFallInterval = baseFallInterval * 115L >> 7;
      beginSlide();
    }
  }

  private static void startClear()
  {
    startAnim = true;
    state = 4;
    dirty = true;
    spawnTimer = Main.time + 4L;
    animTimer = 1;
    // Grow step for the clear pop; a cell first grows to cellSize + animStep, then shrinks.
    animStep = cellSize / 5;
    prepareClear();
  }

  private static void drawClearing()
  {
    for (int i = 0; i < clearCount; i++)
    {
      int row = clearingRows[i];
      int animSize = clearAnim[i];
      // Sizes above cellSize + animStep are mirrored. With cellSize 20 and animStep 4 the count
      // starts at 28 (drawn 20), grows to a drawn 24, then shrinks toward 0.
      int size = animSize < cellSize + animStep ? animSize : (cellSize + animStep << 1) - animSize;
      int inset = cellSize - size >> 1;
      int y = GameCanvas._screenHeight - boardY - row * cellSize;
      int col = columns;
      while (--col >= 0)
      {
        int color = colors[cellColors[row - 1][col]];
        // Smaller cells get whiter; above full size the percentage passes 100 and blendColor
        // clamps the channels.
        drawBlock(graphics, boardX + col * cellSize + inset, y + inset, size, blendColor(color, 0xffffff, size * 100 / cellSize));
      }
    }
  }

  private static void prepareClear()
  {
    clearCount = 0;
    for (int i = 1; i < rowMasks.length; i++)
      if (rowMasks[i] == -1)
      {
        clearingRows[clearCount++] = i;
        rowMasks[i] = 1;
      }
    // Recounts the rows, since lockPiece only leaves 1 as a flag.
    clearAnim = new int[clearCount];
    for (int i = 0; i < clearAnim.length; i++)
      clearAnim[i] = cellSize + (animStep << 1);
  }

  private static void finishClear()
  {
    state = 2;
    clearFullRows();
    spawnPiece();
    dirty = true;
  }

  private static int findLandingRow()
  {
    // Snaps pieceY to the cell grid measured from boardY; while pieceY is above boardY the
    // remainder is negative and the snap goes down.
    int top = pieceY - (pieceY - boardY) % cellSize;
    int startCol;
    int col = startCol = (pieceX - boardX) / cellSize + 1;
    // Rows count upward from the board bottom at GameCanvas._screenHeight - boardY; row r has its top
    // edge r * cellSize above it.
    int row = (GameCanvas._screenHeight - boardY - top) / cellSize;
    for (int r = 0; r < piece.length; r++)
    {
      for (int c = 0; c < piece[r].length; c++)
      {
        // Bit 0 and the bits above columns are set in every row by clearBoard, and row 0 is all
        // set, so walls and floor count as overlaps too.
        if (piece[r][c] != 0 && (rowMasks[row] >> col & 1) == 1)
        {
          dropColumn = c;
          // row was lowered once per matrix row, so row + r is the board row of the piece's top,
          // which movePiece uses to place the piece one row higher.
          return row + r;
        }
        col++;
      }
      col = startCol;
      row--;
    }
    // Between two rows the piece also covers the next lower row
    if (top != pieceY)
    {
      int lowerTop = top + cellSize;
      int lowerStart;
      int lowerCol = lowerStart = (pieceX - boardX) / cellSize + 1;
      int lowerRow = (GameCanvas._screenHeight - boardY - lowerTop) / cellSize;
      for (int r = 0; r < piece.length; r++)
      {
        for (int c = 0; c < piece[r].length; c++)
        {
          if (piece[r][c] != 0 && (rowMasks[lowerRow] >> lowerCol & 1) == 1)
          {
            dropColumn = c;
            return lowerRow + r;
          }
          lowerCol++;
        }
        lowerCol = lowerStart;
        lowerRow--;
      }
    }
    return -1;
  }

  private static void lockPiece()
  {
    // Writes the piece into the board at its snapped cell position; cells above the top row are
    // not stored, and a piece whose top is above the board ends the game.
    int top = pieceY - (pieceY - boardY) % cellSize;
    int startCol;
    int col = startCol = (pieceX - boardX) / cellSize + 1;
    int startRow;
    int row;
    boolean overflow = (row = Math.max(startRow = (GameCanvas._screenHeight - boardY - top) / cellSize, 1)) > rows;
    for (int r = 0; r < piece.length; r++)
    {
      for (int c = 0; c < piece[r].length; c++)
      {
        if (piece[r][c] != 0 && row <= rows)
        {
          rowMasks[row] |= (1 << col);
          cellColors[row - 1][col - 1] = currentShape;
        }
        col++;
      }
      col = startCol;
      row--;
    }
    if (overflow)
    {
      startGameOver();
      return;
    }
    // Only marks whether some row is full; prepareClear counts the rows later.
    clearCount = 0;
    for (int i = 1; i < rowMasks.length; i++)
    {
      if (rowMasks[i] == -1)
      {
        clearCount = 1;
        return;
      }
    }
  }

  private static void clearFullRows()
  {
    // Mask of a row holding no cells, only wall bits, the same value clearBoard writes.
    int full = ~((1 << columns) - 1 << 1);
    for (int row = 1; row < rowMasks.length; row++)
    {
      if (rowMasks[row] == 1)
      {
        // Moves colors down one row above the removed one; empty rows are skipped as their colors
        // are read only where a mask bit is set.
        for (int i = row - 1; i < cellColors.length - 1; i++)
        {
          if (rowMasks[i + 1] != full)
            System.arraycopy(cellColors[i + 1], 0, cellColors[i], 0, cellColors[i].length);
        }
        // Rows above drop by one and an empty row enters at the top.
        System.arraycopy(rowMasks, row + 1, rowMasks, row, rowMasks.length - row - 1);
        rowMasks[rowMasks.length - 1] = full;
        // Checks the same index again, since a new row has moved into it.
        row--;
        lines++;
      }
    }
    addScore(0, clearCount);
    clearCount = 0;
  }

  private static void resetTimer()
  {
    // Resyncs the clock and the fixed-point y so time spent away does not drop the piece in one
    // jump.
    lastMillis = System.currentTimeMillis();
    fixedY = pieceY << shift;
  }

  private static boolean stepFall()
  {
    long now = System.currentTimeMillis();
    int prevY = pieceY;
    // Fixed point with shift (16) fraction bits, one cell per fallInterval ms. Example: 50 ms,
    // cellSize 20, fallInterval 500 gives 50*20*65536/500 = 131072, i.e. 2 px. softDrop assumes
    // shift is 16.
    fixedY += ((now - lastMillis) * cellSize << shift) / fallInterval;
    lastMillis = now;
    pieceY = (int)(fixedY >> shift);
    int snapY = pieceY - (pieceY - boardY) % cellSize;
    // On crossing a cell boundary the blocked side move is tried once at the aligned y; if it
    // succeeds pieceY stays there until the next step recomputes it from fixedY.
    if (pendingSide != -1 && pieceY >= snapY && prevY < snapY)
    {
      int savedY = pieceY;
      pieceY = snapY;
      if (movePiece(pendingSide) != -1)
        pieceY = savedY;
      pendingSide = -1;
    }
    if (prevY != pieceY)
      return true;
    return false;
  }

  private static void tick()
  {
    // Collisions are tested only when the pixel y changed.
    if (stepFall())
    {
      spawnTimer = Main.time + fallInterval;
      movePiece(2);
    }
    fallInterval = baseFallInterval;
  }

  private static int movePiece(int dir)
  {
    // dir 0 moves left, 1 right, 2 down; returns the landing row from findLandingRow, or -1 when
    // the move was free.
    int landing = 0;
    if (dir == 2)
    {
      pieceY += pendingShift;
      if ((landing = findLandingRow()) != -1)
      {
        boolean wasSlide = state == 5;
        state = 2;
        // Places the piece on the row above the overlap before locking it.
        pieceY = GameCanvas._screenHeight - boardY - (landing + 1) * cellSize;
        trailVisible = false;
        lockPiece();
        touchActive = false;
        if (clearCount != 0)
        {
          // During a hard drop the clear is started later by updateBounce, after the bounce.
          if (!wasSlide)
            startClear();
        }
        else
          spawnPiece();
      }
      dirty = true;
    }
    else
    {
      // A blocked side move is undone and kept in pendingSide for the next cell boundary.
      int step = (dir == 0 ? -1 : 1) * cellSize;
      pieceX += step;
      if ((landing = findLandingRow()) != -1)
      {
        pieceX -= step;
        pendingSide = dir;
      }
      else
      {
        dirty = true;
        pendingSide = -1;
      }
    }
    return landing;
  }

  private static void hardDrop()
  {
    // Rows from pieceY / cellSize to the bottom; minus the landing row it gives the amount scored
    // for the drop.
    int distance = rows - pieceY / cellSize;
    int landed = -1;
    pendingShift = cellSize;
    int count = dropSteps;
    // At most dropSteps cells per frame, with the glow trail shown.
    while (--count >= 0 && landed == -1)
    {
      trailVisible = true;
      landed = movePiece(2);
    }
    if (landed != -1)
    {
      pendingShift = 0;
      addScore(1, distance - landed);
      // lockPiece may have started game over, which must not be replaced by the bounce.
      if (state != 3)
        startBounce();
    }
  }

  private static void rotatePiece()
  {
    int[][] old = piece;
    int width = piece[0].length;
    int height = piece.length;
    int oldX = pieceX;
    int oldY = pieceY;
    int pivotRow = -1;
    int pivotCol = -1;
    // Shapes 1 and 2 only toggle between their base form and one rotation
    if (currentShape != 1 && currentShape != 2 || piece.length == shapes[currentShape].length)
    {
      // Turns clockwise: new[col][row] takes old[height - 1 - row][col].
      piece = new int[width][height];
      for (int col = 0; col < width; col++)
      {
        for (int row = 0; row < height; row++)
        {
          int cell;
          if ((cell = old[height - row - 1][col]) == 2)
          {
            pivotRow = row;
            pivotCol = col;
          }
          piece[col][row] = cell;
        }
      }
      // Moves the piece so the pivot stays on the same screen cell. For shape 3, the pivot at old
      // (row 1, col 1) lands at new (row 1, col 0), so pieceX grows by one cell and pieceY stays.
      if (pivotRow != -1)
      {
        pieceX += (pivotCol - pivotRow) * cellSize;
        pieceY += (height - pivotRow - 1 - pivotCol) * cellSize;
      }
    }
    else
      piece = shapes[currentShape];
    int landing;
    if ((landing = findLandingRow()) != -1)
    {
      // If the overlap was in the piece's first column it moves right, otherwise left, one cell at
      // a time up to the piece width.
      int side = 1 - dropColumn > 0 ? 1 : -1;
      int length2 = piece[0].length;
      for (; landing != -1 && length2 != 0; length2--)
      {
        pieceX += cellSize * side;
        landing = findLandingRow();
      }
      // No position fit, so the old piece and position come back.
      if (landing != -1)
      {
        piece = old;
        pieceX = oldX;
        pieceY = oldY;
      }
    }
    dirty = true;
  }

  private static void clearBoard()
  {
    // Row 0 is the floor. With 10 columns, (1 << 10) - 1 << 1 is 0x7fe and its complement
    // 0xfffff801 sets bit 0 and bits 11 up as walls; a row with all ten cells set is -1.
    rowMasks[0] = -1;
    for (int i = 1; i < rowMasks.length; i++)
      rowMasks[i] = ~((1 << columns) - 1 << 1);
  }

  private static void softDrop()
  {
    // Moves down a quarter cell: cellSize << 14 with 16 fraction bits, so 5 px when cellSize is
    // 20.
    fixedY += cellSize << 14;
    pendingSide = -1;
  }

  private static int randomInt(int min, int max)
  {
    // Returns a value from min to max inclusive.
    return min + Math.abs(random.nextInt()) % (max - min + 1);
  }

  public static final boolean hasSavedGame()
  {
    boolean found = false;
    try
    {
      RecordStore store;
      // A missing store throws, which is caught and leaves the result false.
      found = (store = RecordStore.openRecordStore("_cat", false)) != null && store.getNumRecords() > 0;
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
    return found;
  }

  private static void loadGame()
  {
    RecordStore store = null;
    try
    {
      // Reads record 1 in the same order saveGame writes it, with the piece position in cells from
      // the board origin.
      if ((store = RecordStore.openRecordStore("_cat", false)).getNumRecords() > 0)
      {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        pieceX = boardX + stream.readShort() * cellSize;
        pieceY = boardY + stream.readShort() * cellSize;
        fixedY = pieceY << shift;
        level = stream.readShort();
        score = stream.readShort();
        lines = stream.readShort();
        levelGap = stream.readInt();
        scoreTarget = stream.readInt();
        baseFallInterval = stream.readLong();
        currentShape = stream.readByte();
        nextShape = stream.readByte();
        // Every mask entry is read, including the floor and the rows above the board.
        for (int i = 0; i < rowMasks.length; i++)
          rowMasks[i] = stream.readInt();
        for (int row = 0; row < rows; row++)
          for (int col = 0; col < columns; col++)
            cellColors[row][col] = stream.readByte();
        stream.close();
        System.gc();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // A save that cannot be read whole gives a fresh game, not a mix of the two.
      newGame(false);
    }
    closeStore(store);
  }

  private static void deleteSave()
  {
    try
    {
      RecordStore.deleteRecordStore("_cat");
    }
    catch (Exception ex)
    {
    }
  }

  private static void saveGame()
  {
    RecordStore store = null;
    try
    {
      // Layout: piece column and row, level, score and lines as shorts, levelGap and scoreTarget
      // as ints, baseFallInterval as a long, the two shape numbers as bytes, every row mask as an
      // int, then one byte per board cell.
      store = RecordStore.openRecordStore("_cat", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream;
      (stream = new DataOutputStream(bytes)).writeShort((pieceX - boardX) / cellSize);
      stream.writeShort((pieceY - boardY) / cellSize);
      stream.writeShort(level);
      stream.writeShort(score);
      stream.writeShort(lines);
      stream.writeInt(levelGap);
      stream.writeInt(scoreTarget);
      stream.writeLong(baseFallInterval);
      stream.writeByte(currentShape);
      stream.writeByte(nextShape);
      for (int i = 0; i < rowMasks.length; i++)
        stream.writeInt(rowMasks[i]);
      for (int row = 0; row < rows; row++)
        for (int col = 0; col < columns; col++)
          stream.writeByte(cellColors[row][col]);
      byte[] data = bytes.toByteArray();
      // Only record 1 is used; it is overwritten when present and added otherwise.
      if (store.getNumRecords() != 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
      stream.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    closeStore(store);
  }

  // Closes a record store also when its read or write failed part way, so deleteSave can delete it.
  static void closeStore(RecordStore store)
  {
    try
    {
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }

  private static void loadBlockImages()
  {
    blockImages = new Image[colors.length];
    glowImages = new Image[colors.length];
    // Images are cellSize + 1 square because drawRect in drawBlock covers size + 1 pixels.
    for (int i = 0; i < colors.length; i++)
    {
      blockImages[i] = Image.createImage(cellSize + 1, cellSize + 1);
      drawBlock(blockImages[i].getGraphics(), 0, 0, cellSize, i);
      glowImages[i] = createGlowImage(cellSize + 1, colors[i]);
    }
  }

  private static void prepareBuffer()
  {
    System.gc();
    if (buffer == null)
    {
      // Built only when missing; suspend and onShow drop it so it is rebuilt for the current
      // layout.
      buffer = Image.createImage(boardWidth + 1, boardHeight + rowHeight);
      drawBackground();
    }
    System.gc();
  }

  public static void suspend(boolean toggle)
  {
    // Finishes a running clear so its rows are not left marked 1.
    if (state == 4)
      finishClear();
    // Keeps the piece position in cells, which stays valid when onShow rebuilds the layout.
    saveCol = (pieceX - boardX) / cellSize;
    saveRow = (pieceY - boardY) / cellSize;
    buffer = null;
    bufferInvalid = true;
    if (toggle)
      togglePause();
  }

  private static void layoutBoard()
  {
    int width = 0;
    String widest = null;
    // labelWidth fits the widest digit in the clock form "DD:DD" or the first label image,
    // whichever is wider, plus 4.
    for (int digit = 0; digit < 10; digit++)
    {
      String digitText = digit + "";
      int textWidth = text.getStringWidth(digitText);
      if (width < textWidth)
      {
        width = textWidth;
        widest = digitText;
      }
    }
    labelWidth = Math.max(text.getStringWidth(widest + widest + ":" + widest + widest), labels[0].getWidth()) + 4;
    int availW = GameCanvas._screenWidth - 8 - labelWidth - 5;
    int availH = GameCanvas._screenHeight - 8;
    // Largest cell that fits both ways. Example: a 240x320 screen with labelWidth 50 gives availW
    // 177 and availH 312, cellSize min(17, 17) = 17, boardY (312 - 306 >> 1) + 4 = 7, boardX
    // max((177 - 170) >> 1, 4) = 4, boardHeight 306.
    cellSize = Math.min(availW / columns, availH / rows);
    boardWidth = columns * cellSize;
    boardY = (availH - rows * cellSize >> 1) + 4;
    boardX = availW - boardWidth >> 1;
    boardX = Math.max(boardX, 4);
    boardHeight = GameCanvas._screenHeight - (boardY << 1);
    gradientStep = GameCanvas._screenHeight;
    loadBlockImages();
    pendingShift = 0;
    // Touch thresholds, the sweep and the animation speed below are all scaled from cellSize.
    rowHeight = cellSize << 1;
    maxRemaining = rowHeight << 3;
    tickInterval = 5;
    prepareBuffer();
    dragThreshold = cellSize;
    sweepLength = cellSize << 1;
    sweepSpeed = cellSize;
    dropSteps = 2;
    tapSlop = cellSize << 1;
    speed = cellSize >> 3;
    speed = Math.max(1, speed);
    shake = 0;
    slideOffset = 0;
    bufferInvalid = false;
  }

  public static void onShow()
  {
    // Play resumes with a full repaint, since spawnNew and dirty are both set.
    state = 2;
    spawnNew = true;
    dirty = true;
    if (bufferInvalid)
    {
      buffer = null;
      layoutBoard();
      pieceX = boardX + saveCol * cellSize;
      pieceY = boardY + saveRow * cellSize;
    }
    resetTimer();
  }

  public static boolean isBackgroundReady()
  {
    if (background != null)
      return true;
    return false;
  }

  private static void drawBackground()
  {
    // band counts how many gradient bands elapsed has scrolled through, and offset is the position
    // inside the current one.
    int band = elapsed / gradientStep;
    int offset = elapsed - band * gradientStep;
    int colorIdx = band % gradientColors.length;
    int upIdx = gradientColors.length - 1 - colorIdx;
    int nextIdx = 0;
    Graphics graphics = buffer.getGraphics();
    int width = buffer.getWidth();
    int height = buffer.getHeight();
    graphics.setClip(0, 0, width, height);
    int topColor = gradientColors[upIdx];
    // Backs offset up by one band, and the color index with it, so the first band drawn starts
    // above the image top.
    while (offset + gradientStep > 0)
    {
      offset -= gradientStep;
      upIdx = --upIdx < 0 ? gradientColors.length - 1 : upIdx;
    }
    for (; offset < height; offset += gradientStep)
    {
      nextIdx = (upIdx + 1) % gradientColors.length;
      if (offset + gradientStep > 0)
        fillGradient(graphics, 0, offset, width, gradientStep, gradientColors[upIdx], gradientColors[nextIdx]);
      upIdx = nextIdx;
    }
    // Grid lines take the midpoint of the first and last band colors, darkened to 80%.
    graphics.setColor(blendColor(blendColor(topColor, gradientColors[nextIdx], 50), 0, 80));
    int x = cellSize;
    // columns - 1 vertical lines between the columns, and a horizontal line every cellSize down
    // the whole height.
    int vertical = columns - 1;
    while (--vertical >= 0)
    {
      graphics.drawLine(x, 0, x, height);
      x += cellSize;
    }
    int y = cellSize;
    int horizontal = height / cellSize;
    while (--horizontal >= 0)
    {
      graphics.drawLine(0, y, width, y);
      y += cellSize;
    }
  }

  private static Image createGlowImage(int size, int color)
  {
    // Alpha grows down the rows: transparent at the top, 128 at row size, near 255 at the bottom.
    // Example: size 21 gives row 41 an alpha of 128 + 20 * 128 / 21 = 249.
    int height = size << 1;
    int[] pixels = new int[size * height];
    int alpha;
    int argb;
    for (int row = 0; row < height; row++)
    {
      argb = (alpha = 128 - (size - row) * 128 / size) << 24 | color;
      for (int col = 0; col < size; col++)
        pixels[size * row + col] = argb;
    }
    return GameCanvas.createRgbImage(pixels, size, height);
  }

  public static void onPress(int x, int y)
  {
    // All press points start equal; onDrag and onRelease update or compare against them.
    if (state == 2 || state == 3)
    {
      downX = x;
      pressX = x;
      downY = y;
      pressY = y;
      startY = y;
      lastMove = lastSwipe = Main.time;
      swipeDir = -1;
      // During the game-over animation only a tap acts.
      touchActive = state == 2;
    }
  }

  public static void onDrag(int x, int y)
  {
    if (touchActive)
    {
      // Each time the finger passes dragThreshold from pressX the piece moves one column and
      // pressX follows.
      if (Math.abs(x - pressX) > dragThreshold)
      {
        movePiece(x > pressX ? 1 : 0);
        pressX = x;
        swipeDir = 1;
        lastSwipe = lastMove = Main.time;
        downY = y;
      }
      // Vertical gestures wait 100 after the last move so a sideways swipe does not also drop the
      // piece.
      if (Main.time - lastMove <= 100)
        return;
      if (y - pressY > tapSlop)
      {
        // A fast downward swipe drops the piece, a slow one moves it down a bit
        if (y > downY && (Main.time - lastSwipe) / (y - downY) < 6)
        {
          // Fast means under 6 ms per pixel moved down since the last swipe.
          state = 5;
          // The rest of this drag and its release then do nothing more.
          touchActive = false;
        }
        else
        {
          // A slow downward drag soft-drops each time it passes tapSlop and restarts the count
          // from the new y.
          softDrop();
          pressY = y;
          lastMove = Main.time;
          swipeDir = 2;
        }
      }
    }
  }

  public static void onRelease(int x, int y)
  {
    // A tap is a release with no drag action within tapSlop of the press point; on the board side
    // it rotates in play and restarts on game over.
    if (swipeDir == -1 && Math.abs(downX - x) < tapSlop && Math.abs(startY - y) < tapSlop)
    {
      // A tap in the bottom-right corner, where drawBoardFrame places labels[4], acts as KEY_SOFT_RIGHT2.
      if (x > boardX + boardWidth)
      {
        int width = labels[4].getWidth();
        int height = labels[4].getHeight();
        if (x >= GameCanvas._screenWidth - boardX - width && y >= GameCanvas._screenHeight - 4 - height)
          GameCanvas._keyMapped = GameCanvas.KEY_SOFT_RIGHT2;
      }
      else if (state == 3)
        GameCanvas._keyMapped = GameCanvas.KEY_NUM5;
      else
        rotatePiece();
    }
    else
    {
      // A drag that did nothing, or did not move sideways and ended more than tapSlop below
      // pressY, hard-drops when the touch is still active.
      if (!touchActive)
        ;
      else if (swipeDir == -1 || swipeDir != 1 && y - pressY > tapSlop)
        state = 5;
    }
    swipeDir = -1;
  }

  private static void drawSweep(int x, int y)
  {
    int distance;
    // Draws on cells the sweep has passed by less than cellSize + sweepLength: a vertical bar, then
    // a bar along the lower edge, growing with the distance.
    if ((distance = sweepDistance(x, y)) > 0 && distance < cellSize + sweepLength)
    {
      // Example: cellSize 16 gives corner 2, strip 14, sweepLength 32; distance 24 gives reach 24
      // * 60 / 48 = 30, so a 2 px bar from y to y + 14 and a bottom bar from x + 2 to x + 16 at y
      // + 12.
      int corner = cornerSize(cellSize);
      int strip = cellSize - corner;
      int reach = distance * (sweepLength + (strip << 1)) / (cellSize + sweepLength);
      graphics.setColor(sweepColor);
      int left = x + corner;
      int top = y + Math.max(0, reach - sweepLength);
      int min = Math.min(y + strip, y + reach);
      if (reach <= strip + sweepLength)
        graphics.fillRect(left, top, corner, min - top);
      int left2 = x + corner + Math.max(reach - strip - sweepLength, 0);
      int min2 = Math.min(x + cellSize, x + corner + reach - strip);
      int bottom = (y + cellSize) - (corner << 1);
      if (reach > strip)
        graphics.fillRect(left2, bottom, min2 - left2, corner);
    }
  }

  private static int cornerSize(int side)
  {
    return Math.max(side >> 3, 1);
  }

  private static void updateSweep()
  {
    // While sweeping is set the diagonal sweep advances sweepSpeed px per frame; once it has
    // passed the board's far corner it stops for sweepPause ms, then starts again.
    if (sweeping)
    {
      sweepPos += sweepSpeed;
      // The sweep ends once its trail has passed the point sweepLength beyond the board's far
      // corner.
      if (sweepDistance(boardWidth + sweepLength, boardHeight + sweepLength) > 0)
      {
        nextSweep = Main.time + sweepPause;
        sweeping = false;
        sweepPos = 0;
      }
      return;
    }
    else
    {
      if (Main.time > nextSweep)
        sweeping = true;
    }
  }

  private static void resetSweep()
  {
    sweepPos = 0;
    // A deadline in the past with sweeping set starts a sweep at once.
    nextSweep = Main.time - 1L;
    sweeping = true;
  }

  // Distance of the diagonal sweep line past the point (x, y); 92681 / 2^17 is about 1/sqrt(2)
  private static int sweepDistance(int x, int y)
  {
    return -(x * 92681 >> 17) + sweepPos - y;
  }

  private static void startBounce()
  {
    // The board first drops 2 px; updateBounce moves it to -1 and then back.
    bounceStart = Main.time;
    state = 6;
    shake = 2;
  }

  private static void updateBounce()
  {
    // Each phase starts on the update after bounceStart; the second phase lasts 40.
    if (Main.time - bounceStart > 0)
    {
      dirty = true;
      if (shake == -1)
      {
        shake = 0;
        if (clearCount == 0)
        {
          state = 2;
          resetTimer();
        }
        else
          startClear();
      }
      else
      {
        bounceStart = Main.time + 40;
        shake = -1;
      }
    }
  }

  private static void startGameOver()
  {
    // Every cell, including those above the board, starts at cellSize + 2 * animStep, the same pop
    // sizes as a row clear.
    state = 3;
    gameOver = Assets.isHighScore(score);
    gameOverStep = 0;
    dirty = true;
    animTimer = 1;
    spawnTimer = Main.time + 4L;
    animStep = cellSize / 5;
    // Sized like rowMasks so drawGameOver's row index matches it.
    gameOverSizes = new int[rowMasks.length][columns];
    for (int row = 0; row < gameOverSizes.length; row++)
      for (int col = 0; col < columns; col++)
        gameOverSizes[row][col] = cellSize + (animStep << 1);
  }

  private static void updateGameOver()
  {
    int oldTimer = animTimer;
    animTimer = (int)((spawnTimer - Main.time) / 4);
    dirty = oldTimer != animTimer;
    // done starts false on the first step so the animation runs at least twice.
    boolean done = gameOverStep > 0;
    // One more row joins per step from the top down, and within a joined row the first
    // gameOverStep columns shrink by one each step, giving a diagonal wave from the top-left.
    for (int row = 1; row < gameOverSizes.length; row++)
      if (rows - row <= gameOverStep)
      {
        int min = Math.min(gameOverStep, columns);
        for (int col = 0; col < min; col++)
        {
          gameOverSizes[row][col]--;
          if (gameOverSizes[row][col] > 0)
            done = false;
        }
      }
    gameOverStep++;
    // Once every shrinking cell has reached 0, play ends: the save is deleted and a qualifying
    // score opens the high-score entry.
    if (done)
    {
      paused = false;
      resumeGame();
    }
  }

  private static void drawGameOver()
  {
    // Only board rows are drawn, even though sizes exist for the rows above.
    int min = Math.min(gameOverSizes.length, rows + 1);
    for (int row = 1; row < min; row++)
    {
      int y = GameCanvas._screenHeight - boardY - row * cellSize;
      int mask = rowMasks[row];
      int col = columns + 1;
      while (--col >= 1)
      {
        int size;
        // Cells at size 2 or below are left out.
        if ((size = gameOverSizes[row][col - 1]) > 2)
        {
          if ((mask >> col & 1) == 1)
          {
            int shown = size < cellSize + animStep ? size : (cellSize + animStep << 1) - size;
            int inset = cellSize - shown >> 1;
            int color = colors[cellColors[row - 1][col - 1]];
            drawBlock(graphics, boardX + (col - 1) * cellSize + inset, y + inset, shown, blendColor(color, 0xffffff, shown * 100 / cellSize));
          }
        }
      }
    }
  }

  private static void onKeyRelease()
  {
    // Releasing KEY_NUM8 within its window turns the press into a hard drop; the window then
    // closes.
    if (GameCanvas._keyMapped == GameCanvas.KEY_NUM8)
    {
      if (hardDropUntil > Main.time)
        state = 5;
      hardDropUntil = 1;
    }
    else if (GameCanvas._keyMapped != GameCanvas.KEY_NUM4 && GameCanvas._keyMapped != GameCanvas.KEY_NUM6)
      return;
    // Releasing left or right clears the held key so the repeat in update stops.
    GameCanvas._keyMapped = GameCanvas.KEY_NONE;
  }
}
