/*
 * Tests world handling (connecting, game data versions, map entry, the own character, other
 * players, bag items, drops and mob hits) by feeding messages through Wire.handle and checking
 * screen text and state. setUp resets storage, state and tables and gives the local player a
 * ten-slot bag, since the item handlers write into it. Tests that need a socket start a
 * Wire.Server, which tearDown closes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Start, game data, maps, own character, other players, items, drops and mobs, each through the handler as the socket hands it a message. */
public class JobsWorldTest {
    private Wire.Server server;

    @Before
    public void setUp() {
        Wire.freshStorage();
        GameState.resetAll();
        Wire.loadTables();
        Player.myChar().bag = new ItemSlot[10];
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void startAndConnect() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the client's printed log and is put back in finally,
        // even when an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            server = new Wire.Server(8884);
            Network.listener = CharacterReader.getInstance();
            Protocol.serverHost = "127.0.0.1";
            CharacterReader.getInstance().connect();
            server.accept();
            server.send(-26, "Welcome");
            for (int i = 0; i < 200 && !Wire.shows("Welcome"); i++) {
                Thread.sleep(10);
            }
            assertTrue(Wire.shows("Welcome"));
            assertTrue(printed.toString().contains("Connect ok"));
            CharacterReader.getInstance().disconnect();
            // After disconnect, the server must see the client close the socket within 2 seconds.
            assertTrue(server.closedByClient(2000));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void gameDataUpdatedAndReady() throws Exception {
        server = new Wire.Server();
        server.connectClient();
        // All four client versions are set to 1 so the announced versions of 2 are newer; the
        // client must then request -122 to -119, one after another.
        GameState.clientDataVersion = GameState.clientMapVersion = GameState.clientSkillVersion = GameState.clientItemVersion = 1;
        Wire.handle(-28, (byte) -123, (byte) 2, (byte) 2, (byte) 2, (byte) 2);
        for (int op = -122; op <= -119; op++) {
            assertArrayEquals(new byte[] { (byte) op }, server.next(-28, 2000));
        }
        // Once all four tables have arrived, the client must send -123 again, the stored map
        // version must be 2 and the tables' values must be in place.
        Wire.handle(-28, (byte) -122, Wire.dataTable(2));
        Wire.handle(-28, (byte) -121, Wire.mapTable(2));
        Wire.handle(-28, (byte) -120, Wire.skillTable(2));
        Wire.handle(-28, (byte) -119, Wire.itemTable(2));
        assertArrayEquals(new byte[] { -123 }, server.next(-28, 2000));
        assertEquals(2, RecordStorage.load("mapVersion")[0]);
        assertEquals(300L, GameState.longValues[1]);
        assertEquals("Bat", CharTable.infos[1].name);
        assertEquals("Warrior", GameState.skillGroups[0].name);
        assertEquals("Sword", ItemCatalog.typeOf((short) 1).name);
        assertEquals("s0", GameState.texts[0]);
    }

    /** -18 body up to the save data of a 2x2 map 5 "Town", then one mob, object, npc and drop. */
    static Object[] mapEntry() {
        // The last three values end the drop, and the cut save data test removes them.
        return new Object[] { (byte) 5, (byte) 1, (byte) 2, (byte) 2, "Town", (byte) 0,
                (short) 120, (short) 300, (byte) 0,
                (byte) 1, false, false, false, false, false, (byte) 1, (byte) 0, 40, (byte) 0, 60, (short) 50, (short) 70, (byte) 1, (byte) 0, false,
                (byte) 1, "Well", (short) 10, (short) 20,
                (byte) 1, (byte) 0, (short) 30, (short) 40, (byte) 1,
                (byte) 1, (short) 9, (short) 2, (short) 80, (short) 90 };
    }

    @Test
    public void enterStoredMap() {
        // Tiles for map 5 are stored first as width, height and four tile bytes, so entering the
        // map can take them from storage.
        RecordStorage.store("tiles5", Wire.bytes((byte) 2, (byte) 2, new byte[] { 0, 0, 1, 1 }));
        Wire.handle(-18, mapEntry());
        assertEquals(120, Player.myChar().x);
        assertEquals(300, Player.myChar().y);
        assertTrue(Wire.shows("Town  players 0  mobs 1  npcs 1  drops 1"));
        assertEquals("Well", ((MapObject) GameState.mapObjs.elementAt(0)).name);
        // Point (30, 30) must carry flag value 3 once the map data is built.
        assertEquals(3, MapData.flags(30, 30));
        assertTrue(!Game.loadingMap);
    }

    @Test
    public void cutSaveDataIsReportedAsAFailedMessage() {
        RecordStorage.store("tiles5", Wire.bytes((byte) 2, (byte) 2, new byte[] { 0, 0, 1, 1 }));
        Object[] entry = mapEntry();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With the last three values cut off, reading runs out; the error must be printed, and
            // no exception may reach the test.
            Wire.handle(-18, Arrays.copyOf(entry, entry.length - 3));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("error after SA75x7"));
    }

