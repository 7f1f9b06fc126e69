/*
 * Saves small byte blobs in MIDP record stores, one store per key with the data in record 1, and
 * loads them back; getInt builds a big-endian int from such a blob. It also reads length-prefixed
 * byte arrays from a stream or a packet, and formats numbers with thousands separators.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Saved data in the record store (one record store per key, the data in record 1), and blob reading. */
public class RecordStorage {
    /** Writes data as record 1 of the store named key, replacing what was there. */
    public static void store(String key, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(key, true);
            // The first record added to a store gets id 1, so a store that already has records is
            // overwritten in place and an empty one gets its first record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Returns record 1 of the store named key, or null if there is none. */
    public static byte[] load(String key) {
        try {
            RecordStore rs = RecordStore.openRecordStore(key, false);
            // A missing store or record throws a RecordStoreException subclass, which the catch
            // below turns into null.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** Reads an int length, then that many bytes. */
    public static byte[] readBytes(DataInputStream in) throws IOException {
        // A negative length makes the allocation throw; a length longer than the bytes left makes
        // readFully throw EOFException.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    public static byte[] readBytes(Packet packet) throws IOException {
        return readBytes(packet.stream());
    }

    /** Returns the 4-byte int saved under key, or 0 if there is none. */
    public static int getInt(String key) {
        byte[] data = load(key);
        if (data == null) {
            return 0;
        }
        // Big-endian: bytes 0, 0, 1, 2 give 258. Masking with 0xff keeps bytes above 127 from
        // being sign-extended.
        return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
    }

    /** Writes the number with a comma between each group of three digits. */
    public static String formatValue(int value) {
        String digits = String.valueOf(value);
        // For a negative number the minus sign is copied first and grouping starts after it.
        int start = value < 0 ? 1 : 0;
        StringBuffer sb = new StringBuffer(digits.substring(0, start));
        for (int i = start; i < digits.length(); i++) {
            // A comma goes in wherever the digits left are a multiple of three, so -1234567
            // becomes -1,234,567 and 999 gets no comma.
            if (i > start && (digits.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }
}
