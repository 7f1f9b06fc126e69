/*
 * Holds the fields of one mob template: type, name, hp, movement range, speed and its animation
 * frames.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** A mob template: an element of CharTable.infos. */
public class CharInfo {
    public byte type;
    public String name;
    public int hp;
    public byte rangeMove;
    public byte speed;
    public Image[] frames;
}
