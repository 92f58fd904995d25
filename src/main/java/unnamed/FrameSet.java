package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameUtil;

/**
 * Plays one action of an AnimationData. Each render draws the current frame and advances one
 * tick. After the last frame the action loops, or it is done and keeps showing its last frame.
 */
public class FrameSet
{
  private AnimationData data;
  
  private Image image;
  
  private byte action;
  
  /** Index of the current frame's first value in the action's array (a multiple of 7). */
  private int frame;
  
  private int tick;
  
  private boolean loop;
  
  private boolean done;
  
  public void setData(AnimationData data)
  {
    this.data = data;
    start((byte) 0);
  }
  
  public void setImage(Image img)
  {
    image = img;
  }
  
  /**
   * Restarts only when the action changes or the current one is done, so that calling it every
   * frame with the same action keeps it playing.
   */
  public void setFrame(byte act)
  {
    if (act != action || done) {
      start(act);
    }
  }
  
  public byte getFrame()
  {
    return action;
  }
  
  public void setLoop(boolean on)
  {
    loop = on;
    if (on) {
      done = false;
    }
  }
  
  /**
   * Also true when there is no data or the action has no frames, so effects without data end.
   */
  public boolean isDone()
  {
    return done || frames() == null;
  }
  
  /**
   * The current frame's rect {x, y, w, h} in pixels, x,y relative to the draw point.
   */
  public byte[] getSize()
  {
    short f[] = frames();
    if (f == null) {
      return new byte[4];
    }
    return new byte[] { (byte) f[frame + 4], (byte) f[frame + 5], (byte) f[frame + 2], (byte) f[frame + 3] };
  }
  
  /**
   * Draws the current frame at (x, y), then advances one tick. The transform is always 0.
   */
  public void render(Graphics g, int x, int y, short transform)
  {
    short f[] = frames();
    if (f == null) {
      return;
    }
    if (image != null) {
      GameUtil.drawRegion(g, image, f[frame], f[frame + 1], f[frame + 2], f[frame + 3], x + f[frame + 4], y + f[frame + 5], 0);
    }
    if (!done && ++tick >= f[frame + 6])
    {
      tick = 0;
      if (frame + 7 < f.length) {
        frame += 7;
      } else if (loop) {
        frame = 0;
      } else {
        done = true;
      }
    }
  }
  
  private void start(byte act)
  {
    action = act;
    frame = 0;
    tick = 0;
    done = false;
  }
  
  private short[] frames()
  {
    if (data == null || data.actions == null || action >= data.actions.length || data.actions[action].length == 0) {
      return null;
    }
    return data.actions[action];
  }
}
