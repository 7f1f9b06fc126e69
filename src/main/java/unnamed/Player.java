/*
 * Holds the state of one character on the map and, in its statics, the flags of the local player,
 * whose single instance myChar() creates on first use. Handlers pass a packet whose stream already
 * stands at the right block to readBase, readSkills, readBuffs or readPassives; the three list
 * readers empty their list first, so each message replaces the old contents. Equipment moves go
 * through applyItem, which swaps slots and then rebuilds the shown weapon, body and leg parts
 * through refreshEquips. Position changes go through setPos, which also ends any walk by setting
 * the target to the same point.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/** A character on the map: the local player (myChar()), another player, or an npc (MapTable). */
public class Player {
    /**
     * Set only by myChar(); the same instance is returned for the rest of the run.
     */
    private static Player myChar;

    /** The clan record of the local player; null outside a clan. */
    public static PlayerInfo playerInfo;
    public static short latencyMs;
    public static short serverTick;
    /** The local player is blinded (effect kind 3). */
    public static boolean blinded;
    public static boolean ready;
    public static boolean busy;
    public static boolean paused;
    public static boolean frozen;
    public static boolean moved;

    // identity, appearance, clan
    public int id;
    public String name;
    public byte gender;
    public SkillGroup charClass;
    public byte level;
    public byte rank;
    public Object rankCache;
    public short headId;
    public short weaponId;
    public short bodyId;
    public short legId;
    public String clanName;
    public byte clanRole;
    public int clanId;
    public int clanRank;
    public byte titleId;
    public byte faction;
    public short classId;
    public byte pkState;
    public byte stance;
    public byte pose;
    public CharTable pet;
    public boolean hidden;
    /** Texts over the character are drawn this far above its position. */
    public int height = 30;
    public int layer;

    // position and movement
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    /** A position applied on resume (-10); (0, 0) means none. */
    public int pendingX;
    public int pendingY;
    public int bindX;
    public int bindY;
    public short[] path;
    public int facing = 1;
    public long lastUpdate;
    public int moveState;
    public int state;
    public int mode;
    /** The sprite of the running skill or attack animation and its variant. */
    public Object sprite;
    public int spriteVariant;
    public boolean acting;

    // vitals and stats
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int power;
    public int moveX;
    public short attack;
    public short defense;
    public short[] stats = new short[4];
    public short statPoints;
    public short skillPoints;
    public byte strength;
    public short attrA, attrB, attrC, attrD, attrE, attrF, attrG, attrH, attrI;
    public int statA, statB;
    public short statG, statH, statI, statJ, statK, statL, statM, statN, statO, statP, statQ;
    public byte statR, statS, statT, statU, statV;

    // progress and money
    public long exp;
    public long expDown;
    public long expMax;
    public int points;
    public int gold;
    public int coins;
    public int storedMoney;
    public int kills;
    public int countdown;
    public int countdownMax;
    public QuestState quest;
    public Vector tasks = new Vector();
    public Vector actions = new Vector();

    // containers, skills, effects
    public ItemSlot[] bag;
    public ItemSlot[] chest;
    public ItemSlot[] equips;
    /** Active effects (SpriteTable) and permanent ones read by readPassives. */
    public Vector effects = new Vector();
    public Vector passives = new Vector();
    public int effectBonus;
    public boolean immobile;
    public boolean bound;
    /** All learned skills (InventoryItem) and those of kind 1-4 that can be used. */
    public Vector learnedSkills = new Vector();
    public Vector usableSkills = new Vector();
    public InventoryItem selectedSkill;
    /** The skill hotkey slots. */
    public SkillSlot[] skills = new SkillSlot[10];

    // focus and combat links
    public MapTable selected;
    public CharTable target;
    public CharTable[] units;
    public Player[] allies;
    public Player partner;
    public ItemDrop attackTarget;
    /** Duel link and invitation; -9999 means none. */
    public int linkId = -9999;
    public int inviteId = -9999;

