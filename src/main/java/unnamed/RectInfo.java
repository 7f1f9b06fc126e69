/*
 * Holds one rectangle as four shorts, stored exactly as passed, with no check on width or height.
 */
package unnamed;

/** A rectangle of the current map, sent with the map's save data. */
public class RectInfo {
    public short x;
    public short y;
    public short w;
    public short h;

    public RectInfo(short x, short y, short w, short h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
