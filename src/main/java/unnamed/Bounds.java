package unnamed;

import game.GameUtil;

/**
 * A box with a heading, a speed and an animation. Most owners keep fixed-point coordinates
 * (px << 8); a few boss boxes keep pixels.
 */
public class Bounds
{
  public int x;
  
  public int y;
  
  public int width;
  
  public int height;
  
  /** Heading, 0 to 511: 0 right, 128 down, 256 left, 384 up. */
  public int angle;
  
  public int speed;
  
  public int dx;
  
  public int dy;
  
  public FrameSet frameSet;
  
  /** Rect {x, y, w, h} of the current frame in fixed point, refreshed by setAnim. */
  public int[] frameRect = new int[4];
  
  /**
   * Selects an action of frameSet and takes the size of its current frame as the box size.
   */
  public void setAnim(byte anim, boolean loop)
  {
    frameSet.setFrame(anim);
    frameSet.setLoop(loop);
    byte[] size = frameSet.getSize();
    for (int i = 0; i < 4; i++) {
      frameRect[i] = GameUtil.scale(size[i]);
    }
    setSize(frameRect[2], frameRect[3]);
  }
  
  public void setSize(int w, int h)
  {
    width = w;
    height = h;
  }
  
  public void setPosition(int newX, int newY)
  {
    x = newX;
    y = newY;
  }
  
  public int centerX()
  {
    return x + width / 2;
  }
  
  public int centerY()
  {
    return y + height / 2;
  }
  
  /**
   * True when the two boxes overlap; touching edges do not count.
   */
  public boolean collidesWith(Bounds other)
  {
    return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
  }
  
  /**
   * Holds nothing to free here. The object stays usable: callers animate a released ball again.
   */
  public void release() {}
}
