/*
 * Builds and sends every client request through one lazily created instance. Fixed requests send a
 * hand-made payload: a sub-opcode byte, in some cases followed by one value byte. sendAction
 * instead serialises an action id and an optional typed value with DataOutputStream and sends the
 * bytes as one message. No method here waits for an answer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Requests to the server. Each request is one message through Network.connection.send.
 *
 * Framing (both directions): byte opcode, int payload length (big-endian), payload bytes.
 * Multi-byte values in payloads are big-endian (java.io.DataOutputStream); strings are
 * modified UTF-8 with a 2-byte length (writeUTF). Server messages -28, -29 and -30 carry a
 * sub-opcode as their first payload byte; client requests use the same layout.
 *
 * Client opcodes:
 *   -28 b:-123                resourcesReady: data, map, skill and item tables are loaded
 *                             (answers the -28/-123 version check)
 *   -28 b:-122                requestDataUpdate   (server answers -28/-122)
 *   -28 b:-121                requestMapUpdate    (server answers -28/-121)
 *   -28 b:-120                requestSkillUpdate  (server answers -28/-120)
 *   -28 b:-119                requestItemUpdate   (server answers -28/-119)
 *   -28 b:-109 b:mapId        requestMap          (server answers -28/-109 with the map tiles)
 *   -30 b:-103 b:slot         select: picks the skill for a slot (-103 is no server -30 sub-opcode)
 *    52                       sendArrived: the client is on the new map after a teleport (52)
 *   101 i:actionId [data]     sendAction: a picked menu item; data by its type: Integer i:,
 *                             Short s:, String u:, String[] b:count then u: each; null and
 *                             any other value add nothing (101 is no server opcode)
 */
public final class Connection {
    /**
     * Created on the first getInstance call and reused for every request after that.
     */
    private static Connection instance;

    public static Connection getInstance() {
        if (instance == null) {
            instance = new Connection();
        }
        return instance;
    }

    public void requestDataUpdate() {
        Network.connection.send((byte) -28, new byte[] { -122 });
    }

    public void requestMapUpdate() {
        Network.connection.send((byte) -28, new byte[] { -121 });
    }

    public void requestSkillUpdate() {
        Network.connection.send((byte) -28, new byte[] { -120 });
    }

    public void requestItemUpdate() {
        Network.connection.send((byte) -28, new byte[] { -119 });
    }

    public void resourcesReady() {
        Network.connection.send((byte) -28, new byte[] { -123 });
    }

    public void select(int slot) {
        // (byte) slot keeps only the low 8 bits, so slot 200 goes out as -56 and slot 256 as 0.
        Network.connection.send((byte) -30, new byte[] { -103, (byte) slot });
    }

    public void requestMap(int mapId) {
        // The cast truncates mapId the same way, so map ids above 255 wrap to smaller values.
        Network.connection.send((byte) -28, new byte[] { -109, (byte) mapId });
    }

    public void sendArrived() {
        // Even with an empty payload, the message still carries its opcode and a length of 0.
        Network.connection.send((byte) 52, new byte[0]);
    }

    public void sendAction(int actionId, Object data) {
        // The stream grows as values are written, so the payload length depends on the type of
        // data: 4 bytes for the id alone, 8 with an Integer, 6 with a Short.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(actionId);
            // Each accepted type has its own branch. Any other value, including null, leaves only
            // the 4-byte id in the payload.
            if (data instanceof Integer) {
                out.writeInt(((Integer) data).intValue());
            } else if (data instanceof Short) {
                out.writeShort(((Short) data).shortValue());
            } else if (data instanceof String) {
                out.writeUTF((String) data);
            } else if (data instanceof String[]) {
                String[] row = (String[]) data;
                // The count byte keeps only the low 8 bits of the length, so the row must have at
                // most 255 entries for the count to match what follows.
                out.writeByte(row.length);
                for (int i = 0; i < row.length; i++) {
                    out.writeUTF(row[i]);
                }
            }
        } catch (IOException e) {
            // Writes to an in-memory stream fail only through writeUTF on a string whose encoding
            // is longer than 65535 bytes. That failure surfaces here as a RuntimeException
            // carrying the exception's text.
            throw new RuntimeException(e.toString());
        }
        // Sent only after the whole payload is built, so a failed write sends nothing at all.
        Network.connection.send((byte) 101, bytes.toByteArray());
    }
}
