/*
 * Plain data holder for one item group, whose id matches its position in the list.
 */
package unnamed;

/** An item group: its id (index in the list), name and type. */
public class GroupInfo {
    public int id;
    public String name;
    public byte type;
}
