/*
 * A data record for one task, set in full by the constructor; progress and goal are shorts, so
 * both stay within -32768 to 32767.
 */
package unnamed;

/** A task of the local player: done when progress reaches goal. */
public class Task {
    public byte id;
    public short progress;
    public short goal;
    public String name;
    public String description;
    public byte kind;
    public byte extra;

    public Task(byte id, short progress, short goal, String name, String description, byte kind, byte extra) {
        this.id = id;
        this.progress = progress;
        this.goal = goal;
        this.name = name;
        this.description = description;
        this.kind = kind;
        this.extra = extra;
    }
}
