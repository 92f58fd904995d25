/*
 * Runs a full-screen item shop overlay on a 176x208 display. show opens it, and each frame update
 * reads key presses while paint draws it; both return false when the shop is inactive. Three
 * index-aligned arrays (names, ids, drop levels) describe five items, and the ShopMenu built by
 * initialize handles unlock checks and purchases. In pause-menu mode, confirming buys a locked
 * item. Otherwise, confirming drops the chosen unlocked item at the player and closes the shop.
 * Music is stopped while the shop is open and resumed on close outside pause-menu mode, unless the
 * engine state is 31.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.GameUtil;
import game.GameStage;
import game.InputState;

public final class ItemShop
{
  public static Image itemImage;
  
  public static Image qqCenterImage;
  
  public static Image qqCenterSmallImage;
  
  public static Image shopImage;
  
  public static ShopMenu menu;
  
  private static boolean active;
  
  private static boolean openMode;
  
  private static int selected;
  
  private static boolean hintShown = false;
  
  private static MIDlet midlet;
  
  private static Font font = Font.getFont(0, 0, 8);
  
  private static String itemNames[] = new String[] { "射击", "挡板伸长", "减速", "胶水", "磁铁" };
  
  /**
   * Entries line up by index with itemNames and itemLevels, and the id is the key ShopMenu checks
   * for unlock state and purchase.
   */
  private static int itemIds[] = new int[] { 2, 3, 4, 5, 6 };
  
  /**
   * Level handed to the ItemSprite spawned for the item at the same index.
   */
  private static byte itemLevels[] = new byte[] { 0, 2, 5, 10, 13 };
  
  private static String descriptions[] = 
    new String[] {
      "怎么样您想拥有这款趣味满分，款式新颖的打砖块游戏吗？您只需付费${mT}元，需发送${sT}条短信，${mC}元/条（不含通信费）就可以激活本游戏，还等什么后面还有更多的故事在等着您去体验。是否购买？", 
      "哦？是不是一不小心把所有的命都用光了。没关系的使用复活功能吧！它会保留您本关内的所有进度和积分，帮助您通关冲击积分至高点。只需${mT}元，需发送${sT}条短信，${mC}元/次（不含通信费）就可以使用复活功能，是否使用？", 
      "在游戏中使用道具会使您的乐趣加倍，要是您厌烦了在游戏中仅仅是依靠运气等待道具掉落的话，那就开启此道具帮助您更好的完成游戏吧！一次开启即可无限次使用，这么好的事还等什么，快点行动起来吧！只需${mT}元，需发送${sT}条短信，${mC}元/次（不含通信费）就可以开启此道具，是否开启？", 
      "恭喜您找到了本游戏的隐藏部分！开启此功能可以更换游戏中全部砖块的造型，挑选您喜爱的砖块造型体验完全不同的游戏式样吧！购买后可在选项菜单中选用！只需${mT}元，需发送${sT}条短信，${mC}元/次（不含通信费）就可以开启此式样，是否开启？" };
  
  private static String shopProducts[][] = 
    new String[][] {
      { "10600000000000", "YX,APP_ID,1,SIGNATURE_1,CHANNEL_ID" }, { "10600000000000", "YX,APP_ID,2,SIGNATURE_2,CHANNEL_ID" }, { "10600000000000", "YX,APP_ID,3,SIGNATURE_3,CHANNEL_ID" }, { "10600000000000", "YX,APP_ID,4,SIGNATURE_4,CHANNEL_ID" } };
  
  private static String smsCodes[] = new String[] { "01 01", "02 02", "03 03", "04 17" };
  
  private static int priceTable[][][] = { new int[][] { { 2, 2, 2, 0, 0 }, { 2, 1, 0, 1, 1 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 3, 3 }, { 2, 1, 0, 3, 3 }, { 2, 1, 0, 3, 3 } }, new int[][] { { 4, 1, 2, 0, 0 }, { 2, 1, 0, 1, 1 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 2, 2 }, { 2, 1, 0, 3, 3 }, { 2, 1, 0, 3, 3 }, { 2, 1, 0, 3, 3 } } };
  
  /**
   * Raised by enableUrl; openGameUrl does nothing until it is true.
   */
  private static boolean urlPending;
  
  public static final void initialize(MIDlet midlet, int leftSoftKey, int rightSoftKey, int width, int height)
  {
    // The menu is built before the images load, so it exists even if an image resource is missing.
    menu = new ShopMenu(midlet, new ShopConfig(midlet, descriptions, 132, 11, "Z600", smsCodes, priceTable, shopProducts), -6, -7, 176, 208);
    
    try
    {
      // Loading stops at the first failing image, so that image and every one after it keep their
      // previous value.
      shopImage = Image.createImage("/shop.png");
      itemImage = Image.createImage("/item.png");
      qqCenterImage = Image.createImage("/qqcenter.png");
      qqCenterSmallImage = Image.createImage("/qqcenter_s.png");
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
    
    active = false;
    urlPending = false;
    ItemShop.midlet = midlet;
  }
  
  public static final void enableUrl()
  {
    urlPending = true;
  }
  
  public static final void openGameUrl()
  {
    if (urlPending) {
      try
      {
        // The target comes from a MIDlet application property, and a failed request is only
        // printed.
        midlet.platformRequest(midlet.getAppProperty("QQGameURL"));
      }
      catch (Exception e)
      {
    	  e.printStackTrace();
      }
    }
  }
  
  /**
   * Resets the selection to the first item and clears any hint, so each opening starts fresh;
   * fromPauseMenu picks purchase mode over use mode.
   */
  public static final void show(boolean fromPauseMenu)
  {
    openMode = fromPauseMenu;
    active = true;
    hintShown = false;
    selected = 0;
  }
  
  public static final boolean update()
  {
    if (!active) {
      return false;
    }
    // Stopping on every active frame keeps music silent for the whole shop session, and
    // pendingMusic survives so resume can restart it later.
    SoundManager.getInstance().stop();
    
    if ((InputState.pressedKeys & 0x404) != 0) {
      selected -= 1;
    }
    if ((InputState.pressedKeys & 0x900) != 0) {
      selected += 1;
    }
    // Wraps the index into 0 to 4: moving up from 0 gives (-1 + 5) % 5 = 4, and moving down from 4
    // gives (5 + 5) % 5 = 0; if both masks match in one frame, the moves cancel.
    selected = (selected + itemIds.length) % itemIds.length;
    
    if (((InputState.pressedKeys & 0x4020) != 0) || ((InputState.pressedKeys & 0x8000) != 0))
    {
      if (openMode)
      {
        // Confirming an already unlocked item in purchase mode does nothing.
        if (!menu.isUnlocked(itemIds[selected])) {
          menu.purchase(itemIds[selected]);
        }
      }
      else if (menu.isUnlocked(itemIds[selected]))
      {
        // The item starts at the player's centre with cost -1, uses frame data and image taken
        // from the engine, and joins fallingItems.
        ItemSprite item = new ItemSprite(GameStage.player.centerX(), GameStage.player.centerY(), 176, 208, itemLevels[selected], -1);
        
        FrameSet frameSet = new FrameSet();
        frameSet.setData(GameUtil.engine.itemData);
        
        frameSet.setImage(GameUtil.engine.itemImage);
        item.frameSet = frameSet;
        
        GameUtil.engine.fallingItems.addElement(item);
        
        active = false;
        if ((!openMode) && (GameUtil.engine.getState() != 31)) {
          SoundManager.getInstance().resume();
        }
      }
      else
      {
        // A locked item in use mode only switches paint to the two-line purchase hint.
        hintShown = true;
      }
    }
    if ((InputState.pressedKeys & 0x10000) != 0)
    {
      // A back press first dismisses the hint, and only a second press closes the shop.
      if (hintShown) {
        hintShown = false;
      } else {
        if ((!openMode) && (GameUtil.engine.getState() != 31)) {
          SoundManager.getInstance().resume();
        }
        active = false;
      }
    }
    // Returns true on every active frame, including the one that closes the shop.
    return true;
  }
  
  public static final boolean paint(Graphics g)
  {
    if (!active) {
      return false;
    }
    g.setFont(font);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    if (!hintShown)
    {
      for (int i = 0; i < itemNames.length; i++)
      {
        g.setColor(i == selected ? 16711680 : 16777215);
        String label = itemNames[i] + "(" + (menu.isUnlocked(itemIds[i]) ? "已开启" : "未开启") + ")";
        if (i == selected) {
          label = ">  " + label + "  <";
        }
        // Rows centre on y 104, 20 pixels apart: 5 / 2 = 2, so row 0 sits at 64 and row 4 at 144;
        // anchor 17 is HCENTER|TOP.
        g.drawString(label, 88, 104 + (i - itemNames.length / 2) * 20, 17);
      }
      if (openMode)
      {
        g.setColor(16777215);
        // Bottom-left soft key label, anchored BOTTOM|LEFT (36); it is empty when the selected
        // item is already unlocked, since confirming then does nothing.
        g.drawString(menu.isUnlocked(itemIds[selected]) ? "" : "开启", 0, 208, 36);
      }
      else
      {
        g.setColor(16777215);
        g.drawString("使用", 0, 208, 36);
      }
    }
    else
    {
      g.setColor(16711680);
      g.drawString("请先在暂停菜单的", 88, 104, 33);
      g.drawString("道具商店中购买后使用", 88, 124, 33);
    }
    g.setColor(16777215);
    // The back label is drawn in both views, anchored BOTTOM|RIGHT (40) at the bottom-right
    // corner.
    g.drawString("返回", 176, 208, 40);
    
    return true;
  }
}
