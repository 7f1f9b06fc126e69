/*
 * Shows a status message about the player as one notice line on the screen.
 */
package unnamed;

/** Short status messages about the player's own state (title, skill slots). */
public class ChatOutput {

    public static void addMessage(String text, int time, Colors colour) {
        GameState.screen().note(text);
    }
}
