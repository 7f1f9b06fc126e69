/*
 * Collects registered class ids in a shared vector, boxed as Integer, keeping duplicates and call
 * order.
 */
package unnamed;

import java.util.Vector;

/** The ids of the classes registered for a reset of their statics. */
public class Static {
    public static Vector classIds = new Vector();

    public static void regClass(int id) {
        classIds.addElement(new Integer(id));
    }
}
