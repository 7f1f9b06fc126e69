/*
 * Keeps item templates in a growing vector indexed by template id, so a lookup is a direct index
 * rather than a search.
 */
package unnamed;

import java.util.Vector;

/** Registry of the item templates; a template's id is its position. */
public class ItemCatalog {
    private static Vector types = new Vector();

    /** Stores t under its id, replacing a template loaded earlier with the same id. */
    public static void add(ItemType t) {
        // setSize pads with nulls, so ids not added yet read back as null from typeOf. For
        // example, adding id 5 to an empty catalog leaves slots 0 to 4 null.
        if (t.id >= types.size()) {
            types.setSize(t.id + 1);
        }
        types.setElementAt(t, t.id);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a negative id or one beyond the highest id added
     * so far.
     */
    public static ItemType typeOf(short id) {
        return (ItemType) types.elementAt(id);
    }
}
