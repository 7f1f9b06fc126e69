/*
 * Holds the client's world state as static fields that the message handlers read and write
 * directly, with lookups by id over the per-map vectors. The one GameScreen is created lazily by
 * screen(), which also points clanPanel and listView at it; every refresh method and floatText go
 * through that accessor. setExp and expForLevel both index longValues, so loadResources must have
 * filled the exp table before either runs. Map changes go through reset or resetAll, which clear
 * the map lists but leave the party, clan and friend lists intact.
 */
package unnamed;

import java.util.Vector;

/** The world state shared by the handlers: per-map lists, loaded tables, item lists and UI flags. */
public class GameState {

    /**
     * Private so that callers go through screen(), which also wires clanPanel and listView when it
     * creates the screen.
     */
    private static GameScreen screen;

    // Per-map lists, emptied by resetAll().
    public static Vector players = new Vector();
    public static Vector chars = new Vector();
    public static Vector mapObjs = new Vector();
    public static Vector mapNpcs = new Vector();
    public static Vector drops = new Vector();

    // Party, clan and friend lists.
    public static Vector members = new Vector();
    public static Vector candidates = new Vector();
    public static Vector clans = new Vector();
    public static Vector savedClans = new Vector();
    public static Vector blockedClans = new Vector();
    public static Vector entries = new Vector();
    public static Vector friends = new Vector();

    public static SkillGroup[] skillGroups;
    /** The player shown by the view-info screen (op 93), or the local player. */
    public static Player viewed;

    /**
     * MapData.load() copies clientMapVersion into MapData.version for each new map.
     */
    public static byte clientDataVersion;
    public static byte clientMapVersion;
    public static byte clientSkillVersion;
    public static byte clientItemVersion;
    public static byte serverDataVersion;
    public static byte serverMapVersion;
    public static byte serverSkillVersion;
    public static byte serverItemVersion;
    public static byte activeMe;

    // Tables loaded by loadResources; longValues is the exp table (total exp at the start of each level).
    public static byte[][] imageBytes;
    public static byte[][] imageMasks;
    public static long[] longValues;
    public static int[] values1;
    public static int[] values2;
    public static int[] values3;
    public static int[] values4;
    public static int[] values5;
    public static int[] values6;
    public static int[] values7;
    public static int[] values8;
    public static int[] values9;
    public static int[] values10;

    // The records loadResources stores, read back by initData/initSkills as raw bytes.
    public static byte[] arrowData;
    public static byte[] effectData;
    public static byte[] imageData;
    public static byte[] partData;
    public static byte[] skillData;

    /** UI strings: the string section of the map data (loadStrings), set by initMaps. */
    public static String[] texts;
    /**
     * The skill animations, by the animation byte of a hit (ops 4, 60, 61). Nothing fills the
     * slots, so they stay empty: a hit sets only the sprite variant.
     */
    public static Object[] sprites = new Object[128];

    /** Bag tallies of the hp (category 16) and mp (category 17) potions. */
    public static int hpPotionCount;
    public static int mpPotionCount;

    // Shop and other containers, by container code.
    public static ItemSlot[] slotsType2;
    public static ItemSlot[] slotsType6;
    public static ItemSlot[] slotsType7;
    public static ItemSlot[] slotsType8;
    public static ItemSlot[] slotsType9;
    public static ItemSlot[] slotsType14;
    public static ItemSlot[] slotsType15;
    public static ItemSlot[] slotsType16;
    public static ItemSlot[] slotsType17;
    public static ItemSlot[] slotsType18;
    public static ItemSlot[] slotsType19;
    public static ItemSlot[] slotsType20;
    public static ItemSlot[] slotsType21;
    public static ItemSlot[] slotsType22;
    public static ItemSlot[] slotsType23;
    public static ItemSlot[] slotsType24;
    public static ItemSlot[] slotsType25;
    public static ItemSlot[] slotsType26;
    public static ItemSlot[] slotsType27;
    public static ItemSlot[] slotsType28;
    public static ItemSlot[] slotsType29;
    public static ItemSlot[] slotsType30;
    public static ItemSlot[] slotsType32;

    /** Own (A) and partner's (B) trade offers. */
    public static ItemSlot[] tradeA;
    public static ItemSlot[] tradeB;
    public static ItemSlot[] bars;
    /** The items an item action (op 22) replaces, and the item it works on; none until the player picks them. */
    public static ItemSlot[] slots = new ItemSlot[0];
    public static ItemSlot[] pendingItems;
    public static ItemSlot[] offeredItems;
    public static ItemSlot[] receivedItems;
    public static ItemSlot[] mailItems;
    public static ItemSlot upgradeItem;
    /**
     * Starts as an empty ItemSlot rather than null, but its template stays null until set, and
     * every ItemSlot category test reads the template.
     */
    public static ItemSlot pendingItem = new ItemSlot();
    public static ItemSlot selectedItem;
    public static ItemSlot pickedItem;

