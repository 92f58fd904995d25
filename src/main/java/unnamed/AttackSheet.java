package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Image slots and animations for MenuAnimator, read from a .dat file (big-endian):
 * u8 imageCount, imageCount x UTF path ("" when the caller supplies the slot), u8 animCount,
 * then for each animation u8 frameCount, then for each frame u8 duration, u8 pieceCount,
 * u8 rectCount, pieceCount x {s16 slot, srcX, srcY, w, h, x, y}, rectCount x {s16 x, y, w, h}.
 */
public class AttackSheet
{
  Image images[];
  
  /** anims[a][f] = {duration, pieceCount, rectCount, pieces..., rects...} as in the file. */
  short anims[][][];
  
  /**
   * Both callers pass false; the flag changes nothing.
   */
  public AttackSheet(Canvas canvas, boolean flag) {}
  
  public AttackSheet(Canvas canvas)
  {
    this(canvas, true);
  }
  
  /**
   * Reads the sheet; the slots listed in ids are loaded from their paths in the file.
   */
  public void load(String path, int ids[]) throws IOException
  {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
    String paths[] = new String[in.readUnsignedByte()];
    for (int i = 0; i < paths.length; i++) {
      paths[i] = in.readUTF();
    }
    anims = new short[in.readUnsignedByte()][][];
    for (int a = 0; a < anims.length; a++)
    {
      anims[a] = new short[in.readUnsignedByte()][];
      for (int f = 0; f < anims[a].length; f++)
      {
        int duration = in.readUnsignedByte();
        int pieces = in.readUnsignedByte();
        int rects = in.readUnsignedByte();
        short frame[] = anims[a][f] = new short[3 + 7 * pieces + 4 * rects];
        frame[0] = (short) duration;
        frame[1] = (short) pieces;
        frame[2] = (short) rects;
        for (int i = 3; i < frame.length; i++) {
          frame[i] = in.readShort();
        }
      }
    }
    in.close();
    images = new Image[paths.length];
    for (int i = 0; i < ids.length; i++) {
      images[ids[i]] = Image.createImage(paths[ids[i]]);
    }
  }
  
  public void setImage(int slot, Image img)
  {
    images[slot] = img;
  }
  
  public void release()
  {
    images = null;
    anims = null;
  }
}
