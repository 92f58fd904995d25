package unnamed;

/**
 * The player's paddle. level is its size, 0 to 4; chargeFrames is the gun overlay.
 */
public class Player2
  extends Bounds
{
  private static boolean heldBall;
  
  public int level;
  
  public boolean holding;
  
  public boolean magnet;
  
  public boolean shooting;
  
  /** Side of the last shot, 0 or 1. */
  public byte shotSide;
  
  public FrameSet chargeFrames;
  
  /**
   * Middle size, no paddle mode, no overlay, and no ball held.
   */
  public void init()
  {
    level = 2;
    holding = false;
    magnet = false;
    shooting = false;
    shotSide = 0;
    chargeFrames = null;
    heldBall = false;
  }
  
  /**
   * One flag for the whole game: only one ball can ride the paddle.
   */
  public static boolean hasHeldBall()
  {
    return heldBall;
  }
  
  public static void setHeldBall(boolean value)
  {
    heldBall = value;
  }
}