    public static boolean chatMode;
    public static boolean debugMode;
    public static boolean showTotals;
    public static boolean inviteEnabled;
    /** Set by the screen: a menu (dialog) is open, the clan list is shown. */
    public static boolean menuOpen;
    public static boolean clanView;
    public static boolean listOpen;
    public static int clanTab;
    public static int menuIndex;
    public static int screenIdx;
    public static String screenTab;
    /** The clan list panel and list view are drawn by the screen. */
    public static GameScreen clanPanel;
    public static GameScreen listView;

    /** The one game screen, created on first use. */
    public static GameScreen screen() {
        // Created on the first call only; clanPanel and listView are assigned only here, so they
        // stay null until something has asked for the screen.
        if (screen == null) {
            screen = new GameScreen();
            clanPanel = screen;
            listView = screen;
        }
        return screen;
    }

    /** The player with this id on the map, or null. */
    public static Player findPlayer(int id) {
        // Linear scan in list order; if two players share an id, the one added first is returned.
        for (int i = 0; i < players.size(); i++) {
            Player player = (Player) players.elementAt(i);
            if (player.id == id) {
                return player;
            }
        }
        return null;
    }

    /** The map object with this id, or null. */
    public static MapObject findMapObject(short id) {
        // Object ids come from MapObject.nextId, which MapData.load() resets, so within one map
        // each id matches at most one object.
        for (int i = 0; i < mapObjs.size(); i++) {
            MapObject obj = (MapObject) mapObjs.elementAt(i);
            if (obj.id == id) {
                return obj;
            }
        }
        return null;
    }

    /** Shows a short text that floats from (x, y) by (vx, vy); the text screen shows it as a notice. */
    public static void floatText(String txt, int x, int y, int vx, int vy, int style) {
        screen().note(txt);
    }

    /**
     * Sets the local player's total exp; with updateLevel the level is recomputed from the exp
     * table: the number of table entries not above the exp.
     */
    public static void setExp(long exp, boolean updateLevel) {
        Player player = Player.myChar();
        player.exp = exp;
        if (!updateLevel) {
            return;
        }
        // Example with table {0, 100, 250}: exp 0 gives level 1, exp 150 gives 2, and exp 300
        // gives 3, because the loop stops at the table length. A negative exp below entry 0 gives
        // level 0. The count is cast to byte, so the table must stay at most 127 entries to keep
        // the value.
        int level = 0;
        while (level < longValues.length && longValues[level] <= exp) {
            level++;
        }
        player.level = (byte) level;
    }

    /** The exp table entry: the total exp at which level (level + 1) starts. */
    public static long expForLevel(int level) {
        // Not bounds-checked: level must be 0 to longValues.length - 1, or
        // ArrayIndexOutOfBoundsException is thrown. With {0, 100, 250}, expForLevel(1) is 100, the
        // exp at which setExp starts reporting level 2.
        return longValues[level];
    }

    /** Empties the per-map lists (the party roster stays). */
    public static void resetAll() {
        // Clearing in place keeps the same Vector objects, so any code holding a reference to a
        // list sees it emptied.
        players.removeAllElements();
        chars.removeAllElements();
        mapObjs.removeAllElements();
        mapNpcs.removeAllElements();
        drops.removeAllElements();
    }

    /** Resets the menu selection for a new map; with all, the per-map lists are emptied too. */
    public static void reset(boolean all) {
        if (all) {
            resetAll();
        }
        // -1 means no menu entry is selected; screenIdx goes back to the first screen.
        menuIndex = -1;
        screenIdx = 0;
    }

    /** Reads back the records loadResources stored. */
    public static void initData() {
        // Must run after loadResources has stored the records under these same names.
        arrowData = RecordStorage.load("nj_arrow");
        effectData = RecordStorage.load("nj_effect");
        imageData = RecordStorage.load("nj_image");
        partData = RecordStorage.load("nj_part");
    }

    /** Takes the UI strings from the map data. */
    public static void initMaps() {
        // The array reference is shared, not copied: element changes show in both, but a later new
        // MapData.strings array is not picked up until initMaps runs again.
        texts = MapData.strings;
    }

    /** Reads back the skill record loadResources stored. */
    public static void initSkills() {
        skillData = RecordStorage.load("nj_skill");
    }

    /**
     * These refresh helpers only ask the screen to show a panel or repaint; going through screen()
     * creates the screen if none exists yet.
     */
    public static void refreshEntries() {
        screen().showPanel(GameScreen.ENTRIES);
    }

    public static void refreshSkills() {
        screen().showPanel(GameScreen.SKILLS);
    }

    public static void refreshHud() {
        screen().repaint();
    }

    /** Drops a removed clan name from the saved clans, so the next refill does not bring it back. */
    public static void removeName(String name) {
        // Only the first match is removed. The comparison is case-sensitive and calls equals on
        // each saved clan's name, so every saved clan needs a non-null name.
        for (int i = 0; i < savedClans.size(); i++) {
            if (((Clan) savedClans.elementAt(i)).name.equals(name)) {
                savedClans.removeElementAt(i);
                return;
            }
        }
    }
}
