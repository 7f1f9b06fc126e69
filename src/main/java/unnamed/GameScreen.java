/*
 * Renders the whole client as a column of text lines and turns key presses into dialog navigation
 * and npc focus. On each paint, lines() assembles a status line, a map summary, the selected npc,
 * the latest notices and chat lines, any open dialog with its items, and a panel. paint then draws
 * them top to bottom, wrapping any line wider than the screen. Panels are chosen by kind constants
 * through showPanel, which records the kind and rebuilds the lines from game state. lines()
 * rebuilds them again before each paint, so a panel follows state changes. A dialog is open while
 * dialogItems is non-null, and openDialog and closeMenu keep GameState.menuOpen in step with it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game screen: draws the player, the map, notices, chat, the open dialog and a panel as text lines. */
public class GameScreen extends Canvas {

    /**
     * Panel kinds for showPanel. Kind 0 means lines() rebuilds nothing, which is how the chat
     * panel keeps its own lines.
     */
    static final int BAG = 1;
    static final int ITEMS = 2;
    static final int TRADE = 3;
    static final int PARTY = 4;
    static final int CLANS = 5;
    static final int BLOCKED = 6;
    static final int FRIENDS = 7;
    static final int ENTRIES = 8;
    static final int SKILLS = 9;
    static final int QUEST = 10;
    static final int CANDIDATES = 11;
    static final int VIEW = 12;

    public GroupInfo[] groups;
    public SkillName[] skillNames;

    /** Notice lines, the last 20. */
    public Vector notices = new Vector();

    public String dialogTitle;
    public String dialogText;
    /** The dialog's MenuItems; null when no dialog is open. */
    public Vector dialogItems;
    /**
     * An index into items(), meaning the dialog items followed by popup. move keeps it in range,
     * and pick treats an index past the end as a close.
     */
    public int dialogIndex;
    /** An extra item ("wait") shown after the dialog's own items. */
    public MenuItem popup;
    /** The open message was shown with options (op 34): the next menu becomes its items. */
    public boolean optionsFollow;

    /** The kind of the panel shown last, its title and lines. */
    int panel;
    public String panelTitle;
    public Vector panelLines = new Vector();

    // Trade state: ready levels of both sides, the partner's bonus, the deadline, received names.
    public int partnerReady;
    public int myReady;
    public int bonus;
    public int bonusBase;
    public int readyAt;
    public String itemNames = "";

    public ItemSlot dragItem;
    public ItemSlot dragSource;
    public int link = -1;
    public int prevLink = -1;
    /**
     * Set back to 0 by both reset() and clear().
     */
    public int scrollIndex;
    public int scrollOffset;
    public String title;
    public int timerValue;
    public int timerStart;
    public InventoryItem detailView;
    public String detailText;

    /** The skill key layouts the server keeps for the player. */
    public byte[] kSkill;
    public byte[] oSkill;
    public byte[] cSkill;

    /** Adds a notice line, keeping the last 20. */
    public void note(String text) {
        // Uses the same rolling limit as the chat lines: the 21st notice drops the oldest.
        notices.addElement(text);
        if (notices.size() > 20) {
            notices.removeElementAt(0);
        }
        repaint();
    }

    /** Opens a dialog; items is a Vector of MenuItem, maybe empty. */
    public void openDialog(String title, String text, Vector items) {
        dialogTitle = title;
        dialogText = text;
        dialogItems = items;
        // The selection returns to the first item, and any popup or pending options mark is
        // dropped, so a new dialog never inherits the previous dialog's state.
        dialogIndex = 0;
        popup = null;
        optionsFollow = false;
        // Sets menuOpen, which inHome reads, so the home view ends while a dialog is open.
        GameState.menuOpen = true;
        repaint();
    }

    public void closeMenu() {
        // Resets every field that openDialog sets, so lines() shows no dialog afterwards.
        dialogTitle = null;
        dialogText = null;
        dialogItems = null;
        dialogIndex = 0;
        popup = null;
        optionsFollow = false;
        GameState.menuOpen = false;
        repaint();
    }

    /** The dialog's items, then the popup item. */
    private Vector items() {
        // Returns a new Vector on each call, so adding the popup never changes the dialog's own
        // list.
        Vector items = new Vector();
        if (dialogItems != null) {
            for (int i = 0; i < dialogItems.size(); i++) {
                items.addElement(dialogItems.elementAt(i));
            }
        }
        if (popup != null) {
            items.addElement(popup);
        }
        return items;
    }

