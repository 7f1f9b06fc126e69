/*
 * Sends chat and server texts to the screen's notice lines, joining a title and a text with ": ".
 * clear empties every notice and hideWaiting drops the screen's extra popup item; both then
 * repaint.
 */
package unnamed;

/** The screen's message area: map title card, server texts, and the end of a wait. */
public class ChatManager {

    public static void clear() {
        GameState.screen().notices.removeAllElements();
        GameState.screen().repaint();
    }

    public static void addMessage(String title, String text, int time) {
        // For example, title "Map" and text "Ready" give the notice "Map: Ready".
        GameState.screen().note(title + ": " + text);
    }

    public static void showText(String text) {
        GameState.screen().note(text);
    }

    /** Removes the wait item of the screen. */
    public static void hideWaiting() {
        GameState.screen().popup = null;
        GameState.screen().repaint();
    }
}
