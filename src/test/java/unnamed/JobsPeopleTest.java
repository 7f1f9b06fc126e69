/*
 * Tests social and effect handling by feeding messages through Wire.handle and checking what the
 * screen shows and what state changed. Each test starts from setUpPeople, which resets storage,
 * game state and tables and puts the local player (id 1) and Bob (id 7) in place, so no test
 * depends on another having run first. Tests that need a reply from the client connect a local
 * Wire.Server and wait for a ping text to show, so the socket is known to be read; tearDown closes
 * that server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Fights, chat, party, trade, npc menus, effects, text messages and images, each through the handler as the socket hands it a message. */
public class JobsPeopleTest {
    private Wire.Server server;
    Player bob;

    /** Fresh host and state; the local player (id 1) and Bob (id 7) on the map. */
    static Player setUpPeople() throws Exception {
        Wire.freshStorage();
        GameState.resetAll();
        Wire.loadTables();
        GameState.screen().closeMenu();
        // Cleared so the checks below see only what this test's messages produce.
        GameState.screen().notices.removeAllElements();
        ChatPanel.clear();
        Player me = Player.myChar();
        me.id = 1;
        me.name = "Me";
        // The local player is a shared static, so links left over from an earlier test are reset
        // by hand.
        me.linkId = me.inviteId = -9999;
        me.partner = null;
        me.selected = null;
        Player bob = new Player();
        bob.id = 7;
        bob.name = "Bob";
        // Added to GameState.players so handlers that look up id 7 find Bob.
        GameState.players.addElement(bob);
        return bob;
    }

