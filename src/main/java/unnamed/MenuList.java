/*
 * Collects menu items and hands them to the shared screen's openDialog, putting the hint before
 * the text when one is set. put() keeps a name index so a new entry replaces an older one with the
 * same name, while setItems and show replace the whole vector. setItems either attaches the items
 * to the message the screen is holding for options or opens them as a plain list.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** A list of menu items that opens as the screen's dialog (server menus, text dialogs, popups). */
public class MenuList {
    Vector items = new Vector();
    private final Hashtable byName = new Hashtable();
    private String title = "";
    private String hint = "";

    /** Shows the given MenuItems as the list; an open message shown with options gets them as its options. */
    public void setItems(Vector items) {
        this.items = items;
        GameScreen screen = GameState.screen();
        if (screen.optionsFollow) {
            screen.openDialog(screen.dialogTitle, screen.dialogText, items);
        } else {
            open("");
        }
    }

    /** Files the item under name at position index; an item already filed under name is replaced. */
    public void put(String name, MenuItem item, int index) {
        // The old item is removed before the insert, so one entry per name remains. The index
        // applies to the shortened list: with the old item at 0, put(name, x, 2) lands at position
        // 2 after the removal, and an index past the size throws.
        Object old = byName.put(name, item);
        if (old != null) {
            items.removeElement(old);
        }
        items.insertElementAt(item, index);
    }

    public void setTitle(String title, String hint) {
        this.title = title;
        this.hint = hint;
    }

    /** Shows text with two items, placed at the given positions. */
    public void show(String text, MenuItem first, MenuItem second, int firstIndex, int secondIndex) {
        items = new Vector();
        // setSize(2) creates two null slots so setElementAt can fill them in either order. The two
        // indexes must be 0 and 1 and different, or a slot stays null or the call throws.
        items.setSize(2);
        items.setElementAt(first, firstIndex);
        items.setElementAt(second, secondIndex);
        open(text);
    }

    /** Shows text with one item at the given position. */
    public void show(String text, MenuItem item, int index) {
        items = new Vector();
        // On the fresh empty vector only index 0 is valid; insertElementAt throws for any other.
        items.insertElementAt(item, index);
        open(text);
    }

    void open(String text) {
        // An empty hint leaves the text unchanged; otherwise hint "Shop" with text "Buy?" gives
        // "Shop Buy?".
        GameState.screen().openDialog(title, hint.length() > 0 ? hint + " " + text : text, items);
    }
}
