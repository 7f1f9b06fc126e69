/*
 * Hands every notice text to the screen's note call through GameState.screen(), so both print
 * forms end up as screen notes.
 */
package unnamed;

/** Short personal event notices (items received, skills learned, effects ended). */
public class Notifier {

    public static void print(String text) {
        GameState.screen().note(text);
    }

    public static void print(String text, int time, Colors colour) {
        GameState.screen().note(text);
    }
}
