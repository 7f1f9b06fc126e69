/*
 * Public fields only, filled from outside; kind and levelRequired are bytes, so each lies between
 * -128 and 127.
 */
package unnamed;

/** A skill template: its name, kind, required level and the levels (entries) it has. */
public class SkillLevel {
    public byte id;
    public String name;
    public byte kind;
    public byte levelRequired;
    public short iconId;
    /** The description, wrapped to the screen width once when loaded. */
    public String[] descriptionLines;
    public InventoryItem[] entries;
}
