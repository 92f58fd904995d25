package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameUtil;

/**
 * Draws strings from a glyph image, read from a .bmf file (big-endian): UTF imagePath ("" = none),
 * u8 glyph height, s32 colour for system-font characters (0xRRGGBB, -1 keeps the Graphics colour),
 * u16 glyphCount, glyphCount x {u16 char, s16 srcX, s16 srcY, s16 width}. Characters without a
 * glyph are drawn with the Graphics' current font.
 */
public class BitmapFont
{
  private Image image;
  
  private int height;
  
  private int color = -1;
  
  /** Four values per glyph: char, srcX, srcY, width. */
  private short glyphs[] = new short[0];
  
  /**
   * Never throws: whatever fails to load leaves the system font in use.
   */
  public BitmapFont(String path)
  {
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      String imagePath = in.readUTF();
      height = in.readUnsignedByte();
      color = in.readInt();
      glyphs = new short[in.readUnsignedShort() * 4];
      for (int i = 0; i < glyphs.length; i++) {
        glyphs[i] = in.readShort();
      }
      in.close();
      if (imagePath.length() > 0) {
        image = Image.createImage(imagePath);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Supports the MIDP anchors, VCENTER included. Null text draws nothing.
   */
  public void drawText(Graphics g, String text, int x, int y, int anchor)
  {
    if (text == null) {
      return;
    }
    Font font = g.getFont();
    int w = 0;
    for (int i = 0; i < text.length(); i++) {
      w += width(font, text.charAt(i));
    }
    int h = Math.max(height, font.getHeight());
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= w / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= h / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= h;
    }
    int oldColor = g.getColor();
    if (color != -1) {
      g.setColor(color);
    }
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      int k = find(c);
      if (k < 0) {
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
        GameUtil.drawRegion(g, image, glyphs[k + 1], glyphs[k + 2], glyphs[k + 3], height, x, y, 0);
      }
      x += width(font, c);
    }
    g.setColor(oldColor);
  }
  
  public void release()
  {
    image = null;
  }
  
  /** Index of c's glyph, or -1 when it has none (always -1 without an image). */
  private int find(char c)
  {
    for (int k = 0; image != null && k < glyphs.length; k += 4) {
      if ((char) glyphs[k] == c) {
        return k;
      }
    }
    return -1;
  }
  
  private int width(Font font, char c)
  {
    int k = find(c);
    return k < 0 ? font.charWidth(c) : glyphs[k + 3];
  }
}
