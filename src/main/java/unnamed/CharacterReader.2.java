package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Parses server data streams into static game tables. Every reader consumes fields in a fixed
 * order, so the write order on the other side must match read for read.
 */
public final class CharacterReader implements PacketListener {

    private static CharacterReader instance;
    private Packet packet;

    /**
     * Stream layout: version byte, group count byte, then per group a name and a type byte. After
     * that comes a short count of item types. A group count byte of 128 or more reads as negative
     * and the array allocation throws.
     */
    private static void loadTypes(DataInputStream dataInputStream) throws IOException {
        int count;
        GameState.groupVersion = dataInputStream.readByte();
        GameState.instance().groups = new GroupInfo[dataInputStream.readByte()];
        for (count = 0; count < GameState.instance().groups.length; count++) {
            GameState.instance().groups[count] = new GroupInfo();
            GroupInfo groupInfo2 = GameState.instance().groups[count];
            // Group ids are their position in the stream, not a value read from it.
            groupInfo2.id = count;
            GroupInfo groupInfo3 = GameState.instance().groups[count];
            groupInfo3.name = dataInputStream.readUTF();
            GameState.instance().groups[count].type = dataInputStream.readByte();
        }
        // The item count is a short, so up to 32767 entries. A negative value runs no iterations.
        count = dataInputStream.readShort();
        ItemType localItemType;
        for (short localShort = 0; localShort < count; ++localShort) {
            // Java evaluates constructor arguments left to right, so the argument order here is
            // the on-wire field order. Each item's id is its index in the stream.
            ItemTable.add(localItemType = new ItemType(localShort, dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readByte(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readBoolean()));
        }
    }

    /**
     * Skill names are read first because targets further down index into them by byte.
     */
    private static void loadSkills(DataInputStream dataInputStream) throws IOException {
        int n2;
        int n3;
        GameState.skillVersion = dataInputStream.readByte();
        GameState.instance().skillNames = new SkillName[dataInputStream.readByte()];
        for (n3 = 0; n3 < GameState.instance().skillNames.length; ++n3) {
            GameState.instance().skillNames[n3] = new SkillName();
            SkillName skillName2 = GameState.instance().skillNames[n3];
            skillName2.name = dataInputStream.readUTF();
        }
        GameState.skillGroups = new SkillGroup[dataInputStream.readByte()];
        for (n3 = 0; n3 < GameState.skillGroups.length; ++n3) {
            GameState.skillGroups[n3] = new SkillGroup();
            SkillGroup skillGroup2 = GameState.skillGroups[n3];
            skillGroup2.id = n3;
            SkillGroup skillGroup3 = GameState.skillGroups[n3];
            skillGroup3.name = dataInputStream.readUTF();
            GameState.skillGroups[n3].levels = new SkillLevel[dataInputStream.readByte()];
            for (int n4 = 0; n4 < GameState.skillGroups[n3].levels.length; ++n4) {
                GameState.skillGroups[n3].levels[n4] = new SkillLevel();
                GameState.skillGroups[n3].levels[n4].id = dataInputStream.readByte();
                GameState.skillGroups[n3].levels[n4].name = dataInputStream.readUTF();
                GameState.skillGroups[n3].levels[n4].type = dataInputStream.readByte();
                GameState.skillGroups[n3].levels[n4].level = dataInputStream.readByte();
                GameState.skillGroups[n3].levels[n4].iconId = dataInputStream.readShort();
                // Narrower wrap width on small screens
                int n5 = 150;
                if (DebugLog.x == 128 || DebugLog.y <= 208) {
                    n5 = 100;
                }
                // The description is wrapped once, at load time, to 150 or 100 pixels. Lines are
                // not rewrapped if the screen size changes later.
                GameState.skillGroups[n3].levels[n4].descriptionLines = ChatColor.font.wrap(dataInputStream.readUTF(), n5);
                GameState.skillGroups[n3].levels[n4].entries = new InventoryItem[dataInputStream.readByte()];
                for (n2 = 0; n2 < GameState.skillGroups[n3].levels[n4].entries.length; ++n2) {
                    GameState.skillGroups[n3].levels[n4].entries[n2] = new InventoryItem();
                    GameState.skillGroups[n3].levels[n4].entries[n2].id = dataInputStream.readShort();
                    // Each entry keeps a back reference to the level that contains it.
                    GameState.skillGroups[n3].levels[n4].entries[n2].owner = GameState.skillGroups[n3].levels[n4];
                    GameState.skillGroups[n3].levels[n4].entries[n2].point = dataInputStream.readByte();
                    GameState.skillGroups[n3].levels[n4].entries[n2].level = dataInputStream.readByte();
                    GameState.skillGroups[n3].levels[n4].entries[n2].manaCost = dataInputStream.readShort();
                    GameState.skillGroups[n3].levels[n4].entries[n2].cooldown = dataInputStream.readInt();
                    GameState.skillGroups[n3].levels[n4].entries[n2].rangeX = dataInputStream.readShort();
                    GameState.skillGroups[n3].levels[n4].entries[n2].rangeY = dataInputStream.readShort();
                    GameState.skillGroups[n3].levels[n4].entries[n2].maxTargets = dataInputStream.readByte();
                    GameState.skillGroups[n3].levels[n4].entries[n2].targets = new SkillTarget[dataInputStream.readByte()];
                    for (int n6 = 0; n6 < GameState.skillGroups[n3].levels[n4].entries[n2].targets.length; ++n6) {
                        GameState.skillGroups[n3].levels[n4].entries[n2].targets[n6] = new SkillTarget();
                        GameState.skillGroups[n3].levels[n4].entries[n2].targets[n6].value = dataInputStream.readShort();
                        // The byte read here indexes the skill name array filled at the top of
                        // this method. A value outside it, including any byte of 128 or more,
                        // throws ArrayIndexOutOfBoundsException and aborts the whole load.
                        GameState.skillGroups[n3].levels[n4].entries[n2].targets[n6].skillName = GameState.instance().skillNames[dataInputStream.readByte()];
                    }
                    ItemFactory.register(GameState.skillGroups[n3].levels[n4].entries[n2]);
                }
            }
        }
    }

    private static void loadStrings(DataInputStream dataInputStream) throws IOException {
        int n2;
        int n3;
        GameState.stringVersion = dataInputStream.readByte();
        // Each section's count is a signed byte, so a section holds at most 127 elements.
        MapData.strings = new String[dataInputStream.readByte()];
        for (n3 = 0; n3 < MapData.strings.length; ++n3) {
            MapData.strings[n3] = dataInputStream.readUTF();
        }
        MapTable.maps = new MapInfo[dataInputStream.readByte()];
        for (n3 = 0; n3 < MapTable.maps.length; ++n3) {
            MapTable.maps[n3] = new MapInfo();
            // The byte cast is lossless because the map count itself came from a byte.
            MapTable.maps[n3].id = (byte) n3;
            MapTable.maps[n3].name = dataInputStream.readUTF();
            MapTable.maps[n3].imageId = dataInputStream.readShort();
            MapTable.maps[n3].posX = dataInputStream.readShort();
            MapTable.maps[n3].posY = dataInputStream.readShort();
            // Dialogs are a jagged array, and each dialog carries its own line count.
            MapTable.maps[n3].dialogs = new String[dataInputStream.readByte()][];
            for (int n4 = 0; n4 < MapTable.maps[n3].dialogs.length; ++n4) {
                MapTable.maps[n3].dialogs[n4] = new String[dataInputStream.readByte()];
                for (n2 = 0; n2 < MapTable.maps[n3].dialogs[n4].length; ++n2) {
                    MapTable.maps[n3].dialogs[n4][n2] = dataInputStream.readUTF();
                }
            }
        }
        // Character infos are needed before loadSaveData, which indexes them by infoIndex.
        CharTable.infos = new CharInfo[dataInputStream.readByte()];
        for (n2 = 0; n2 < CharTable.infos.length; ++n2) {
            CharTable.infos[n2] = new CharInfo();
            CharTable.infos[n2].type = dataInputStream.readByte();
            CharTable.infos[n2].name = dataInputStream.readUTF();
            CharTable.infos[n2].hp = dataInputStream.readInt();
            CharTable.infos[n2].rangeMove = dataInputStream.readByte();
            CharTable.infos[n2].speed = dataInputStream.readByte();
        }
    }

    private static void loadResources(DataInputStream dataInputStream) throws IOException {
        GameState.resourceVersion = dataInputStream.readByte();
        // Five embedded records are stored under fixed keys in this exact order. Reordering these
        // calls would store each blob under the wrong key.
        RecordStorage.save("nj_arrow", RecordStorage.readRecord(dataInputStream));
        RecordStorage.save("nj_effect", RecordStorage.readRecord(dataInputStream));
        RecordStorage.save("nj_image", RecordStorage.readRecord(dataInputStream));
        RecordStorage.save("nj_part", RecordStorage.readRecord(dataInputStream));
        RecordStorage.save("nj_skill", RecordStorage.readRecord(dataInputStream));
        GameState.imageBytes = new byte[dataInputStream.readByte()][];
        GameState.imageMasks = new byte[GameState.imageBytes.length][];
        for (int n2 = 0; n2 < GameState.imageBytes.length; ++n2) {
            // Per image: a length byte, then that many interleaved pairs of byte value and mask
            // byte. The two arrays always have the same length.
            GameState.imageBytes[n2] = new byte[dataInputStream.readByte()];
            GameState.imageMasks[n2] = new byte[GameState.imageBytes[n2].length];
            for (int n3 = 0; n3 < GameState.imageBytes[n2].length; ++n3) {
                GameState.imageBytes[n2][n3] = dataInputStream.readByte();
                GameState.imageMasks[n2][n3] = dataInputStream.readByte();
            }
        }
        GameState.longValues = new long[dataInputStream.readByte()];
        for (int n4 = 0; n4 < GameState.longValues.length; ++n4) {
            GameState.longValues[n4] = dataInputStream.readLong();
        }
        GameState.values1 = new int[dataInputStream.readByte()];
        for (int n5 = 0; n5 < GameState.values1.length; ++n5) {
            GameState.values1[n5] = dataInputStream.readInt();
        }
        GameState.values2 = new int[dataInputStream.readByte()];
        for (int n6 = 0; n6 < GameState.values2.length; ++n6) {
            GameState.values2[n6] = dataInputStream.readInt();
        }
        GameState.values3 = new int[dataInputStream.readByte()];
        for (int n7 = 0; n7 < GameState.values3.length; ++n7) {
            GameState.values3[n7] = dataInputStream.readInt();
        }
        GameState.values4 = new int[dataInputStream.readByte()];
        for (int n8 = 0; n8 < GameState.values4.length; ++n8) {
            GameState.values4[n8] = dataInputStream.readInt();
        }
        GameState.values5 = new int[dataInputStream.readByte()];
        for (int n9 = 0; n9 < GameState.values5.length; ++n9) {
            GameState.values5[n9] = dataInputStream.readInt();
        }
        GameState.values6 = new int[dataInputStream.readByte()];
        for (int n10 = 0; n10 < GameState.values6.length; ++n10) {
            GameState.values6[n10] = dataInputStream.readInt();
        }
        GameState.values7 = new int[dataInputStream.readByte()];
        for (int n11 = 0; n11 < GameState.values7.length; ++n11) {
            GameState.values7[n11] = dataInputStream.readInt();
        }
        GameState.values8 = new int[dataInputStream.readByte()];
        for (int n12 = 0; n12 < GameState.values8.length; ++n12) {
            GameState.values8[n12] = dataInputStream.readInt();
        }
        GameState.values9 = new int[dataInputStream.readByte()];
        for (int n13 = 0; n13 < GameState.values9.length; ++n13) {
            GameState.values9[n13] = dataInputStream.readInt();
        }
        GameState.values10 = new int[dataInputStream.readByte()];
        for (int n14 = 0; n14 < GameState.values10.length; ++n14) {
            GameState.values10[n14] = dataInputStream.readInt();
        }
        SpriteTable.effects = new EffectType[dataInputStream.readByte()];
        for (int n15 = 0; n15 < SpriteTable.effects.length; ++n15) {
            SpriteTable.effects[n15] = new EffectType();
            SpriteTable.effects[n15].id = dataInputStream.readByte();
            SpriteTable.effects[n15].type = dataInputStream.readByte();
            // This text is read but not kept
            dataInputStream.readUTF();
            SpriteTable.effects[n15].imageId = dataInputStream.readShort();
        }
    }

    /**
     * Malformed image data yields null instead of an exception, so callers must check for null.
     */
    private static Image decodeImage(byte[] data) {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Any exception is swallowed. A truncated packet leaves whatever was appended before the
     * failure in the shared lists, and the reset and start steps at the end are skipped.
     */
    private static void loadSaveData(Packet packet) {
        try {
            DebugLog.log("SA75x2", 2);
            GameCharacter character = GameCharacter.create();
            GameCharacter character2 = GameCharacter.create();
            GameCharacter character3 = GameCharacter.create();
            // The single short read here is assigned to all three fields through the chained
            // assignment.
            character3.hpMax = character2.mpMax = character.hp = packet.getStream().readShort();
            DebugLog.log("SA75x3", 2);
            GameCharacter character4 = GameCharacter.create();
            GameCharacter character5 = GameCharacter.create();
            GameCharacter character6 = GameCharacter.create();
            character6.spiritMax = character5.spiritCurrent = character4.spiritPoints = packet.getStream().readShort();
            DebugLog.log("SA75x4", 2);
            byte spriteCount = packet.getStream().readByte();
            for (int n2 = 0; n2 < spriteCount; ++n2) {
                // Rectangles are appended and existing entries are never cleared here. Arguments
                // are four shorts in stream order.
                MapData.rects.addElement(new RectInfo(packet.getStream().readShort(), packet.getStream().readShort(), packet.getStream().readShort(), packet.getStream().readShort()));
            }
            DebugLog.log("SA75x5", 2);
            byte localByte = packet.getStream().readByte();
            CharTable localCharTable;
            // The counter is a byte to match the byte count. A count of 128 or more reads as
            // negative and the loop does not run.
            for (byte localByte2 = 0; localByte2 < localByte; localByte2 += (byte) 1) {
                localCharTable = new CharTable(localByte2, packet.getStream().readBoolean(), packet.getStream().readBoolean(), packet.getStream().readBoolean(), packet.getStream().readBoolean(), packet.getStream().readBoolean(), packet.getStream().readByte(), packet.getStream().readByte(), packet.getStream().readInt(), packet.getStream().readByte(), packet.getStream().readInt(), packet.getStream().readShort(), packet.getStream().readShort(), packet.getStream().readByte(), packet.getStream().readByte());
                CharTable localCharTable2 = localCharTable;
                localCharTable2.flagged = packet.getStream().readBoolean();
                // infoIndex must be a valid index into CharTable.infos, so loadStrings must have
                // run first.
                if (CharTable.infos[localCharTable.infoIndex].type != 0) {
                    // Indices 0, 3, 6 and so on face -1 and all others face 1.
                    if (localByte2 % 3 == 0) {
                        localCharTable.direction = -1;
                    } else {
                        localCharTable.direction = 1;
                    }
                    // This spreads characters horizontally by 10 - i % 20. For example, i=0 gives
                    // +10, i=5 gives +5, i=15 gives -5 and i=19 gives -9, and the pattern repeats
                    // every 20.
                    localCharTable.x += 10 - localByte2 % 20;
                }
                GameState.characters.addElement(localCharTable);
            }
            localByte = packet.getStream().readByte();
            for (byte localByte2 = 0; localByte2 < localByte; localByte2 += (byte) 1) {
                // The fields are one UTF string and then two shorts.
                GameState.npcs.addElement(new MapObject(packet.getStream().readUTF(), packet.getStream().readShort(), packet.getStream().readShort()));
            }
            DebugLog.log("SA75x6", 2);
            localByte = packet.getStream().readByte();
            MapTable localMapTable;
            for (int n4 = 0; n4 < localByte; ++n4) {
                // Each map table's index is its position in this packet.
                localMapTable = new MapTable(n4, packet.getStream().readByte(), packet.getStream().readShort(), packet.getStream().readShort(), packet.getStream().readByte());
                GameState.mapTables.addElement(localMapTable);
            }
            DebugLog.log("SA75x7", 2);
            localByte = packet.getStream().readByte();
            for (byte localByte2 = 0; localByte2 < localByte; localByte2 += (byte) 1) {
                ItemDrop localItemDrop = new ItemDrop(packet.getStream().readShort(), packet.getStream().readShort(), packet.getStream().readShort(), packet.getStream().readShort());
                int n5 = 0;
                // Drops are skipped when their id is already present, including ids added earlier
                // in this same loop. This is a linear scan over the whole list for every new drop.
                for (int n6 = 0; n6 < GameState.itemDrops.size(); ++n6) {
                    ItemDrop localItemDrop2;
                    if ((localItemDrop2 = (ItemDrop) GameState.itemDrops.elementAt(n6)).id == localItemDrop.id) {
                        n5 = 1;
                        break;
                    }
                }
                if (n5 == 0) {
                    GameState.itemDrops.addElement(localItemDrop);
                }
            }
            DebugLog.log("SA75x8", 2);
            // Reset and map start run only after every section has been read, so all the shared
            // lists are filled before the map starts.
            GameState.reset(false);
            MapData.startMap(MapData.startLayout);
            GameCharacter.create().mode = 0;
            GameCharacter.create().stage = 4;
            GameState.instance().clear();
            DebugLog.log(MapData.mapName);
            GameCharacter.ready = false;
            GameCharacter.busy = false;
            DebugLog.resetNetwork();
            DebugLog.resetState();
            GameState.instance().refresh();
            ChatManager.clear();
            // The first chat line is the map title followed by the app name and map version,
            // separated by a space.
            ChatManager.addMessage(MapData.title, new StringBuffer().append(Strings.appName).append(" ").append(MapData.version).toString(), 30);
            ClanMember.refresh();
            DebugLog.finishLoad();
            DebugLog.enabled = false;
            DebugLog.log("SA75x9", 2);
        } catch (Exception exception) {
        }
    }
}
