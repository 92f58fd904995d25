package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animation played once at a pixel position of the field. It is done when frames is done.
 */
public class Effect
{
  public FrameSet frames;
  
  public int x;
  
  public int y;
  
  public short flags;
  
  public Effect(FrameSet frames, int x, int y, short flags)
  {
    this.frames = frames;
    this.x = x;
    this.y = y;
    this.flags = flags;
  }
  
  public void render(Graphics g, int offsetX, int offsetY)
  {
    frames.render(g, offsetX + x, offsetY + y, flags);
  }
}
