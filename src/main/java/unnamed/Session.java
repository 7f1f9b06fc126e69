package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

/** An SMS the server asks the client to send: builds the sms:// URL and hands it to the host, which sends it. */
public class Session {

    /** Number, message body, then the notes shown when the host takes the request or refuses it. */
    public void send(String number, String body, String note, String failNote) {
        request("sms://" + number + "?body=" + body, note, failNote);
    }

    /** As above, to the given SMS port of the number. */
    public void send(String number, String body, short port, String note, String failNote) {
        request("sms://" + number + ":" + port + "?body=" + body, note, failNote);
    }

    private void request(String url, String note, String failNote) {
        try {
            // GameMidlet.instance must be set before any send; the purchase test creates a
            // GameMidlet first.
            GameMidlet.instance.platformRequest(url);
            GameState.screen().note(note);
        } catch (ConnectionNotFoundException e) {
            GameState.screen().note(failNote);
        }
    }
}
