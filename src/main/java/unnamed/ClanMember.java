/*
 * Describes either a party member or a candidate; each of the two constructors fills a different
 * set of fields. It also keeps a link to the member's Player while that character is on the map.
 * The static methods walk GameState.members. remove clears the link for an id that left the map.
 * refresh sets every link again, using the player's own character when the id matches it and a map
 * lookup otherwise.
 */
package unnamed;

/** A party member (GameState.members) or a candidate, linked to its Player while that one is on the map. */
public class ClanMember {
    public int playerId;
    public int level;
    public String name;
    public boolean ready;
    public byte kind;
    public byte rank;
    /** The member's character on the map, or null. */
    public Player player;

    /** A party member: id, level, name and the ready flag of the roster. */
    public ClanMember(int playerId, byte level, String name, boolean ready) {
        this.playerId = playerId;
        // The level byte widens to int with its sign, so a level byte above 127 arrives as a
        // negative level.
        this.level = level;
        this.name = name;
        this.ready = ready;
    }

    /** A candidate: kind, level, name, rank. */
    public ClanMember(byte kind, int level, String name, byte rank) {
        this.kind = kind;
        this.level = level;
        this.name = name;
        this.rank = rank;
    }

    /** Unlinks the members whose character left the map. */
    public static void remove(int playerId) {
        // Every match is unlinked, not only the first, so duplicate ids in the roster are all
        // cleared.
        for (int i = 0; i < GameState.members.size(); i++) {
            ClanMember member = (ClanMember) GameState.members.elementAt(i);
            if (member.playerId == playerId) {
                member.player = null;
            }
        }
    }

    /** Links every member to its character on the map, or to null when it is not there. */
    public static void refresh() {
        for (int i = 0; i < GameState.members.size(); i++) {
            ClanMember member = (ClanMember) GameState.members.elementAt(i);
            // The player's own character is matched by id first. Every other member gets whatever
            // GameState.findPlayer returns, stored as it is.
            member.player = member.playerId == Player.myChar().id ? Player.myChar()
                    : GameState.findPlayer(member.playerId);
        }
    }
}
