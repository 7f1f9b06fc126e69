/*
 * Starts the client once per run. startApp shows the screen, reads an optional server host from
 * the app properties, records the canvas size, installs CharacterReader as the network listener,
 * loads four stored version bytes and then connects. Later startApp calls after a pause only show
 * the screen again. pauseApp clears the input state, and destroyApp disconnects. The class also
 * builds the SMS confirm dialog whose URL Game.perform later opens.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game screen, loads the stored data versions and connects to the server. */
public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    /** URL of the SMS the last SMS prompt asks to send. */
    public static String smsUrl;

    private boolean started;

    public GameMidlet() {
        // Set on construction so static code such as Game.perform can reach platformRequest.
        instance = this;
    }

    protected void startApp() {
        GameScreen screen = GameState.screen();
        // A resumed MIDlet gets startApp again; the started flag keeps the connection and the data
        // loading from running a second time.
        if (started) {
            Display.getDisplay(this).setCurrent(screen);
            return;
        }
        started = true;
        String host = getAppProperty("server-host");
        // Without the property, the host already held in Protocol.serverHost is kept.
        if (host != null) {
            Protocol.serverHost = host;
        }
        Display.getDisplay(this).setCurrent(screen);
        Game.width = screen.getWidth();
        Game.height = screen.getHeight();
        // Set before connect() is called, so the first events already find their listener.
        Network.listener = CharacterReader.getInstance();
        // All four versions are in place before connecting; a key with no stored record gives -1.
        GameState.clientDataVersion = storedVersion("dataVersion");
        GameState.clientMapVersion = storedVersion("mapVersion");
        GameState.clientSkillVersion = storedVersion("skillVersion");
        GameState.clientItemVersion = storedVersion("itemVersion");
        CharacterReader.getInstance().connect();
    }

    protected void pauseApp() {
        Game.resetKeys();
        Game.resetTouch();
    }

    protected void destroyApp(boolean unconditional) {
        CharacterReader.getInstance().disconnect();
    }

    /** Asks the user to confirm sending text as an SMS to url; empty item labels get "Send" and "Cancel". */
    public static void showSmsPrompt(String text, String url, MenuItem send, MenuItem cancel) {
        // The text is appended as it is after "?body=": url U and text T give U?body=T.
        smsUrl = url + "?body=" + text;
        // The labels are changed on the passed items themselves, so callers see the defaults
        // afterwards.
        if (send.label.length() == 0) {
            send.label = Protocol.sendLabel;
        }
        if (cancel.label.length() == 0) {
            cancel.label = Protocol.textCancel;
        }
        Vector items = new Vector();
        items.addElement(send);
        items.addElement(cancel);
        GameState.screen().openDialog(url, text, items);
    }

    private static byte storedVersion(String key) {
        byte[] data = RecordStorage.load(key);
        return data == null ? -1 : data[0];
    }
}
