package unnamed;

/**
 * A creature released by a type 18 block. oldX and oldY hold where it last turned.
 */
public class Enemy
  extends Bounds
{
  public int oldX;
  
  public int oldY;
  
  public Enemy(int x, int y, int w, int h)
  {
    this.x = x;
    this.y = y;
    width = w;
    height = h;
  }
}