    /** The text lines of the screen, top to bottom. */
    public Vector lines() {
        Vector out = new Vector();
        Player me = Player.myChar();
        out.addElement(me.name + " Lv " + me.level + "  HP " + me.hp + "/" + me.maxHp + "  MP " + me.mp + "/" + me.maxMp
                + "  EXP " + me.exp + "  $ " + me.points + "/" + me.gold + "/" + me.coins);
        out.addElement(MapData.mapName + "  players " + GameState.players.size() + "  mobs " + GameState.chars.size()
                + "  npcs " + GameState.mapNpcs.size() + "  drops " + GameState.drops.size());
        // Shown only when an npc is focused, which focusNpc sets.
        if (me.selected != null) {
            out.addElement("npc " + me.selected.data.name);
        }
        // Only the newest 4 notices and 3 chat lines are shown, although each list keeps up to 20.
        addLast(out, notices, 4);
        addLast(out, ChatPanel.chat().lines, 3);
        // Title and text show only while the item Vector is non-null. A message with no options
        // still opens with an empty Vector, so it still shows.
        if (dialogItems != null) {
            if (dialogTitle != null) {
                out.addElement(dialogTitle);
            }
            if (dialogText != null) {
                String text = dialogText;
                int end;
                // Splits on '\n' by hand: "a\nb" gives "a" and then "b", and a trailing '\n'
                // leaves an empty last line.
                while ((end = text.indexOf('\n')) >= 0) {
                    out.addElement(text.substring(0, end));
                    text = text.substring(end + 1);
                }
                out.addElement(text);
            }
            Vector items = items();
            for (int i = 0; i < items.size(); i++) {
                // Marks the selected item with "> "; the popup can be selected like any other
                // item.
                out.addElement((i == dialogIndex ? "> " : "  ") + ((MenuItem) items.elementAt(i)).label);
            }
        }
        // Panel 0 keeps panelLines as they were set from outside; any other kind is rebuilt from
        // state on every call.
        if (panel != 0) {
            buildPanel();
        }
        if (panelTitle != null) {
            out.addElement(panelTitle);
            for (int i = 0; i < panelLines.size(); i++) {
                out.addElement(panelLines.elementAt(i));
            }
        }
        return out;
    }

