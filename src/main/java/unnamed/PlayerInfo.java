/*
 * A plain holder for the clan record. Handlers fill its public fields directly, and only the name
 * has a setter, which assigns it unchanged.
 */
package unnamed;

/** The clan record of the local player: names, level, counters, motto and notice. */
public class PlayerInfo {
    public String name;
    public String title;
    public String owner;
    public short level;
    public byte rank;
    public byte type;
    public int exp;
    public int maxExp;
    public int hp;
    public int gold;
    public int members;
    public String motto;
    public String notice;
    public int points;

    public void setName(String name) {
        this.name = name;
    }
}
