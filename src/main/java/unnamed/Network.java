/*
 * Wraps one socket connection as a Runnable. open() builds it, falling back to the static
 * listener, and starts its thread. run() owns all reading, send() writes from any thread under the
 * object lock, and close() may be called from either side. The synchronized block in run and the
 * closed flag together let a close() that arrives before the streams exist take effect, so the
 * thread never starts reading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket transport. open() connects in a thread of its own, tells the listener once the
 * socket is open, then reads the server's messages in that thread and hands each one to the
 * listener until the socket closes. A message, in both directions, is a byte opcode, an int
 * (big-endian) payload length and the payload bytes.
 */
public final class Network implements Runnable {
    /** The open connection. */
    public static Network connection;
    /** The listener the program registers; open() uses it when it is given none. */
    public static ConnectionListener listener;

    private final String url;
    private final ConnectionListener handler;
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    private boolean closed;

    private Network(String url, ConnectionListener handler) {
        this.url = url;
        this.handler = handler;
    }

    public static void open(String host, int port, ConnectionListener l) {
        // Each call replaces connection without closing the previous Network, so a caller that
        // reconnects closes the old one itself.
        connection = new Network("socket://" + host + ":" + port, l != null ? l : listener);
        new Thread(connection).start();
    }

    public void run() {
        try {
            // Connector.open blocks until the socket connects, which is why it runs on this thread
            // rather than the caller's.
            StreamConnection s = (StreamConnection) Connector.open(url);
            synchronized (this) {
                socket = s;
                in = s.openDataInputStream();
                out = s.openDataOutputStream();
                // If close() ran first, it found null streams and closed nothing. This check
                // throws, and the finally block's close() then shuts the streams just opened.
                if (closed) {
                    throw new IOException("closed");
                }
            }
            handler.onConnected();
            while (true) {
                byte opcode = in.readByte();
                // The length is read as a signed int. A negative value makes the allocation throw
                // NegativeArraySizeException, which is not an IOException and so bypasses the
                // catch, though finally still closes.
                byte[] payload = new byte[in.readInt()];
                // readFully waits for the whole payload, so the handler never gets a partial
                // message; end of stream mid-message throws EOFException and ends the loop.
                in.readFully(payload);
                handler.handlePacket(new Packet(opcode, payload));
            }
        } catch (IOException e) {
            // A local close() sets closed before the streams shut, so the exception that follows
            // from the closed stream is not logged.
            if (!closed) {
                System.out.println("Connection ended: " + e);
            }
        } finally {
            close();
        }
    }

    /** Writes one message. */
    public synchronized void send(byte opcode, byte[] payload) {
        try {
            out.writeByte(opcode);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            System.out.println("Send failed: " + e);
            // A failed write closes the connection, so the reading thread's next read fails and
            // its loop ends.
            close();
        }
    }

    /** Closes the socket; the reading thread then ends. */
    public synchronized void close() {
        // closed is set first and inside the lock, so run() either sees it before reading starts
        // or treats the resulting exception as expected.
        closed = true;
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // the socket is gone either way
        }
    }
}