    @Test
    public void ownCharacterInfo() throws Exception {
        server = new Wire.Server();
        server.connectClient();
        // The asserts below check id 7, the status line built from hp 80 of 100, mp 40 of 50 and
        // exp 150, a potion of count 5 in bag slot 0 that also sets hpPotionCount, weapon part 7
        // and the Warrior class.
        Wire.handle(-30, (byte) -127, 7, "", (byte) 0, (byte) 0, (short) 3, (byte) 1, "Hero", (byte) 0, (byte) 0,
                (short) 100, (short) 80, (short) 50, (short) 40, 150L, 300L, (short) 5, (short) 6, (byte) 0,
                (short) 0, (short) 1, (short) 2, (short) 3, (short) 4, (short) 0, (byte) 0, 11, 22, 33,
                (byte) 2, (short) 0, false, false, (short) 5, (short) -1, (short) 1, (byte) 2, (byte) 0);
        Player me = Player.myChar();
        assertEquals(7, me.id);
        assertTrue(Wire.shows("Hero Lv 1  HP 80/100  MP 40/50  EXP 150  $ 11/22/33"));
        assertEquals(5, me.bag[0].count);
        assertNull(me.bag[1]);
        assertEquals(5, GameState.hpPotionCount);
        assertEquals(7, me.weaponId);
        assertEquals("Warrior", me.charClass.name);
    }

    @Test
    public void otherPlayerAppearsMovesAndLeaves() {
        // Ann (id 12) must be added, moved to (33, 44) by message 1 and removed by message 2.
        Wire.handle(3, 12, "", false, (byte) 0, (byte) 0, (byte) 0, (short) 0, "Ann", (short) 50, (short) 60,
                (byte) 0, (short) -1, (short) -1, (short) -1, (byte) -1, (short) 10, (short) 20, (short) 10, (short) 20, (byte) 0);
        Player ann = GameState.findPlayer(12);
        assertEquals("Ann", ann.name);
        assertTrue(Wire.shows("players 1"));
        Wire.handle(1, 12, (short) 33, (short) 44);
        assertEquals(33, ann.x);
        assertEquals(44, ann.y);
        Wire.handle(2, 12);
        assertNull(GameState.findPlayer(12));
    }

    @Test
    public void bagItemReceived() {
        // Slot 4 receives template 0 with count 3; the bag from setUp provides the slot.
        Wire.handle(8, (byte) 4, (short) 0, false, false, (short) 3);
        assertEquals("Potion", Player.myChar().bag[4].template.name);
        assertEquals(3, Player.myChar().bag[4].count);
        assertTrue(Wire.shows("Received Potion"));
    }

    @Test
    public void dropPickedUpForGold() {
        // Drop 21 is placed and then picked up for 15 gold, so 10 + 15 = 25 and the drop count
        // goes back to 0.
        Wire.handle(6, (short) 21, (short) 2, (short) 5, (short) 6);
        assertTrue(Wire.shows("drops 1"));
        Player.myChar().gold = 10;
        Wire.handle(-14, (short) 21, (short) 15);
        assertEquals(25, Player.myChar().gold);
        assertTrue(Wire.shows("drops 0"));
        assertTrue(Wire.shows("Received 15 gold"));
    }

    @Test
    public void mobHit() {
        // A mob is placed at index 0 of GameState.chars; the hit message for index 0 must set its
        // hp to 35 and show -15.
        CharTable mob = new CharTable((byte) 0, true, false, false, false, false, (byte) 0, 0, 50, (byte) 0, 50, 5, 6, (byte) 1, (byte) 0);
        GameState.chars.addElement(mob);
        Wire.handle(-1, (byte) 0, 35, (short) 15, false);
        assertEquals(35, mob.hp);
        assertTrue(Wire.shows("-15"));
    }
}
