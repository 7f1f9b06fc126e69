/*
 * Turns spoken texts into "name: text" notices. The npc variants first store the text in the npc's
 * dialog field, so the npc keeps its last line.
 */
package unnamed;

/** Spoken texts: players' speech and quest NPCs' lines (the npc's bubble), shown as notices with the speaker's name. */
public class Dialogs {

    public static void speak(String text, int time, Player player) {
        show(player.name, text);
    }

    public static void ask(String text, int time, MapTable npc) {
        npc.dialog = text;
        show(npc.data.name, text);
    }

    public static void say(String text, int time, MapTable npc) {
        npc.dialog = text;
        show(npc.data.name, text);
    }

    private static void show(String name, String text) {
        GameState.screen().note(name + ": " + text);
    }
}
