/*
 * Pairs a label with an action id, optional data and a Game listener; the two-argument form leaves
 * listener and data null.
 */
package unnamed;

/** A dialog or menu entry: choosing it hands its action id and data to its listener. */
public class MenuItem {
    public String label;
    public Game listener;
    public int actionId;
    public Object data;

    public MenuItem(String label, Game listener, int actionId, Object data) {
        this.label = label;
        this.listener = listener;
        this.actionId = actionId;
        this.data = data;
    }

    public MenuItem(String label, int actionId) {
        this.label = label;
        this.actionId = actionId;
    }
}
