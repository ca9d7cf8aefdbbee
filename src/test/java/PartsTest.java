/*
 * Checks ResourceInputStream byte for byte against the class loader's own stream. Also checks the
 * bitmap font's measuring, and its drawing against the pixels of an off-screen image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The parts the game rests on: the bundled-file stream and the bitmap font.
public class PartsTest
{
  @Test
  public void theResourceStreamReadsAFileAcrossItsBufferToItsEndAndRefusesAMissingOne() throws IOException
  {
    InputStream plain = Main.class.getResourceAsStream("/font0.png");
    ByteArrayOutputStream whole = new ByteArrayOutputStream();
    for (int b = plain.read(); b != -1; b = plain.read())
      whole.write(b);
    ResourceInputStream in = new ResourceInputStream("font0.png");
    // The first byte is read singly and the rest in chunks of at most 700, so reads cross the
    // stream's buffer at shifting offsets.
    byte[] read = new byte[whole.size()];
    read[0] = (byte)in.read();
    for (int n = 1; n < read.length;)
      n += in.read(read, n, Math.min(700, read.length - n));
    assertArrayEquals(whole.toByteArray(), read);
    // Both forms of read return -1 at the end.
    assertEquals(-1, in.read());
    assertEquals(-1, in.read(read, 0, 10));
    in.close();
    // A bulk read past the end of a file that fits the buffer counts every byte it gives.
    new ResourceInputStream("font0.dat");
    int size = ResourceInputStream.readAll().length;
    in = new ResourceInputStream("font0.dat");
    in.read();
    // read has room for the whole file, so one bulk read returns every byte after the first.
    assertEquals(size - 1, in.read(read, 0, read.length));
    in.close();
    try
    {
      // A missing file fails in the constructor.
      new ResourceInputStream("missing.dat");
      fail();
    }
    catch (IOException expected)
    {
    }
  }

  @Test
  public void theFontMeasuresTextAndDrawsItAtItsAnchor()
  {
    Phone.menu();
    BitmapFont font = BlockGame.text;
    int eight = font.getStringWidth("8");
    // A space is as wide as a digit, a lower-case letter as wide as its upper case, and ~ adds no
    // width.
    assertEquals(font.getStringWidth("0"), font.getStringWidth(" "));
    assertEquals(font.getStringWidth("A"), font.getStringWidth("a"));
    assertEquals(eight, font.getStringWidth("8~"));
    Image image = Image.createImage(60, 40);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 60, 40);
    // With the anchor at the bottom-right corner, the glyph must lie wholly left of x 40 and above
    // y 30.
    font.drawString(g, "8", 40, 30, Graphics.RIGHT | Graphics.BOTTOM);
    int[] rgb = new int[60 * 40];
    image.getRGB(rgb, 0, 60, 0, 0, 60, 40);
    int lit = 0;
    for (int i = 0; i < rgb.length; i++)
      if ((rgb[i] & 0xff) > 0x40)
      {
        lit++;
        assertTrue(i % 60 >= 40 - eight && i % 60 < 40);
        assertTrue(i / 60 >= 30 - font.charHeight && i / 60 < 30);
      }
    assertTrue(lit > 0);
  }
}
