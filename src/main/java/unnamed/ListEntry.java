/*
 * Plain holder for one clan member row; the constructor leaves amount at 0, to be set separately.
 */
package unnamed;

/** A row of the clan member list. */
public class ListEntry {
    public byte role;
    public byte kind;
    public byte level;
    public String name;
    public int points;
    public boolean online;
    public int amount;

    public ListEntry(byte role, byte kind, byte level, String name, int points, boolean online) {
        this.role = role;
        this.kind = kind;
        this.level = level;
        this.name = name;
        this.points = points;
        this.online = online;
    }
}
