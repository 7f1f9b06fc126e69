/*
 * Holds only a name string that SkillTarget objects point to.
 */
package unnamed;

/** The name of a value a skill changes; SkillTarget refers to it. */
public class SkillName {
    public String name;
}
