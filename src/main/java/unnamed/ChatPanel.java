/*
 * Keeps a single chat panel, created on first use by chat(), which holds a rolling list of
 * formatted chat lines and a table of conversations keyed by name. Adding a line also makes sure a
 * conversation exists for its channel. conversation() creates any missing one, giving the party
 * channel kind 1, the guild channel kind 4 and all others kind 0. open() hands the line Vector
 * itself to the screen as its panel lines, so lines added later show there on the next repaint.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** The chat: its lines, its conversations (one per channel or player name) and the chat filters. */
public class ChatPanel {
    public static boolean hideSystem;
    public static boolean ignoreAll;
    /** Unread markers of the party and guild conversations. */
    public static boolean focusNext;
    public static boolean focusPrev;

    /**
     * Created lazily by chat(); every static method reaches the panel through it.
     */
    private static ChatPanel panel;

    public Vector lines = new Vector();
    /**
     * Keyed by conversation name. remove drops an entry, and a later line on that channel creates
     * the entry again.
     */
    private final Hashtable conversations = new Hashtable();
    /**
     * The system channel's conversation, fixed at construction; selected and open always use it.
     */
    private final Conversation current;

    private ChatPanel() {
        // Goes through conversation(), so the system conversation is also stored in the table.
        current = conversation(Protocol.systemChannel[0]);
    }

    public static ChatPanel chat() {
        if (panel == null) {
            panel = new ChatPanel();
        }
        return panel;
    }

    /** Appends "channel sender: text", keeping the last 20 lines, and keeps a conversation for the channel. */
    public void addLine(String channel, String sender, String text) {
        conversation(channel);
        lines.addElement(channel + " " + sender + ": " + text);
        // Drops the oldest line once there are 21, so at most 20 stay; the 21st add removes the
        // first line.
        if (lines.size() > 20) {
            lines.removeElementAt(0);
        }
    }

    /** The open conversation. */
    public Conversation selected() {
        return current;
    }

    public void remove(String name) {
        conversations.remove(name);
    }

    /** Empties the chat lines. */
    public static void clear() {
        chat().lines.removeAllElements();
    }

    /** Shows the chat lines as the screen's panel, titled with the open conversation. */
    public static void open() {
        GameScreen screen = GameState.screen();
        // Panel kind 0 stops the screen from rebuilding panelLines, so the shared chat Vector
        // stays on display.
        screen.panel = 0;
        screen.panelTitle = chat().current.name;
        // The Vector is shared, not copied, so clear() and later addLine calls change what the
        // screen shows.
        screen.panelLines = chat().lines;
        screen.repaint();
    }

    private Conversation conversation(String name) {
        Conversation c = (Conversation) conversations.get(name);
        if (c == null) {
            int kind = 0;
            if (name.equals(Protocol.partyChannel[0])) {
                kind = 1;
            } else if (name.equals(Protocol.guildChannel[0])) {
                kind = 4;
            }
            c = new Conversation(kind, name);
            conversations.put(name, c);
        }
        return c;
    }
}