    @Before
    public void setUp() throws Exception {
        bob = setUpPeople();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /** Connects a local server and waits until the client reads its messages. */
    Wire.Server connect() throws Exception {
        server = new Wire.Server();
        server.connectClient();
        server.send(-26, "ping");
        // Polls up to 300 times at 10 ms, about 3 seconds, for the ping text to appear.
        for (int i = 0; i < 300 && !Wire.shows("ping"); i++) {
            Thread.sleep(10);
        }
        assertTrue(Wire.shows("ping"));
        return server;
    }

    @Test
    public void fightsAndDuels() {
        // Message 65 with Bob's id must show his duel request with a Yes option; message 66 with 7
        // and 1 must then link both players to each other and set the screen's link to 7.
        Wire.handle(65, 7);
        assertTrue(Wire.shows("Bob " + Protocol.duelRequestText));
        assertTrue(Wire.shows(Protocol.yesLabel));
        Wire.handle(66, 7, 1);
        assertEquals(7, Player.myChar().linkId);
        assertSame(bob, Player.myChar().partner);
        assertEquals(1, bob.linkId);
        assertEquals(7, GameState.screen().link);
    }

    @Test
    public void chatAndNotices() {
        // The chat line must show both plainly and tagged with the Say channel name.
        Wire.handle(-23, 7, "hello all");
        assertTrue(Wire.shows("Bob: hello all"));
        assertTrue(Wire.shows(Protocol.sayChannel[0] + " Bob: hello all"));
        Wire.handle(-24, "Server restarts soon");
        assertTrue(Wire.shows("Server restarts soon"));
    }

    @Test
    public void partyClanAndFriends() {
        // Clans are cleared so the joined clan is found at index 0.
        GameState.clans.removeAllElements();
        GameState.screen().setTab(0);
        Wire.handle(84, "Dragons", (byte) 0);
        assertTrue(Wire.shows(Protocol.memberPrefix + " Dragons " + Protocol.memberSuffix));
        assertEquals("Dragons", ((Clan) GameState.clans.elementAt(0)).name);
        assertTrue(Wire.shows("Clans"));
    }

    @Test
    public void tradeRequestAcceptedOnScreen() throws Exception {
        connect();
        Wire.handle(43, 7);
        assertTrue(Wire.shows("Bob " + Protocol.tradeRequestText));
        GameState.screen().pick();
        // Accepting must send message 101 within 3 seconds, carrying exactly two ints, 88810 and
        // then Bob's id 7, and must close the dialog.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(server.next(101, 3000)));
        assertEquals(88810, in.readInt());
        assertEquals(7, in.readInt());
        assertEquals(0, in.available());
        assertTrue(GameState.screen().dialogItems == null);
    }

    @Test
    public void eachTradeSummaryTellsOfItsOwnTrade() throws Exception {
        connect();
        // Two rounds, with bonus 50 and then 20 (the next step, -10, ends the loop); the last
        // notice must name 20, so a summary must not repeat the first trade's value.
        for (int bonus = 50; bonus >= 20; bonus -= 30) {
            Wire.handle(43, 7);
            GameState.screen().pick();
            Wire.handle(45, bonus, (byte) 0);
            Wire.handle(58, 100);
        }
        assertEquals(Protocol.receivedLabel + " , 20 " + Protocol.pointsUnit, GameState.screen().notices.lastElement());
    }

    @Test
    public void npcMenuShowsTextAndOptions() {
        // Two options, each a label followed by a short; the text and both labels must show.
        Wire.handle(34, "What do you need?", (byte) 2, "Buy", (short) 5, "Sell", (short) 6);
        assertTrue(Wire.shows("Buy"));
        assertTrue(Wire.shows("Sell"));
        assertTrue(Wire.shows("What do you need?"));
    }

    @Test
    public void messageWithoutOptionsDoesNotTakeTheNextMenu() {
        // A message without options must not stay up when the next menu arrives; the new menu
        // marks its first option with "> ".
        Wire.handle(-28, (byte) -80, "Closing soon", false);
        assertTrue(Wire.shows("Closing soon"));
        Wire.handle(63, "Stay", "Go");
        assertTrue(!Wire.shows("Closing soon"));
        assertTrue(Wire.shows("> Stay"));
    }

    @Test
    public void focusedNpcMenuListsServerEntriesThenItsOptions() {
        // Before any npc is focused, message 40 must open no menu; after npc 1 is focused the menu
        // must name the npc, show the server entry Shop as selected and then the npc's own Talk
        // option.
        GameState.mapNpcs.addElement(new MapTable(0, (byte) 0, (short) 10, (short) 20, (byte) 1));
        Wire.handle(40, "Shop");
        assertTrue(GameState.screen().dialogItems == null);
        GameState.screen().focusNpc(1);
        Wire.handle(40, "Shop");
        assertTrue(Wire.shows("npc Elder"));
        assertTrue(Wire.shows("> Shop"));
        assertTrue(Wire.shows("  Talk"));
    }

    @Test
    public void effectAddedToOwnCharacter() {
        Player.clearAll();
        // A duration of 5000 ms must be kept as 5 seconds, and the value 15 must go into
        // effectBonus.
        Wire.handle(-30, (byte) -101, (byte) 1, 0, 5000, (short) 15);
        assertEquals(1, Player.myChar().effects.size());
        SpriteTable effect = (SpriteTable) Player.myChar().effects.elementAt(0);
        assertEquals(5, effect.duration);
        assertEquals(15, Player.myChar().effectBonus);
    }

    @Test
    public void purchaseByTextMessage() {
        // Session sends through GameMidlet.instance, so a MIDlet is created before the purchase.
        new GameMidlet();
        Wire.handle(-29, (byte) -124, "5566", "Buy 100 gold?");
        assertTrue(Wire.shows("Buy 100 gold?"));
        assertTrue(Wire.shows(Protocol.sendLabel));
        GameState.screen().pick();
        // Wire.requests holds the URLs handed to the platform, in order; the body appears
        // unencoded.
        assertEquals("sms://5566?body=Buy 100 gold?", Wire.requests.elementAt(0));
        Wire.handle(54, "5566", "GOLD 100", "Sent", "Not sent");
        assertEquals("sms://5566?body=GOLD 100", Wire.requests.elementAt(1));
        assertTrue(Wire.shows("Sent"));
    }

    @Test
    public void cachedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 PNG made with ImageIO is sent with key 42 and its length; the cache must hold it
        // under the string "42" with width 3.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        Wire.handle(-28, (byte) -115, 42, png.size(), png.toByteArray());
        Image image = (Image) ImageCache.images.get("42");
        assertNotNull(image);
        assertEquals(3, image.getWidth());
    }
}
