/*
 * Holds one item instance and answers type questions from its template's category and upgradable
 * flag. Every method reads template, so it must be set before any of them is called.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** An item instance in a container slot: bag, chest, body, shop or trade lists. */
public class ItemSlot {
    public byte location;
    public int index;
    public ItemType template;
    public boolean bound;
    public byte grade;
    public boolean sealed;
    public int count;
    public byte sysLevel;
    public long expiry;
    public int statMin;
    public int statMax;
    public int statBonus;
    public Vector entries;
    public Image image;

    /** True when the wire carries a grade byte for this item; it depends on the template only. */
    public boolean hasGrade() {
        return template.upgradable;
    }

    /** Items outside the 16 body categories (potions 16/17 and the rest) are counted in stacks. */
    public boolean isStackable() {
        // Categories 0 to 15 are single items. For example, a potion in category 16 counts as
        // stackable, while a ring in category 4 does not.
        return template.category >= 16;
    }

    public boolean isWeapon() {
        return template.category == 1;
    }

    /** Body (2) and leg (6) parts. */
    public boolean isArmor() {
        return template.category == 2 || template.category == 6;
    }

    public boolean isShield() {
        return template.category == 3;
    }

    public boolean isRing() {
        return template.category == 4;
    }

    public boolean isAmulet() {
        return template.category == 5;
    }
}
