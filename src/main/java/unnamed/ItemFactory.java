/*
 * Keeps skill levels in a static hashtable keyed by their boxed short id; register and get must
 * use the same id to match.
 */
package unnamed;

import java.util.Hashtable;

/** The registry of skill levels (InventoryItem), keyed by their id. */
public class ItemFactory {
    private static Hashtable items = new Hashtable();

    /** Stores the item under its id, replacing one loaded before. */
    public static void register(InventoryItem item) {
        // The id is wrapped in a Short because Hashtable keys must be objects; equal values give
        // equal keys.
        items.put(new Short(item.id), item);
    }

    /** Returns the item registered under the id, or null. */
    public static InventoryItem get(short id) {
        return (InventoryItem) items.get(new Short(id));
    }
}
