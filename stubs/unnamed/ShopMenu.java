/*
 * Stand-in for the SMS billing SDK's shop menu, which only the operator's handsets provide.
 * It answers as a billing service where nothing has been paid: no product is bought, unlocked
 * or active, and a purchase does nothing. The SDK itself is ready, so the free levels can start.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class ShopMenu
{
  public ShopMenu(MIDlet midlet, ShopConfig config, int leftSoftKey, int rightSoftKey, int width, int height) {}
  
  public boolean isUnlocked(int id)
  {
    return false;
  }
  
  public void purchase(int id) {}
  
  public boolean isBought(int id)
  {
    return false;
  }
  
  public boolean isActive(int id)
  {
    return false;
  }
  
  public boolean isReady(int id)
  {
    return true;
  }
}
