package unnamed;

import java.util.Vector;

import game.GameUtil;

/**
 * The block grid of a level: one Enemy2 per map cell, row by row. It also keeps the chain
 * (type 17) entries and the pending state a switch (type 14) hit sets for the toggle blocks
 * (types 16 and 19).
 */
public class Grid
{
  private Enemy2[] cells;
  
  private byte[] types;
  
  private int cols;
  
  private int[] chains;
  
  /** Number of chain entries. */
  public int matchCount;
  
  private boolean matchPending;
  
  public Grid(byte[] types, int cols)
  {
    this.types = types;
    this.cols = cols;
    setTiles(null);
  }
  
  /**
   * Rebuilds every cell from the given block types, or from the map's own when null.
   */
  public void setTiles(byte[] values)
  {
    if (values == null) {
      values = types;
    }
    cells = new Enemy2[values.length];
    matchCount = 0;
    for (int i = 0; i < values.length; i++)
    {
      cells[i] = new Enemy2(i % cols * Enemy2.cellWidth, i / cols * Enemy2.cellHeight);
      cells[i].index = i;
      cells[i].setType(values[i]);
      cells[i].setImage(GameUtil.typeMap[values[i]]);
      if (values[i] == 17) {
        matchCount++;
      }
    }
    chains = new int[matchCount];
    int count = 0;
    for (int i = 0; i < values.length; i++) {
      if (values[i] == 17) {
        chains[count++] = i;
      }
    }
    matchPending = false;
  }
  
  public int size()
  {
    return cells.length;
  }
  
  /**
   * An index outside the grid gives an empty cell.
   */
  public Enemy2 cellAt(int i)
  {
    if ((i < 0) || (i >= cells.length)) {
      return new Enemy2(0, 0);
    }
    return cells[i];
  }
  
  /**
   * Finds the block the ball overlaps, the one nearest the ball's centre if there are several,
   * and bounces the ball off it. Returns its index, or -1.
   */
  public int hitTest(Ball ball, Ball prev)
  {
    int hit = -1;
    int best = 0;
    for (int i = 0; i < cells.length; i++) {
      if ((cells[i].getType() != 0) && (ball.collidesWith(cells[i])))
      {
        int distance = Math.abs(cells[i].getCenterX() - ball.centerX()) + Math.abs(cells[i].getCenterY() - ball.centerY());
        if ((hit < 0) || (distance < best))
        {
          hit = i;
          best = distance;
        }
      }
    }
    if (hit >= 0) {
      ball.bounceOff(prev, cells[hit]);
    }
    return hit;
  }
  
  /**
   * The chain entries, one per type 17 block: the cell index, plus 65536 per stage; -1 once
   * detonated.
   */
  public int[] getCells()
  {
    return chains;
  }
  
  public boolean isCleared(int cell)
  {
    return cells[cell].getType() == 0;
  }
  
  /**
   * The up to eight cells around a detonating chain block.
   */
  public Vector getLinked(int cell)
  {
    Vector linked = new Vector();
    int col = cell % cols;
    int row = cell / cols;
    for (int r = row - 1; r <= row + 1; r++) {
      for (int c = col - 1; c <= col + 1; c++) {
        if ((r >= 0) && (c >= 0) && (c < cols) && (r * cols + c < cells.length) && (r * cols + c != cell)) {
          linked.addElement(new Integer(r * cols + c));
        }
      }
    }
    return linked;
  }
  
  public void removeCell(int cell)
  {
    cells[cell].tick();
  }
  
  /**
   * A switch was hit: the toggle blocks are removed once they all show the same type.
   */
  public void onHit(Object hitter, Enemy2 tile)
  {
    matchPending = true;
  }
  
  /**
   * While a switch hit is pending, the indices of all type 16 and 19 blocks; otherwise, or when
   * there are none, null.
   */
  public int[] findMatchGroup()
  {
    if (!matchPending) {
      return null;
    }
    int count = 0;
    int[] found = new int[cells.length];
    for (int i = 0; i < cells.length; i++) {
      if ((cells[i].getType() == 16) || (cells[i].getType() == 19)) {
        found[count++] = i;
      }
    }
    if (count == 0) {
      return null;
    }
    int[] group = new int[count];
    System.arraycopy(found, 0, group, 0, count);
    return group;
  }
  
  public void clearMatches()
  {
    matchPending = false;
  }
  
  public void release()
  {
    cells = null;
    chains = null;
    types = null;
  }
}
