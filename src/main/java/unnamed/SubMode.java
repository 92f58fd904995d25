package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The sound on/off question shown at start (MainCanvas state 8). It draws with the system font,
 * because the game texts and bitmap fonts are not loaded yet.
 */
public final class SubMode
{
  private static String options[] = new String[] { "开启", "关闭" };
  
  /** 0 = sound on, 1 = sound off. */
  private static int selection;
  
  private static int choice;
  
  /**
   * Takes the current selection at once: getChoice then returns 1 (on) or 2 (off).
   */
  public static final void confirm()
  {
    choice = selection + 1;
  }
  
  public static final void moveSelection()
  {
    selection = 1 - selection;
  }
  
  /**
   * 0 while undecided, 1 for sound on, 2 for sound off.
   */
  public static final int getChoice()
  {
    return choice;
  }
  
  public static final void paint(Graphics g, int w, int h)
  {
    g.setFont(Font.getFont(0, 0, 8));
    g.setColor(0xFFFFFF);
    // Anchor 17 is TOP | HCENTER.
    g.drawString("是否开启声音？", w / 2, h / 2 - 40, 17);
    for (int i = 0; i < options.length; i++)
    {
      g.setColor(i == selection ? 0xFFFF00 : 0x808080);
      g.drawString(options[i], w / 2, h / 2 + i * 24, 17);
    }
  }
}
