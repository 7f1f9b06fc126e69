/*
 * Built once per item id from the item table and registered by that id. ItemSlot's category tests
 * and hasGrade read its category and upgradable fields.
 */
package unnamed;

/** An item template: the fixed data of one item id, loaded from the item table (loadTypes). */
public class ItemType {
    public short id;
    /**
     * Values 1 to 6 are the gear kinds ItemSlot tests for, and 16 and up are counted in stacks.
     */
    public byte category;
    public String name;
    public short partId;
    public boolean upgradable;

    /**
     * Arguments in wire order. Only the fields the client reads are kept: the second byte, the
     * description, the third byte and the icon id are on the wire but nothing uses them.
     */
    public ItemType(short id, byte category, byte b3, String name, String description, byte b6, short iconId, short partId, boolean upgradable) {
        this.id = id;
        this.category = category;
        this.name = name;
        this.partId = partId;
        this.upgradable = upgradable;
    }
}
