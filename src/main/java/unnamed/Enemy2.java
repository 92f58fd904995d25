package unnamed;

import game.GameUtil;

/**
 * One grid cell (a block), also the tiger boss's slots. type is the block type, 0 when empty;
 * tile is the image tile drawn for it.
 */
public class Enemy2
  extends Bounds
{
  /** Cell size in fixed point; loadMap sets it from the map. */
  public static int cellWidth = GameUtil.scale(14);
  
  public static int cellHeight = GameUtil.scale(7);
  
  private byte type;
  
  private int tile;
  
  private byte timer;
  
  /** Set by Grid. */
  int index;
  
  public Enemy2(int x, int y)
  {
    this.x = x;
    this.y = y;
    width = cellWidth;
    height = cellHeight;
  }
  
  public byte getType()
  {
    return type;
  }
  
  public void setType(byte value)
  {
    type = value;
  }
  
  public int getTile()
  {
    return tile;
  }
  
  public void setImage(int value)
  {
    tile = value;
  }
  
  public void setTimer(byte value)
  {
    timer = value;
  }
  
  public int getIndex()
  {
    return index;
  }
  
  public int getCenterX()
  {
    return x + cellWidth / 2;
  }
  
  public int getCenterY()
  {
    return y + cellHeight / 2;
  }
  
  public boolean isHitBy(Bounds other)
  {
    return collidesWith(other);
  }
  
  /**
   * Removes the block after a scoring or chained hit.
   */
  public void tick()
  {
    type = 0;
    tile = 0;
  }
}
