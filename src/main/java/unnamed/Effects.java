/*
 * Each public factory builds one record that fills only the fields its kind needs and leaves the
 * rest as zero or null. It then passes the record to start, which appends it to the shared list
 * and trims the oldest entries.
 */
package unnamed;

import java.util.Vector;

/**
 * The visual effects started on characters or map positions. An effect is recorded, not drawn;
 * the last 20 are kept.
 */
public class Effects {
    /** The last effects started, oldest first. */
    public static Vector running = new Vector();

    public int id;
    /** The character it plays on, or null for a map position. */
    public Player target;
    public int x;
    public int y;
    public int loops;
    public int seconds;

    /**
     * Private, so records are only made through play, spawn and attachTimed.
     */
    private Effects(int id, Player target, int x, int y, int loops, int seconds) {
        this.id = id;
        this.target = target;
        this.x = x;
        this.y = y;
        this.loops = loops;
        this.seconds = seconds;
    }

    /** Plays the effect on the character, loops times. */
    public static void play(int effectId, Player target, int loops) {
        // x and y stay 0 because the target character gives the place.
        start(new Effects(effectId, target, 0, 0, loops, 0));
    }

    /** Plays the effect at a map position, loops times. */
    public static void spawn(int effectId, int x, int y, int loops) {
        start(new Effects(effectId, null, x, y, loops, 0));
    }

    /** Plays the effect on the character for the given seconds. */
    public static void attachTimed(int effectId, Player target, int seconds) {
        // loops is 0 here; a timed effect is bounded by seconds instead.
        start(new Effects(effectId, target, 0, 0, 0, seconds));
    }

    private static void start(Effects effect) {
        running.addElement(effect);
        // Checked after each add, so the list never holds more than 20 records; the 21st effect
        // pushes out the first.
        if (running.size() > 20) {
            running.removeElementAt(0);
        }
    }
}
