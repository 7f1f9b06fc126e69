/*
 * Wraps one received message as its opcode byte and a data stream over the payload bytes, which
 * handlers read field by field in wire order. The stream is made once in the constructor, so each
 * read continues where the last one stopped, even across handlers. release() may come at any point
 * without breaking later reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One message: its opcode and the stream over its payload. The handlers read the payload through
 * stream() across several calls, so every call returns the same stream.
 */
public final class Packet {
    public byte opcode;
    private final DataInputStream input;

    public Packet(byte opcode, byte[] payload) {
        this.opcode = opcode;
        this.input = new DataInputStream(new ByteArrayInputStream(payload));
    }

    public DataInputStream stream() {
        return input;
    }

    /**
     * Closes the stream. A packet may be released more than once and read after it, and closing a
     * stream over a byte array leaves its data readable.
     */
    public void release() {
        try {
            input.close();
        } catch (IOException e) {
            // nothing is held open
        }
    }
}
