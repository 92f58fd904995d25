/*
 * Describes a dropped item as a Bounds rectangle that also carries a drop level, a cost and an
 * optional image; the public constructor fills the rectangle through the private one.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ItemSprite
  extends Bounds
{
  public int limit = 512;
  
  /**
   * Stays -1 when the no-argument constructor is used.
   */
  private byte level = -1;
  
  private Image image = null;
  
  public int cost;
  
  public final void setImage(Image image)
  {
    this.image = image;
  }
  
  public final Image getImage()
  {
    return image;
  }
  
  public ItemSprite() {}
  
  public ItemSprite(int x, int y, int width, int height, byte level, int cost)
  {
    this(x, y, width, height);
    this.level = level;
    this.cost = cost;
  }
  
  private ItemSprite(int x, int y, int width, int height)
  {
    this.x = x;this.y = y;this.width = width;this.height = height;
    image = null;
  }
  
  public final byte getLevel()
  {
    return level;
  }
  
  public final void release()
  {
    // Drops the image reference before the superclass releases its own state.
    image = null;
    super.release();
  }
}
