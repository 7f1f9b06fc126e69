/*
 * Drives the client's packet handler straight through Wire.handle with hand-built payloads, then
 * checks the game state it changes and any reply the client sends to the local Wire.Server. Each
 * test starts from an empty in-memory record store, reset state, the four tables handled at
 * version 1, an empty ten-slot bag, player id 7 and a connected client. The cases cover table
 * version checks, a map entry held back until its tiles arrive, trailing fields that may be
 * absent, indexes carried in one byte, and which item slot an update reaches.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules the jobs rest on: data versions, the kept map message, optional fields, byte indexes, item slots. */
public class RulesDataTest {
    private Wire.Server server;

    @Before
    public void setUp() throws Exception {
        Wire.freshStorage();
        GameState.resetAll();
        Wire.loadTables();
        Player.myChar().bag = new ItemSlot[10];
        Player.myChar().id = 7;
        server = new Wire.Server();
        server.connectClient();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Type 0 is Potion and type 1 is Sword in the loaded item table; count keeps its default until
     * a test sets it.
     */
    private static ItemSlot slot(int type, int index) {
        ItemSlot s = new ItemSlot();
        s.template = ItemCatalog.typeOf((short) type);
        s.index = index;
        return s;
    }

    /**
     * Only one of the versions 1, 2, 1, 1 differs from the loaded 1, so the client asks only for
     * the -121 body that mapTable builds. The fields nulled first can be refilled only by loading
     * the stored tables.
     */
    @Test
    public void matchingVersionsLoadStoredTablesAndOnlyChangedOneIsRequested() throws Exception {
        CharTable.infos = null;
        GameState.longValues = null;
        Wire.handle(-28, (byte) -123, (byte) 1, (byte) 2, (byte) 1, (byte) 1);
        assertArrayEquals(new byte[] { -121 }, server.next(-28, 2000));
        // 300 is the second exp value in dataTable, so the data table came back from storage
        // without a request.
        assertEquals(300L, GameState.longValues[1]);
        Wire.handle(-28, (byte) -121, Wire.mapTable(2));
        assertArrayEquals(new byte[] { -123 }, server.next(-28, 2000));
        assertEquals("Slime", CharTable.infos[0].name);
    }

    /**
     * One stored byte cannot be read as a skill table, so the client asks for -120 even though the
     * versions match, and marks its skill version -1 until the body comes.
     */
    @Test
    public void storedTableThatFailsToLoadIsRequestedAgain() throws Exception {
        RecordStorage.store("skill", new byte[] { 1 });
        Wire.handle(-28, (byte) -123, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
        assertArrayEquals(new byte[] { -120 }, server.next(-28, 2000));
        assertEquals(-1, GameState.clientSkillVersion);
        Wire.handle(-28, (byte) -120, Wire.skillTable(1));
        assertArrayEquals(new byte[] { -123 }, server.next(-28, 2000));
    }

    /**
     * The entry makes the client ask for -109 with 5 and add no characters yet; the tile reply
     * then applies the kept header, giving tile 2 = 200, x = 120, one character and one drop. The
     * same entry handled again neither restarts loading nor adds a character.
     */
    @Test
    public void mapHeaderIsKeptUntilTilesArrive() throws Exception {
        Wire.handle(-18, JobsWorldTest.mapEntry());
        assertArrayEquals(new byte[] { -109, 5 }, server.next(-28, 2000));
        assertTrue(Game.loadingMap);
        assertEquals(0, GameState.chars.size());
        Wire.handle(-28, (byte) -109, (byte) 2, (byte) 2, new byte[] { 0, 0, (byte) 200, 1 });
        assertEquals(200, MapData.tiles[2]);
        assertEquals(120, Player.myChar().x);
        assertEquals(1, GameState.chars.size());
        assertEquals(1, GameState.drops.size());
        assertFalse(Game.loadingMap);
        Wire.handle(-18, JobsWorldTest.mapEntry());
        assertFalse(Game.loadingMap);
        assertEquals(1, GameState.chars.size());
    }

    @Test
    public void countOf9IsOptional() {
        Player.myChar().bag[2] = slot(0, 2);
        Player.myChar().bag[2].count = 3;
        GameState.hpPotionCount = 3;
        Wire.handle(9, (byte) 2, (short) 4);
        Wire.handle(9, (byte) 2);
        assertEquals(8, Player.myChar().bag[2].count);
        assertEquals(8, GameState.hpPotionCount);
    }

    /**
     * Four shorts set mp from the third; two shorts set hp from the first, keep mp at 20 and show
     * the second as a negative number.
     */
    @Test
    public void mpAndExtraOf62AreOptional() {
        Player.myChar().mp = 1;
        Wire.handle(62, 7, (short) 90, (short) 30, (short) 20, (short) 12);
        assertEquals(20, Player.myChar().mp);
        assertTrue(Wire.shows("-42"));
        Wire.handle(62, 7, (short) 80, (short) 5);
        assertEquals(80, Player.myChar().hp);
        assertEquals(20, Player.myChar().mp);
        assertTrue(Wire.shows("-5"));
    }

    /**
     * Without the trailing exp, x still moves to 3, exp stays 150 and the countdown is cleared.
     */
    @Test
    public void expOfMinus11IsOptional() {
        Player.myChar().countdown = 9;
        Wire.handle(-11, (byte) 0, (short) 1, (short) 2, 150L);
        assertEquals(1, Player.myChar().level);
        Wire.handle(-11, (byte) 0, (short) 3, (short) 4);
        assertEquals(3, Player.myChar().x);
        assertEquals(150L, Player.myChar().exp);
        assertEquals(0, Player.myChar().countdown);
    }

    @Test
    public void tablesIndexedByAByte() {
        Wire.handle(-28, (byte) -120, Wire.bytes((byte) 1, (byte) 2, "Fire", "Ice", (byte) 1, "Mage", (byte) 1,
                (byte) 0, "Bolt", (byte) 1, (byte) 0, (short) 0, "Hits", (byte) 1,
                (short) 40, (byte) 1, (byte) 1, (short) 5, 1000, (short) 60, (short) 30, (byte) 1, (byte) 1, (short) 9, (byte) 1));
        assertEquals("Ice", ItemFactory.get((short) 40).targets[0].skillName.name);
        Wire.handle(3, 12, "", false, (byte) 0, (byte) 3, (byte) 0, (short) 0, "Ann", (short) 50, (short) 60,
                (byte) 0, (short) -1, (short) -1, (short) -1, (byte) -1, (short) 10, (short) 20, (short) 10, (short) 20, (byte) 0);
        assertNull(GameState.findPlayer(12));
        // (byte) 200 goes out as -56, so only an unsigned read of the index reaches chest[200].
        Player.myChar().chest = new ItemSlot[256];
        Player.myChar().chest[200] = slot(0, 200);
        Wire.handle(42, (byte) 4, (byte) 200, 5L, 6);
        assertEquals(6, Player.myChar().chest[200].count);
    }

    /**
     * Bag slot 3 is empty, so the update falls back to the picked item and leaves the selected one
     * at 0.
     */
    @Test
    public void itemUpdateFallsBackFromAnEmptyBagSlot() {
        GameState.selectedItem = slot(0, 3);
        GameState.pickedItem = slot(0, 3);
        Wire.handle(42, (byte) 3, (byte) 3, 5L, 6);
        assertEquals(6, GameState.pickedItem.count);
        assertEquals(0, GameState.selectedItem.count);
        // With bag slot 4 also empty, pendingItems wins over offeredItems and its null entry is
        // skipped.
        GameState.pendingItems = new ItemSlot[] { null, slot(0, 4) };
        GameState.offeredItems = new ItemSlot[] { slot(0, 4) };
        Wire.handle(42, (byte) 3, (byte) 4, 5L, 7);
        assertEquals(7, GameState.pendingItems[1].count);
        assertEquals(0, GameState.offeredItems[0].count);
        // Once bag slot 4 holds a Sword, the longer form lands there, giving statBonus 3 and one
        // entry, while pendingItems keeps 7.
        Player.myChar().bag[4] = slot(1, 4);
        Wire.handle(42, (byte) 3, (byte) 4, 8L, 1, 2, 3, (byte) 2, (byte) 1, (short) 10);
        assertEquals(3, Player.myChar().bag[4].statBonus);
        assertEquals(1, Player.myChar().bag[4].entries.size());
        assertEquals(7, GameState.pendingItems[1].count);
    }
}
