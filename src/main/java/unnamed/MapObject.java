/*
 * Gives each new object the next id from a shared counter. Ids on one map are unique in creation
 * order as long as MapData.load() resets the counter between maps.
 */
package unnamed;

/** A named object placed on the current map. */
public class MapObject {
    /** Next id; MapData.load() sets it back to 0 for each new map. */
    static short nextId;

    public short id;
    public String name;
    public int x;
    public int y;

    /** Objects are numbered in the order they appear on the map, starting at 0. */
    public MapObject(String name, int x, int y) {
        // The counter is a short, so after 32767 objects it wraps to negative ids.
        this.id = nextId++;
        this.name = name;
        this.x = x;
        this.y = y;
    }
}
