/*
 * Single shared holder for the item database rows. reset() allocates fresh arrays of MAX entries,
 * the reader fills them row by row, and finish() sets loaded. Between reset and finish the arrays
 * hold default values, so readers should check loaded first.
 */
package unnamed;

/** The item database sent by the server (-28/-126): one row per entry, in parallel arrays. */
public class ItemDatabase {
    /** The row count comes as a signed byte, so at most 127 rows. */
    private static final int MAX = 127;
    private static ItemDatabase instance;

    public byte[] kind;
    public String[] names;
    public String[] descriptions;
    public byte[] rank;
    public short[] value;
    public short[] durability;
    public short[] capacity;
    public short[] cooldown;
    public boolean loaded;

    public static ItemDatabase shared() {
        if (instance == null) {
            instance = new ItemDatabase();
        }
        return instance;
    }

    /** Drops the old rows before a new database is read. */
    public void reset() {
        loaded = false;
        // New arrays rather than cleared ones, so code still holding the old arrays keeps the old
        // values.
        kind = new byte[MAX];
        names = new String[MAX];
        descriptions = new String[MAX];
        rank = new byte[MAX];
        value = new short[MAX];
        durability = new short[MAX];
        capacity = new short[MAX];
        cooldown = new short[MAX];
    }

    /** Marks the database as completely read. */
    public void finish() {
        loaded = true;
    }
}
