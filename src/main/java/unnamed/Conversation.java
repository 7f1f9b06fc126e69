/*
 * Holds a conversation's name and its kind number; ChatPanel creates one per distinct name.
 */
package unnamed;

/** One chat conversation of the chat panel: a channel or a player name, and its kind (1 party, 4 guild, 0 other). */
public class Conversation {
    public int kind;
    public String name;

    public Conversation(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }
}
