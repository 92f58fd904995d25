package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameUtil;

/**
 * Plays one animation of an AttackSheet. Each render draws the current frame and advances one
 * tick. Without looping it finishes on its last frame, which it keeps drawing.
 */
public class MenuAnimator
{
  private AttackSheet sheet;
  
  private int animation;
  
  private int frame;
  
  private int tick;
  
  private int transform;
  
  private boolean looping;
  
  private boolean hidden;
  
  private boolean finished;
  
  public MenuAnimator(AttackSheet sheet)
  {
    this.sheet = sheet;
  }
  
  /**
   * Puts an image into slot slot of the sheet.
   */
  public void setFrame(int slot, Image img)
  {
    sheet.setImage(slot, img);
  }
  
  public void setLooping(boolean on)
  {
    looping = on;
  }
  
  /**
   * While hidden nothing is drawn and getRects answers null; the animation still advances.
   */
  public void setVisible(boolean hide)
  {
    hidden = hide;
  }
  
  /**
   * Starts animation n from its first frame, on every call.
   */
  public void setAnimation(int n)
  {
    animation = n;
    setFrameIndex(0);
  }
  
  public int getAnimation()
  {
    return animation;
  }
  
  public void setFrameIndex(int index)
  {
    frame = index;
    tick = 0;
    finished = false;
  }
  
  public int getFrameIndex()
  {
    return frame;
  }
  
  public void setTransform(int value)
  {
    transform = value;
  }
  
  /**
   * Also true when the sheet has no such animation.
   */
  public boolean isFinished()
  {
    return finished || frames() == null;
  }
  
  public void render(Graphics g)
  {
    render(g, 0, 0);
  }
  
  /**
   * Draws the current frame's pieces offset by (x, y), then advances one tick.
   */
  public void render(Graphics g, int x, int y)
  {
    short f[][] = frames();
    if (f == null) {
      return;
    }
    short fr[] = f[frame];
    for (int i = 3; !hidden && i < 3 + 7 * fr[1]; i += 7)
    {
      Image img = sheet.images[fr[i]];
      if (img != null) {
        GameUtil.drawRegion(g, img, fr[i + 1], fr[i + 2], fr[i + 3], fr[i + 4], x + fr[i + 5], y + fr[i + 6], 0);
      }
    }
    if (!finished && ++tick >= fr[0])
    {
      tick = 0;
      if (frame + 1 < f.length) {
        frame++;
      } else if (looping) {
        frame = 0;
      } else {
        finished = true;
      }
    }
  }
  
  /**
   * Collision rects {x, y, w, h} of the current frame in pixels, moved by (dx, dy); null while
   * hidden or when the frame has none. kind is always 0.
   */
  public short[][] getRects(int kind, int dx, int dy)
  {
    short f[][] = frames();
    if (hidden || f == null || f[frame][2] == 0) {
      return null;
    }
    short fr[] = f[frame];
    short rects[][] = new short[fr[2]][];
    for (int i = 0, k = 3 + 7 * fr[1]; i < rects.length; i++, k += 4) {
      rects[i] = new short[] { (short) (fr[k] + dx), (short) (fr[k + 1] + dy), fr[k + 2], fr[k + 3] };
    }
    return rects;
  }
  
  public void release()
  {
    sheet = null;
  }
  
  private short[][] frames()
  {
    if (sheet == null || sheet.anims == null || animation >= sheet.anims.length || sheet.anims[animation].length == 0) {
      return null;
    }
    return sheet.anims[animation];
  }
}
