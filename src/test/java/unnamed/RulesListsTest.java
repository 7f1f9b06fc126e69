/*
 * Checks handlers that read repeated entries until the payload runs out, and the duel end message
 * 67 as the winner, the loser and a bystander see it. Bob comes from JobsPeopleTest.setUpPeople
 * and our player from myChar. In the duel messages our id is 1 and Bob's is 7, as the duel between
 * Bob and Ann (id 8) shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/** Lists read until the message ends (63, 82, -30/-85) and the duel result of 67 seen from either side. */
public class RulesListsTest {
    Player me;
    Player bob;

    /**
     * Move states start at 0 and screen links at -1, so any value a handler writes shows up.
     */
    @Before
    public void setUp() throws Exception {
        bob = JobsPeopleTest.setUpPeople();
        me = Player.myChar();
        me.moveState = bob.moveState = 0;
        GameState.screen().link = GameState.screen().prevLink = -1;
    }

    @Test
    public void npcList63ReadsToTheEndAndStops() {
        // A chat line added first must still be on screen after the list opens.
        ChatPanel.chat().addLine("Say", "Ann", "keep me");
        Wire.handle(63, "Ask", "Leave");
        Vector items = GameState.screen().dialogItems;
        assertEquals(2, items.size());
        assertEquals("Leave", ((MenuItem) items.elementAt(1)).label);
        assertEquals(88817, ((MenuItem) items.elementAt(1)).actionId);
        assertTrue(Wire.shows("Ann: keep me"));
    }

    @Test
    public void partyList82KeepsAtMostSix() {
        // One flag, then seven triples of int id, byte and name: 1 + 7 × 3 = 22 fields.
        Object[] f = new Object[1 + 7 * 3];
        f[0] = Boolean.TRUE;
        for (int i = 0; i < 7; i++) {
            f[1 + i * 3] = 10 + i;
            f[2 + i * 3] = (byte) 5;
            f[3 + i * 3] = "M" + i;
        }
        Wire.handle(82, f);
        // Only six members are kept, so M6 is neither stored nor shown; the leading true marks the
        // kept members ready.
        assertEquals(6, GameState.members.size());
        assertTrue(((ClanMember) GameState.members.elementAt(5)).ready);
        assertTrue(Wire.shows("M5"));
        assertTrue(!Wire.shows("M6"));
    }

    @Test
    public void partyList82ShortListReplacesRoster() {
        Wire.handle(82, true, 10, (byte) 5, "Old1", 11, (byte) 5, "Old2");
        Wire.handle(82, false, 12, (byte) 9, "New", 13);
        assertEquals(1, GameState.members.size());
        ClanMember m = (ClanMember) GameState.members.elementAt(0);
        assertEquals("New", m.name);
        assertEquals(12, m.playerId);
        assertTrue(!m.ready);
        assertTrue(Wire.shows("Party"));
        assertTrue(!Wire.shows("Old1"));
    }

    @Test
    public void clanList85ReadsToTheEndThenSavedClans() {
        GameState.savedClans.removeAllElements();
        GameState.savedClans.addElement(new Clan("Saved", (byte) 4));
        GameState.clans.addElement(new Clan("Stale", (byte) 0));
        Wire.handle(-30, (byte) -85, "Alpha", (byte) 1, "Beta", (byte) 2);
        assertEquals(3, GameState.clans.size());
        assertEquals("Beta", ((Clan) GameState.clans.elementAt(1)).name);
        assertEquals(2, ((Clan) GameState.clans.elementAt(1)).rank);
        assertEquals("Saved", ((Clan) GameState.clans.elementAt(2)).name);
        assertTrue(Wire.shows("Alpha"));
        assertTrue(!Wire.shows("Stale"));
    }

    /**
     * This is the end state shared by every duel between us and Bob: both links are -9999 and
     * there is no partner.
     */
    private void assertDuelOver() {
        assertEquals(-9999, me.linkId);
        assertEquals(-9999, bob.linkId);
        assertNull(me.partner);
    }

    /**
     * 66 opens the duel between ids 1 and 7. 67 names the winner first; the winner takes the short
     * as hp and gets moveState 29, and the loser gets 89.
     */
    @Test
    public void duelWonSeenFromFirstSide() {
        Wire.handle(66, 1, 7);
        Wire.handle(67, 1, 7, (short) 90);
        assertEquals(90, me.hp);
        assertEquals(29, me.moveState);
        assertEquals(89, bob.moveState);
        assertTrue(Wire.shows(Protocol.format(Protocol.winFormat, "Bob")));
        assertEquals(-1, GameState.screen().link);
        assertDuelOver();
    }

    /**
     * A screen link of 3 set before the duel survives it, while prevLink stays -1.
     */
    @Test
    public void duelLostSeenFromSecondSide() {
        GameState.screen().link = 3;
        Wire.handle(66, 7, 1);
        Wire.handle(67, 7, 1, (short) 40);
        assertEquals(40, bob.hp);
        assertEquals(29, bob.moveState);
        assertEquals(89, me.moveState);
        assertTrue(Wire.shows(Protocol.format(Protocol.lossFormat, "Bob")));
        assertEquals(3, GameState.screen().link);
        assertEquals(-1, GameState.screen().prevLink);
        assertDuelOver();
    }

    /**
     * Without the trailing short, both sides get moveState 59 and the draw text.
     */
    @Test
    public void duelDrawWithoutValue() {
        Wire.handle(66, 7, 1);
        Wire.handle(67, 7, 1);
        assertEquals(59, me.moveState);
        assertEquals(59, bob.moveState);
        assertTrue(Wire.shows(Protocol.format(Protocol.drawFormat, "Bob")));
        assertDuelOver();
    }

    /**
     * Our moveState stays 0 because neither id is ours.
     */
    @Test
    public void duelBetweenOthersLeavesUsOut() {
        Player ann = new Player();
        ann.id = 8;
        ann.name = "Ann";
        GameState.players.addElement(ann);
        Wire.handle(66, 7, 8);
        Wire.handle(67, 8, 7, (short) 70);
        assertEquals(70, ann.hp);
        assertEquals(29, ann.moveState);
        assertEquals(89, bob.moveState);
        assertEquals(-9999, ann.linkId);
        assertEquals(-9999, bob.linkId);
        assertEquals(0, me.moveState);
    }
}
