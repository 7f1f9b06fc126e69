/*
 * Collects the client's global state and helpers behind static members: loading and input flags,
 * the pending list, the menu lists, a lazy Session and trace output. perform is the shared action
 * handler for menu items. It closes the dialog, handles two ids locally and sends every other id,
 * with its data, to the server through Connection. A map load ends with finishLoad, which empties
 * pending before leaving loading mode and repainting.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;

/** Application-level state of the client: traces, loading flags, input state, prompts and menu widgets. */
public class Game {
    /**
     * Created eagerly, so getInstance only builds a new one if this field has been set to null.
     */
    public static Game instance = new Game();

    /** Screen size; GameMidlet sets it from the canvas. */
    public static int width = 176;
    public static int height = 208;

    public static boolean loadingMap;
    public static boolean enabled;
    /** Display countdown set by quest updates. */
    public static int timer;
    /** Emptied at the start of every packet. */
    public static Vector pending = new Vector();
    /** Game keys held down (bit per key) and whether the pointer is pressed. */
    public static int keys;
    public static boolean pointerDown;

    public static MenuList menu = new MenuList();
    public static MenuList registry = new MenuList();
    public static MenuList menus = new MenuList();
    public static MenuList popups = new MenuList();

    private static Session session;
    private static String lastTag;

    public static Game getInstance() {
        if (instance == null) {
            instance = new Game();
        }
        return instance;
    }

    /** Debug trace: prints the tag with its level. */
    public static void log(String tag, int level) {
        // The tag is stored before printing, so a later failure can still report the step it came
        // after.
        lastTag = tag;
        System.out.println("[" + level + "] " + tag);
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    /** Reports a failed packet with the last trace tag reached. */
    public static void logError() {
        System.out.println("error after " + lastTag);
    }

    /** Yes/no prompt; each answer sends its own id and payload. */
    public static void showPrompt(String text, int yesId, Object yesData, int noId, Object noData) {
        Vector items = new Vector();
        // Both items use the shared Game instance as their listener, so picking either one calls
        // perform with that item's own id and data.
        items.addElement(new MenuItem(Protocol.yesLabel, getInstance(), yesId, yesData));
        items.addElement(new MenuItem(Protocol.noLabel, getInstance(), noId, noData));
        GameState.screen().openDialog("", text, items);
    }

    /** A picked menu item: 88825 asks the host to send the prompted SMS, every other id goes to the server. */
    public void perform(int actionId, Object data) {
        GameState.screen().closeMenu();
        // 88810 only resets the received names here; it still goes on to be sent like any other
        // id.
        if (actionId == 88810) {
            // an accepted trade request starts a trade: the received names start empty again
            GameState.screen().itemNames = "";
        }
        if (actionId == 88825) {
            try {
                // platformRequest hands the stored URL to the device. A
                // ConnectionNotFoundException is printed, and the method still returns here
                // without sending anything.
                GameMidlet.instance.platformRequest(GameMidlet.smsUrl);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }
        // A Player payload is replaced by its id in an Integer, so it is serialised as a 4-byte
        // int.
        if (data instanceof Player) {
            data = new Integer(((Player) data).id);
        }
        Connection.getInstance().sendAction(actionId, data);
    }

    public static void hideLoading() {
        loadingMap = false;
        GameState.screen().repaint();
    }

    /** End of a map load: drops what was pending and leaves loading mode. */
    public static void finishLoad() {
        // Emptied before the repaint, so the next frame starts with nothing pending.
        pending.removeAllElements();
        hideLoading();
    }

    public static void resetNetwork() {
        pending.removeAllElements();
    }

    public static void resetState() {
        // Clears held keys, the pointer state and the countdown together.
        resetKeys();
        resetTouch();
        timer = 0;
    }

    public static void resetKeys() {
        keys = 0;
    }

    public static void resetTouch() {
        pointerDown = false;
    }

    /** Paints what is waiting to be painted now. */
    public static void flush() {
        GameState.screen().repaint();
        // serviceRepaints waits until the queued paint has run, so the screen is up to date when
        // flush returns.
        GameState.screen().serviceRepaints();
    }

    public static void announce(String text) {
        GameState.screen().note(text);
    }

    public static void refresh() {
        GameState.screen().repaint();
    }

    public static void resetScreen() {
        clearMenu();
        clearDialog();
    }

    public static void clearMenu() {
        // Empties only the main menu's items; registry, menus and popups keep theirs.
        menu.items.removeAllElements();
    }

    public static void clearDialog() {
        GameState.screen().closeMenu();
    }

    public static Session session() {
        // Created on first use and shared from then on.
        if (session == null) {
            session = new Session();
        }
        return session;
    }
}
