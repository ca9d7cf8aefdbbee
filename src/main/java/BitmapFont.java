/*
 * Draws text from a bitmap font stored as a strip image plus a data file of characters and pixel
 * widths. load reads both and turns the widths into running offsets into the strip. drawString
 * then clips to one glyph's width and draws the whole strip shifted left so only that glyph shows.
 * getStringWidth advances through text exactly as drawString does, so anchor shifts match the
 * drawn width. drawString reads the current clip from GameCanvas._gc, so it is meant to run inside
 * GameCanvas.paint.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  private byte[][] glyphWidths;
  private Image[] glyphImages;
  private int[] glyphSpacing;
  private int[][] glyphOffsets;
  private String[] glyphChars;
  private int loadedCount = 0;
  public int charHeight;
  /**
   * When true the glyph clip is intersected with the current clip; otherwise it replaces it.
   */
  public static boolean useClipRect = true;

  public final void load( String baseName )
  {
    loadedCount = 0;
    // With one slot, only baseName + "0.png" and baseName + "0.dat" are read.
    int i = 1;
    glyphChars = new String[i];
    glyphImages = new Image[i];
    glyphOffsets = new int[i][];
    glyphWidths = new byte[i][];
    glyphSpacing = new int[i];
    for( i = 0; i<glyphImages.length; i++ )
    {
      try
      {
        glyphImages[i] = Image.createImage(
            new StringBuffer().append( baseName ).append( i ).append(
            ".png" ).toString() );
        StringBuffer chars = new StringBuffer();
        DataInputStream in = new DataInputStream(
            new ResourceInputStream(
            new StringBuffer().append( baseName ).append(
            i ).append( ".dat" ).toString() ) );
        try
        {
          // The data file holds a glyph count byte, a spacing byte, then a UTF string and a width
          // byte for each glyph.
          int j = in.readByte();
          this.glyphSpacing[i] = in.readByte();
          // One extra entry lets the last offset hold the total strip width; widths 5, 7, 4 give
          // offsets 0, 5, 12, 16.
          this.glyphOffsets[i] = new int[j + 1];
          this.glyphWidths[i] = new byte[j + 1];
          for( int k = 0; k<j; k++ )
          {
            chars.append( in.readUTF() );
            this.glyphWidths[i][k] = in.readByte();
            // Each glyph starts where the previous one ends in the strip image.
            this.glyphOffsets[i][k + 1] = (this.glyphOffsets[i][k] + this.glyphWidths[i][k]);
          }
          in.close();
          // A page counts as loaded only after its whole data file was read, so lookups skip a
          // page whose data failed.
          this.loadedCount += 1;
        }
        catch( Exception readError )
        {
          readError.printStackTrace();
        }
        this.glyphChars[i] = chars.toString();
      }
      catch( Exception loadError )
      {
        loadError.printStackTrace();
      }
    }
    this.charHeight = getCharHeight();
  }

  public final void drawString( Graphics graphics, String text, int x,
      int y, int anchor )
  {
    if( (text == null) || (this.glyphImages == null) )
    {
      return;
    }
    // The clip is saved here so it can be restored after each glyph narrows it.
    int clipX = GameCanvas._gc.getClipX();
    int clipY = GameCanvas._gc.getClipY();
    int clipW = GameCanvas._gc.getClipWidth();
    int clipH = GameCanvas._gc.getClipHeight();
    if( (anchor & 0x1) == 1 )
    {
      x -= (getStringWidth( text ) >> 1);
    }
    if( (anchor & 0x8) == 8 )
    {
      x -= getStringWidth( text );
    }
    // Bits 0x40 and 0x2 both lift the text by half the image height.
    if( (anchor & 0x40) == 64 )
    {
      y -= (getCharHeight() >> 1);
    }
    if( (anchor & 0x20) == 32 )
    {
      y -= getCharHeight();
    }
    if( (anchor & 0x2) == 2 )
    {
      y -= (getCharHeight() >> 1);
    }
    int charIndex = 0;
    int drawX = x;
    // Text is upper-cased before lookup; a character found on no page is skipped without advancing
    // drawX.
    text = text.toUpperCase();
    for( charIndex = 0; charIndex<text.length(); charIndex++ )
    {
      if( text.charAt( charIndex )!=' ' )
      {
        for( int glyphPage = 0; glyphPage<this.loadedCount; glyphPage++ )
        {
          int glyphIndex;
          if( (glyphIndex = this.glyphChars[glyphPage].indexOf( text
              .charAt( charIndex ) )) != -1 )
          {
            if( useClipRect )
            {
              graphics.clipRect( drawX, y,
                  this.glyphWidths[glyphPage][glyphIndex],
                  this.glyphImages[glyphPage].getHeight() );
            }
            else
              graphics.setClip( drawX, y,
                  this.glyphWidths[glyphPage][glyphIndex],
                  this.glyphImages[glyphPage].getHeight() );
            // Drawing at drawX minus the glyph's offset lines that glyph up with the clip; glyph 1
            // from the example drawn at 30 puts the strip at 25 and shows its pixels 5 to 11.
            graphics.drawImage( this.glyphImages[glyphPage], drawX
                - this.glyphOffsets[glyphPage][glyphIndex], y, 20 );
            graphics.setClip( clipX, clipY, clipW, clipH );
            drawX += this.glyphWidths[glyphPage][glyphIndex];
            drawX += this.glyphSpacing[glyphPage];
            break;
          }
        }
      }
      else
      {
        // Spaces advance by the width of the first glyph.
        drawX += this.glyphWidths[0][0];
        drawX += this.glyphSpacing[0];
      }
    }
  }

  public final int getCharHeight()
  {
    return this.glyphImages[0].getHeight();
  }

  /**
   * Sums the same advances drawString uses, so "AB" with widths 5 and 7 and spacing 1 gives 14.
   */
  public final int getStringWidth( String text )
  {
    int width = 0;
    int charIndex = 0;
    text = text.toUpperCase();
    for( charIndex = 0; charIndex<text.length(); charIndex++ )
    {
      if( text.charAt( charIndex )!=' ' )
      {
        for( int glyphPage = 0; glyphPage<this.loadedCount; glyphPage++ )
        {
          int glyphIndex;
          if( (glyphIndex = this.glyphChars[glyphPage].indexOf( text
              .charAt( charIndex ) )) != -1 )
          {
            width += this.glyphWidths[glyphPage][glyphIndex];
            width += this.glyphSpacing[glyphPage];
            break;
          }
        }
      }
      else
      {
        width += this.glyphWidths[0][0];
        width += this.glyphSpacing[0];
      }
    }
    return width;
  }
}
