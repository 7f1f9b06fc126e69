/*
 * Shows a banner text as one notice line on the game screen.
 */
package unnamed;

/** Server-wide banner texts (system messages and broadcasts). */
public class Banner {

    public static void print(String text, int time, Colors colour) {
        GameState.screen().note(text);
    }
}
