/*
 * An npc built as a Player subclass. It takes its template from the static maps table and starts
 * with its target equal to its spawn point. close() hides it and clears its bubble, and
 * refreshAll() asks the shared screen to refresh.
 */
package unnamed;

/** An npc on the current map: a character with a template from maps, and its dialog bubble. */
public class MapTable extends Player {
    /** The npc templates. */
    public static MapInfo[] maps;

    /** Its position in GameState.mapNpcs. */
    public int index;
    public MapInfo data;
    /** The speech bubble shown by Dialogs, or null. */
    public Object dialog;

    /** Arguments in wire order: list position, template index, x, y, state (1 idle, 15 busy). */
    public MapTable(int index, byte templateId, short x, short y, byte state) {
        this.index = index;
        // maps must be loaded before any npc is built. templateId is a signed byte, so values
        // above 127 arrive negative and throw, as does any index past the table.
        this.data = maps[templateId];
        this.x = x;
        this.y = y;
        // The target is set to the spawn point, so position and target agree when the npc is
        // created.
        this.targetX = x;
        this.targetY = y;
        this.state = state;
    }

    /** Dismisses the npc: it is no longer shown and its bubble goes. */
    public void close() {
        hidden = true;
        dialog = null;
    }

    /** Shows the npcs again after the quest changed. */
    public static void refreshAll() {
        GameState.screen().refresh();
    }
}