    /**
     * Fills every hotkey slot so callers can use skills[i] without a null check; bag, chest,
     * equips and path stay null until set from outside.
     */
    public Player() {
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new SkillSlot();
        }
    }

    /** The local player, created on first use. */
    public static Player myChar() {
        if (myChar == null) {
            myChar = new Player();
        }
        return myChar;
    }

    /** Ends every effect on the local player. */
    public static void clearAll() {
        Player me = myChar();
        // Only active effects and the flags they set are cleared; passives and skills stay as they
        // are.
        me.effects.removeAllElements();
        me.effectBonus = 0;
        me.hidden = false;
        me.immobile = false;
        me.bound = false;
        blinded = false;
    }

    /** Reads the vitals block, in the order of the own-character info: maxHp, hp, maxMp, mp. */
    public void readBase(Packet packet) throws IOException {
        // Four unsigned shorts, so each value lies in 0 to 65535; the stream must already stand at
        // this block.
        DataInputStream in = packet.stream();
        maxHp = in.readUnsignedShort();
        hp = in.readUnsignedShort();
        maxMp = in.readUnsignedShort();
        mp = in.readUnsignedShort();
    }

    /** Reads the learned skills: a count byte, then the skill ids. */
    public void readSkills(Packet packet) throws IOException {
        DataInputStream in = packet.stream();
        // Both lists are emptied so the message replaces the whole skill list; selectedSkill is
        // not cleared, so an earlier choice survives.
        learnedSkills.removeAllElements();
        usableSkills.removeAllElements();
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            InventoryItem skill = ItemFactory.get(in.readShort());
            // The first skill read becomes the selection only when nothing is selected yet.
            if (selectedSkill == null) {
                selectedSkill = skill;
            }
            learnedSkills.addElement(skill);
            byte kind = skill.info.kind;
            // Usable means kind 1 to 4 and either no level requirement or a level above 0; for
            // example kind 2 with levelRequired 3 becomes usable only once skill.level is at least
            // 1.
            if ((kind == 1 || kind == 2 || kind == 3 || kind == 4)
                    && (skill.info.levelRequired == 0 || skill.info.levelRequired > 0 && skill.level > 0)) {
                usableSkills.addElement(skill);
            }
        }
    }

    /** Reads the active effects: a count byte, then (type byte, elapsed int, duration int, value short) each. */
    public void readBuffs(Packet packet) throws IOException {
        DataInputStream in = packet.stream();
        // Totals derived from effects are reset so they reflect only this message.
        effects.removeAllElements();
        effectBonus = 0;
        hidden = false;
        // Current time in whole seconds, the unit of startTime.
        int now = (int) (System.currentTimeMillis() / 1000L);
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so the fields are read in wire order: type,
            // elapsed, duration, value. startTime is now minus elapsed, so elapsed 30 at now 1000
            // gives 970.
            SpriteTable effect = new SpriteTable(in.readByte(), now - in.readInt(), in.readInt(), in.readShort());
            effects.addElement(effect);
            // Values of type 7 effects add up, so two of 15 and 10 give an effectBonus of 25; type
            // 11 or 12 sets hidden.
            if (effect.template.type == 7) {
                effectBonus += effect.value;
            } else if (effect.template.type == 11 || effect.template.type == 12) {
                hidden = true;
            }
        }
    }

    /** Reads the permanent effects: a count byte, then (type byte, value short) each. */
    public void readPassives(Packet packet) throws IOException {
        DataInputStream in = packet.stream();
        passives.removeAllElements();
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            // Passives have no start or length, so both are passed as 0.
            passives.addElement(new SpriteTable(in.readByte(), 0, 0, in.readShort()));
        }
    }

    /**
     * Moves an item between the bag and the body: equip takes bag slot `from` to body slot `to`,
     * unequip takes body slot `from` to bag slot `to`; what was there goes the other way.
     */
    public void applyItem(Packet packet, boolean equip) throws IOException {
        DataInputStream in = packet.stream();
        int from = in.readUnsignedByte();
        int to = in.readUnsignedByte();
        // With equip true, from 4 and to 1, bag[4] goes to equips[1] and whatever was in equips[1]
        // goes to bag[4]; an empty slot simply moves as null.
        ItemSlot[] source = equip ? bag : equips;
        ItemSlot[] dest = equip ? equips : bag;
        ItemSlot item = source[from];
        source[from] = dest[to];
        dest[to] = item;
        // Moved items get their new index and a location of 3 in the bag or 5 on the body,
        // whichever way they went.
        place(source, from, equip ? 3 : 5);
        place(dest, to, equip ? 5 : 3);
        // Body slots may have changed, so the shown parts are rebuilt.
        refreshEquips();
    }

    private static void place(ItemSlot[] slots, int index, int location) {
        // An empty slot has nothing to update.
        if (slots[index] != null) {
            slots[index].index = index;
            slots[index].location = (byte) location;
        }
    }

    /** Empties the bag slot of the item just used. */
    public void clearSlot(int slot) {
        ItemSlot item = bag[slot];
        // Potion totals are kept in GameState, so the item's whole count comes off before the slot
        // empties; 5 potions of category 16 lower hpPotionCount by 5. bag must not be null.
        if (item != null && item.template.category == 16) {
            GameState.hpPotionCount -= item.count;
        } else if (item != null && item.template.category == 17) {
            GameState.mpPotionCount -= item.count;
        }
        bag[slot] = null;
    }

    /** Installs the default weapon part (equip slot 1). */
    public void resetWeapon() {
        weaponId = 0;
    }

    /** Installs the default body part (equip slot 2). */
    public void resetBody() {
        bodyId = 0;
    }

    /** Installs the default leg part (equip slot 6). */
    public void resetLeg() {
        legId = 0;
    }

    /** Falls back to the default parts before the body slots are filled. */
    public void resetEquips() {
        resetWeapon();
        resetBody();
        resetLeg();
    }

    /** Takes the weapon, body and leg parts from the body slots 1, 2 and 6 again. */
    public void refreshEquips() {
        // Starting from the defaults lets a slot emptied since the last call fall back to part 0;
        // equips must not be null.
        resetEquips();
        if (equips[1] != null) {
            weaponId = equips[1].template.partId;
        }
        if (equips[2] != null) {
            bodyId = equips[2].template.partId;
        }
        if (equips[6] != null) {
            legId = equips[6].template.partId;
        }
    }

    /** Places the character at (x, y), where its walk also ends. */
    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
        // Setting the target to the same point ends any walk in progress.
        targetX = x;
        targetY = y;
    }

    /** Moves the character by (dx, dy). */
    public void shiftPos(int dx, int dy) {
        // Going through setPos means a shift also resets the walk target.
        setPos(x + dx, y + dy);
    }

    /** Starts the skill or attack animation sprite in the given variant. */
    public void setSprite(Object sprite, int variant) {
        this.sprite = sprite;
        spriteVariant = variant;
    }

    /** After a relocation: stops the animation and the walk at the current position. */
    public void refresh() {
        // The animation and path are cleared before setPos pins the target to the current point.
        sprite = null;
        path = null;
        setPos(x, y);
    }

    /** Shows the new kill count. */
    public void sync() {
        Game.refresh();
    }

    /** Plays notification effect n (21 updated, 61 completed) on the character. */
    public void showEffect(int n) {
        Effects.play(n, this, 1);
    }

    public void startAction() {
        acting = true;
    }

    public void stopAction() {
        acting = false;
    }
}
