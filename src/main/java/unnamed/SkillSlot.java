/*
 * Plain hotkey state; Player creates ten of these in its constructor.
 */
package unnamed;

/** A skill hotkey slot: its key, whether it is active, and its cooldown timer. */
public class SkillSlot {
    public long timer;
    public boolean active;
    public byte keyId;
}
