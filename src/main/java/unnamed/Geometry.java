/*
 * Integer helpers; abs returns the magnitude, except Integer.MIN_VALUE, which stays negative.
 */
package unnamed;

/** Small arithmetic helpers. */
public class Geometry {
    public static int abs(int v) {
        return v < 0 ? -v : v;
    }
}
