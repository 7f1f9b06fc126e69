/*
 * Holds a single static flag, which starts out true.
 */
package unnamed;

/** Global flags; needsRefresh stays set until the item database arrives. */
public class GameFlags {
    public static boolean needsRefresh = true;
}
