/*
 * Holds one clan list entry: its name and its rank byte.
 */
package unnamed;

/** A named entry of the clan lists, with its rank. */
public class Clan {
    public String name;
    public byte rank;

    public Clan(String name, byte rank) {
        this.name = name;
        this.rank = rank;
    }
}
