/*
 * A data record for the current quest that a handler builds in one constructor call and others
 * then read; step and progress can change later through their public fields.
 */
package unnamed;

/** The local player's current quest: its step texts, per-step counts, step and progress. */
public class QuestState {
    public short id;
    public int step;
    public String name;
    public String description;
    /** Step texts; an empty text is null. */
    public String[] steps;
    /** Per-step counts; -1 when not sent. */
    public short[] counts;
    /** The optional trailing short; -1 when not sent. */
    public short extra;
    /**
     * Not set by the constructor, so it starts at 0.
     */
    public short progress;

    /** The byte is the step the quest stands at. */
    public QuestState(short id, byte step, String name, String description, String[] steps, short[] counts, short extra) {
        this.id = id;
        this.step = step;
        this.name = name;
        this.description = description;
        this.steps = steps;
        this.counts = counts;
        this.extra = extra;
    }
}
