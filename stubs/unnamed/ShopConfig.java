/*
 * Stand-in for the SMS billing SDK's product settings (texts, SMS codes, prices, products).
 * Its shop menu stand-in never sends a message, so nothing here is kept.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class ShopConfig
{
  public ShopConfig(MIDlet midlet, String descriptions[], int width, int lineHeight, String model, String smsCodes[], int priceTable[][][], String products[][]) {}
}
