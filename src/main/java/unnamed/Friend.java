/*
 * Holds one friend list entry: a kind byte, a name and a note.
 */
package unnamed;

/** An entry of the friend list. */
public class Friend {
    public byte kind;
    public String name;
    public String note;
}
