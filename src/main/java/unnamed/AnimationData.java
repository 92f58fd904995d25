package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Actions of frames, read from a .dat stream (big-endian): u8 actionCount, then for each action
 * u8 frameCount, then for each frame s16 srcX, s16 srcY, s8 w, s8 h, s8 dx, s8 dy, u8 duration.
 * dx,dy place the region's top-left relative to the draw point; duration counts draw calls.
 */
public class AnimationData
{
  /** actions[a] holds 7 values per frame: srcX, srcY, w, h, dx, dy, duration. */
  short actions[][];
  
  /**
   * A null stream throws too (every caller catches).
   */
  public AnimationData(InputStream stream) throws IOException
  {
    DataInputStream in = new DataInputStream(stream);
    actions = new short[in.readUnsignedByte()][];
    for (int a = 0; a < actions.length; a++)
    {
      short frames[] = actions[a] = new short[in.readUnsignedByte() * 7];
      for (int i = 0; i < frames.length; i++)
      {
        int k = i % 7;
        frames[i] = (short) (k < 2 ? in.readShort() : k < 6 ? in.readByte() : in.readUnsignedByte());
      }
    }
    in.close();
  }
  
  public void release()
  {
    actions = null;
  }
}
