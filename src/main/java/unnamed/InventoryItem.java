/*
 * Plain record for one level of a skill: its cost, cooldown, reach and target limit, with a link
 * back to the skill it belongs to.
 */
package unnamed;

/** A skill at one level, as the skill data defines it; ItemFactory finds it by id. */
public class InventoryItem {
    public short id;
    /** The skill this level belongs to. */
    public SkillLevel info;
    public byte point;
    public byte level;
    public short manaCost;
    public int cooldown;
    public short rangeX;
    public short rangeY;
    public byte maxTargets;
    public SkillTarget[] targets;
}
