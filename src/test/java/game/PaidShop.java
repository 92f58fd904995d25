package game;

import java.util.Vector;

import unnamed.ShopMenu;

/**
 * The paid billing answer, used only by tests: everything is bought, active and unlocked. A test
 * may switch the answers: bought, active (revive answers isActive(1)), and unlocked, which when
 * set holds the only unlocked ids and takes each purchase.
 */
public class PaidShop extends ShopMenu {
    public boolean bought = true;
    public boolean active = true;
    public boolean revive = true;
    public Vector unlocked;

    public PaidShop() {
        super(null, null, -6, -7, 176, 208);
    }

    public boolean isBought(int id) {
        return bought;
    }

    public boolean isActive(int id) {
        return id == 1 ? revive : active;
    }

    public boolean isUnlocked(int id) {
        return unlocked == null || unlocked.contains(new Integer(id));
    }

    public void purchase(int id) {
        if (unlocked != null) {
            unlocked.addElement(new Integer(id));
        }
    }
}
