/*
 * Holds the current map as static state. load() clears the per-map lists once the header arrives;
 * tiles then come either from the record store through init() or from the server. startMap() saves
 * server tiles and derives tileFlags, and flags() turns a position in map units into a lookup in
 * that array. startMap writes into tileFlags, so that array must already match the tile count
 * before it runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/** The current map: its header, tiles and per-tile flags. */
public class MapData {
    /** Tile edge in map units. */
    private static final int TILE = 24;

    public static byte mapId;
    public static byte mapLevel;
    public static byte mapSizeX;
    public static byte mapSizeY;
    public static byte mapFlag;
    public static String mapName;
    public static String title;
    public static int version;
    public static int startLayout;
    public static String[] strings;
    public static Vector rects = new Vector();
    public static Vector objects = new Vector();
    public static char[] tiles;
    public static int[] tileFlags;
    public static int width;
    public static int height;
    /** Whether the tiles of this map came from the record store (init) rather than the server. */
    private static boolean stored;

    /** Prepares a new map once its header is read: the previous map's rects and objects go. */
    public static void load() {
        stored = false;
        rects.removeAllElements();
        objects.removeAllElements();
        // Resetting the counter here gives the new map's objects ids from 0, which findMapObject
        // relies on to tell them apart.
        MapObject.nextId = 0;
        title = mapName;
        version = GameState.clientMapVersion;
    }

    /**
     * Loads the tiles of map mapId from the record "tiles" + mapId, laid out as in -28/-109: width
     * byte, height byte, one byte per tile. Throws when the map is not stored.
     */
    public static void init() throws IOException {
        byte[] data = RecordStorage.load("tiles" + mapId);
        if (data == null) {
            throw new IOException("map " + mapId + " not stored");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // readByte is signed, so a size byte above 127 comes out negative; stored sizes must stay
        // within 0 to 127.
        width = in.readByte();
        height = in.readByte();
        tiles = new char[width * height];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = (char) in.readUnsignedByte();
        }
        tileFlags = new int[tiles.length];
        stored = true;
    }

    /**
     * Computes the tile flags: 1 for a solid tile (not 0), 2 more for a ground tile, a solid tile
     * with no solid tile above it. The flags depend on the tiles only, not on the layout. Tiles
     * the server sent (-28/-109) are stored for init() the next time this map is entered.
     */
    public static void startMap(int layout) {
        if (!stored) {
            // The record is laid out as width, height, then one byte per tile, the layout init()
            // reads. The byte cast keeps only the low eight bits of each tile.
            byte[] data = new byte[2 + tiles.length];
            data[0] = (byte) width;
            data[1] = (byte) height;
            for (int i = 0; i < tiles.length; i++) {
                data[2 + i] = (byte) tiles[i];
            }
            RecordStorage.store("tiles" + mapId, data);
            stored = true;
        }
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == 0) {
                tileFlags[i] = 0;
            } else if (i < width || tiles[i - width] == 0) {
                tileFlags[i] = 3;
            } else {
                tileFlags[i] = 1;
            }
        }
    }

    /** The flags of the tile under the point (x, y); 0 outside the map. */
    public static int flags(int x, int y) {
        // Division truncates toward zero, so the explicit x < 0 and y < 0 tests are needed: x =
        // -10 would otherwise give column 0. Example: (50, 30) with TILE 24 is column 2, row 1.
        int col = x / TILE;
        int row = y / TILE;
        if (x < 0 || y < 0 || col >= width || row >= height) {
            return 0;
        }
        return tileFlags[row * width + col];
    }
}
