/*
 * Pairs a change amount with the SkillName it applies to.
 */
package unnamed;

/** One value a skill level changes, and by how much. */
public class SkillTarget {
    public short value;
    public SkillName skillName;
}
