/*
 * Holds one effect template: its id, type byte and image id.
 */
package unnamed;

/** An effect template; its id is its index in SpriteTable.types. */
public class EffectType {
    public byte id;
    public byte type;
    public short imageId;
}
