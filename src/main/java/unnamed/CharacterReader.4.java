package unnamed;

public final class CharacterReader
        implements PacketListener {

    private Packet packet;

    // Handles the character related server messages; the packet is always released afterwards.
    private void handlePacket2(Packet packet) {
        try {
            DebugLog.log("SA12", 2);
            byte type = packet.reader().readByte();
            switch (type) {
                case -128: {
                    DebugLog.log("SA27", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        player.hp = packet.reader().readUnsignedShort();
                        player.maxHp = packet.reader().readUnsignedShort();
                        player.expDown = packet.reader().readByte();
                    }
                    break;
                }
                case -127: {
                    DebugLog.log("SA21", 2);
                    GameState.nearbyChars.removeAllElements();
                    GameState.nearbyNpcs.removeAllElements();
                    GameState.resetScene();
                    GameState.mainChar = Player.myChar();
                    Player.myChar().charId = packet.reader().readInt();
                    Player.myChar().clanName = packet.reader().readUTF();
                    if (!Player.myChar().clanName.equals("")) {
                        Player.myChar().clanRole = packet.reader().readByte();
                    }
                    Player.myChar().gender = packet.reader().readByte();
                    Player.myChar().faction = packet.reader().readByte();
                    Player.myChar().headId = packet.reader().readShort();
                    Player.myChar().level = packet.reader().readByte();
                    Player.myChar().name = packet.reader().readUTF();
                    Player.myChar().rank = packet.reader().readByte();
                    Player.myChar().pkState = packet.reader().readByte();
                    Player.myChar().maxHp = packet.reader().readUnsignedShort();
                    Player.myChar().hp = packet.reader().readUnsignedShort();
                    Player.myChar().maxMp = packet.reader().readUnsignedShort();
                    Player.myChar().mp = packet.reader().readUnsignedShort();
                    Player.myChar().exp = packet.reader().readLong();
                    Player.myChar().expMax = packet.reader().readLong();
                    GameState.setExp(Player.myChar().exp, true);
                    System.out.println(new StringBuffer("Char.myChar().cExpDown: ").append(Player.myChar().expDown)
                            .append(",").append(Player.myChar().exp).toString());
                    Player.myChar().attack = packet.reader().readShort();
                    Player.myChar().defense = packet.reader().readShort();
                    Player.myChar().charClass = GameState.charClasses[packet.reader().readByte()];
                    Player.myChar().statPoints = packet.reader().readShort();
                    Player.myChar().stats[0] = packet.reader().readShort();
                    Player.myChar().stats[1] = packet.reader().readShort();
                    Player.myChar().stats[2] = packet.reader().readShort();
                    Player.myChar().stats[3] = packet.reader().readShort();
                    Player.myChar().skillPoints = packet.reader().readShort();
                    Player.myChar().itemList.removeAllElements();
                    Player.myChar().usableItems.removeAllElements();
                    byte itemCount = packet.reader().readByte();
                    for (byte i = 0; i < itemCount; i++) {
                        InventoryItem item = ItemFactory.create(packet.reader().readShort());
                        if (Player.myChar().selectedItem == null) {
                            Player.myChar().selectedItem = item;
                        }
                        Player.myChar().itemList.addElement(item);
                        if ((item.info.kind == 1 || item.info.kind == 4 || item.info.kind == 2 || item.info.kind == 3)
                                && (item.info.levelRequired == 0 || item.info.levelRequired > 0 && item.level > 0)) {
                            byte slot = item.info.slot;
                            Player.myChar();
                            if (slot == 0) {
                                Connection connection = Connection.getInstance();
                                Player.myChar();
                                connection.select(0);
                            }
                            Player.myChar().usableItems.addElement(item);
                        }
                    }
                    GameState.screen();
                    GameState.refreshItems();
                    GameState.screen();
                    GameState.refreshHud();
                    Player.myChar().money = packet.reader().readInt();
                    Player.myChar().lockedMoney = packet.reader().readInt();
                    Player.myChar().coins = packet.reader().readInt();
                    Player.myChar().bag = new ItemType[packet.reader().readUnsignedByte()];
                    GameState.mpPotionCount = 0;
                    GameState.hpPotionCount = 0;
                    for (int i = 0; i < Player.myChar().bag.length; i++) {
                        short templateId = packet.reader().readShort();
                        // -1 marks an empty bag slot
                        if (templateId != -1) {
                            Player.myChar().bag[i] = new ItemType();
                            Player.myChar().bag[i].location = 3;
                            Player.myChar().bag[i].index = i;
                            Player.myChar().bag[i].template = ItemTable.get(templateId);
                            Player.myChar().bag[i].locked = packet.reader().readBoolean();
                            if (Player.myChar().bag[i].canUpgrade()) {
                                Player.myChar().bag[i].upgrade = packet.reader().readByte();
                            }
                            Player.myChar().bag[i].expiring = packet.reader().readBoolean();
                            Player.myChar().bag[i].quantity = packet.reader().readShort();
                            if (Player.myChar().bag[i].template.type == 16) {
                                GameState.hpPotionCount += Player.myChar().bag[i].quantity;
                            }
                            if (Player.myChar().bag[i].template.type == 17) {
                                GameState.mpPotionCount += Player.myChar().bag[i].quantity;
                            }
                        }
                    }
                    Player.myChar().equips = new ItemType[16];
                    try {
                        Player.myChar().resetEquips();
                        for (int i = 0; i < Player.myChar().equips.length; i++) {
                            ItemTemplate template = ItemTable.get(packet.reader().readShort());
                            byte slot = template.type;
                            Player.myChar().equips[slot] = new ItemType();
                            Player.myChar().equips[slot].index = slot;
                            Player.myChar().equips[slot].location = 5;
                            Player.myChar().equips[slot].template = template;
                            Player.myChar().equips[slot].locked = true;
                            Player.myChar().equips[slot].upgrade = packet.reader().readByte();
                            Player.myChar().equips[slot].sysLevel = packet.reader().readByte();
                            if (slot == 1) {
                                Player.myChar().weaponId = Player.myChar().equips[slot].template.partId;
                            } else if (slot == 2) {
                                Player.myChar().bodyId = Player.myChar().equips[slot].template.partId;
                            } else if (slot == 6) {
                                Player.myChar().legId = Player.myChar().equips[slot].template.partId;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    Player.myChar().state = 4;
                    int vciValue = Storage.getInt(new StringBuffer(String.valueOf(Player.myChar().name))
                            .append("vci").toString());
                    if (vciValue <= 0) {
                        GameState.inviteEnabled = false;
                    } else {
                        GameState.inviteEnabled = true;
                    }
                    break;
                }
                case -126: {
                    DebugLog.log("SA13", 2);
                    Player.myChar().readBase(packet);
                    Player.myChar().stats[0] = packet.reader().readShort();
                    Player.myChar().stats[1] = packet.reader().readShort();
                    Player.myChar().stats[2] = packet.reader().readShort();
                    Player.myChar().stats[3] = packet.reader().readShort();
                    Player.myChar().showEffect(61);
                    Player.myChar().charClass = GameState.charClasses[packet.reader().readByte()];
                    Player.myChar().skillPoints = packet.reader().readShort();
                    Player.myChar().statPoints = packet.reader().readShort();
                    Player.myChar().itemList.removeAllElements();
                    Player.myChar().usableItems.removeAllElements();
                    Player.myChar().selectedItem = null;
                    break;
                }
                case -125: {
                    DebugLog.log("SA14", 2);
                    Player.myChar().readBase(packet);
                    if (Player.myChar().state != 14 && Player.myChar().state != 5) {
                        Player.myChar().hp = Player.myChar().maxHp;
                        Player.myChar().mp = Player.myChar().maxMp;
                    }
                    Player.myChar().skillPoints = packet.reader().readShort();
                    Player.myChar().itemList.removeAllElements();
                    Player.myChar().usableItems.removeAllElements();
                    byte itemCount = packet.reader().readByte();
                    for (byte i = 0; i < itemCount; i++) {
                        InventoryItem item = ItemFactory.create(packet.reader().readShort());
                        if (Player.myChar().selectedItem == null) {
                            Player.myChar().selectedItem = item;
                        } else if (item.info.equals(Player.myChar().selectedItem.info)) {
                            Player.myChar().selectedItem = item;
                        }
                        Player.myChar().itemList.addElement(item);
                        if ((item.info.kind == 1 || item.info.kind == 4 || item.info.kind == 2 || item.info.kind == 3)
                                && (item.info.levelRequired == 0 || item.info.levelRequired > 0 && item.level > 0)) {
                            byte slot = item.info.slot;
                            Player.myChar();
                            if (slot == 0) {
                                Connection connection = Connection.getInstance();
                                Player.myChar();
                                connection.select(0);
                            }
                            Player.myChar().usableItems.addElement(item);
                        }
                    }
                    GameState.screen();
                    GameState.refreshItems();
                    if (GameState.menuOpen) {
                        GameState.menuIndex = -1;
                        GameScreen screen = GameState.screen();
                        GameState.screen().detailView = null;
                        screen.detailText = null;
                        GameState.screen().rebuildMenu();
                    }
                    break;
                }
                case -124: {
                    DebugLog.log("SA22", 2);
                    Player.myChar().readBase(packet);
                    Player.myChar().exp = packet.reader().readLong();
                    GameState.setExp(Player.myChar().exp, true);
                    Player.myChar().skillPoints = packet.reader().readShort();
                    Player.myChar().statPoints = packet.reader().readShort();
                    Player.myChar().stats[0] = packet.reader().readShort();
                    Player.myChar().stats[1] = packet.reader().readShort();
                    Player.myChar().stats[2] = packet.reader().readShort();
                    Player.myChar().stats[3] = packet.reader().readShort();
                    break;
                }
                case -123: {
                    DebugLog.log("SA23", 2);
                    Player.myChar().money = packet.reader().readInt();
                    Player.myChar().lockedMoney = packet.reader().readInt();
                    Player.myChar().coins = packet.reader().readInt();
                    Player.myChar().hp = packet.reader().readUnsignedShort();
                    Player.myChar().mp = packet.reader().readUnsignedShort();
                    break;
                }
                case -122: {
                    DebugLog.log("SA24", 2);
                    Player.myChar().hp = packet.reader().readUnsignedShort();
                    if (!GameState.menuOpen) {
                        GameState.screen().refreshStats();
                    }
                    break;
                }
                case -121: {
                    DebugLog.log("SA25", 2);
                    Player.myChar().mp = packet.reader().readUnsignedShort();
                    if (!GameState.menuOpen) {
                        GameState.screen().refreshStats();
                    }
                    break;
                }
                case -120: {
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        readPlayerInfo(player, packet);
                    }
                    break;
                }
                case -119: {
                    DebugLog.log("SA26", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player == null) {
                        break;
                    }
                    player.hp = packet.reader().readUnsignedShort();
                    player.maxHp = packet.reader().readUnsignedShort();
                    break;
                }
                case -117: {
                    DebugLog.log("SA28", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        player.hp = packet.reader().readUnsignedShort();
                        player.maxHp = packet.reader().readUnsignedShort();
                        player.attack = packet.reader().readShort();
                        player.defense = packet.reader().readShort();
                        player.weaponId = packet.reader().readShort();
                        if (player.weaponId == -1) {
                            player.resetWeapon();
                        }
                    }
                    break;
                }
                case -116: {
                    DebugLog.log("SA29", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        player.hp = packet.reader().readUnsignedShort();
                        player.maxHp = packet.reader().readUnsignedShort();
                        player.attack = packet.reader().readShort();
                        player.defense = packet.reader().readShort();
                        player.bodyId = packet.reader().readShort();
                        if (player.bodyId == -1) {
                            player.resetBody();
                        }
                    }
                    break;
                }
                case -113: {
                    DebugLog.log("SA30", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        player.hp = packet.reader().readUnsignedShort();
                        player.maxHp = packet.reader().readUnsignedShort();
                        player.attack = packet.reader().readShort();
                        player.defense = packet.reader().readShort();
                        player.legId = packet.reader().readShort();
                        if (player.legId == -1) {
                            player.resetLeg();
                        }
                    }
                    break;
                }
                case -112: {
                    DebugLog.log("SA31", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        player.hp = packet.reader().readUnsignedShort();
                        player.maxHp = packet.reader().readUnsignedShort();
                        player.attack = packet.reader().readShort();
                        player.defense = packet.reader().readShort();
                    }
                    break;
                }
                case -111: {
                    DebugLog.log("SA32", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        player.hp = packet.reader().readUnsignedShort();
                    }
                    break;
                }
                case -110: {
                    DebugLog.log("SA33", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        player.hp = packet.reader().readUnsignedShort();
                        player.maxHp = packet.reader().readUnsignedShort();
                        player.posX = packet.reader().readShort();
                        player.posY = packet.reader().readShort();
                        player.state = 1;
                        Effects.attach(20, player, 2);
                    }
                    break;
                }
                case -109: {
                    DebugLog.log("SA15", 2);
                    Player.myChar().readBase(packet);
                    if (Player.myChar().state != 14 && Player.myChar().state != 5) {
                        Player.myChar().hp = Player.myChar().maxHp;
                        Player.myChar().mp = Player.myChar().maxMp;
                    }
                    Player.myChar().statPoints = packet.reader().readShort();
                    Player.myChar().stats[0] = packet.reader().readShort();
                    Player.myChar().stats[1] = packet.reader().readShort();
                    Player.myChar().stats[2] = packet.reader().readShort();
                    Player.myChar().stats[3] = packet.reader().readShort();
                    break;
                }
                case -107: {
                    DebugLog.log("SA16", 2);
                    Player.myChar().startAction();
                    break;
                }
                case -106: {
                    DebugLog.log("SA17", 2);
                    Player.myChar().stopAction();
                    break;
                }
                case -105: {
                    DebugLog.log("SA18", 2);
                    int amount = packet.reader().readInt();
                    Player.myChar().money -= amount;
                    Player.myChar().storedMoney += amount;
                    break;
                }
                case -104: {
                    DebugLog.log("SA19", 2);
                    int amount = packet.reader().readInt();
                    Player.myChar().storedMoney -= amount;
                    Player.myChar().money += amount;
                    break;
                }
                case -102: {
                    DebugLog.log("SA20", 2);
                    Player.myChar().bag[packet.reader().readByte()] = null;
                    InventoryItem item = ItemFactory.create(packet.reader().readShort());
                    Player.myChar().itemList.addElement(item);
                    if ((item.info.kind == 1 || item.info.kind == 4 || item.info.kind == 2 || item.info.kind == 3)
                            && (item.info.levelRequired == 0 || item.info.levelRequired > 0 && item.level > 0)) {
                        byte slot = item.info.slot;
                        Player.myChar();
                        if (slot == 0) {
                            Connection connection = Connection.getInstance();
                            Player.myChar();
                            connection.select(0);
                        }
                        Player.myChar().usableItems.addElement(item);
                    }
                    GameState.screen();
                    GameState.refreshItems();
                    GameState.screen().showItem(item);
                    GameScreen screen = GameState.screen();
                    GameState.screen().detailView = null;
                    screen.detailText = null;
                    GameState.screen().rebuildMenu();
                    ChatWindow.addMessage(new StringBuffer(String.valueOf(Strings.msgLearned)).append(" ")
                            .append(item.info.name).toString());
                    break;
                }
                case -101: {
                    DebugLog.log("SA34", 2);
                    SpriteTable effect = new SpriteTable(packet.reader().readByte(),
                            (int) (System.currentTimeMillis() / 1000L) - packet.reader().readInt(),
                            packet.reader().readInt(), packet.reader().readShort());
                    Player.myChar().effects.addElement(effect);
                    if (!GameState.menuOpen) {
                        GameState.screen().refreshStats();
                    }
                    if (effect.type.kind == 7) {
                        Player.myChar().effectBonus += effect.value;
                    } else if (effect.type.kind == 12 || effect.type.kind == 11) {
                        Player.myChar().shielded = true;
                        Effects.spawn(60, Player.myChar().posX, Player.myChar().posY, 1);
                    } else if (effect.type.kind == 14) {
                        DebugLog.resetKeys();
                        DebugLog.resetTouch();
                        Player.myChar().posX = packet.reader().readShort();
                        Player.myChar().posY = packet.reader().readShort();
                        Player.myChar().state = 1;
                        Player.myChar().immobile = true;
                        Effects.attachTimed(76, Player.myChar(), effect.duration);
                    } else if (effect.type.kind == 1) {
                        Effects.attachTimed(48, Player.myChar(), effect.duration);
                    } else if (effect.type.kind == 2) {
                        DebugLog.resetKeys();
                        DebugLog.resetTouch();
                        Player.myChar().posX = packet.reader().readShort();
                        Player.myChar().posY = packet.reader().readShort();
                        Player.myChar().state = 1;
                        Player.myChar().immobile = true;
                        Player.myChar().bound = true;
                    } else if (effect.type.kind == 3) {
                        DebugLog.resetKeys();
                        DebugLog.resetTouch();
                        Player.myChar().posX = packet.reader().readShort();
                        Player.myChar().posY = packet.reader().readShort();
                        Player.myChar().state = 1;
                        Player.blinded = true;
                        Effects.attachTimed(43, Player.myChar(), effect.duration);
                    }
                    break;
                }
                case -100: {
                    DebugLog.log("SA35", 2);
                    EffectType effectType = SpriteTable.types[packet.reader().readByte()];
                    for (int i = 0; i < Player.myChar().effects.size(); i++) {
                        SpriteTable effect = (SpriteTable) Player.myChar().effects.elementAt(i);
                        if (effect.type.kind != effectType.kind) {
                            continue;
                        }
                        if (effect.type.kind == 7) {
                            Player.myChar().effectBonus -= effect.value;
                        }
                        effect.type = effectType;
                        effect.startTime = (int) (System.currentTimeMillis() / 1000L) - packet.reader().readInt();
                        effect.duration = packet.reader().readInt() / 1000;
                        effect.value = packet.reader().readShort();
                        if (effect.type.kind == 7) {
                            Player.myChar().effectBonus += effect.value;
                        }
                        break;
                    }
                    if (!GameState.menuOpen) {
                        GameState.screen().refreshStats();
                    }
                    break;
                }
                case -99: {
                    DebugLog.log("SA36", 2);
                    byte effectId = packet.reader().readByte();
                    SpriteTable effect = null;
                    for (int i = 0; i < Player.myChar().effects.size(); i++) {
                        effect = (SpriteTable) Player.myChar().effects.elementAt(i);
                        if (effect.type.id != effectId) {
                            continue;
                        }
                        if (effect.type.kind == 7) {
                            Player.myChar().effectBonus -= effect.value;
                        }
                        Player.myChar().effects.removeElementAt(i);
                        break;
                    }
                    if (effect.type.kind == 0 || effect.type.kind == 12) {
                        Player.myChar().hp = packet.reader().readUnsignedShort();
                        Player.myChar().mp = packet.reader().readUnsignedShort();
                        if (effect.type.kind == 0) {
                            ChatWindow.addMessage(Strings.msgEffectEnded);
                        } else if (effect.type.kind == 12) {
                            Player.myChar().shielded = false;
                            Effects.spawn(60, Player.myChar().posX, Player.myChar().posY, 1);
                        }
                    } else if (effect.type.kind == 4 || effect.type.kind == 13 || effect.type.kind == 17) {
                        Player.myChar().hp = packet.reader().readUnsignedShort();
                    } else if (effect.type.kind == 23) {
                        Player.myChar().hp = packet.reader().readUnsignedShort();
                        Player.myChar().maxHp = packet.reader().readUnsignedShort();
                    } else if (effect.type.kind == 11) {
                        Player.myChar().shielded = false;
                        Effects.spawn(60, Player.myChar().posX, Player.myChar().posY, 1);
                    } else if (effect.type.kind == 14) {
                        Player.myChar().immobile = false;
                    } else if (effect.type.kind == 2) {
                        Player.myChar().immobile = false;
                        Player.myChar().bound = false;
                        Effects.spawn(77, Player.myChar().posX, Player.myChar().posY - 9, 1);
                    } else if (effect.type.kind == 3) {
                        Player.blinded = false;
                    }
                    break;
                }
                case -98: {
                    DebugLog.log("SA344", 2);
                    try {
                        Player player = GameState.findChar(packet.reader().readInt());
                        if (player == null) {
                            break;
                        }
                        SpriteTable effect = new SpriteTable(packet.reader().readByte(),
                                (int) (System.currentTimeMillis() / 1000L) - packet.reader().readInt(),
                                packet.reader().readInt(), packet.reader().readShort());
                        player.effects.addElement(effect);
                        if (effect.type.kind == 12 || effect.type.kind == 11) {
                            player.shielded = true;
                            Effects.spawn(60, player.posX, player.posY, 1);
                        } else if (effect.type.kind == 14) {
                            player.posX = packet.reader().readShort();
                            player.posY = packet.reader().readShort();
                            player.state = 1;
                            Effects.attachTimed(76, player, effect.duration);
                        } else if (effect.type.kind == 1) {
                            Effects.attachTimed(48, player, effect.duration);
                        } else if (effect.type.kind == 2) {
                            player.posX = packet.reader().readShort();
                            player.posY = packet.reader().readShort();
                            player.state = 1;
                            player.bound = true;
                        } else if (effect.type.kind == 3) {
                            player.posX = packet.reader().readShort();
                            player.posY = packet.reader().readShort();
                            player.state = 1;
                            Effects.attachTimed(43, player, effect.duration);
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }
                case -97: {
                    DebugLog.log("SA355", 2);
                    try {
                        Player player = GameState.findChar(packet.reader().readInt());
                        if (player == null) {
                            break;
                        }
                        EffectType effectType = SpriteTable.types[packet.reader().readByte()];
                        for (int i = 0; i < player.effects.size(); i++) {
                            SpriteTable effect = (SpriteTable) player.effects.elementAt(i);
                            if (effect.type.kind == effectType.kind) {
                                effect.type = effectType;
                                effect.startTime = (int) (System.currentTimeMillis() / 1000L) - packet.reader().readInt();
                                effect.duration = packet.reader().readInt() / 1000;
                                effect.value = packet.reader().readShort();
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }
                case -96: {
                    DebugLog.log("SA366", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    DebugLog.log("SA366x1", 2);
                    if (player != null) {
                        DebugLog.log("SA366x2", 2);
                        byte effectId = packet.reader().readByte();
                        SpriteTable effect = null;
                        for (int i = 0; i < player.effects.size(); i++) {
                            DebugLog.log(new StringBuffer("SA366x3k").append(i).toString(), 2);
                            effect = (SpriteTable) player.effects.elementAt(i);
                            if (effect.type.id != effectId) {
                                DebugLog.log(new StringBuffer("SA366x3i").append(i).toString(), 2);
                                continue;
                            }
                            player.effects.removeElementAt(i);
                            break;
                        }
                        DebugLog.log("SA366x5", 2);
                        if (effect != null) {
                            if (effect.type.kind == 0) {
                                DebugLog.log("SA366x5a2", 2);
                                player.hp = packet.reader().readUnsignedShort();
                                player.mp = packet.reader().readUnsignedShort();
                            } else if (effect.type.kind == 11) {
                                player.posX = packet.reader().readUnsignedShort();
                                player.posY = packet.reader().readUnsignedShort();
                                player.shielded = false;
                                Effects.spawn(60, player.posX, player.posY, 1);
                            } else if (effect.type.kind == 12) {
                                player.hp = packet.reader().readUnsignedShort();
                                player.mp = packet.reader().readUnsignedShort();
                                player.shielded = false;
                                Effects.spawn(60, player.posX, player.posY, 1);
                            } else if (effect.type.kind != 4 && effect.type.kind != 13 && effect.type.kind != 17) {
                                if (effect.type.kind == 23) {
                                    Player.myChar().hp = packet.reader().readUnsignedShort();
                                    Player.myChar().maxHp = packet.reader().readUnsignedShort();
                                } else if (effect.type.kind == 2) {
                                    player.bound = false;
                                    Effects.spawn(77, player.posX, player.posY - 9, 1);
                                }
                            } else {
                                player.hp = packet.reader().readUnsignedShort();
                            }
                        }
                        DebugLog.log("SA366x7", 2);
                    }
                    break;
                }
                case -95: {
                    DebugLog.log("SXX9", 2);
                    GameState.screen().timerValue = packet.reader().readInt();
                    GameState.screen().timerStart = (int) (System.currentTimeMillis() / 1000L);
                    break;
                }
                case -94: {
                    DebugLog.log("SY1", 2);
                    MapTable npc = (MapTable) GameState.mapNpcs.elementAt(packet.reader().readByte());
                    npc.state = packet.reader().readByte();
                    break;
                }
                case -92: {
                    DebugLog.log("SY3", 2);
                    int charId = packet.reader().readInt();
                    Player player;
                    if (charId == Player.myChar().charId) {
                        player = Player.myChar();
                    } else {
                        player = GameState.findChar(charId);
                    }
                    if (player != null) {
                        player.pkState = packet.reader().readByte();
                    }
                    break;
                }
                case -91: {
                    DebugLog.log("SY6", 2);
                    int bagSize = packet.reader().readUnsignedByte();
                    ItemType[] items = new ItemType[bagSize];
                    for (int i = 0; i < Player.myChar().bag.length; i++) {
                        items[i] = Player.myChar().bag[i];
                    }
                    Player.myChar().bag = items;
                    Player.myChar().bag[packet.reader().readUnsignedByte()] = null;
                    ChatWindow.addMessage(new StringBuffer(String.valueOf(Strings.msgBagPrefix)).append(" ")
                            .append(Player.myChar().bag.length).append(" ").append(Strings.msgBagSuffix).toString());
                    break;
                }
                case -90: {
                    DebugLog.log("SY7", 2);
                    for (int i = 0; i < GameState.mapNpcs.size(); i++) {
                        Player npc = (MapTable) GameState.mapNpcs.elementAt(i);
                        if (npc.state == 15) {
                            npc.state = 1;
                            break;
                        }
                    }
                    byte result = packet.reader().readByte();
                    if (result == 1) {
                        ChatWindow.addTimedMessage(Strings.msgOutcomeSuccess, 20, ChatColor.notice);
                    } else if (result == 2) {
                        ChatWindow.addTimedMessage(Strings.msgOutcomeFail, 20, ChatColor.notice);
                    }
                    break;
                }
                case -89: {
                    System.out.println("11111111");
                    DebugLog.log("SY8", 2);
                    try {
                        ChatWindow.addTimedMessage(packet.reader().readUTF(), 20, ChatColor.notice);
                    } catch (Exception ignored) {
                    }
                    ChatManager.hideWaiting();
                    DebugLog.flush();
                    System.out.println("22222");
                    break;
                }
                case -87: {
                    DebugLog.log("SY9", 2);
                    byte index = packet.reader().readByte();
                    ClanMember member = (ClanMember) GameState.members.elementAt(index);
                    GameState.members.setElementAt(GameState.members.elementAt(0), index);
                    GameState.members.setElementAt(member, 0);
                    GameState.screen().refreshMembers();
                    ChatWindow.addTimedMessage(new StringBuffer(String.valueOf(member.name)).append(Strings.msgBecameLeader)
                            .toString(), 20, ChatColor.notice);
                    break;
                }
                case -86: {
                    DebugLog.log("SYA1", 2);
                    GameState.members.removeAllElements();
                    GameState.screen().refreshMembers();
                    ChatWindow.addTimedMessage(Strings.msgPartyDisbanded, 20, ChatColor.notice);
                    break;
                }
                case -85: {
                    DebugLog.log("SYA2", 2);
                    GameState.clans.removeAllElements();
                    try {
                        // entries are read until the stream runs out
                        while (true) {
                            GameState.clans.addElement(new Clan(packet.reader().readUTF(), packet.reader().readByte()));
                        }
                    } catch (Exception endOfList) {
                        for (int i = 0; i < GameState.savedClans.size(); i++) {
                            GameState.clans.addElement(GameState.savedClans.elementAt(i));
                        }
                        GameState.screen();
                        GameState.refreshList(0);
                    }
                    break;
                }
                case -84: {
                    DebugLog.log("SYA3", 2);
                    GameState.blockedClans.removeAllElements();
                    try {
                        // entries are read until the stream runs out
                        while (true) {
                            GameState.blockedClans.addElement(new Clan(packet.reader().readUTF(),
                                    packet.reader().readByte()));
                        }
                    } catch (Exception endOfList) {
                        GameState.screen();
                        GameState.refreshList(1);
                    }
                    break;
                }
                case -83: {
                    DebugLog.log("SYA4", 2);
                    String clanName = packet.reader().readUTF();
                    for (int i = 0; i < GameState.clans.size(); i++) {
                        Clan clan = (Clan) GameState.clans.elementAt(i);
                        if (clan.name.equals(clanName)) {
                            GameState.menuIndex = 0;
                            GameState.clans.removeElementAt(i);
                            GameState.screen();
                            GameState.removeName(clanName);
                            break;
                        }
                    }
                    if (GameState.listOpen) {
                        GameState.screen();
                        GameState.refreshList(0);
                        GameState.menuIndex = 0;
                        GameState.listView.reset();
                    }
                    break;
                }
                case -82: {
                    DebugLog.log("SYA5", 2);
                    String clanName = packet.reader().readUTF();
                    for (int i = 0; i < GameState.blockedClans.size(); i++) {
                        Clan clan = (Clan) GameState.blockedClans.elementAt(i);
                        if (clan.name.equals(clanName)) {
                            GameState.menuIndex = 0;
                            GameState.blockedClans.removeElementAt(i);
                            break;
                        }
                    }
                    GameState.screen();
                    GameState.refreshList(1);
                    break;
                }
                case -81: {
                    DebugLog.log("SYA6", 2);
                    Player.myChar().rank = packet.reader().readByte();
                    Player.myChar().rankCache = null;
                    break;
                }
                case -80: {
                    Player.myChar().equips[packet.reader().readByte()] = null;
                    break;
                }
                case -78: {
                    DebugLog.log("SY4", 2);
                    Effects.spawn(packet.reader().readShort(), Player.myChar().posX, Player.myChar().posY, 1);
                    break;
                }
                case -77: {
                    DebugLog.log("SY5", 2);
                    try {
                        GameState.candidates.removeAllElements();
                        // entries are read until the stream runs out
                        while (true) {
                            GameState.candidates.addElement(new ClanMember(packet.reader().readByte(),
                                    packet.reader().readUnsignedByte(), packet.reader().readUTF(),
                                    packet.reader().readByte()));
                        }
                    } catch (Exception endOfList) {
                        GameState.screen().showCandidates();
                    }
                    break;
                }
                case -76: {
                    ((ClanMember) GameState.members.firstElement()).ready = packet.reader().readBoolean();
                    break;
                }
                case -75: {
                    Player.myChar().chest[packet.reader().readByte()] = null;
                    break;
                }
                case -74: {
                    ChatManager.showText(packet.reader().readUTF());
                    break;
                }
                case -73: {
                    DebugLog.log("SY4", 2);
                    CharTable landmark = (CharTable) GameState.landmarks.elementAt(packet.reader().readByte());
                    Effects.spawn(67, landmark.x, landmark.y, 1);
                    break;
                }
                case -72: {
                    DebugLog.log("SY4", 2);
                    Player.myChar().coins = packet.reader().readInt();
                    break;
                }
                case -71: {
                    DebugLog.log("SY422", 2);
                    int amount = packet.reader().readInt();
                    Player.myChar().coins += amount;
                    GameState.addFloatingText(new StringBuffer("+").append(amount).toString(), Player.myChar().posX,
                            Player.myChar().posY - Player.myChar().height - 10, 0, -2, 6);
                    ChatWindow.addTimedMessage(new StringBuffer(String.valueOf(Strings.msgReceived)).append(" ")
                            .append(amount).append(" ").append(Strings.msgCoinUnit).toString(), 20, ChatColor.notice);
                    break;
                }
                case -69: {
                    DebugLog.log("SY42222EE", 2);
                    byte iconId = packet.reader().readByte();
                    if (iconId > 0) {
                        short x = (short) Player.myChar().posX;
                        short y = (short) (Player.myChar().posY - 40);
                        Player.myChar().overheadIcon = new CharTable((byte) -1, false, false, false, false, false,
                                iconId, 1, 0, (byte) 0, 0, x, y, (byte) 4, (byte) 0);
                        Player.myChar().overheadIcon.frame = 5;
                    } else {
                        Player.myChar().overheadIcon = null;
                    }
                    break;
                }
                case -68: {
                    DebugLog.log("SY42222E", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        byte iconId = packet.reader().readByte();
                        if (iconId > 0) {
                            short x = (short) player.posX;
                            short y = (short) (player.posY - 40);
                            player.overheadIcon = new CharTable((byte) -1, false, false, false, false, false, iconId,
                                    1, 0, (byte) 0, 0, x, y, (byte) 4, (byte) 0);
                            player.overheadIcon.frame = 5;
                        } else {
                            player.overheadIcon = null;
                        }
                    }
                    break;
                }
                case -65: {
                    String key = packet.reader().readUTF();
                    byte[] data = new byte[packet.reader().readInt()];
                    packet.reader().read(data);
                    if (data.length == 0) {
                        data = null;
                    }
                    if (key.equals("KSkill")) {
                        GameState.screen().setKSkill(data);
                    } else if (key.equals("OSkill")) {
                        GameState.screen().setOSkill(data);
                    } else if (key.equals("CSkill")) {
                        GameState.screen().setCSkill(data);
                    }
                    break;
                }
                case -64: {
                    DebugLog.log("SA30", 2);
                    Player player = GameState.findChar(packet.reader().readInt());
                    if (player != null) {
                        player.hp = packet.reader().readUnsignedShort();
                        player.maxHp = packet.reader().readUnsignedShort();
                        player.attack = packet.reader().readShort();
                        player.defense = packet.reader().readShort();
                        player.headId = packet.reader().readShort();
                    }
                    break;
                }
                case -63: {
                    DebugLog.log("SA3001", 2);
                    Integer charId = new Integer(packet.reader().readInt());
                    Player player = GameState.findChar(charId.intValue());
                    if (player != null) {
                        DebugLog.showPrompt(new StringBuffer(String.valueOf(player.name)).append(" ")
                                .append(Strings.format(Strings.msgInviteFormat, packet.reader().readUTF())).toString(),
                                88830, charId, 88811, null);
                    }
                    break;
                }
                case -62: {
                    DebugLog.log("SA3001", 2);
                    int charId = packet.reader().readInt();
                    if (Player.myChar().charId == charId) {
                        Player.myChar().clanName = packet.reader().readUTF();
                        Player.myChar().clanRole = packet.reader().readByte();
                        Player.myChar().showEffect(21);
                    } else {
                        Player player = GameState.findChar(charId);
                        player.clanName = packet.reader().readUTF();
                        player.clanRole = packet.reader().readByte();
                    }
                    break;
                }
                case -61: {
                    DebugLog.log("SA30021", 2);
                    if (GameState.inviteEnabled) {
                        Integer charId = new Integer(packet.reader().readInt());
                        Player player = GameState.findChar(charId.intValue());
                        if (player != null) {
                            DebugLog.showPrompt(new StringBuffer(String.valueOf(player.name)).append(" ")
                                    .append(Strings.msgInviteText).toString(), 88831, charId, 88811, null);
                        }
                    }
                    break;
                }
                case -59: {
                    int charId = packet.reader().readInt();
                    Player player;
                    if (charId == Player.myChar().charId) {
                        player = Player.myChar();
                    } else {
                        player = GameState.findChar(charId);
                    }
                    player.hp = packet.reader().readShort();
                    player.maxHp = packet.reader().readShort();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {
        } finally {
            if (packet != null) {
                packet.dispose();
            }
        }
    }
}
