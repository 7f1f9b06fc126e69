/*
 * Plain npc template record: its id, name, image, position and the option rows its menu shows.
 */
package unnamed;

/** An npc template: an element of MapTable.maps, with its menu option rows (row[0] is the label). */
public class MapInfo {
    public byte id;
    public String name;
    public short imageId;
    public short posX;
    public short posY;
    public String[][] options;
}
