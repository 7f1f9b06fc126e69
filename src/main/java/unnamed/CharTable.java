/*
 * Keeps the state of one mob on the current map, built from values in the order they arrive,
 * together with the static template table that its infoIndex selects. The constructor records the
 * position twice: once as the current position and once as the spawn point. follow and approach
 * both set a heading direction from a comparison of x values, and followed tells which of the two
 * the mob is doing. approach clears followed, and reset clears both followed and target, so a dead
 * mob neither chases nor attacks.
 */
package unnamed;

/** A mob on the current map (also a player's pet); its template is infos[infoIndex]. */
public class CharTable {
    /**
     * Shared by all mobs, so changing an entry changes the template of every mob that uses that
     * index.
     */
    public static CharInfo[] infos;

    public int index;
    public boolean hostile;
    public boolean blocked;
    public boolean lit;
    public boolean frozen;
    public boolean rooted;
    public boolean ridden;
    public boolean flagged;
    public boolean removed;
    public int infoIndex;
    public int hitX;
    public int hitY;
    public int hp;
    public int maxHp;
    public int x;
    public int y;
    public int spawnX;
    public int spawnY;
    public int state;
    /** Texts over the mob are drawn this far above its position. */
    public int height = 30;
    public int targetX;
    public int targetY;
    public int direction;
    public CharTable target;
    public Player followed;

    /** Arguments in wire order; x and y are also the spawn point that a respawn (-5) returns to. */
    public CharTable(byte index, boolean hostile, boolean blocked, boolean lit, boolean frozen, boolean rooted, byte infoIndex, int hitX, int hp, byte hitY, int maxHp, int x, int y, byte state, byte b15) {
        this.index = index;
        this.hostile = hostile;
        this.blocked = blocked;
        this.lit = lit;
        this.frozen = frozen;
        this.rooted = rooted;
        this.infoIndex = infoIndex;
        this.hitX = hitX;
        this.hp = hp;
        this.hitY = hitY;
        this.maxHp = maxHp;
        // The chained assignment gives x and spawnX the same argument, so a newly built mob stands
        // at its spawn point.
        this.x = spawnX = x;
        this.y = spawnY = y;
        this.state = state;
    }

    /** Chases p, heading for (targetX, targetY), which the caller sets first. */
    public void follow(Player p) {
        followed = p;
        // direction is -1 when p is left of the mob and 1 otherwise, which includes p.x == x. For
        // example, p.x 40 and x 50 gives -1.
        direction = p.x < x ? -1 : 1;
    }

    /** Walks to the map object o. */
    public void approach(MapObject o) {
        // Clearing followed marks that the mob walks to a fixed point instead of chasing a player.
        followed = null;
        targetX = o.x;
        targetY = o.y;
        // Uses the same rule as follow: o.x 60 and x 50 gives 1, and equal x also gives 1.
        direction = o.x < x ? -1 : 1;
    }

    /** The mob dies: state 0, no hp, nothing to chase or attack. */
    public void reset() {
        state = 0;
        hp = 0;
        followed = null;
        target = null;
    }

    /** The mob that this pet attacks. */
    public void setTarget(CharTable m) {
        target = m;
    }
}
