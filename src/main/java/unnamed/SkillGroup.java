/*
 * Public fields only, set from outside; nothing here checks them.
 */
package unnamed;

/** A character class: its id (index in GameState.skillGroups), name and skills. */
public class SkillGroup {
    public int id;
    public String name;
    public SkillLevel[] levels;
}
