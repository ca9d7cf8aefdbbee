/*
 * Loads the bitmap font, five images and the saved high-score table, then runs the main menu and
 * the table screen. update reads the canvas's last key and tap once a frame, choose starts or
 * resumes the game, opens the table or exits, and draw paints whichever of the two screens
 * Game.state names. Taps and drawing share rowHeight and menuTop, so the row a tap hits is the row
 * drawn there. When a high score is reached, enterHighScore shows a name box; its OK inserts the
 * entry in order and writes the whole table back to the record store. load must run before update
 * or draw, because row sizes come from the font it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// The font and images, the main menu and the high-score table.
public final class Assets implements CommandListener
{
  /**
   * load fills only slots 13 to 17.
   */
  public static Image[] images = new Image[18];

  // True when the game in memory was paused rather than ended.
  public static boolean canResume;

  /**
   * choose switches on these indexes, so reordering this array changes which action each item
   * runs.
   */
  public static final String[] itemNames = { "RESUME", "NEW GAME", "HIGH SCORES", "EXIT" };

  // The menu's items, as indexes into itemNames.
  public static int[] items;

  /**
   * An index into items, not into itemNames; it wraps at both ends.
   */
  public static int selection;

  // The high-score table, best first, kept in its own record store.
  public static final int tableSize = 5;

  /**
   * Parallel to scores; entries at count and above are unused.
   */
  public static String[] names = new String[tableSize];

  /**
   * Kept in descending order by commandAction; among equal scores the older entry stays first.
   */
  public static int[] scores = new int[tableSize];

  /**
   * Number of filled entries, from 0 to tableSize; it stays 0 when the store has no record.
   */
  public static int count;

  /**
   * Kept so that commandAction can read the typed name from the box made here.
   */
  public static TextBox nameBox;

  public static void load()
  {
    BlockGame.text = new BitmapFont();
    BlockGame.text.load("font");
    // Slots 13 to 17: the level, lines, pause button, clock and score art.
    String[] files = { "level", "lines", "pause", "clock", "score" };
    RecordStore store = null;
    try
    {
      for (int i = 0; i < files.length; i++)
        images[13 + i] = Image.createImage("/" + files[i] + ".png");
      // Opened with create set, so on the first run an empty store is made and the table stays at
      // count 0.
      store = RecordStore.openRecordStore("_top", true);
      if (store.getNumRecords() > 0)
      {
        // Record 1 holds a count byte, then a UTF name and an int score for each entry, in the
        // layout commandAction writes.
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        count = stream.readByte();
        for (int i = 0; i < count; i++)
        {
          names[i] = stream.readUTF();
          scores[i] = stream.readInt();
        }
      }
    }
    catch (Exception ex)
    {
      // A failing image or record is only printed; any images after the failure and the table are
      // left unread.
      ex.printStackTrace();
    }
    // Reached whether or not the read failed.
    BlockGame.closeStore(store);
  }

  public static void buildMenu()
  {
    // RESUME is offered for a paused game in memory or a saved one; without it there are three
    // items, and every index into items shifts by one.
    if (canResume || BlockGame.hasSavedGame())
      items = new int[] { 0, 1, 2, 3 };
    else
      items = new int[] { 1, 2, 3 };
  }

  public static void showScreen(int screen, boolean reset)
  {
    // Without reset the selection is kept, so returning from the table leaves HIGH SCORES
    // highlighted.
    Game.state = screen;
    if (reset)
      selection = 0;
  }

  public static void update()
  {
    // The key and the tap are consumed and cleared every frame, so one press acts once however
    // many frames follow it.
    int key = GameCanvas._keyMapped;
    GameCanvas._keyMapped = GameCanvas.KEY_NONE;
    // Only the first report of a press counts as a tap; held or repeated pointer states are
    // ignored.
    boolean tapped = GameCanvas._pointerState == GameCanvas.KEY_REPEAT_INITIAL;
    GameCanvas._pointerState = GameCanvas.KEY_REPEAT_NONE;
    // On the table screen only the right soft key acts, and it goes back to the menu.
    if (Game.state == 1)
    {
      if (key == GameCanvas.KEY_SOFT_RIGHT2)
        showScreen(0, false);
      return;
    }
    // Example: a screen height of 320, a rowHeight of 20 and four items put menuTop at 120, so a
    // tap at y 165 gives (165 - 120) / 20 = 2, the third row.
    int tappedItem = (GameCanvas._pointerY - menuTop()) / rowHeight();
    // Example: from selection 0 with four items, up gives (0 + 3) % 4 = 3, the last row.
    if (key == GameCanvas.KEY_NUM2)
      selection = (selection + items.length - 1) % items.length;
    else if (key == GameCanvas.KEY_NUM8)
      selection = (selection + 1) % items.length;
    else if (key == GameCanvas.KEY_NUM5 || key == GameCanvas.KEY_SOFT_LEFT2)
      choose(items[selection]);
    else if (tapped && GameCanvas._pointerY >= menuTop() && tappedItem < items.length)
    {
      selection = tappedItem;
      choose(items[selection]);
    }
  }

  // One row of the menu or the table; taps are placed by the same rows that are drawn.
  static int rowHeight()
  {
    // Four pixels of padding above the text and four below; draw offsets the text by 4 to match.
    return BlockGame.text.charHeight + 8;
  }

  static int menuTop()
  {
    // The shift binds after the subtraction, so this is half of the space left over, which centres
    // the menu vertically.
    return GameCanvas._screenHeight - items.length * rowHeight() >> 1;
  }

  private static void choose(int item)
  {
    try
    {
      // item is an itemNames index, so RESUME stays 0 whether or not it is shown.
      switch (item)
      {
        case 0:
          // The game in memory goes on; else the one saved before the program was closed.
          if (canResume)
            BlockGame.onShow();
          else
            BlockGame.start(true);
          // Set only after start or onShow returns; if either throws, the catch leaves the menu
          // showing.
          Game.state = 2;
          break;
        case 1:
          BlockGame.start(false);
          Game.state = 2;
          break;
        case 2:
          showScreen(1, false);
          break;
        default:
          // items holds only 0 to 3, so this case is EXIT.
          Main.exit();
          break;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static void draw(Graphics g)
  {
    BitmapFont text = BlockGame.text;
    int width = GameCanvas._screenWidth;
    int rowH = rowHeight();
    // The whole screen is cleared on every call; nothing is redrawn in part.
    g.setClip(0, 0, width, GameCanvas._screenHeight);
    g.setColor(0x243b6c);
    g.fillRect(0, 0, width, GameCanvas._screenHeight);
    if (Game.state == 1)
    {
      // Anchor 17 is Graphics.HCENTER | TOP. Below, 20 is LEFT | TOP and 24 is RIGHT | TOP, so
      // names align left and scores right, each with an 8-pixel margin.
      text.drawString(g, "HIGH SCORES", width >> 1, rowH, 17);
      for (int i = 0; i < count; i++)
      {
        // Entries start at row 3, which leaves a blank row under the title.
        text.drawString(g, names[i], 8, (i + 3) * rowH, 20);
        text.drawString(g, scores[i] + "", width - 8, (i + 3) * rowH, 24);
      }
      return;
    }
    int top = menuTop();
    for (int i = 0; i < items.length; i++)
    {
      if (i == selection)
      {
        g.setColor(0x425795);
        // The highlight covers the full row, the same band that a tap on that row hits.
        g.fillRect(0, top + i * rowH, width, rowH);
      }
      text.drawString(g, itemNames[items[i]], width >> 1, top + i * rowH + 4, 17);
    }
  }

  public static boolean isHighScore(int score)
  {
    // The comparison is strict: in a full table whose lowest score is 100, a score of 100 does not
    // enter. The count test comes first, so scores[count - 1] is never read while the table is
    // empty.
    return score > 0 && (count < tableSize || score > scores[count - 1]);
  }

  public static void enterHighScore()
  {
    // The box limits names to 10 characters.
    nameBox = new TextBox("NAME", "", 10, TextField.ANY);
    nameBox.addCommand(new Command("OK", Command.OK, 1));
    // A fresh instance serves only as the listener; all the table state it changes is static.
    nameBox.setCommandListener(new Assets());
    GameCanvas.showScreen(nameBox);
  }

  // OK on the name box: the name and score go into the table, below the scores that beat it.
  public void commandAction(Command command, Displayable displayable)
  {
    // The walk goes up past lower scores only, so a tie lands below the older entry. Example: with
    // scores 500, 300, 100, a new 300 stops at index 2 and 100 shifts to index 3. Any command on
    // the box is taken as OK; only OK is added.
    int at = count;
    while (at > 0 && scores[at - 1] < BlockGame.score)
      at--;
    // Starting at tableSize - 1 when the table is full drops the last entry instead of writing
    // past the array.
    for (int i = Math.min(count, tableSize - 1); i > at; i--)
    {
      names[i] = names[i - 1];
      scores[i] = scores[i - 1];
    }
    names[at] = nameBox.getString();
    scores[at] = BlockGame.score;
    count = Math.min(count + 1, tableSize);
    RecordStore store = null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);
      // The same layout that load reads: a count byte, then a name and a score for each entry.
      stream.writeByte(count);
      for (int i = 0; i < count; i++)
      {
        stream.writeUTF(names[i]);
        stream.writeInt(scores[i]);
      }
      byte[] data = bytes.toByteArray();
      store = RecordStore.openRecordStore("_top", true);
      // The table always lives in record 1; the first save adds it and later saves overwrite it.
      if (store.getNumRecords() != 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    BlockGame.closeStore(store);
    // The canvas is shown again before the table screen is chosen, and reset puts the selection on
    // the first item for the later return to the menu.
    GameCanvas.showScreen(Main.canvas);
    showScreen(1, true);
  }
}
