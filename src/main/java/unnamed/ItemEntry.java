/*
 * Holds one option id with its value for an item's entry list.
 */
package unnamed;

/** One grade entry of an item: an option id and its value. */
public class ItemEntry {
    public byte optionId;
    public short value;

    public ItemEntry(byte optionId, short value) {
        this.optionId = optionId;
        this.value = value;
    }
}
