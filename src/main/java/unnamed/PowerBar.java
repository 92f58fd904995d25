package unnamed;

/**
 * The safety bar under the paddle. state 1 means active; callers draw it themselves.
 */
public class PowerBar
  extends Bounds
{
  public int state;
  
  public PowerBar(int x, int y, int w, int h)
  {
    this.x = x;
    this.y = y;
    width = w;
    height = h;
  }
  
  public void init()
  {
    setActive(false);
  }
  
  public void setActive(boolean active)
  {
    state = active ? 1 : 0;
  }
  
  /**
   * An inactive bar touches nothing.
   */
  public boolean collidesWith(Bounds other)
  {
    return state == 1 && super.collidesWith(other);
  }
}