    private static void addLast(Vector out, Vector from, int n) {
        // Starts at size minus n, but never below 0: with 2 notices and n 4, both notices are
        // shown.
        for (int i = Math.max(0, from.size() - n); i < from.size(); i++) {
            out.addElement(from.elementAt(i));
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        Vector lines = lines();
        // Each drawn string moves y down by one font line height.
        int h = g.getFont().getHeight();
        int y = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = String.valueOf(lines.elementAt(i));
            // Only lines wider than the screen go through wrap, which measures with the default
            // font rather than the font of g.
            String[] parts = g.getFont().stringWidth(line) <= getWidth() ? new String[] { line } : Colors.font.wrap(line, getWidth());
            for (int j = 0; j < parts.length; j++, y += h) {
                g.drawString(parts[j], 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP) {
            move(-1);
        } else if (action == DOWN) {
            move(1);
        } else if (action == FIRE) {
            pick();
        } else if (action == LEFT || action == RIGHT) {
            focusNpc(action == LEFT ? -1 : 1);
        } else if (keyCode == KEY_STAR) {
            // the reply items the server filed (op 92)
            Game.registry.open("");
        }
    }

    /** Focuses the previous or next npc of the map, the one the npc messages (38-40, 47, 50) are for. */
    public void focusNpc(int delta) {
        int size = GameState.mapNpcs.size();
        if (size == 0) {
            return;
        }
        int i = GameState.mapNpcs.indexOf(Player.myChar().selected);
        // With no npc focused, indexOf gives -1 and the first npc is taken whatever the direction.
        // Otherwise the index wraps: size 3, index 0 and delta -1 give ((-1 % 3) + 3) % 3 = 2.
        i = i < 0 ? 0 : ((i + delta) % size + size) % size;
        Player.myChar().selected = (MapTable) GameState.mapNpcs.elementAt(i);
        repaint();
    }

    /** Moves the dialog selection by delta, wrapping around. */
    public void move(int delta) {
        int size = items().size();
        if (size == 0) {
            return;
        }
        // Wraps in both directions: size 4, index 3 and delta 1 give 0, and index 0 with delta -1
        // gives 3.
        dialogIndex = ((dialogIndex + delta) % size + size) % size;
        repaint();
    }

    /** Picks the selected item: its listener performs it, an item with none just closes the dialog. */
    public void pick() {
        Vector items = items();
        // An index past the end of the items closes the dialog instead of picking anything.
        if (dialogIndex >= items.size()) {
            closeMenu();
            return;
        }
        MenuItem item = (MenuItem) items.elementAt(dialogIndex);
        if (item.listener != null) {
            // The listener decides whether the dialog closes; Game.perform, for one, closes it
            // first.
            item.listener.perform(item.actionId, item.data);
        } else {
            closeMenu();
        }
    }

    /** Builds the panel of that kind from the state it shows. */
    void showPanel(int kind) {
        panel = kind;
        // The chained assignment makes clanView and listOpen both true only for the two clan list
        // kinds.
        GameState.clanView = GameState.listOpen = kind == CLANS || kind == BLOCKED;
        buildPanel();
        repaint();
    }

    /** Builds the lines of the panel shown from the state it shows. */
    private void buildPanel() {
        int kind = panel;
        // A fresh Vector on each build, so a Vector handed in by ChatPanel.open is replaced, not
        // cleared. With kind 0 the lines become empty while panelTitle stays.
        panelLines = new Vector();
        Player me = Player.myChar();
        switch (kind) {
            case BAG:
                panelTitle = "Bag";
                addSlots(me.bag);
                break;
            case ITEMS:
                panelTitle = "Items";
                panelLines.addElement("Bag");
                addSlots(me.bag);
                panelLines.addElement("Chest");
                addSlots(me.chest);
                panelLines.addElement("Equipment");
                addSlots(me.equips);
                break;
            case TRADE:
                panelTitle = "Trade";
                panelLines.addElement("You");
                addSlots(GameState.tradeA);
                panelLines.addElement("Partner");
                addSlots(GameState.tradeB);
                break;
            case PARTY:
            case CANDIDATES:
                panelTitle = kind == PARTY ? "Party" : "Candidates";
                Vector list = kind == PARTY ? GameState.members : GameState.candidates;
                for (int i = 0; i < list.size(); i++) {
                    panelLines.addElement(((ClanMember) list.elementAt(i)).name);
                }
                break;
            case CLANS:
            case BLOCKED:
                panelTitle = kind == CLANS ? "Clans" : "Blocked";
                Vector clans = kind == CLANS ? GameState.clans : GameState.blockedClans;
                for (int i = 0; i < clans.size(); i++) {
                    panelLines.addElement(((Clan) clans.elementAt(i)).name);
                }
                break;
            case FRIENDS:
                panelTitle = "Friends";
                for (int i = 0; i < GameState.friends.size(); i++) {
                    panelLines.addElement(((Friend) GameState.friends.elementAt(i)).name);
                }
                break;
            case ENTRIES:
                panelTitle = "Clan members";
                for (int i = 0; i < GameState.entries.size(); i++) {
                    ListEntry entry = (ListEntry) GameState.entries.elementAt(i);
                    panelLines.addElement(entry.name + " " + entry.points);
                }
                break;
            case SKILLS:
                panelTitle = "Skills";
                for (int i = 0; i < me.learnedSkills.size(); i++) {
                    InventoryItem skill = (InventoryItem) me.learnedSkills.elementAt(i);
                    panelLines.addElement((skill == detailView ? "> " : "  ") + skill.info.name + " Lv " + skill.level);
                }
                break;
            case QUEST:
                panelTitle = title;
                if (me.quest != null) {
                    panelLines.addElement(me.quest.name);
                    // Guards both the step index and a null step, so an out-of-range step shows
                    // only the quest name.
                    if (me.quest.step < me.quest.steps.length && me.quest.steps[me.quest.step] != null) {
                        panelLines.addElement(me.quest.steps[me.quest.step]);
                    }
                }
                break;
            case VIEW:
                // GameState.viewed must be set before the VIEW panel is shown, because its name
                // and level are read here.
                panelTitle = GameState.viewed.name + " Lv " + GameState.viewed.level;
                addSlots(GameState.viewed.equips);
                break;
        }
    }

    /** Adds a line per filled slot: name and count. */
    private void addSlots(ItemSlot[] slots) {
        // A null slot array adds nothing; null entries are empty slots and are skipped.
        if (slots == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                panelLines.addElement(slots[i].template.name + " x" + slots[i].count);
            }
        }
    }

    /** Shows a message dialog; withOptions: a list of options follows (op 34). */
    public void showMessage(String title, String text, boolean withOptions) {
        // An empty item Vector still counts as an open dialog, so the message shows even with no
        // items.
        openDialog(title, text, new Vector());
        // Set after openDialog because openDialog clears it.
        optionsFollow = withOptions;
    }

    /** Shows the npc's options; each item carries its option index. */
    public void showOptions(String[] opts, MapTable npc) {
        Vector items = new Vector();
        for (int i = 0; i < opts.length; i++) {
            items.addElement(new MenuItem(opts[i], i));
        }
        // The title is the npc's name, and there is no body text.
        openDialog(npc.data.name, null, items);
    }

    public void selectOption(int index) {
        // No range check is made; an index past the items makes pick close the dialog.
        dialogIndex = index;
        repaint();
    }

    /** The home view: no menu open. */
    public boolean inHome() {
        return !GameState.menuOpen;
    }

    /** Builds the panel shown last again from the current state. */
    public void rebuildMenu() {
        // Passing the current kind rebuilds its lines. With kind 0 the lines are emptied and
        // clanView and listOpen become false.
        showPanel(panel);
    }

    /** Drops the transient screen state of the previous map. */
    public void clear() {
        // Also sets panel back to 0 with no title, so no panel shows until one is opened again.
        dragItem = dragSource = null;
        link = prevLink = -1;
        scrollIndex = scrollOffset = 0;
        panel = 0;
        panelTitle = null;
        panelLines = new Vector();
        repaint();
    }

    public void refresh() {
        repaint();
    }

    public void refreshStats() {
        repaint();
    }

    public void openBag() {
        showPanel(BAG);
    }

    public void refreshBag() {
        showPanel(BAG);
    }

    public void refreshPanels() {
        showPanel(ITEMS);
    }

    /** Opens the panel of the viewed player (op 93): name, level and equipment. */
    public void openView() {
        showPanel(VIEW);
    }

    /** A trade update: the trade panel is built again. */
    public void handleUpdate(Packet packet) {
        // Rebuilds the trade panel from GameState.tradeA and GameState.tradeB.
        showPanel(TRADE);
    }

    public void refreshMembers() {
        showPanel(PARTY);
    }

    public void showCandidates() {
        showPanel(CANDIDATES);
    }

    public void refreshFriends() {
        showPanel(FRIENDS);
    }

    /** Shows the quest panel under the title the server sent. */
    public void refreshTitle() {
        showPanel(QUEST);
    }

    /** Shows the skills with the given one marked. */
    public void showSkill(InventoryItem skill) {
        // The marker is matched by reference, so only this same InventoryItem object gets "> " in
        // the skill list.
        detailView = skill;
        detailText = skill.info.name;
        showPanel(SKILLS);
    }

    /** Shows the clan list of the tab: 0 clans, 1 blocked clans. */
    public void setTab(int tab) {
        GameState.clanTab = tab;
        // Any tab other than 0 shows the blocked list.
        showPanel(tab == 0 ? CLANS : BLOCKED);
    }

    /** Selects the clan tab that holds this name; it is shown only while the clan view is. */
    public void setTabFor(String name) {
        int tab = 0;
        // The tab is 1 when the name is in the blocked list and 0 otherwise; a name missing from
        // both lists also gives 0.
        for (int i = 0; i < GameState.blockedClans.size(); i++) {
            if (((Clan) GameState.blockedClans.elementAt(i)).name.equals(name)) {
                tab = 1;
            }
        }
        // Outside the clan view only the tab is remembered, so no panel opens on its own.
        if (GameState.clanView) {
            setTab(tab);
        } else {
            GameState.clanTab = tab;
        }
    }

    /** The clan panel (GameState.clanPanel) shows its current tab again. */
    public void update() {
        setTab(GameState.clanTab);
    }

    /** The list view (GameState.listView) goes back to its top. */
    public void reset() {
        scrollIndex = 0;
        scrollOffset = 0;
        repaint();
    }

    public void setKSkill(byte[] data) {
        // Stores the array as given; later changes to the caller's array show through here.
        kSkill = data;
    }

    public void setOSkill(byte[] data) {
        oSkill = data;
    }

    public void setCSkill(byte[] data) {
        cSkill = data;
    }
}
