/*
 * Records one effect instance and looks up its template by type id in the static types table,
 * which must be filled before any instance is built.
 */
package unnamed;

/** An effect running on a character: its template, start and length in seconds, and value. */
public class SpriteTable {
    /** The effect templates, indexed by type id. */
    public static EffectType[] types;

    public EffectType template;
    public int startTime;
    public int duration;
    public short value;

    /** startTime is in seconds; duration comes in milliseconds and is kept in seconds. */
    public SpriteTable(byte typeId, int startTime, int duration, short value) {
        this.template = types[typeId];
        this.startTime = startTime;
        // Integer division drops the remainder: 5000 ms gives 5 and 1999 gives 1.
        this.duration = duration / 1000;
        this.value = value;
    }
}
