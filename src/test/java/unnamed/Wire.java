/*
 * Test support that turns field lists into big-endian payloads, feeds them straight to
 * CharacterReader, and runs a loopback server that the real client connects to. Tests call
 * freshStorage first: it builds a headless emulator device once and installs a new in-memory
 * record store every time. Server.connectClient opens the client's Network connection and starts a
 * reader thread that frames each client message as an opcode byte, an int length and the payload.
 * It then waits until a probe message has been handled. Tests pull replies with next, and the
 * table builders supply the bodies that loadTables hands over.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test support: server messages as bytes, and a local server the client connects to. */
final class Wire {
    private Wire() {
    }

    /**
     * Created on the first freshStorage call and kept for the rest of the run, since the device
     * built with it is registered globally with DeviceFactory.
     */
    private static EmulatorContext context;
    /** The URLs the host was asked to open (platformRequest). */
    static final Vector requests = new Vector();

    /** Fresh in-memory record store; on first use also a headless device, so the game screen can be made. */
    static void freshStorage() {
        // Only the first call builds the context and device; later calls reuse them.
        if (context == null) {
            context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Wire.class.getResourceAsStream(name);
                }

                // Logs the URL so a test can inspect it, and reports false.
                public boolean platformRequest(String url) {
                    requests.addElement(url);
                    return false;
                }
            };
            // The device is initialised with this context before it is made current, so the game
            // screen can be built without a window.
            J2SEDevice device = new J2SEDevice();
            device.init(context);
            DeviceFactory.setDevice(device);
        }
        // A new store manager on every call means records written by one test are gone in the
        // next; the URL log is cleared as well.
        new Common(context).setRecordStoreManager(new MemoryRecordStoreManager());
        requests.removeAllElements();
    }

    /** Whether a line of the game screen holds text. */
    static boolean shows(String text) {
        // This is a substring match on every line, so shows("M5") is also true for a line holding
        // "M50".
        Vector lines = GameState.screen().lines();
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.elementAt(i)).indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes each field according to its boxed type with DataOutputStream: Byte takes 1 byte,
     * Short 2, Integer 4, Long 8 and Boolean 1; a String goes through writeUTF with a 2-byte
     * length, and a byte[] is written raw with no length. A bare int literal boxes to Integer, so
     * one- and two-byte fields need explicit casts; bytes(1, (byte) 9) is five bytes. Any other
     * type, including null, throws IllegalArgumentException.
     */
    static byte[] bytes(Object... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        try {
            for (Object f : fields) {
                if (f instanceof Byte) {
                    out.writeByte((Byte) f);
                } else if (f instanceof Short) {
                    out.writeShort((Short) f);
                } else if (f instanceof Integer) {
                    out.writeInt((Integer) f);
                } else if (f instanceof Long) {
                    out.writeLong((Long) f);
                } else if (f instanceof Boolean) {
                    out.writeBoolean((Boolean) f);
                } else if (f instanceof String) {
                    out.writeUTF((String) f);
                } else if (f instanceof byte[]) {
                    out.write((byte[]) f);
                } else {
                    throw new IllegalArgumentException("field " + f);
                }
            }
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return b.toByteArray();
    }

    /**
     * The opcode is cast to a byte, so values outside -128..127 wrap.
     */
    static Packet packet(int opcode, Object... fields) {
        return new Packet((byte) opcode, bytes(fields));
    }

    /**
     * Calls the handler on the caller's thread and bypasses the socket entirely.
     */
    static void handle(int opcode, Object... fields) {
        CharacterReader.getInstance().handlePacket(packet(opcode, fields));
    }

    /** A server on 127.0.0.1 that records the client's messages (opcode, payload). */
    static final class Server {
        final ServerSocket server;
        final int port;
        private final Vector messages = new Vector();
        private Socket socket;
        private DataOutputStream out;

        /**
         * Set by the reader thread once its stream fails or ends; it is volatile so
         * closedByClient, polling on another thread, sees it.
         */
        private volatile boolean ended;

        Server() throws IOException {
            this(0);
        }

        Server(int port) throws IOException {
            // Backlog of 1 on the loopback address; with port 0 the system picks a free port,
            // which port then reads back.
            server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
            // accept gives up with a SocketTimeoutException after five seconds without a client.
            server.setSoTimeout(5000);
            this.port = server.getLocalPort();
        }

        void connectClient() throws IOException {
            // The client connects to this listener with CharacterReader as its handler, and accept
            // then takes that one connection.
            Network.open("127.0.0.1", port, CharacterReader.getInstance());
            accept();
            // the client can send once it handles a message: -28/-84 sets the latency
            Player.latencyMs = 0;
            send(-28, (byte) -84, (short) -7);
            for (int i = 0; i < 500 && Player.latencyMs != -7; i++) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /** Accepts the client and records its messages. */
        void accept() throws IOException {
            socket = server.accept();
            out = new DataOutputStream(socket.getOutputStream());
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            // The loop runs until any IOException, including end of stream when the client closes,
            // and then sets ended; as a daemon thread it never keeps the JVM alive.
            Thread t = new Thread() {
                public void run() {
                    try {
                        while (true) {
                            byte op = in.readByte();
                            byte[] payload = new byte[in.readInt()];
                            in.readFully(payload);
                            // Same lock as next, whose wait this notifyAll wakes.
                            synchronized (messages) {
                                messages.addElement(new Object[] { op, payload });
                                messages.notifyAll();
                            }
                        }
                    } catch (IOException e) {
                        ended = true;
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        /**
         * Scans the queued messages oldest first and removes only the first one with the opcode,
         * so other messages stay queued for later calls. Two queued -28 replies therefore come
         * back in arrival order over two calls. Otherwise it waits out the remaining time,
         * rechecking after every wake-up, and throws AssertionError once the deadline passes.
         */
        byte[] next(int opcode, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (messages) {
                while (true) {
                    for (int i = 0; i < messages.size(); i++) {
                        Object[] m = (Object[]) messages.elementAt(i);
                        // Both sides are compared as bytes, so next(-28, …) matches an opcode byte
                        // of -28.
                        if ((Byte) m[0] == (byte) opcode) {
                            messages.removeElementAt(i);
                            return (byte[]) m[1];
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new AssertionError("no client message " + opcode);
                    }
                    messages.wait(left);
                }
            }
        }

        /** True once the client has closed its side within the time. */
        boolean closedByClient(long timeoutMs) throws InterruptedException {
            // Polls every 10 ms and returns the flag as it stands when time runs out.
            long end = System.currentTimeMillis() + timeoutMs;
            while (!ended && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            return ended;
        }

        /**
         * Uses the same framing as the client's messages: opcode byte, int length, then payload,
         * flushed at once. accept must have run first, because it sets out.
         */
        void send(int opcode, Object... fields) throws IOException {
            byte[] payload = bytes(fields);
            out.writeByte(opcode);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        void close() {
            // The client's connection is closed before the accepted socket and the listener.
            try {
                if (Network.connection != null) {
                    Network.connection.close();
                }
                if (socket != null) {
                    socket.close();
                }
                server.close();
            } catch (IOException e) {
                // closed either way
            }
        }
    }

    /** -28/-119 body: version, no groups; items 0 Potion (category 16), 1 Sword (1, upgradable), 2 Gold (19). */
    static byte[] itemTable(int version) {
        // The (short) 3 matches the three item records that follow, all with the same field
        // layout.
        return bytes((byte) version, (byte) 0, (short) 3,
                (byte) 16, (byte) 0, "Potion", "", (byte) 0, (short) 0, (short) 0, false,
                (byte) 1, (byte) 0, "Sword", "", (byte) 0, (short) 0, (short) 7, true,
                (byte) 19, (byte) 0, "Gold", "", (byte) 0, (short) 0, (short) 0, false);
    }

    /** -28/-121 body: one string, npc template 0 "Elder", mob infos 0 "Slime" (type 0) and 1 "Bat" (type 1). */
    static byte[] mapTable(int version) {
        return bytes((byte) version, (byte) 1, "s0", (byte) 1, "Elder", (short) 0, (short) 0, (short) 0, (byte) 1,
                (byte) 1, "Talk", (byte) 2, (byte) 0, "Slime", 50, (byte) 1, (byte) 1, (byte) 1, "Bat", 60, (byte) 1, (byte) 1);
    }

    /** -28/-120 body: skill name "Fire", class 0 "Warrior" without levels. */
    static byte[] skillTable(int version) {
        return bytes((byte) version, (byte) 1, "Fire", (byte) 1, "Warrior", (byte) 0);
    }

    /** -28/-122 body: five one-byte records, no images, exp table 100 and 300, no values, effect types 0 and 1 (type 7). */
    static byte[] dataTable(int version) {
        // A record is an int length of 1 followed by its single byte, five bytes in all, and it is
        // written five times.
        byte[] rec = bytes(1, (byte) 9);
        return bytes((byte) version, rec, rec, rec, rec, rec, (byte) 0, (byte) 2, 100L, 300L,
                new byte[10], (byte) 2, (byte) 0, (byte) 0, "a", (short) 0, (byte) 1, (byte) 7, "b", (short) 0);
    }

    /** Hands the four tables to the handler as the server sends them: item, skill, map, then data. */
    static void loadTables() {
        // All four tables go in at version 1, the baseline that later version messages in the
        // tests are compared against.
        handle(-28, (byte) -119, itemTable(1));
        handle(-28, (byte) -120, skillTable(1));
        handle(-28, (byte) -121, mapTable(1));
        handle(-28, (byte) -122, dataTable(1));
    }
}
