package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Bounds with an item level and cost. The default constructor leaves level at -1.
 */
public class ItemSprite
  extends Bounds
{
  public int limit = 512;
  
  private byte level = -1;
  
  private Image image = null;
  
  public int cost;
  
  public final void setImage(Image paramImage)
  {
    image = null;
    image = paramImage;
  }
  
  public final Image getImage()
  {
    return image;
  }
  
  public ItemSprite() {}
  
  public ItemSprite(int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte paramByte, int paramInt5)
  {
    this(paramInt1, paramInt2, paramInt3, paramInt4);
    level = paramByte;
    cost = paramInt5;
  }
  
  private ItemSprite(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    x = paramInt1;y = paramInt2;width = paramInt3;height = paramInt4;
    image = null;
  }
  
  public final byte getLevel()
  {
    return level;
  }
  
  /**
   * Drops the image reference before the base release.
   */
  public final void release()
  {
    image = null;
    super.release();
  }
}
