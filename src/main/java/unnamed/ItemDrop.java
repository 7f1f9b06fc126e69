/*
 * One item on the ground, which resolves its template from ItemCatalog when created and takes
 * itself out of GameState.drops when picked up.
 */
package unnamed;

/** An item lying on the ground of the current map. */
public class ItemDrop {
    public short uid;
    public ItemType type;
    public int x;
    public int y;

    public ItemDrop(short uid, short typeId, int x, int y) {
        this.uid = uid;
        // The template is looked up once, so the id must already be in the catalog, or typeOf
        // throws for ids past its end.
        this.type = ItemCatalog.typeOf(typeId);
        this.x = x;
        this.y = y;
    }

    /** A drop that falls from (fromX, fromY), a mob or a player; it is placed where it lands. */
    public ItemDrop(short uid, short typeId, int fromX, int fromY, int x, int y) {
        this(uid, typeId, x, y);
    }

    /**
     * A picked-up drop goes to its picker at (toX, toY): it leaves the map's drops at once and
     * keeps its own position for the callers.
     */
    public void moveTo(int toX, int toY) {
        // removeElement drops only the first equal entry and does nothing if this drop is already
        // gone.
        GameState.drops.removeElement(this);
    }
}
