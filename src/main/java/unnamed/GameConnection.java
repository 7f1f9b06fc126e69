package unnamed;
import java.util.Vector;

/**
 * Connection listener that turns incoming packets into changes to GameState, ItemTable, ChatPanel
 * and the other static UI holders. It keeps one packet reference of its own.
 */
public final class GameConnection implements ConnectionListener {
    /**
     * Only the map-change case assigns this, when the map cannot be initialised locally and has to
     * be requested from the server first.
     */
    private PacketReader packet;

    /**
     * Applies one server packet to the shared game state. The switch reads the packet's fields
     * strictly in the order the server wrote them, so every read in a case must keep its position
     * and width. Any exception from a case is logged and swallowed. The packet is released on
     * every path, including the early exits.
     */
    public final void handlePacket(PacketReader packet) {
        // Cleared before the opcode is even looked at, so unknown opcodes and packets that fail to
        // parse also leave Game.pending empty.
        Game.pending.removeAllElements();
        Game.trace("SA1", 2);
        try {
            // packets that cannot be applied leave this block early and skip the closing trace
            done: {
                switch (packet.opcode) {
                    case -21: {
                        String msg = packet.stream().readUTF();
                        String ms1 = packet.stream().readUTF();

                        ChatPanel.chat().addLine(Protocol.systemChannel[0], msg, ms1);
                        // The chat line is always added, while the banner text "first: second"
                        // appears only while system messages are not hidden.
                        if (!ChatPanel.hideSystem) {
                            Banner.print(new StringBuffer(String.valueOf(msg)).append(": ").append(ms1).toString(), 80, Colors.system);
                        }
                        break;
                    }

                    case -23: {
                        Game.trace("SA91", 2);
                        int tid = packet.stream().readInt();
                        String s = packet.stream().readUTF();
                        GameState other;
                        // Our own id is matched before the player list is searched. An unknown
                        // speaker drops the packet through break done.
                        if (GameState.self().id == tid) {
                            other = GameState.self();
                        } else {
                            other = ItemTable.findPlayer(tid);
                        }
                        if (other == null) {
                            break done;
                        }
                        Dialogs.speak(s, 100, other);
                        ChatPanel.chat().addLine(Protocol.sayChannel[0], other.name, s);
                        break;
                    }

                    case -26: {
                        Game.trace("SA2", 2);
                        Game.announce(packet.stream().readUTF());
                        break;
                    }

                    case -25: {
                        Game.trace("SA3", 2);
                        Banner.print(packet.stream().readUTF(), 100, Colors.system);
                        break;
                    }

                    case -24: {
                        Game.trace("SA3", 2);
                        Notifier.print(packet.stream().readUTF(), 50, Colors.error);
                        break;
                    }

                    case -30: {
                        handleExtendedPacket(packet);
                        break;
                    }

                    case -20: {
                        String msg = packet.stream().readUTF();
                        String ms1 = packet.stream().readUTF();

                        ChatPanel.chat().addLine(Protocol.partyChannel[0], msg, ms1);
                        // With debug mode on and a kind 1 conversation selected, focusNext is left
                        // unchanged.
                        if (ItemTable.debugMode && ChatPanel.chat().selected().kind == 1) {
                            break;
                        }
                        ChatPanel.chat();
                        ChatPanel.focusNext = true;
                        break;
                    }

                    case -19: {
                        String msg = packet.stream().readUTF();
                        String ms1 = packet.stream().readUTF();

                        ChatPanel.chat().addLine(Protocol.guildChannel[0], msg, ms1);
                        // With debug mode on and a kind 4 conversation selected, focusPrev is left
                        // unchanged.
                        if (ItemTable.debugMode && ChatPanel.chat().selected().kind == 4) {
                            break;
                        }
                        ChatPanel.focusPrev = true;
                        break;
                    }

                    case -28: {
                        handleMessage(packet);
                        break;
                    }
                    case 45: {
                        Game.trace("SA50", 2);
                        // The party side is marked ready before its items are read.
                        ItemTable.screen().partyReady = 1;

                        ItemTable.screen().bonus = packet.stream().readInt();
                        // The incoming list always has 12 slots, so count must not exceed 12. A
                        // negative count reads no items.
                        ItemTable.tradeB = new ItemSlot[12];
                        byte count = packet.stream().readByte();
                        for (int x = 0; x < count; x++) {
                            ItemTable.tradeB[x] = new ItemSlot();
                            ItemTable.tradeB[x].kind = 3;
                            ItemTable.tradeB[x].index = x;
                            ItemTable.tradeB[x].type = ItemCatalog.typeOf(packet.stream().readShort());
                            ItemTable.tradeB[x].bound = false;
                            // The grade byte exists only for types where hasGrade is true.
                            // Skipping or adding it here would shift every later field.
                            if (ItemTable.tradeB[x].hasGrade()) {
                                ItemTable.tradeB[x].grade = packet.stream().readByte();
                            }
                            ItemTable.tradeB[x].sealed = packet.stream().readBoolean();
                            ItemTable.tradeB[x].count = packet.stream().readShort();
                        }
                        // The timer is set only when both sides are at ready level 1.
                        if (ItemTable.screen().myReady != 1 || ItemTable.screen().partyReady != 1) {
                            break;
                        }
                        // The deadline is five whole seconds from now. For example, 1,000,000 ms
                        // gives 1005.
                        ItemTable.screen().readyAt = (int) (System.currentTimeMillis() / 1000L + 5L);
                        break;
                    }

                    case 9: {
                        Game.trace("SA39", 2);
                        // The unsigned byte indexes the bag, 0 to 255.
                        ItemSlot slotXY = GameState.self().items[packet.stream().readUnsignedByte()];
                        short cnt;
                        // The count is optional and defaults to 1 when absent. It is added to the
                        // existing stack, not set.
                        try {
                            cnt = packet.stream().readShort();
                        } catch (Exception e) {
                            cnt = 1;
                        }
                        slotXY.count += cnt;
                        if (slotXY.type.category == 16) {
                            ItemTable.goldItems += cnt;
                        }
                        if (slotXY.type.category == 17) {
                            ItemTable.gemItems += cnt;
                        }
                        Game.refresh();
                        // In chat mode, received item names are collected for the summary that
                        // opcode 58 prints. Otherwise each item is announced at once, except
                        // category 20.
                        if (ItemTable.chatMode) {
                            // The first name goes in without a separator, and later ones are
                            // prefixed with ", ". For example, "A" followed by "B" gives "A, B".
                            if (ItemTable.screen().itemNames.equals("")) {
                                ItemTable.screen().itemNames = new StringBuffer(String.valueOf(ItemTable.screen().itemNames)).append(slotXY.type.name).toString();
                            } else {
                                ItemTable.screen().itemNames = new StringBuffer(String.valueOf(ItemTable.screen().itemNames)).append(", ").append(slotXY.type.name).toString();
                            }
                        } else if (slotXY.type.category != 20) {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(slotXY.type.name).toString());
                        }
                        break;
                    }

                    case 15: {
                        Game.trace("SA40", 2);
                        GameState.self().readSkills(packet);
                        break;
                    }

                    case 18: {
                        Game.trace("SYA9", 2);
                        byte slot8 = packet.stream().readByte();
                        short cnt8 = 1;
                        // The count is optional and stays 1 when the stream ends here.
                        try {
                            cnt8 = packet.stream().readShort();
                        } catch (Exception e) {
                        }
                        // The category checks read the slot before it can be cleared below, so
                        // they must stay ahead of that step.
                        if (GameState.self().items[slot8].type.category == 24) {
                            ChatPanel.clear();
                        }
                        // The gold and gem tallies move by one per packet here, regardless of cnt.
                        if (GameState.self().items[slot8].type.category == 16) {
                            ItemTable.goldItems--;
                        }
                        if (GameState.self().items[slot8].type.category == 17) {
                            ItemTable.gemItems--;
                        }
                        // A larger stack shrinks by cnt, and an equal or smaller one empties the
                        // slot. For example, count 5 with cnt 2 leaves 3, while count 2 with cnt 2
                        // clears the slot.
                        if (GameState.self().items[slot8].count > cnt8) {
                            GameState.self().items[slot8].count -= cnt8;
                        } else {
                            GameState.self().items[slot8] = null;
                        }
                        if (ItemTable.showTotals) {
                            ItemTable.screen().dragItem = ItemTable.screen().dragSource = null;
                            ItemTable.screen().refreshPanels();
                        }
                        break;
                    }

                    case 8: {
                        Game.trace("SA37", 2);
                        byte slot7 = packet.stream().readByte();
                        // Any existing slot at this index is replaced, not merged. The fields
                        // follow in order: type short, bound flag, grade byte only when hasGrade,
                        // sealed flag, then an optional count that defaults to 1.
                        GameState.self().items[slot7] = new ItemSlot();
                        GameState.self().items[slot7].kind = 3;
                        GameState.self().items[slot7].index = slot7;
                        GameState.self().items[slot7].type = ItemCatalog.typeOf(packet.stream().readShort());
                        GameState.self().items[slot7].bound = packet.stream().readBoolean();
                        if (GameState.self().items[slot7].hasGrade()) {
                            GameState.self().items[slot7].grade = packet.stream().readByte();
                        }
                        GameState.self().items[slot7].sealed = packet.stream().readBoolean();
                        try {
                            GameState.self().items[slot7].count = packet.stream().readShort();
                        } catch (Exception e) {
                            GameState.self().items[slot7].count = 1;
                        }
                        // Tallies grow by the new slot's whole count.
                        if (GameState.self().items[slot7].type.category == 16) {
                            ItemTable.goldItems += GameState.self().items[slot7].count;
                        }
                        if (GameState.self().items[slot7].type.category == 17) {
                            ItemTable.gemItems += GameState.self().items[slot7].count;
                        }
                        if (ItemTable.chatMode) {
                            if (ItemTable.screen().itemNames.equals("")) {
                                ItemTable.screen().itemNames = new StringBuffer(String.valueOf(ItemTable.screen().itemNames)).append(GameState.self().items[slot7].type.name).toString();
                            } else {
                                ItemTable.screen().itemNames = new StringBuffer(String.valueOf(ItemTable.screen().itemNames)).append(", ").append(GameState.self().items[slot7].type.name).toString();
                            }
                        } else if (GameState.self().items[slot7].type.category != 20) {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(GameState.self().items[slot7].type.name).toString());
                        }
                        break;
                    }

                    case 19: {
                        Game.trace("SA43", 2);
                        GameState.self().applyItem(packet, true);
                        break;
                    }

                    case 20: {
                        Game.trace("SA44", 2);
                        GameState.self().applyItem(packet, false);
                        break;
                    }

                    case 16: {
                        Game.trace("SA41", 2);
                        GameState.self().readBuffs(packet);
                        break;
                    }

                    case 17: {
                        Game.trace("SA42", 2);
                        GameState.self().readPassives(packet);
                        break;
                    }

                    case 63: {
                        Game.trace("SZ6", 2);
                        Vector items = new Vector();
                        try {
                            // the list runs until the stream is exhausted
                            while (true) {
                                items.addElement(new MenuItem(packet.stream().readUTF(), Game.listener, 88817, null));
                            }
                        } catch (Exception e) {
                            // The loop above only ends by an exception, so the list is handed over
                            // here. The break leaves the switch from inside the catch, so
                            // execution never runs on into case 40.
                            Game.clans.setItems(items);
                            break;
                        }
                    }
                    // Chat, menu and dialog are cleared before the server's entries are read. The
                    // menu is then rebuilt from scratch.
                    case 40: {
                        Game.trace("SA51", 2);
                        ChatPanel.clear();
                        Game.clearMenu();
                        Game.clearDialog();
                        Vector items = new Vector();
                        try {
                            while (true) {
                                items.addElement(new MenuItem(packet.stream().readUTF(), Game.listener, 88822, null));
                            }
                        } catch (Exception e) {
                            // The selected object's own options follow the server entries, and
                            // each carries its option row as payload. With nothing selected the
                            // menu is not set, and break done skips the closing trace.
                            if (GameState.self().selected != null) {
                                for (int x = 0; x < GameState.self().selected.data.options.length; x++) {
                                    String[] opt = GameState.self().selected.data.options[x];
                                    items.addElement(new MenuItem(opt[0], Game.listener, 88820, opt));
                                }
                                Game.clans.setItems(items);
                                break;
                            }
                            break done;
                        }
                    }
                    case 82: {
                        Game.trace("SXX1", 2);
                        // The roster is emptied first, so a packet carrying no members leaves it
                        // empty.
                        ItemTable.clanRoster.removeAllElements();
                        // This single flag is read once and applied to every member in this
                        // packet.
                        boolean on = packet.stream().readBoolean();
                        try {
                            // At most six members are read. A shorter stream ends the loop
                            // quietly, and the refresh below still runs with whatever was read.
                            for (int x = 0; x < 6; x++) {
                                ItemTable.clanRoster.addElement(new ClanMember(packet.stream().readInt(), packet.stream().readByte(), packet.stream().readUTF(), on));
                            }
                        } catch (Exception e) {
                        }
                        ItemTable.screen().refreshClans();
                        break;
                    }

                    case 83: {
                        Game.trace("SXX2", 2);
                        ItemTable.clanRoster.removeAllElements();
                        ItemTable.screen().refreshClans();
                        break;
                    }

                    case 34: {
                        Vector vt = new Vector();
                        String info = packet.stream().readUTF();
                        // An empty info string adds no message.
                        if (!info.equals("")) {
                            ItemTable.screen().addMessage(null, info, true);
                        }
                        // Each of the cn entries is a label string followed by a short that rides
                        // along as the item's payload.
                        byte cn = packet.stream().readByte();
                        for (int x = 0; x < cn; x++) {
                            String s8 = packet.stream().readUTF();
                            Short sz = new Short(packet.stream().readShort());
                            vt.addElement(new MenuItem(s8, Game.listener, 88819, sz));
                        }
                        Game.clans.setItems(vt);
                        break;
                    }

                    case 84: {
                        Game.trace("SXX3", 2);
                        // Rank 0 appends the clan. Rank 1 removes the first same-named entry and
                        // reinserts it at the front with rank 3. Other ranks change no list.
                        Clan c = new Clan(packet.stream().readUTF(), packet.stream().readByte());
                        ItemTable.screen().setTabFor(c.name);
                        if (c.rank == 0) {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.memberPrefix)).append(" ").append(c.name).append(" ").append(Protocol.memberSuffix).toString());
                            ItemTable.clanMembers.addElement(c);
                        } else if (c.rank == 1) {
                            for (int i8 = 0; i8 < ItemTable.clanMembers.size(); i8++) {
                                if (!((Clan) ItemTable.clanMembers.elementAt(i8)).name.equals(c.name)) {
                                    continue;
                                }
                                ItemTable.clanMembers.removeElementAt(i8);
                                break;
                            }
                            System.out.println("aaaaa");
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.leaderPrefix)).append(" ").append(c.name).append(" ").append(Protocol.leaderSuffix).toString());
                            c.rank = 3;
                            ItemTable.clanMembers.insertElementAt(c, 0);
                        }
                        // Tabs and the clan panel refresh only while the clan view is shown.
                        if (!ItemTable.clanView) {
                            break;
                        }
                        ItemTable.screen().setTab(0);
                        ItemTable.clanTab = 0;
                        ItemTable.clanPanel.update();
                        break;
                    }

                    case 59: {
                        Game.trace("SA48888", 2);
                        String s11 = packet.stream().readUTF();
                        Clan c = new Clan(s11, (byte) 4);
                        // The clan always joins ItemTable.clans, but joins clanMembers only in
                        // clan view and only when no entry has the same name.
                        ItemTable.clans.addElement(c);
                        Notifier.print(new StringBuffer(String.valueOf(s11)).append(" ").append(Protocol.joinedText).toString(), 20, Colors.info);
                        if (!ItemTable.clanView) {
                            break;
                        }
                        boolean exists = false;
                        for (int i5 = 0; i5 < ItemTable.clanMembers.size(); i5++) {
                            Clan last = (Clan) ItemTable.clanMembers.elementAt(i5);
                            if (!last.name.equals(s11)) {
                                continue;
                            }
                            exists = true;
                            break;
                        }
                        if (exists) {
                            break;
                        }
                        ItemTable.clanMembers.addElement(c);
                        ItemTable.screen().setTab(0);
                        ItemTable.clanTab = 0;
                        ItemTable.clanPanel.update();
                        break;
                    }

                    case 6: {
                        Game.trace("SA6333", 2);
                        // Java evaluates arguments left to right, so the four shorts fill the
                        // ItemDrop constructor in stream order.
                        ItemDrop drop = new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), packet.stream().readShort(), packet.stream().readShort());
                        ItemTable.drops.addElement(drop);
                        break;
                    }

                    case 21: {
                        Game.trace("SA45", 2);
                        byte cb = packet.stream().readByte();
                        // The field order here is honor, points, gold. Opcode 13 reads the same
                        // three fields as points, gold, honor.
                        GameState.self().honor = packet.stream().readInt();
                        GameState.self().points = packet.stream().readInt();
                        GameState.self().gold = packet.stream().readInt();
                        // The grade byte is read only while a sale offer is open, so the packet's
                        // layout depends on that client state. The flag byte cb was read first in
                        // either case.
                        if (ItemTable.saleOffer != null) {
                            ItemTable.saleOffer.grade = packet.stream().readByte();
                            ItemTable.saleOffer.bound = true;
                            ItemTable.saleOffer.expiry = 0L;
                            if (cb == 1) {
                                ItemTable.screenTab = ItemTable.texts[53];
                                ItemTable.screenIdx = 0;
                            }
                        }
                        // The bar entries are nulled in place. The array itself and its length are
                        // kept.
                        if (ItemTable.bars != null) {
                            for (int x = 0; x < ItemTable.bars.length; x++) {
                                ItemTable.bars[x] = null;
                            }
                        }
                        ItemTable.screen().dragItem = ItemTable.screen().dragSource = null;
                        ItemTable.screen().openBag();
                        Game.refresh();
                        // cb equal to 1 picks upgradeResults[0] with the info colour. Any other
                        // value picks upgradeResults[1] with the success colour. Both append the
                        // offer's grade.
                        if (cb == 1) {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.upgradeResults[0])).append(ItemTable.saleOffer.grade).toString(), 20, Colors.info);
                            break;
                        } else {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.upgradeResults[1])).append(ItemTable.saleOffer.grade).toString(), 20, Colors.success);
                            break;
                        }
                    }

                    case 3: {
                        Game.trace("SA79", 2);
                        GameState player = new GameState();
                        player.id = packet.stream().readInt();
                        // The player joins the list only when readCharacter accepts it.
                        if (!readCharacter(player, packet)) {
                            break;
                        }
                        ItemTable.players.addElement(player);
                        break;
                    }

                    case 7: {
                        Game.trace("SA633355", 2);
                        byte slot6 = packet.stream().readByte();
                        // The count is replaced, not added.
                        GameState.self().items[slot6].count = packet.stream().readShort();
                        break;
                    }

                    case 53: {
                        Game.trace("SA4", 2);
                        ItemTable.screen().rebuild();
                        // The screen is rebuilt first. The two strings then become addMessage's
                        // first two arguments in stream order.
                        ItemTable.screen().addMessage(packet.stream().readUTF(), packet.stream().readUTF(), false);
                        break;
                    }

                    case 5: {
                        Game.trace("SA78", 2);
                        // moneyDelta is reset before the long amount is added to money.
                        long exp = packet.stream().readLong();
                        GameState.self().moneyDelta = 0L;
                        GameState.self().money += exp;
                        // The level is saved before setGold so that a level change caused by this
                        // amount plays effect 58. For example, level 4 before and 5 after plays
                        // the effect.
                        int lvl = GameState.self().level;
                        ItemTable.setGold(GameState.self().money, true);
                        if (lvl != GameState.self().level) {
                            Effects.play(58, GameState.self(), 1);
                        }
                        ItemTable.floatText(new StringBuffer("+").append(exp).toString(), GameState.self().x, GameState.self().y - GameState.self().height, 0, -2, 2);
                        break;
                    }

                    case 4: {
                        Game.trace("SA76", 2);
                        GameState player = ItemTable.findPlayer(packet.stream().readInt());
                        if (player == null) {
                            break done;
                        }
                        Game.trace("SA76v1", 2);
                        // Bit value 2 in the map flags at the player's tile selects sprite variant
                        // 0. Any other tile uses variant 1. The sprite index byte is read in both
                        // branches, so the stream stays aligned.
                        if ((MapData.flags(player.x, player.y) & 2) == 2) {
                            player.setSprite(ItemTable.sprites[packet.stream().readByte()], 0);
                        } else {
                            player.setSprite(ItemTable.sprites[packet.stream().readByte()], 1);
                        }
                        Game.trace("SA76v2", 2);
                        // The unit count byte sizes the array, and each following byte indexes
                        // ItemTable.chars. The first unit alone decides facing: 1 when the player
                        // is at or left of it, otherwise -1.
                        player.units = new CharTable[packet.stream().readByte()];
                        for (int u = 0; u < player.units.length; u++) {
                            CharTable unit5 = (CharTable) ItemTable.chars.elementAt(packet.stream().readByte());
                            player.units[u] = unit5;
                            if (u != 0) {
                                continue;
                            }
                            if (player.x <= unit5.posX) {
                                player.facing = 1;
                            } else {
                                player.facing = -1;
                            }
                        }
                        Game.trace("SA76v3", 2);
                        // The first unit becomes the target, so this packet is expected to carry
                        // at least one unit.
                        player.target = player.units[0];
                        GameState[] nearbyPlayers = new GameState[10];
                        int x = 0;
                        try {
                            // reads up to ten ids; the count read so far survives a short stream
                            for (x = 0; x < nearbyPlayers.length; x++) {
                                int tag = packet.stream().readInt();
                                // An id equal to our own maps to the local player, because
                                // findPlayer is not consulted for it.
                                GameState nearby = tag == GameState.self().id ? GameState.self() : ItemTable.findPlayer(tag);
                                nearbyPlayers[x] = nearby;
                                if (x != 0) {
                                    continue;
                                }
                                // Only the first ally decides facing, using the same rule as for
                                // units: at or left of it gives 1, otherwise -1.
                                if (player.x <= nearby.x) {
                                    player.facing = 1;
                                } else {
                                    player.facing = -1;
                                }
                            }
                        } catch (Exception tag) {
                        }
                        Game.trace("SA76v4", 2);
                        // x holds how many ids were read before the stream ended, or 10 when all
                        // were present. For example, three ids give allies of length 3 and make
                        // the first of them the partner. When no id was read, the previous allies
                        // and partner stay untouched.
                        if (x > 0) {
                            player.allies = new GameState[x];
                            for (int idx = 0; idx < player.allies.length; idx++) {
                                player.allies[idx] = nearbyPlayers[idx];
                            }
                            player.partner = player.allies[0];
                        }
                        Game.trace("SA76v5", 2);
                        break;
                    }

                    case 60: {
                        Game.trace("SA769991", 2);
                        GameState player = ItemTable.findPlayer(packet.stream().readInt());
                        if (player == null) {
                            break done;
                        }
                        Game.trace("SA769991v1", 2);
                        if ((MapData.flags(player.x, player.y) & 2) == 2) {
                            player.setSprite(ItemTable.sprites[packet.stream().readByte()], 0);
                        } else {
                            player.setSprite(ItemTable.sprites[packet.stream().readByte()], 1);
                        }
                        Game.trace("SA769991v2", 2);
                        // Up to ten unit indexes are read until the stream ends. Only the indexes
                        // actually read replace player.units.
                        CharTable[] nearbyUnits = new CharTable[10];
                        int x = 0;
                        try {
                            Game.trace("SA769991v3", 2);
                            for (x = 0; x < nearbyUnits.length; x++) {
                                Game.trace(new StringBuffer("SA769991v4-num").append(x).toString(), 2);
                                CharTable unit4 = (CharTable) ItemTable.chars.elementAt(packet.stream().readByte());
                                nearbyUnits[x] = unit4;
                                if (x == 0) {
                                    if (player.x <= unit4.posX) {
                                        player.facing = 1;
                                    } else {
                                        player.facing = -1;
                                    }
                                }
                                Game.trace(new StringBuffer("SA769991v5-num").append(x).toString(), 2);
                            }
                        } catch (Exception u) {
                        }
                        Game.trace("SA769992", 2);
                        // With no unit read, the player's previous units and target are kept. For
                        // example, two indexes give units of length 2 with the first as target.
                        if (x > 0) {
                            player.units = new CharTable[x];
                            for (int idx = 0; idx < player.units.length; idx++) {
                                player.units[idx] = nearbyUnits[idx];
                            }
                            player.target = player.units[0];
                        }
                        break;
                    }


                    case 61: {
                        Game.trace("SA7666", 2);
                        GameState player = ItemTable.findPlayer(packet.stream().readInt());
                        if (player == null) {
                            break done;
                        }
                        if ((MapData.flags(player.x, player.y) & 2) == 2) {
                            player.setSprite(ItemTable.sprites[packet.stream().readByte()], 0);
                        } else {
                            player.setSprite(ItemTable.sprites[packet.stream().readByte()], 1);
                        }
                        // Same layout as the ally list of opcode 4, but without the unit list
                        // before it.
                        GameState[] teammates = new GameState[10];
                        int x = 0;
                        try {
                            for (x = 0; x < teammates.length; x++) {
                                int tag = packet.stream().readInt();
                                GameState nearby = tag == GameState.self().id ? GameState.self() : ItemTable.findPlayer(tag);
                                teammates[x] = nearby;
                                if (x != 0) {
                                    continue;
                                }
                                if (player.x <= nearby.x) {
                                    player.facing = 1;
                                } else {
                                    player.facing = -1;
                                }
                            }
                        } catch (Exception u) {
                        }
                        Game.trace("SA7666x7", 2);
                        // Allies are trimmed to the number of ids read. The first becomes the
                        // partner, and nothing changes when none was read.
                        if (x > 0) {
                            player.allies = new GameState[x];
                            for (int idx = 0; idx < player.allies.length; idx++) {
                                player.allies[idx] = teammates[idx];
                            }
                            player.partner = player.allies[0];
                        }
                        break;
                    }

                    case 62: {
                        Game.trace("SXX6", 2);
                        int tid = packet.stream().readInt();
                        // Our own id is handled first, with styles 7, 8 and 0. Any other player
                        // uses styles 4, 3 and 5. An unknown id drops the packet through break
                        // done.
                        if (tid == GameState.self().id) {
                            GameState me = GameState.self();
                            me.maxHp = packet.stream().readUnsignedShort();
                            short damage = packet.stream().readShort();
                            int extra = 0;
                            try {
                                // Current hp and the extra amount are optional trailing fields.
                                // When they are missing, hp keeps its old value.
                                me.hp = packet.stream().readUnsignedShort();
                                extra = packet.stream().readUnsignedShort();
                            } catch (Exception e) {
                            }
                            // extra is 0 when the optional fields are absent. The text always
                            // starts with a minus sign, and the sign of total only picks the
                            // style. Damage 30 with extra 12 shows "-42" in style 0. Damage -7
                            // with extra 0 shows "-7" in style 8. A total of 0 shows an empty text
                            // in style 7.
                            int total = damage + extra;
                            if (total == 0) {
                                ItemTable.floatText("", me.x, me.y - me.height, 0, -2, 7);
                                break;
                            }
                            if (total < 0) {
                                ItemTable.floatText(new StringBuffer("-").append(-total).toString(), me.x, me.y - me.height, 0, -2, 8);
                                break;
                            }
                            ItemTable.floatText(new StringBuffer("-").append(total).toString(), me.x, me.y - me.height, 0, -2, 0);
                            break;
                        }
                        GameState other = ItemTable.findPlayer(tid);
                        if (other == null) {
                            break done;
                        }
                        other.maxHp = packet.stream().readUnsignedShort();
                        short damage = packet.stream().readShort();
                        int extra = 0;
                        try {
                            other.hp = packet.stream().readUnsignedShort();
                            extra = packet.stream().readUnsignedShort();
                        } catch (Exception e) {
                        }
                        int total = damage + extra;
                        if (total == 0) {
                            ItemTable.floatText("", other.x, other.y - other.height, 0, -2, 4);
                            break;
                        }
                        if (total < 0) {
                            ItemTable.floatText(new StringBuffer("-").append(-total).toString(), other.x, other.y - other.height, 0, -2, 3);
                            break;
                        }
                        ItemTable.floatText(new StringBuffer("-").append(total).toString(), other.x, other.y - other.height, 0, -2, 5);
                        break;
                    }

                    case 30: {
                        Game.trace("SA66", 2);
                        ItemTable.screen().selectOption(packet.stream().readByte());
                        break;
                    }

                    case 27: {
                        Game.trace("SZ7", 2);
                        CharTable unit4 = (CharTable) ItemTable.chars.elementAt(packet.stream().readByte());
                        int id4 = packet.stream().readInt();
                        GameState unitTarget = id4 == GameState.self().id ? GameState.self() : ItemTable.findPlayer(id4);
                        // The path is three shorts: 0, then the unit's x and y narrowed to short.
                        unitTarget.path = new short[3];
                        unitTarget.path[0] = 0;
                        unitTarget.path[1] = (short) unit4.posX;
                        unitTarget.path[2] = (short) unit4.posY;
                        break;
                    }

                    case 25: {
                        // Every entry's id, position and power are read before the lookup. An
                        // unknown id is skipped without losing alignment for the entries that
                        // follow.
                        byte cx = packet.stream().readByte();
                        for (int x = 0; x < cx; x++) {
                            int pid = packet.stream().readInt();
                            short px = packet.stream().readShort();
                            short py = packet.stream().readShort();
                            int pow = packet.stream().readUnsignedShort();
                            GameState p = ItemTable.findPlayer(pid);
                            if (p == null) {
                                continue;
                            }
                            p.x = px;
                            p.y = py;
                            // The one unsigned value sets both power and maxHp. For example, 480
                            // makes both fields 480.
                            p.power = pow;
                            p.maxHp = pow;
                            // Marks when this player was last positioned. Opcode 1 sets the same
                            // field.
                            p.lastUpdate = System.currentTimeMillis();
                        }
                        break;
                    }

                    case 26: {
                        GameState.self().countdown = packet.stream().readUnsignedShort();
                        GameState.self().countdownMax = packet.stream().readUnsignedShort();
                        break;
                    }

                    case 13: {
                        Game.trace("SA70", 2);
                        // The order differs from opcode 21: points, gold, honor.
                        GameState.self().points = packet.stream().readInt();
                        GameState.self().gold = packet.stream().readInt();
                        GameState.self().honor = packet.stream().readInt();
                        Game.refresh();
                        break;
                    }

                    case 64: {
                        Game.trace("SZ7", 2);
                        int id5 = packet.stream().readInt();
                        GameState othX = id5 == GameState.self().id ? GameState.self() : ItemTable.findPlayer(id5);
                        othX.path = new short[3];
                        othX.path[0] = 0;
                        short px = packet.stream().readShort();
                        short py = packet.stream().readShort();
                        othX.path[1] = px;
                        othX.path[2] = py;
                        // The second id is optional. When present, that player is placed directly
                        // at the same point the first player's path leads to.
                        try {
                            int id8 = packet.stream().readInt();
                            GameState myX = id8 == GameState.self().id ? GameState.self() : ItemTable.findPlayer(id8);
                            myX.x = px;
                            myX.y = py;
                        } catch (Exception xxx) {
                            xxx.printStackTrace();
                        }
                        break;
                    }

                    case 65: {
                        Game.trace("SA48", 2);
                        GameState other = ItemTable.findPlayer(packet.stream().readInt());
                        if (other != null) {
                            Game.show(new StringBuffer(String.valueOf(other.name)).append(" ").append(Protocol.duelRequestText).toString(), 88812, other, 8882, null);
                        }
                        break;
                    }

                    case 36: {
                        Game.trace("SA58", 2);
                        ItemTable.screen().handleUpdate(packet);
                        break;
                    }

                    case 11: {
                        Game.trace("SA47", 2);
                        byte slot = packet.stream().readByte();
                        if (GameState.self().items[slot].type.category == 24) {
                            ChatPanel.clear();
                        }
                        // The slot is cleared before the stats that follow are read.
                        GameState.self().clearSlot(slot);
                        GameState.self().readStats(packet);
                        GameState.self().bindX = packet.stream().readShort();
                        GameState.self().bindY = packet.stream().readShort();
                        ItemTable.screen().dragItem = ItemTable.screen().dragSource = null;
                        ItemTable.screen().refreshPanels();
                        ItemTable.screen().dragItem = ItemTable.screen().dragSource = null;
                        ItemTable.screen().refreshPanels();
                        break;
                    }

                    case 0: {
                        Game.trace("SA89", 2);
                        GameState other = ItemTable.findPlayer(packet.stream().readInt());
                        if (other == null) {
                            break done;
                        }
                        other.pose = packet.stream().readByte();
                        // Both coordinates are read in argument order, x first.
                        other.setPos(packet.stream().readShort(), packet.stream().readShort());
                        // Our partner link to this player is dropped when this update concerns
                        // them.
                        if (GameState.self().partner != other) {
                            break;
                        }
                        GameState.self().partner = null;
                        break;
                    }

                    case 1: {
                        Game.trace("SA80", 2);
                        int tid = packet.stream().readInt();
                        // Positions are read only when the id is found, so a miss leaves them
                        // unread.
                        for (int i = 0; i < ItemTable.players.size(); i++) {
                            GameState player = null;
                            try {
                                player = (GameState) ItemTable.players.elementAt(i);
                            } catch (Exception e) {
                            }
                            // a missing entry ends the search
                            if (player == null) {
                                break;
                            }
                            if (player.id != tid) {
                                continue;
                            }
                            Game.trace(new StringBuffer("SA8x2y").append(i).toString(), 2);
                            player.setPos((int) packet.stream().readShort(), (int) packet.stream().readShort());
                            player.lastUpdate = System.currentTimeMillis();
                            break;
                        }
                        Game.trace("SA80x3", 2);
                        break;
                    }

                    case 75: {
                        Game.trace("SA6333e55", 2);
                        // The name is read first, then the x and y shorts, all in argument order.
                        MapObject obj = new MapObject(packet.stream().readUTF(), packet.stream().readShort(), packet.stream().readShort());
                        ItemTable.mapObjs.addElement(obj);
                        Effects.play(60, obj.x, obj.y, 1);
                        break;
                    }

                    case 76: {
                        Game.trace("SA6333e155", 2);
                        // A missing unit ends the packet with a plain break, while a missing
                        // object uses break done.
                        CharTable unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        if (unit == null) {
                            break;
                        }
                        MapObject obj = ItemTable.findMapObject(packet.stream().readShort());
                        if (obj == null) {
                            break done;
                        }
                        unit.approach(obj);
                        break;
                    }

                    case 77: {
                        Game.trace("SA6333e255", 2);
                        // The short here is a position in mapObjs, while opcode 76 looks objects
                        // up by id through findMapObject.
                        MapObject object = (MapObject) ItemTable.mapObjs.elementAt(packet.stream().readShort());
                        ItemTable.mapObjs.removeElement(object);
                        Effects.play(60, object.x, object.y, 1);
                        break;
                    }

                    case 78: {
                        Game.trace("SA85", 2);
                        CharTable unit = null;
                        try {
                            unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception pt) {
                        }
                        // Same guard as opcode -4: a missing unit or one already in state 0
                        // ignores the packet.
                        if (unit == null || unit.state == 0 || unit.state == 0) {
                            break;
                        }
                        unit.state = 0;
                        Effects.play(60, unit.posX, unit.posY, 1);
                        ItemDrop dr = new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), unit.posX, unit.posY, packet.stream().readShort(), packet.stream().readShort());
                        ItemTable.drops.addElement(dr);
                        // The partner is cleared only when the drop lands within 24 units of us on
                        // both axes.
                        if (Geometry.abs(dr.y - GameState.self().y) >= 24 || Geometry.abs(dr.x - GameState.self().x) >= 24) {
                            break;
                        }
                        GameState.self().partner = null;
                        break;
                    }

                    case 31: {
                        Game.trace("SA69", 2);
                        GameState.self().tag = packet.stream().readInt();
                        // The slot count is unsigned. A type of -1 leaves that slot empty and
                        // reads no further fields for it.
                        GameState.self().equips = new ItemSlot[packet.stream().readUnsignedByte()];
                        for (int i26 = 0; i26 < GameState.self().equips.length; i26++) {
                            short itm = packet.stream().readShort();
                            if (itm == -1) {
                                continue;
                            }
                            GameState.self().equips[i26] = new ItemSlot();
                            GameState.self().equips[i26].kind = 4;
                            GameState.self().equips[i26].index = i26;
                            GameState.self().equips[i26].type = ItemCatalog.typeOf(itm);
                            GameState.self().equips[i26].bound = packet.stream().readBoolean();
                            if (GameState.self().equips[i26].hasGrade()) {
                                GameState.self().equips[i26].grade = packet.stream().readByte();
                            }
                            GameState.self().equips[i26].sealed = packet.stream().readBoolean();
                            GameState.self().equips[i26].count = packet.stream().readShort();
                        }
                        break;
                    }

                    case 33: {
                        Game.trace("SA72", 2);
                        // The first byte picks which table is replaced. Each entry carries an
                        // unsigned index and a type short, and an unlisted kind leaves every table
                        // untouched.
                        byte ty1 = packet.stream().readByte();
                        if (ty1 == 14) {
                            // The entry count is a signed byte, so a table holds at most 127
                            // entries.
                            ItemTable.slotsType14 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType14.length; y++) {
                                ItemTable.slotsType14[y] = new ItemSlot();
                                ItemTable.slotsType14[y].kind = 14;
                                ItemTable.slotsType14[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType14[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 15) {
                            ItemTable.slotsType15 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType15.length; y++) {
                                ItemTable.slotsType15[y] = new ItemSlot();
                                ItemTable.slotsType15[y].kind = 15;
                                ItemTable.slotsType15[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType15[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 32) {
                            ItemTable.slotsType32 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType32.length; y++) {
                                ItemTable.slotsType32[y] = new ItemSlot();
                                ItemTable.slotsType32[y].kind = 32;
                                ItemTable.slotsType32[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType32[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 20) {
                            ItemTable.slotsType20 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType20.length; y++) {
                                ItemTable.slotsType20[y] = new ItemSlot();
                                ItemTable.slotsType20[y].kind = ty1;
                                ItemTable.slotsType20[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType20[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 21) {
                            ItemTable.slotsType21 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType21.length; y++) {
                                ItemTable.slotsType21[y] = new ItemSlot();
                                ItemTable.slotsType21[y].kind = ty1;
                                ItemTable.slotsType21[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType21[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 22) {
                            ItemTable.slotsType22 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType22.length; y++) {
                                ItemTable.slotsType22[y] = new ItemSlot();
                                ItemTable.slotsType22[y].kind = ty1;
                                ItemTable.slotsType22[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType22[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 23) {
                            ItemTable.slotsType23 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType23.length; y++) {
                                ItemTable.slotsType23[y] = new ItemSlot();
                                ItemTable.slotsType23[y].kind = ty1;
                                ItemTable.slotsType23[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType23[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 24) {
                            ItemTable.slotsType24 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType24.length; y++) {
                                ItemTable.slotsType24[y] = new ItemSlot();
                                ItemTable.slotsType24[y].kind = ty1;
                                ItemTable.slotsType24[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType24[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 25) {
                            ItemTable.slotsType25 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType25.length; y++) {
                                ItemTable.slotsType25[y] = new ItemSlot();
                                ItemTable.slotsType25[y].kind = ty1;
                                ItemTable.slotsType25[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType25[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 26) {
                            ItemTable.slotsType26 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType26.length; y++) {
                                ItemTable.slotsType26[y] = new ItemSlot();
                                ItemTable.slotsType26[y].kind = ty1;
                                ItemTable.slotsType26[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType26[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 27) {
                            ItemTable.slotsType27 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType27.length; y++) {
                                ItemTable.slotsType27[y] = new ItemSlot();
                                ItemTable.slotsType27[y].kind = ty1;
                                ItemTable.slotsType27[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType27[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 28) {
                            ItemTable.slotsType28 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType28.length; y++) {
                                ItemTable.slotsType28[y] = new ItemSlot();
                                ItemTable.slotsType28[y].kind = ty1;
                                ItemTable.slotsType28[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType28[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 29) {
                            ItemTable.slotsType29 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType29.length; y++) {
                                ItemTable.slotsType29[y] = new ItemSlot();
                                ItemTable.slotsType29[y].kind = ty1;
                                ItemTable.slotsType29[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType29[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 16) {
                            ItemTable.slotsType16 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType16.length; y++) {
                                ItemTable.slotsType16[y] = new ItemSlot();
                                ItemTable.slotsType16[y].kind = ty1;
                                ItemTable.slotsType16[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType16[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 17) {
                            ItemTable.slotsType17 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType17.length; y++) {
                                ItemTable.slotsType17[y] = new ItemSlot();
                                ItemTable.slotsType17[y].kind = ty1;
                                ItemTable.slotsType17[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType17[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 18) {
                            ItemTable.slotsType18 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType18.length; y++) {
                                ItemTable.slotsType18[y] = new ItemSlot();
                                ItemTable.slotsType18[y].kind = ty1;
                                ItemTable.slotsType18[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType18[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 19) {
                            ItemTable.slotsType19 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType19.length; y++) {
                                ItemTable.slotsType19[y] = new ItemSlot();
                                ItemTable.slotsType19[y].kind = ty1;
                                ItemTable.slotsType19[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType19[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 2) {
                            ItemTable.slotsType2 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType2.length; y++) {
                                ItemTable.slotsType2[y] = new ItemSlot();
                                ItemTable.slotsType2[y].kind = ty1;
                                ItemTable.slotsType2[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType2[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 6) {
                            ItemTable.slotsType6 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType6.length; y++) {
                                ItemTable.slotsType6[y] = new ItemSlot();
                                ItemTable.slotsType6[y].kind = ty1;
                                ItemTable.slotsType6[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType6[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 7) {
                            ItemTable.slotsType7 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType7.length; y++) {
                                ItemTable.slotsType7[y] = new ItemSlot();
                                ItemTable.slotsType7[y].kind = ty1;
                                // Only kinds 7 and 9 mark their entries as bound.
                                ItemTable.slotsType7[y].bound = true;
                                ItemTable.slotsType7[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType7[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 == 8) {
                            ItemTable.slotsType8 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < ItemTable.slotsType8.length; y++) {
                                ItemTable.slotsType8[y] = new ItemSlot();
                                ItemTable.slotsType8[y].kind = ty1;
                                ItemTable.slotsType8[y].index = packet.stream().readUnsignedByte();
                                ItemTable.slotsType8[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (ty1 != 9) {
                            break;
                        }
                        ItemTable.slotsType9 = new ItemSlot[packet.stream().readByte()];
                        for (int y = 0; y < ItemTable.slotsType9.length; y++) {
                            ItemTable.slotsType9[y] = new ItemSlot();
                            ItemTable.slotsType9[y].kind = ty1;
                            ItemTable.slotsType9[y].bound = true;
                            ItemTable.slotsType9[y].index = packet.stream().readUnsignedByte();
                            ItemTable.slotsType9[y].type = ItemCatalog.typeOf(packet.stream().readShort());
                        }
                        break;
                    }

                    case 37: {
                        Game.trace("SA59", 2);
                        ItemTable.screen().title = packet.stream().readUTF();
                        ItemTable.screen().refreshTitle();
                        break;
                    }

                    case 58: {
                        Game.trace("SA444444", 2);
                        ItemTable.tradeA = null;
                        ItemTable.tradeB = null;
                        // The bonus is appended to the received summary and floated above the
                        // player only when it is positive.
                        if (ItemTable.screen().bonus > 0) {
                            ItemTable.screen().itemNames = new StringBuffer(String.valueOf(ItemTable.screen().itemNames)).append(", ").append(ItemTable.screen().bonus).append(" ").append(Protocol.pointsUnit).toString();
                            ItemTable.floatText(new StringBuffer("+").append(ItemTable.screen().bonus).toString(), GameState.self().x, GameState.self().y - GameState.self().height - 10, 0, -2, 6);
                        }
                        // bonus is zeroed first, so bonusBase also ends up 0.
                        ItemTable.screen().bonus = 0;
                        ItemTable.screen().bonusBase = ItemTable.screen().bonus;
                        ItemTable.screen().rebuild();
                        GameState.self().points = packet.stream().readInt();
                        ChatPanel.clear();
                        // The summary notification is shown only when some names were collected.
                        if (ItemTable.screen().itemNames.equals("")) {
                            break;
                        }
                        Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(ItemTable.screen().itemNames).toString());
                        break;
                    }

                    case 42: {
                        Game.trace("SA57", 2);
                        readItemUpdate(packet);
                        break;
                    }

                    case 22: {
                        Game.trace("SA46", 2);
                        byte newSlots = packet.stream().readByte();
                        String s1 = Protocol.obtainedPrefix;
                        // Every entry of ItemTable.slots is cleared before the new bag slots are
                        // read.
                        for (int x = 0; x < ItemTable.slots.length; x++) {
                            ItemTable.slots[x] = null;
                        }
                        for (int x = 0; x < newSlots; x++) {
                            ItemSlot slotx = new ItemSlot();
                            slotx.kind = 3;
                            slotx.index = packet.stream().readByte();
                            slotx.type = ItemCatalog.typeOf(packet.stream().readShort());
                            slotx.expiry = -1L;
                            slotx.count = 1;
                            // Each new slot takes its bound flag from the pending item. That
                            // item's grade and expiry are reset only after the loop.
                            slotx.bound = ItemTable.pendingItem.bound;
                            GameState.self().items[slotx.index] = slotx;
                            s1 = new StringBuffer(String.valueOf(s1)).append(slotx.type.name).toString();
                            // A separator follows every name except the last. Two items give the
                            // prefix followed by "A, B".
                            if (x < newSlots - 1) {
                                s1 = new StringBuffer(String.valueOf(s1)).append(", ").toString();
                            }
                        }
                        ItemTable.pendingItem.grade = 0;
                        ItemTable.pendingItem.expiry = 0L;
                        ItemTable.screen().dragItem = ItemTable.screen().dragSource = null;
                        ItemTable.screen().refreshBag();
                        Game.refresh();
                        Notifier.print(s1);
                        ItemTable.screenTab = ItemTable.texts[66];
                        ItemTable.screenIdx = 0;
                        break;
                    }

                    case 66: {
                        Game.trace("SZ1", 2);
                        int fid = packet.stream().readInt();
                        int sid = packet.stream().readInt();
                        // When we are one side of the link, the other side becomes our partner,
                        // our selections are cleared and the current link is saved in prevLink.
                        // Otherwise the two players are just linked to each other.
                        if (fid == GameState.self().id || sid == GameState.self().id) {
                            if (fid == GameState.self().id) {
                                GameState.self().linkId = sid;
                                GameState.self().selected = null;
                                GameState.self().target = null;
                                GameState.self().attackTarget = null;
                                GameState.self().partner = ItemTable.findPlayer(GameState.self().linkId);
                                GameState.self().partner.linkId = GameState.self().id;
                                ItemTable.screen().prevLink = ItemTable.screen().link;
                                ItemTable.screen().link = sid;
                                GameState.moved = true;
                            } else if (sid == GameState.self().id) {
                                GameState.self().linkId = fid;
                                GameState.self().selected = null;
                                GameState.self().target = null;
                                GameState.self().attackTarget = null;
                                GameState.self().partner = ItemTable.findPlayer(GameState.self().linkId);
                                GameState.self().partner.linkId = GameState.self().id;
                                ItemTable.screen().prevLink = ItemTable.screen().link;
                                ItemTable.screen().link = fid;
                                GameState.moved = true;
                            }
                            break;
                        }
                        ItemTable.findPlayer(fid).linkId = sid;
                        ItemTable.findPlayer(sid).linkId = fid;
                        break;
                    }

                    case 67: {
                        Game.trace("SZ2", 2);
                        int fid = packet.stream().readInt();
                        int sid = packet.stream().readInt();
                        // The optional value defaults to 0. Any positive value decides the
                        // outcome, and 0 or less is treated as a draw.
                        short xx = 0;
                        try {
                            xx = packet.stream().readShort();
                        } catch (Exception ix) {
                        }
                        // Results are always seen from fid's side: when positive, fid gets
                        // moveState 29 and winFormat, while sid gets 89 and lossFormat. A draw
                        // sets 59 on both sides.
                        if (fid == GameState.self().id) {
                            GameState other = ItemTable.findPlayer(sid);
                            if (xx > 0) {
                                Notifier.print(Protocol.format(Protocol.winFormat, other.name));
                                GameState.self().maxHp = xx;
                                GameState.self().moveState = 29;
                                if (other != null) {
                                    other.moveState = 89;
                                }
                            } else {
                                if (other != null) {
                                    other.moveState = 59;
                                }
                                GameState.self().moveState = 59;
                                Notifier.print(Protocol.format(Protocol.drawFormat, other.name));
                            }
                            // -9999 marks "no link". The same marker is used for inviteId.
                            GameState.self().linkId = -9999;
                            GameState.self().partner = null;
                            // A saved link is restored and then marked unused with -1. Without
                            // one, the link is cleared to -1.
                            if (ItemTable.screen().prevLink >= 0) {
                                ItemTable.screen().link = ItemTable.screen().prevLink;
                                ItemTable.screen().prevLink = -1;
                            } else {
                                ItemTable.screen().link = -1;
                            }
                            if (other != null) {
                                other.linkId = -9999;
                            }
                        } else if (sid == GameState.self().id) {
                            GameState other = ItemTable.findPlayer(fid);
                            if (xx > 0) {
                                if (other != null) {
                                    other.maxHp = xx;
                                }
                                if (other != null) {
                                    other.moveState = 29;
                                }
                                GameState.self().moveState = 89;
                                Notifier.print(Protocol.format(Protocol.lossFormat, other.name));
                            } else {
                                if (other != null) {
                                    other.moveState = 59;
                                }
                                GameState.self().moveState = 59;
                                Notifier.print(Protocol.format(Protocol.drawFormat, other.name));
                            }
                            if (other != null) {
                                other.linkId = -9999;
                            }
                            GameState.self().linkId = -9999;
                            GameState.self().partner = null;
                            if (ItemTable.screen().prevLink >= 0) {
                                ItemTable.screen().link = ItemTable.screen().prevLink;
                                ItemTable.screen().prevLink = -1;
                            } else {
                                ItemTable.screen().link = -1;
                            }
                        } else {
                            GameState other = ItemTable.findPlayer(fid);
                            GameState other2 = ItemTable.findPlayer(sid);
                            if (xx > 0) {
                                if (other != null) {
                                    other.maxHp = xx;
                                }
                                if (other != null) {
                                    other.moveState = 29;
                                }
                                if (other2 != null) {
                                    other2.moveState = 89;
                                }
                            } else {
                                if (other != null) {
                                    other.moveState = 59;
                                }
                                if (other2 != null) {
                                    other2.moveState = 59;
                                }
                            }
                            if (other != null) {
                                other.linkId = -9999;
                            }
                            if (other2 != null) {
                                other2.linkId = -9999;
                            }
                        }
                        break;
                    }

                    case 68: {
                        Game.trace("SZ3", 2);
                        GameState other = ItemTable.findPlayer(packet.stream().readInt());
                        if (other == null) {
                            break;
                        }
                        // The other player's invite points at us, and they become our partner with
                        // every selection cleared.
                        other.inviteId = GameState.self().id;
                        GameState.self().selected = null;
                        GameState.self().target = null;
                        GameState.self().attackTarget = null;
                        GameState.self().partner = other;
                        GameState.moved = true;
                        Notifier.print(new StringBuffer(String.valueOf(other.name)).append(Protocol.challengeText).toString(), 20, Colors.success);
                        break;
                    }

                    case 69: {
                        Game.trace("SZ4", 2);
                        GameState.self().inviteId = packet.stream().readInt();
                        GameState.self().selected = null;
                        GameState.self().target = null;
                        GameState.self().attackTarget = null;
                        GameState.self().partner = ItemTable.findPlayer(GameState.self().inviteId);
                        GameState.moved = true;
                        break;
                    }

                    case 70: {
                        Game.trace("SZ5", 2);
                        GameState other = GameState.self();
                        // A packet without an id falls back to the local player, so that form
                        // clears our own invite.
                        try {
                            other = ItemTable.findPlayer(packet.stream().readInt());
                        } catch (Exception ix) {
                        }
                        other.inviteId = -9999;
                        break;
                    }

                    case 10: {
                        Game.trace("SA38", 2);
                        byte slot5 = packet.stream().readByte();
                        // The whole stack is removed, so both tallies drop by its full count
                        // before the slot is cleared.
                        if (GameState.self().items[slot5].type.category == 16) {
                            ItemTable.goldItems -= GameState.self().items[slot5].count;
                        }
                        if (GameState.self().items[slot5].type.category == 17) {
                            ItemTable.gemItems -= GameState.self().items[slot5].count;
                        }
                        GameState.self().items[slot5] = null;
                        // Outside the home screen the screen is rebuilt. Inside it, only the drag
                        // state is dropped.
                        if (!ItemTable.screen().inHome()) {
                            ItemTable.screen().rebuild();
                            break;
                        }
                        ItemTable.screen().dragItem = ItemTable.screen().dragSource = null;

                        break;
                    }

                    case 43: {
                        Game.trace("SA48", 2);
                        // The boxed id is passed as the dialog payload.
                        Integer tid = new Integer(packet.stream().readInt());
                        GameState other = ItemTable.findPlayer(tid.intValue());
                        if (other == null) {
                            break;
                        }
                        Game.show(new StringBuffer(String.valueOf(other.name)).append(" ").append(Protocol.tradeRequestText).toString(), 88810, tid, 88811, null);
                        break;
                    }

                    // The loading flag is set and all item, player and map-object state is dropped
                    // before the new map header is read. Nothing from the previous map survives
                    // this case.
                    case -18: {
                        Game.loading = true;
                        Game.trace("SA75", 2);
                        ItemTable.resetAll();
                        MapData.objects.removeAllElements();
                        System.gc();
                        MapData.mapId = packet.stream().readByte();
                        MapData.mapLevel = packet.stream().readByte();
                        MapData.mapSizeX = packet.stream().readByte();
                        MapData.mapSizeY = packet.stream().readByte();
                        MapData.mapName = packet.stream().readUTF();
                        MapData.mapFlag = packet.stream().readByte();
                        MapData.load();
                        Game.trace("SA75x1", 2);
                        // The map header is read and MapData.load runs before this try. Only a
                        // failure of MapData.init diverts to the server request.
                        try {
                            byte mapId = MapData.mapId;
                            MapData.init();
                        } catch (Exception ie) {
                            // map is not available locally: ask the server for it and keep this packet
                            System.out.println(new StringBuffer("load map from server: ").append(MapData.mapId).toString());
                            Connection.instance().requestMap(MapData.mapId);
                            // The kept packet is positioned just after the map header, because the
                            // header fields were read before MapData.init failed. The break done
                            // that follows also skips loadSaveData for this packet.
                            this.packet = packet;
                            break done;
                        }
                        // The rest of the packet is read by loadSaveData, and only after the map
                        // initialised. This keeps the save data behind the map header in the
                        // stream.
                        loadSaveData(packet);
                        if (GameState.self().mount == null) {
                            break;
                        }
                        // The mount is placed 40 units above the player's position, for example
                        // (120, 300) puts the mount at (120, 260).
                        GameState.self().mount.posX = GameState.self().x;
                        GameState.self().mount.posY = GameState.self().y - 40;
                        break;
                    }

                    // Pauses and freezes play, then drops every target, link, invite and queued
                    // action before resetting the tables. Opcode -10 unpauses, and opcode 52 also
                    // unfreezes.
                    case -16: {
                        Game.trace("SA65", 2);
                        GameState.paused = true;
                        GameState.frozen = true;
                        ItemTable.screen().scrollIndex = 0;
                        ItemTable.screen().scrollOffset = 0;
                        GameState.self().target = null;
                        GameState.self().selected = null;
                        GameState.self().partner = null;
                        GameState.self().attackTarget = null;
                        GameState.self().actions.removeAllElements();
                        GameState.self().linkId = -9999;
                        GameState.self().inviteId = -9999;
                        ItemTable.resetAll();
                        Game.resetScreen();
                        // A roster with more than one member survives this reset.
                        if (ItemTable.clanRoster.size() <= 1) {
                            ItemTable.clanRoster.removeAllElements();
                        }
                        ItemTable.screen().rebuild();
                        ItemTable.screen().dragItem = null;
                        break;
                    }

                    case -15: {
                        Game.trace("SA60", 2);
                        short uid = packet.stream().readShort();
                        // Only the first drop with a matching uid is removed.
                        for (int i29 = 0; i29 < ItemTable.drops.size(); i29++) {
                            ItemDrop dr = (ItemDrop) ItemTable.drops.elementAt(i29);
                            if (dr.uid != uid) {
                                continue;
                            }
                            ItemTable.drops.removeElementAt(i29);
                            break;
                        }
                        break;
                    }

                    case -12: {
                        Game.trace("SA63", 2);
                        byte slot = packet.stream().readByte();
                        // The item type id is taken from the slot before the slot is cleared on
                        // the next lines, so this order must hold. Java evaluates arguments left
                        // to right, so the shorts are consumed in constructor order.
                        ItemDrop dr = new ItemDrop(packet.stream().readShort(), GameState.self().items[slot].type.id, GameState.self().x, GameState.self().y, packet.stream().readShort(), packet.stream().readShort());
                        ItemTable.drops.addElement(dr);
                        GameState.self().items[slot] = null;
                        break;
                    }

                    // A successful removal leaves through break done and skips the closing trace.
                    // A miss reaches it.
                    case 2: {
                        Game.trace("SA81", 2);
                        int tid = packet.stream().readInt();
                        for (int i28 = 0; i28 < ItemTable.players.size(); i28++) {
                            GameState player = (GameState) ItemTable.players.elementAt(i28);
                            if (player == null || player.id != tid) {
                                continue;
                            }
                            // Hidden players are removed without the effect.
                            if (!player.hidden) {
                                Effects.play(60, player.x, player.y, 1);
                            }
                            ItemTable.players.removeElementAt(i28);
                            ClanMember.remove(tid);
                            break done;
                        }
                        break;
                    }

                    case -14: {
                        Game.trace("SA61", 2);
                        GameState.self().attackTarget = null;
                        short uid = packet.stream().readShort();
                        for (int i27 = 0; i27 < ItemTable.drops.size(); i27++) {
                            ItemDrop dr = (ItemDrop) ItemTable.drops.elementAt(i27);
                            if (dr.uid != uid) {
                                continue;
                            }
                            // The drop flies to 10 above the player.
                            dr.moveTo(GameState.self().x, GameState.self().y - 10);
                            // A category 19 pickup carries an extra gold short, added to gold.
                            // Type 238 is collected silently both here and in category 25.
                            if (dr.type.category == 19) {
                                short gold = packet.stream().readShort();
                                GameState.self().gold += gold;
                                if (dr.type.id != 238) {
                                    Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(gold).append(" ").append(Protocol.goldUnit).toString());
                                }
                            } else if (dr.type.category == 25 && dr.type.id != 238) {
                                Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(dr.type.name).toString(), 15, Colors.error);
                            }
                            break;
                        }
                        break;
                    }

                    case -11: {
                        Game.trace("SA88", 2);
                        GameState.self().pose = packet.stream().readByte();
                        GameState.self().setPos(packet.stream().readShort(), packet.stream().readShort());
                        // Money is optional here, and setGold runs only when it was present. The
                        // countdown is always reset.
                        try {
                            GameState.self().money = packet.stream().readLong();
                            ItemTable.setGold(GameState.self().money, true);
                        } catch (Exception uh) {
                        }
                        GameState.self().countdown = 0;
                        break;
                    }

                    case -7: {
                        Game.trace("SA77", 222);
                        // The amount moves from gold to points. For example, 50 adds 50 to points
                        // and takes 50 from gold.
                        int exp = packet.stream().readInt();
                        GameState.self().points += exp;
                        GameState.self().gold -= exp;
                        ItemTable.floatText(new StringBuffer("+").append(exp).toString(), GameState.self().x, GameState.self().y - GameState.self().height - 10, 0, -2, 1);
                        break;
                    }

                    case -6: {
                        Game.trace("SA64", 2);
                        GameState owner = ItemTable.findPlayer(packet.stream().readInt());
                        if (owner == null) {
                            break done;
                        }
                        // The drop starts at the owner's position. The four shorts fill the
                        // remaining constructor arguments in stream order.
                        ItemTable.drops.addElement(new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), owner.x, owner.y, packet.stream().readShort(), packet.stream().readShort()));
                        break;
                    }

                    case 50: {
                        Game.timer = 50;
                        Game.trace("SA55", 2);
                        GameState.self().quest.progress = packet.stream().readShort();
                        // The quest display refreshes only while something is selected. Progress
                        // is stored either way.
                        if (GameState.self().selected == null) {
                            break;
                        }
                        Quest.refreshAll();
                        break;
                    }

                    case -10: {
                        Game.trace("SA90", 2);
                        // A pending position of (0, 0) means "none". Any other value moves the
                        // player there and is then cleared.
                        if (!(GameState.self().pendingX == 0 && GameState.self().pendingY == 0)) {
                            GameState.self().x = GameState.self().pendingX;
                            GameState.self().y = GameState.self().pendingY;
                            GameState.self().pendingX = GameState.self().pendingY = 0;
                        }
                        GameState.self().refresh();
                        GameState.paused = false;
                        break;
                    }
                    case -8: {
                        Game.trace("SA77", 22);
                        int exp = packet.stream().readInt();
                        GameState.self().gold += exp;
                        // A non-positive amount is shown without "+": -20 shows "-20" and 0 shows
                        // "0".
                        ItemTable.floatText(exp > 0 ? new StringBuffer("+").append(exp).toString() : String.valueOf(exp), GameState.self().x, GameState.self().y - GameState.self().height - 10, 0, -2, 1);
                        break;
                    }

                    case 95: {
                        Game.trace("SA77", 22);
                        int exp = packet.stream().readInt();
                        GameState.self().points += exp;
                        ItemTable.floatText(exp > 0 ? new StringBuffer("+").append(exp).toString() : String.valueOf(exp), GameState.self().x, GameState.self().y - GameState.self().height - 10, 0, -2, 1);
                        break;
                    }

                    // The unit respawns at its spawn point in state 5, with full hp equal to the
                    // value read.
                    case -5: {
                        Game.trace("SA82", 2);
                        CharTable unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.hitX = packet.stream().readByte();
                        unit.hitY = packet.stream().readByte();
                        unit.posX = unit.spawnX;
                        unit.posY = unit.spawnY;
                        unit.state = 5;
                        unit.removed = false;
                        unit.hp = packet.stream().readInt();
                        unit.maxHp = unit.hp;
                        Effects.play(60, unit.posX, unit.posY, 1);
                        break;
                    }

                    // The unit index is read inside a try, so a bad index leaves unit null and the
                    // packet is ignored. A unit already in state 0 is also left alone.
                    case -4: {
                        Game.trace("SA85", 2);
                        CharTable unit = null;
                        try {
                            unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception pt) {
                        }
                        if (unit == null || unit.state == 0 || unit.state == 0) {
                            break;
                        }
                        // The reset happens before the optional fields. If they are cut short the
                        // unit stays reset, without any text or drop.
                        unit.reset();
                        try {
                            short damage = packet.stream().readShort();
                            // True picks style 3 and false picks style 5 for the same text.
                            if (packet.stream().readBoolean()) {
                                ItemTable.floatText(new StringBuffer("-").append(damage).toString(), unit.posX, unit.posY - unit.height, 0, -2, 3);
                            } else {
                                ItemTable.floatText(new StringBuffer("-").append(damage).toString(), unit.posX, unit.posY - unit.height, 0, -2, 5);
                            }
                            ItemDrop dr = new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), unit.posX, unit.posY, packet.stream().readShort(), packet.stream().readShort());
                            ItemTable.drops.addElement(dr);
                            // The partner is cleared only when the drop lands within 24 units of
                            // us on both axes. For example, dx 10 with dy 30 keeps the partner.
                            if (Geometry.abs(dr.y - GameState.self().y) >= 24 || Geometry.abs(dr.x - GameState.self().x) >= 24) {
                                break;
                            }
                            GameState.self().partner = null;
                        } catch (Exception ix) {
                        }
                        break;
                    }

                    // The text is read only for the quest that is both matched by id and currently
                    // selected. Otherwise the rest of the packet stays unread.
                    case 38: {
                        Game.trace("SA67", 2);
                        short questId = packet.stream().readShort();
                        for (int i25 = 0; i25 < ItemTable.quests.size(); i25++) {
                            Quest quest = (Quest) ItemTable.quests.elementAt(i25);
                            if (quest.data.id != questId || !quest.equals(GameState.self().selected)) {
                                continue;
                            }
                            Dialogs.ask(packet.stream().readUTF(), 1000, quest);
                            break;
                        }
                        break;
                    }

                    case 39: {
                        Game.trace("SA68", 2);
                        short questId = packet.stream().readShort();
                        for (int i24 = 0; i24 < ItemTable.quests.size(); i24++) {
                            Quest quest = (Quest) ItemTable.quests.elementAt(i24);
                            if (quest.data.id != questId || !quest.equals(GameState.self().selected)) {
                                continue;
                            }
                            Dialogs.say(packet.stream().readUTF(), 1000, quest);
                            // The option count byte sizes the list of option strings that follows
                            // the spoken text.
                            String[] os = new String[packet.stream().readByte()];
                            for (int x = 0; x < os.length; x++) {
                                os[x] = packet.stream().readUTF();
                            }
                            ItemTable.screen().showOptions(os, quest);
                            break;
                        }
                        break;
                    }

                    case 47: {
                        Game.trace("SA52", 2);
                        Game.timer = 150;
                        short questId = packet.stream().readShort();
                        byte questKind = packet.stream().readByte();
                        String s1 = packet.stream().readUTF();
                        String s3 = packet.stream().readUTF();
                        String[] a1 = new String[packet.stream().readByte()];
                        short[] a2 = new short[a1.length];
                        short a3 = -1;
                        // An empty objective text leaves its entry null, and every entry starts
                        // with -1.
                        for (int x = 0; x < a1.length; x++) {
                            String t1 = packet.stream().readUTF();
                            a2[x] = -1;
                            if (t1.equals("")) {
                                continue;
                            }
                            a1[x] = t1;
                        }
                        // The trailing values are optional. If the stream ends partway, a3 or the
                        // remaining entries of a2 stay -1.
                        try {
                            a3 = packet.stream().readShort();
                            for (int x = 0; x < a1.length; x++) {
                                a2[x] = packet.stream().readShort();
                            }
                        } catch (Exception tl) {
                        }
                        GameState.self().quest = new QuestState(questId, questKind, s1, s3, a1, a2, a3);
                        GameState.self().setState(21);
                        // The new quest is stored and the state is set even when nothing is
                        // selected. Only the refresh depends on a selection.
                        if (GameState.self().selected == null) {
                            break;
                        }
                        Quest.refreshAll();
                        break;
                    }

                    case 46: {
                        Game.trace("SA49", 2);
                        ItemTable.screen().partyReady = 2;
                        // The chat panel opens only once both sides have reached level 2.
                        if (ItemTable.screen().myReady < 2 || ItemTable.screen().partyReady < 2) {
                            break;
                        }
                        ChatPanel.open();
                        break;
                    }

                    case 23: {
                        Game.trace("SXX7", 2);
                        String s1 = packet.stream().readUTF();
                        Game.show(new StringBuffer(String.valueOf(s1)).append(" ").append(Protocol.partyInviteText).toString(), 8889, s1, 8882, null);
                        break;
                    }

                    case 54: {
                        Game.trace("SA44", 2);
                        // The four strings go to send in stream order.
                        Game.session().send(packet.stream().readUTF(), packet.stream().readUTF(), packet.stream().readUTF(), packet.stream().readUTF());
                        break;
                    }

                    case 55: {
                        Game.trace("SA444", 2);
                        // The short sits third in both the stream and the argument list.
                        Game.session().send(packet.stream().readUTF(), packet.stream().readUTF(), packet.stream().readShort(), packet.stream().readUTF(), packet.stream().readUTF());
                        break;
                    }

                    case 52: {
                        Game.trace("SA5", 2);
                        GameState.frozen = false;
                        GameState.paused = false;
                        GameState.self().x = packet.stream().readShort();
                        GameState.self().y = packet.stream().readShort();
                        // The arrival is reported only after the position is set and play is
                        // unfrozen.
                        Connection.instance().sendArrived();
                        break;
                    }

                    case 57: {
                        Game.trace("SA44444", 2);
                        ItemTable.screen().rebuild();
                        break;
                    }

                    case 79: {
                        Game.trace("SA4888888", 2);
                        int busyId = packet.stream().readInt();
                        String u120 = packet.stream().readUTF();
                        // The same boxed id is passed as both payloads.
                        Game.show(new StringBuffer(String.valueOf(u120)).append(" ").append(Protocol.clanInviteText).toString(), 8887, new Integer(busyId), 8888, new Integer(busyId));
                        break;
                    }

                    case 48: {
                        Game.trace("SA53", 2);
                        Game.timer = 100;
                        GameState.self().quest.step++;
                        GameState.self().quest.progress = 0;
                        // From step 2 onward, the selected object's dialog is dropped.
                        if (GameState.self().selected != null && GameState.self().selected.dialog != null && GameState.self().quest.step >= 2) {
                            GameState.self().selected.dialog = null;
                        }
                        // The last step switches to state 61 and earlier steps to 21. For example,
                        // with 4 steps, reaching step 3 gives 61.
                        if (GameState.self().quest.step >= GameState.self().quest.steps.length - 1) {
                            GameState.self().setState(61);
                        } else {
                            GameState.self().setState(21);
                        }
                        Quest.refreshAll();
                        break;
                    }

                    case 49: {
                        Game.trace("SA54", 2);
                        GameState.self().kills++;
                        GameState.self().sync();
                        break;
                    }

                    case 100: {
                        ItemTable.friends.removeAllElements();
                        // The list is emptied first. Each friend is read in its own try, so a
                        // failed read skips only that entry and the loop still counts up to
                        // friendCount.
                        byte friendCount = packet.stream().readByte();
                        for (int x = 0; x < friendCount; x++) {
                            try {
                                Friend f = new Friend();
                                f.kind = packet.stream().readByte();
                                f.name = packet.stream().readUTF();
                                f.note = packet.stream().readUTF();
                                ItemTable.friends.addElement(f);
                            } catch (Exception e) {
                            }
                        }
                        ItemTable.screen().refreshFriends();
                        break;
                    }

                    case 14: {
                        Game.trace("SA74", 2);
                        ItemSlot slot = GameState.self().items[packet.stream().readByte()];
                        // Gold is replaced by the server value here, not adjusted.
                        GameState.self().gold = packet.stream().readInt();
                        short count;
                        try {
                            count = packet.stream().readShort();
                        } catch (Exception e) {
                            count = 1;
                        }
                        // The stack is reduced by the optional count, which defaults to 1. The
                        // slot is cleared through slot.index once it reaches zero or below, for
                        // example 3 minus 3.
                        slot.count -= count;
                        if (slot.type.category == 16) {
                            // Tallies drop by the full count here, unlike the one-per-packet
                            // change in opcode 18.
                            ItemTable.goldItems -= count;
                        }
                        if (slot.type.category == 17) {
                            ItemTable.gemItems -= count;
                        }
                        if (slot.count <= 0) {
                            GameState.self().items[slot.index] = null;
                        }
                        ItemTable.screen().dragItem = ItemTable.screen().dragSource = null;
                        ItemTable.screen().refreshBag();
                        Game.refresh();
                        break;
                    }

                    case -13: {
                        Game.trace("SA62", 2);
                        short uid = packet.stream().readShort();
                        for (int i19 = 0; i19 < ItemTable.drops.size(); i19++) {
                            ItemDrop d1 = (ItemDrop) ItemTable.drops.elementAt(i19);
                            if (d1.uid != uid) {
                                continue;
                            }
                            // The player id is read only after a drop matched, so an unmatched uid
                            // leaves it unread.
                            GameState other = ItemTable.findPlayer(packet.stream().readInt());
                            if (other == null) {
                                break done;
                            }
                            d1.moveTo(other.x, other.y - 10);
                            // The other player faces the drop: left of them gives -1, right gives
                            // 1, and the same x keeps the current facing.
                            if (d1.x < other.x) {
                                other.facing = -1;
                                break;
                            }
                            if (d1.x <= other.x) {
                                break;
                            }
                            other.facing = 1;
                            break;
                        }
                        break;
                    }

                    case -29: {
                        handleSms(packet);
                        break;
                    }

                    case 88: {
                        int tid2 = packet.stream().readInt();
                        GameState other;
                        if (tid2 == GameState.self().id) {
                            other = GameState.self();
                        } else {
                            other = ItemTable.findPlayer(tid2);
                            if (other == null) {
                                break done;
                            }
                        }
                        // hp and maxHp go back to their base values before the new position is
                        // applied.
                        other.maxHp = other.baseMaxHp;
                        other.hp = other.baseHp;
                        other.x = packet.stream().readShort();
                        other.y = packet.stream().readShort();
                        other.refresh();
                        break;
                    }

                    case -22: {
                        String zz = packet.stream().readUTF();
                        String zz2 = packet.stream().readUTF();
                        // The name string serves as both channel and sender.
                        ChatPanel.chat().addLine(zz, zz, zz2);
                        // The name's entry is kept while debug mode shows that same conversation,
                        // or when ignoreAll is set. Otherwise it is removed again.
                        if (!ItemTable.debugMode || !ChatPanel.chat().selected().name.equals(zz)) {
                            if (ChatPanel.ignoreAll) {
                                break;
                            }
                            ChatPanel.chat().remove(zz);
                            break;
                        }
                        break;
                    }

                    case -1: {
                        Game.trace("SA83", 2);
                        CharTable unit = null;
                        try {
                            // The index is unsigned. A failed lookup leaves unit null and skips
                            // the rest.
                            unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception xx) {
                        }
                        Game.trace("SA83v1", 2);
                        // hitY and maxHp are optional trailing fields, while hp, damage and the
                        // critical flag are required.
                        if (unit != null) {
                            unit.hp = packet.stream().readInt();
                            int damage = packet.stream().readUnsignedShort();
                            boolean critical = packet.stream().readBoolean();
                            try {
                                unit.hitY = packet.stream().readByte();
                                unit.maxHp = packet.stream().readInt();
                            } catch (Exception xy) {
                            }
                            Game.trace("SA83v2", 2);
                            // Critical hits use style 3 and normal hits style 5.
                            if (critical) {
                                ItemTable.floatText(new StringBuffer("-").append(damage).toString(), unit.posX, unit.posY - unit.height, 0, -2, 3);
                            } else {
                                ItemTable.floatText(new StringBuffer("-").append(damage).toString(), unit.posX, unit.posY - unit.height, 0, -2, 5);
                            }
                        }
                        Game.trace("SA83v3", 2);
                        break;
                    }

                    case 51: {
                        Game.trace("SA84", 2);
                        CharTable unit = null;
                        try {
                            unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception ti) {
                        }
                        if (unit == null) {
                            break;
                        }
                        unit.hp = packet.stream().readInt();
                        ItemTable.floatText("", unit.posX, unit.posY - unit.height, 0, -2, 4);
                        break;
                    }

                    case -2: {
                        Game.trace("SA87", 2);
                        CharTable unit = null;
                        try {
                            unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception xfg) {
                        }
                        Game.trace("SA87x1", 2);
                        if (unit == null) {
                            break;
                        }
                        Game.trace("SA87x2", 2);
                        int aid = packet.stream().readInt();
                        GameState other = ItemTable.findPlayer(aid);
                        if (other == null) {
                            break done;
                        }
                        Game.trace("SA87x3", 2);
                        short push = packet.stream().readShort();
                        // targetX is the other player's maxHp minus the signed push, read before
                        // hp is updated. For example, maxHp 100 and push 30 give 70.
                        unit.targetX = other.maxHp - push;
                        other.moveX = push;
                        Game.trace("SA87x4", 2);
                        try {
                            other.hp = packet.stream().readUnsignedShort();
                        } catch (Exception pt) {
                        }
                        Game.trace("SA87x5", 2);
                        // A ridden unit moves the player by targetX horizontally. Otherwise the
                        // unit follows the player.
                        if (unit.ridden) {
                            other.shiftPos(unit.targetX, 0);
                        } else {
                            unit.follow(other);
                        }
                        Game.trace("SA87x6", 2);
                        break;
                    }

                    case 71: {
                        // The int amount is widened to long and subtracted from moneyDelta, while
                        // the text shows it with "+".
                        long witdrawnGold = packet.stream().readInt();
                        GameState.self().moneyDelta -= witdrawnGold;
                        ItemTable.floatText(new StringBuffer("+").append(witdrawnGold).toString(), GameState.self().x, GameState.self().y - GameState.self().height, 0, -2, 2);
                        break;
                    }

                    case 72: {
                        Game.trace("SA88", 2);
                        GameState.self().pose = packet.stream().readByte();
                        GameState.self().setPos(packet.stream().readShort(), packet.stream().readShort());
                        // Money is reset to the value expForLevel gives for one level below the
                        // current one, and the pending delta comes from the packet.
                        GameState.self().money = ItemTable.expForLevel(GameState.self().level - 1);
                        GameState.self().moneyDelta = packet.stream().readLong();
                        ItemTable.setGold(GameState.self().money, true);
                        break;
                    }

                    case 99: {
                        Game.trace("SA48", 2);
                        GameState other = ItemTable.findPlayer(packet.stream().readInt());
                        if (other == null) {
                            break;
                        }
                        Game.show(new StringBuffer(String.valueOf(other.name)).append(" ").append(Protocol.friendRequestText).toString(), 88840, other, 8882, null);
                        break;
                    }

                    case -3: {
                        Game.trace("SA86", 2);
                        CharTable unit = null;
                        try {
                            unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception e) {
                        }
                        if (unit == null) {
                            break;
                        }
                        short tx = packet.stream().readShort();
                        short ty;
                        // ty is optional and defaults to 0. A ridden unit moves the local player
                        // by (tx, ty) instead of following.
                        try {
                            ty = packet.stream().readShort();
                        } catch (Exception e) {
                            ty = 0;
                        }
                        if (unit.ridden) {
                            GameState.self().shiftPos(tx, ty);
                            break;
                        }
                        unit.targetX = tx;
                        unit.targetY = ty;
                        unit.follow(GameState.self());
                        break;
                    }

                    case 86: {
                        Game.trace("SXX5", 2);
                        CharTable unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.blocked = packet.stream().readBoolean();
                        break;
                    }

                    case 85: {
                        Game.trace("SXX4", 2);
                        CharTable unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.hostile = packet.stream().readBoolean();
                        break;
                    }

                    case 87: {
                        Game.trace("SXX8", 2);
                        int tid = packet.stream().readInt();
                        GameState owner;
                        if (tid == GameState.self().id) {
                            owner = GameState.self();
                        } else {
                            owner = ItemTable.findPlayer(tid);
                        }
                        if (owner == null) {
                            break done;
                        }
                        CharTable unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        // The target is set only for owners that have a mount, but the unit byte
                        // is always read.
                        if (owner.mount != null) {
                            owner.mount.setTarget(unit);
                        }
                        break;
                    }

                    case 92: {
                        String n2 = packet.stream().readUTF();
                        Short sz2 = new Short(packet.stream().readShort());
                        // The short is boxed as the reply item's payload and filed under the name.
                        Game.registry.put(n2, new MenuItem(Protocol.replyLabel, Game.listener, 88818, sz2), 0);
                        break;
                    }

                    case 89: {
                        Game.trace("SXX5", 2);
                        CharTable unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.lit = packet.stream().readBoolean();
                        break;
                    }

                    case 90: {
                        Game.trace("SXX5", 2);
                        CharTable unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.frozen = packet.stream().readBoolean();
                        // Effect 77 plays 9 units above the unit only when it is unfrozen.
                        if (!unit.frozen) {
                            Effects.play(77, unit.posX, unit.posY - 9, 1);
                        }
                        break;
                    }

                    case 91: {
                        Game.trace("SXX5", 2);
                        CharTable unit = (CharTable) ItemTable.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.rooted = packet.stream().readBoolean();
                        break;
                    }

                    case 93: {
                        int tid2 = packet.stream().readInt();
                        // Viewing ourselves reuses the live GameState. Any other id gets a fresh
                        // object on layer 1 and opens the trade screen before the fields are read.
                        if (GameState.self().id == tid2) {
                            ItemTable.viewed = GameState.self();
                        } else {
                            ItemTable.viewed = new GameState();
                            ItemTable.viewed.id = tid2;
                            ItemTable.viewed.layer = 1;
                            ItemTable.screen().openTrade();
                        }
                        ItemTable.viewed.name = packet.stream().readUTF();
                        ItemTable.viewed.classId = packet.stream().readShort();
                        ItemTable.viewed.gender = packet.stream().readByte();
                        ItemTable.viewed.race = ItemTable.races[packet.stream().readByte()];
                        ItemTable.viewed.pose = packet.stream().readByte();
                        ItemTable.viewed.maxHp = packet.stream().readUnsignedShort();
                        ItemTable.viewed.baseMaxHp = packet.stream().readUnsignedShort();
                        ItemTable.viewed.hp = packet.stream().readUnsignedShort();
                        ItemTable.viewed.baseHp = packet.stream().readUnsignedShort();
                        ItemTable.viewed.strength = packet.stream().readByte();
                        ItemTable.viewed.attrA = packet.stream().readShort();
                        ItemTable.viewed.attrB = packet.stream().readShort();
                        ItemTable.viewed.attrC = packet.stream().readShort();
                        ItemTable.viewed.statA = packet.stream().readUnsignedShort();
                        ItemTable.viewed.statB = packet.stream().readUnsignedShort();
                        ItemTable.viewed.attrE = packet.stream().readShort();
                        ItemTable.viewed.attrD = packet.stream().readShort();
                        ItemTable.viewed.attrF = packet.stream().readShort();
                        ItemTable.viewed.attrG = packet.stream().readShort();
                        ItemTable.viewed.attrH = packet.stream().readShort();
                        ItemTable.viewed.attrI = packet.stream().readShort();
                        ItemTable.viewed.level = packet.stream().readByte();
                        ItemTable.viewed.statG = packet.stream().readShort();
                        ItemTable.viewed.guild = packet.stream().readUTF();
                        // The rank byte is present only when the guild name is non-empty.
                        if (!ItemTable.viewed.guild.equals("")) {
                            ItemTable.viewed.guildRank = packet.stream().readByte();
                        }
                        // statG was already read a few fields earlier. This second read overwrites
                        // it, but both reads are needed to keep the stream aligned.
                        ItemTable.viewed.statG = packet.stream().readShort();
                        ItemTable.viewed.statH = packet.stream().readShort();
                        ItemTable.viewed.statJ = packet.stream().readShort();
                        ItemTable.viewed.statL = packet.stream().readShort();
                        ItemTable.viewed.statN = packet.stream().readShort();
                        ItemTable.viewed.statP = packet.stream().readShort();
                        ItemTable.viewed.statI = packet.stream().readShort();
                        ItemTable.viewed.statK = packet.stream().readShort();
                        ItemTable.viewed.statM = packet.stream().readShort();
                        ItemTable.viewed.statO = packet.stream().readShort();
                        ItemTable.viewed.statQ = packet.stream().readShort();
                        ItemTable.viewed.statR = packet.stream().readByte();
                        ItemTable.viewed.statS = packet.stream().readByte();
                        ItemTable.viewed.statV = packet.stream().readByte();
                        ItemTable.viewed.statT = packet.stream().readByte();
                        ItemTable.viewed.statU = packet.stream().readByte();
                        ItemTable.viewed.equipSlots = new ItemSlot[16];
                        // The equipment section may be cut short. Any read failure ends it
                        // quietly, and the fields read before it stay set.
                        try {
                            ItemTable.viewed.refreshEquips();
                            for (int x = 0; x < ItemTable.viewed.equipSlots.length; x++) {
                                ItemType type3 = ItemCatalog.typeOf(packet.stream().readShort());
                                byte part = type3.category;
                                // Entries are placed by item category, not by loop position, so
                                // the category must lie in 0 to 15. Two items of one category
                                // leave only the later one.
                                ItemTable.viewed.equipSlots[part] = new ItemSlot();
                                ItemTable.viewed.equipSlots[part].index = part;
                                ItemTable.viewed.equipSlots[part].kind = 5;
                                ItemTable.viewed.equipSlots[part].type = type3;
                                ItemTable.viewed.equipSlots[part].bound = true;
                                ItemTable.viewed.equipSlots[part].grade = packet.stream().readByte();
                                ItemTable.viewed.equipSlots[part].enhance = packet.stream().readByte();
                                // Categories 1, 2 and 6 also copy the item's sprite id into
                                // bonusA, bonusB and bonusC. All other categories only fill their
                                // slot.
                                if (part == 1) {
                                    ItemTable.viewed.bonusA = ItemTable.viewed.equipSlots[part].type.spriteId;
                                    continue;
                                }
                                if (part == 2) {
                                    ItemTable.viewed.bonusB = ItemTable.viewed.equipSlots[part].type.spriteId;
                                    continue;
                                }
                                if (part != 6) {
                                    continue;
                                }
                                ItemTable.viewed.bonusC = ItemTable.viewed.equipSlots[part].type.spriteId;
                            }
                        } catch (Exception uhm) {
                        }
                        break;
                    }

                    case 94: {
                        Game.trace("SA577", 2);
                        readItemInfo(packet);
                        break;
                    }

                    case 96: {
                        Game.trace("SA77a", 22);
                        // The seven fields are read in constructor argument order: byte, short,
                        // short, two strings, byte, byte.
                        GameState.self().tasks.addElement(new Task(packet.stream().readByte(), packet.stream().readShort(), packet.stream().readShort(), packet.stream().readUTF(), packet.stream().readUTF(), packet.stream().readByte(), packet.stream().readByte()));
                        GameState.self().setState(21);
                        break;
                    }

                    case 97: {
                        byte taskId = packet.stream().readByte();
                        for (int i9 = 0; i9 < GameState.self().tasks.size(); i9++) {
                            Task task = (Task) GameState.self().tasks.elementAt(i9);
                            if (task.id != taskId) {
                                continue;
                            }
                            task.progress = packet.stream().readShort();
                            // The state switches to 61 only when progress exactly equals the goal.
                            if (task.progress != task.goal) {
                                break;
                            }
                            GameState.self().setState(61);
                            break;
                        }
                        break;
                    }

                    case 98: {
                        byte taskId = packet.stream().readByte();
                        for (int i8 = 0; i8 < GameState.self().tasks.size(); i8++) {
                            Task task = (Task) GameState.self().tasks.elementAt(i8);
                            if (task.id != taskId) {
                                continue;
                            }
                            GameState.self().tasks.removeElementAt(i8);
                            break;
                        }
                        // State 21 is set even when no task matched the id.
                        GameState.self().setState(21);
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Reached only when a case ends with a plain break or the opcode is unknown. Every
                // break done exit and every exception skips this trace.
                Game.trace("SA92", 2);
            }
        } catch (Exception e2) {
            // Exceptions are logged and their traces printed. Processing continues with the next
            // packet.
            new StringBuffer(String.valueOf(e2.getMessage())).append(" ").append(e2.toString());
            Game.logError();
            e2.printStackTrace();
        } finally {
            // This runs after normal completion, after a break done exit and after a swallowed
            // exception alike, so every handled packet is released exactly once here.
            if (packet != null) {
                packet.release();
            }
        }
    }
}
