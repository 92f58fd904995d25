package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A ball, and the plain box the boss levels build for tests. The two-argument form is the
 * size-0 previous position that bounceOff reads.
 */
public class Ball
  extends Bounds
{
  /** Serve heading, straight up. */
  public static int baseAngle = 384;
  
  /** Half the width, in fixed point. */
  public int radius;
  
  /** dx and dy are recomputed from speed and angle before the next move. */
  public boolean dirty;
  
  public boolean hitWall;
  
  public boolean stuck;
  
  public boolean sticking;
  
  /** Index into GameUtil.ballSpeeds. */
  public byte speedLevel;
  
  public int speedTimer;
  
  public int lastAngle;
  
  private boolean held;
  
  private Image image;
  
  public Ball() {}
  
  public Ball(int x, int y)
  {
    setPosition(x, y);
  }
  
  public Ball(int x, int y, int w, int h)
  {
    setPosition(x, y);
    setSize(w, h);
  }
  
  /**
   * The flag has no meaning; this is the four-argument form.
   */
  public Ball(int x, int y, int w, int h, boolean flag)
  {
    this(x, y, w, h);
  }
  
  /**
   * Clears the per-ball state. Angle, position, size and speed are left to the caller.
   */
  public void init()
  {
    held = false;
    stuck = false;
    sticking = false;
    hitWall = false;
    dirty = true;
    speedLevel = 1;
    speedTimer = 0;
  }
  
  public boolean isHeld()
  {
    return held;
  }
  
  public void setHeld(boolean value)
  {
    held = value;
  }
  
  /**
   * Reflects angle off other. Where this box stood at prev's position tells the side: a box that
   * was above or below other flips the vertical part, one beside it the horizontal part, and a
   * corner hit turns the ball back. Neither ball is moved and prev is not changed.
   */
  public void bounceOff(Ball prev, Bounds other)
  {
    boolean overX = prev.x < other.x + other.width && other.x < prev.x + width;
    boolean overY = prev.y < other.y + other.height && other.y < prev.y + height;
    if (overX && !overY) {
      angle = 512 - angle & 0x1ff;
    } else if (overY && !overX) {
      angle = 256 - angle & 0x1ff;
    } else {
      angle = angle + 256 & 0x1ff;
    }
  }
  
  /**
   * Counts a grid hit.
   */
  public void onBrickHit()
  {
    speedTimer++;
  }
  
  public Image getImage()
  {
    return image;
  }
  
  public void setImage(Image value)
  {
    image = value;
  }
  
  /**
   * Keeps radius at half the width.
   */
  public void setSize(int w, int h)
  {
    super.setSize(w, h);
    radius = w >> 1;
  }
  
  public void release()
  {
    image = null;
    super.release();
  }
}
