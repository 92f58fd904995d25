package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameUtil;

public final class DrawUtil
{
  /**
   * Draws the whole image with the transform flags 0x2000 (mirror), 0x1000 (turn 90 degrees
   * counter-clockwise) and 0x4000 (flip vertically); 0x7000 turns a right-pointing image down.
   * The anchor applies to the transformed box, and 0 means TOP | LEFT.
   */
  public static final void drawEx(Graphics g, Image img, int x, int y, int anchor, int transform)
  {
    GameUtil.drawTransformedRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor, transform);
  }
}
