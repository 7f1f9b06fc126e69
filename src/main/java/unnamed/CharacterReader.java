/*
 * Applies server packets to the client's shared static state: the player, other players, map
 * units, items, clans, chat and screen fields. handlePacket is the entry point and switches on the
 * opcode. Opcodes -30, -28 and -29 carry a second type byte that handleExtendedPacket,
 * handleMessage and handleSms switch on. Item, item-info and character packets go to
 * readItemUpdate, readItemInfo and readCharacter. The four load methods parse the versioned data,
 * map, skill and item blocks, either from a saved record or from an update packet; init runs once
 * all four client versions equal the server's. A map packet whose layout cannot be initialised
 * locally is kept in the packet field until handleMessage sub-type -109 brings the tiles and reads
 * the rest of it through loadSaveData.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Connection listener that turns incoming packets into changes to Player, GameState, ChatPanel
 * and the other static UI holders. It keeps one packet reference of its own.
 * Parses server data streams into static game tables. Every reader consumes fields in a fixed
 * order, so the write order on the other side must match read for read.
 */
public final class CharacterReader implements ConnectionListener
{

    /**
     * Created lazily by getInstance and dropped by clears(), so the next getInstance call after
     * clears() builds a new reader whose held packet is null.
     */
    private static CharacterReader instance;
    /**
     * Holds the map packet from opcode -18 when MapData.init fails. Its stream is left just after
     * the map header, so handleMessage sub-type -109 can pass it to loadSaveData later and then
     * release and null it.
     */
    private Packet packet;
    
    static
    {
        // Registration and the cinitclone call run once, when the class is first initialised,
        // before any getInstance call can return.
        Static.regClass(14); cinitclone();
    }
    
    /**
     * Returns the single reader, creating it on the first call or on the first call after
     * clears(). The check and the assignment are not synchronized.
     */
    public static CharacterReader getInstance()
    {
        if (instance == null)
		instance = new CharacterReader();
	return instance;
    }
    
    public final void onConnected()
    {
	// Only prints to standard output. No state changes when the connection opens.
	System.out.println("Connect ok");
    }


    public final void connect()
    {
        // Opens the connection to Protocol.serverHost on port 8884. The third argument is passed
        // as null.
        Network.open(Protocol.serverHost, 8884, null);
    }
    
    public final void disconnect()
    {
        // Closes the shared Network.connection directly and leaves the singleton and any held map
        // packet as they are.
        Network.connection.close();
    }
    
    /**
     * Fills in details for one equip slot of GameState.viewed. The unsigned index byte picks the
     * slot, then expiry, count and grade are read, then (byte, short) entry pairs until the stream
     * ends. Any failure before the entry loop, such as an empty slot or an index past the array,
     * is printed, and the fields already assigned keep their new values.
     */
    private static void readItemInfo(Packet packet)
    {
        try
        {
            // The index is read unsigned, so it lies in 0..255. Opcodes 93 and -127 size equips at
            // 16, so any index from 16 up throws and ends in the outer catch.
            int index = packet.stream().readUnsignedByte();
            ItemSlot item;
            item = GameState.viewed.equips[index];
            item.expiry = packet.stream().readLong();
            item.count = packet.stream().readInt();
            item.grade = packet.stream().readByte();
            // A fresh Vector replaces whatever list the slot had, so entries from an earlier
            // packet are never merged with the new ones.
            item.entries = new Vector<>();
            try
            {
                // entries follow until the packet runs out
                do
                {
                    // Each entry takes three bytes: a kind byte and then a short. The ItemEntry is
                    // built only after both are read, so a trailing partial entry is dropped. For
                    // example, 7 remaining bytes give 2 entries, and the last byte is consumed by
                    // the read that throws.
                    item.entries.addElement(new ItemEntry(packet.stream().readByte(), packet.stream().readShort()));
                }
                while(true);
            }
            catch(Exception e){}
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Updates one item in place. A container byte and an unsigned index byte locate the ItemSlot.
     * The fields that follow the expiry long depend on what the item is: stackable items,
     * equipment kinds and graded items each read their own fields. An unlisted container leaves
     * item null, so the first field write throws and the catch prints the trace and the fixed
     * label.
     */
    private void readItemUpdate(Packet packet)
    {
        try
        {
            // The container byte is signed. The switch below matches only the positive codes it
            // lists, and every other value falls to the default branch.
            byte container = packet.stream().readByte();
            int index = packet.stream().readUnsignedByte();
            ItemSlot item = null;
            switch(container)
            {
            case 3:
                // The bag is indexed by the unsigned index directly. An index at or past the bag
                // length throws into the catch below before the fallback lookups can run.
                item = Player.myChar().bag[index];
                // An empty bag slot falls back to the other lists. The order is: selected,
                // picked, pending, offered, received, then mail.
                if(item==null)
                {
                    // not in the bag: look the slot up in the other item lists
                    if(GameState.selectedItem!=null&&GameState.selectedItem.index==index) item = GameState.selectedItem;
                    // This check has no item==null guard. When both selectedItem and pickedItem
                    // carry the matching index, pickedItem wins even though selectedItem was
                    // checked first.
                    if(GameState.pickedItem!=null&&GameState.pickedItem.index==index) item = GameState.pickedItem;
                    if(item==null&&GameState.pendingItems!=null){
                        // Each fallback list is scanned in order, null entries are skipped and the
                        // first match ends the scan. A list is only consulted when no earlier list
                        // produced a match.
                        for(int j=0;j<GameState.pendingItems.length;j++){
                            if(GameState.pendingItems[j]!=null)
                            if(GameState.pendingItems[j].index==index)
                            {
                                item = GameState.pendingItems[j];
                                break;
                            }
                        }
                    }
                    // Offered items are searched only when the bag, selected, picked and pending
                    // lookups all failed.
                    if(item==null&&GameState.offeredItems!=null){
                        for(int j=0;j<GameState.offeredItems.length;j++){
                            if(GameState.offeredItems[j]!=null)
                            if(GameState.offeredItems[j].index==index)
                            {
                                item = GameState.offeredItems[j];
                                break;
                            }
                        }
                    }
                    // Received items come next in the same first-match scan.
                    if(item==null&&GameState.receivedItems!=null){
                        for(int j=0;j<GameState.receivedItems.length;j++){
                            if(GameState.receivedItems[j]!=null)
                                if(GameState.receivedItems[j].index==index)
                                {
                                    item = GameState.receivedItems[j];
                                    break;
                            }
                        }
                    }
                    // Mail items are the last fallback. If none of these match, item stays null
                    // and the field writes below throw into the catch.
                    if(item==null&&GameState.mailItems!=null){
                        for(int j=0;j<GameState.mailItems.length;j++){
                            if(GameState.mailItems[j]!=null)
                                if(GameState.mailItems[j].index==index)
                                {
                                    item = GameState.mailItems[j];
                                    break;
                            }
                        }
                    }
                }
                break;

            // Container code N reads GameState.slotsTypeN, the table that opcode 33 rebuilds for
            // location N. The lookup uses the array position, not the ItemSlot.index value that
            // opcode 33 stores in each entry.
            case 16:
                item = GameState.slotsType16[index];
                break;

            case 2:
                item = GameState.slotsType2[index];
                break;

            case 6:
                item = GameState.slotsType6[index];
                break;

            case 7:
                item = GameState.slotsType7[index];
                break;

            case 32:
                item = GameState.slotsType32[index];
                break;

            case 20:
                item = GameState.slotsType20[index];
                break;

            case 21:
                item = GameState.slotsType21[index];
                break;

            case 29:
                item = GameState.slotsType29[index];
                break;

            case 28:
                item = GameState.slotsType28[index];
                break;

            case 8:
                item = GameState.slotsType8[index];
                break;

            case 9:
                item = GameState.slotsType9[index];
                break;

            case 22:
                item = GameState.slotsType22[index];
                break;

            case 14:
                item = GameState.slotsType14[index];
                break;

            case 15:
                item = GameState.slotsType15[index];
                break;

            case 23:
                item = GameState.slotsType23[index];
                break;

            case 24:
                item = GameState.slotsType24[index];
                break;

            case 25:
                item = GameState.slotsType25[index];
                break;

            case 26:
                item = GameState.slotsType26[index];
                break;

            case 27:
                item = GameState.slotsType27[index];
                break;

            case 17:
                item = GameState.slotsType17[index];
                break;

            case 18:
                item = GameState.slotsType18[index];
                break;

            case 19:
                item = GameState.slotsType19[index];
                break;

            case 30:
                item = GameState.slotsType30[index];
                break;

            case 4:
                // The chest table is built by opcode 31, and its entries sit at their own slot
                // positions with empty slots left null.
                item = Player.myChar().chest[index];
                break;

            case 5:
                // Equipment is indexed by the slot category. Only this container triggers
                // refreshEquips after the fields are read.
                item = Player.myChar().equips[index];
                break;

            default:
                break;
            }
            // The fields after the expiry depend on the item's kind, so this read order must match the
            // sender exactly.
            item.expiry = packet.stream().readLong();
            // Stackable items read one count int. Weapons, armor, shields, rings and amulets read
            // three ints instead, and other items read nothing here. For example, a stackable item
            // uses 8 bytes of expiry plus 4 bytes of count before the grade check.
            if(item.isStackable())
                item.count = packet.stream().readInt();
            else
            if(item.isWeapon() || item.isArmor() || item.isShield() || item.isRing() || item.isAmulet())
            {
                item.statMin = packet.stream().readInt();
                item.statMax = packet.stream().readInt();
                item.statBonus = packet.stream().readInt();
            }
            // This check is independent of the branch above, so a graded stackable item reads its
            // count and then its grade and entries.
            if(item.hasGrade())
            {
                item.grade = packet.stream().readByte();
                item.entries = new Vector<>();
                try
                {
                    // entries follow until the packet runs out
                    do
                        item.entries.addElement(new ItemEntry(packet.stream().readByte(), packet.stream().readShort()));
                    while(true);
                }
                catch(Exception e){}
            }else if(item.template.id==233)
            {
                // Template ids 233, 234 and 235 each read a byte block with
                // RecordStorage.readBytes and decode it as the item's image. decodeImage yields
                // null when the bytes do not form an image, so item.image can end up null.
                byte data[] = RecordStorage.readBytes(packet);
                item.image = decodeImage(data);
            }else if(item.template.id==234)
            {
                byte data[] = RecordStorage.readBytes(packet);
                item.image = decodeImage(data);
            }else if(item.template.id==235)
            {
                byte data[] = RecordStorage.readBytes(packet);
                item.image = decodeImage(data);
            }
            // Only equipment updates trigger an equipment refresh. It runs after all fields are read, so the
            // refresh sees the new values.
            if(container == 5)
                Player.myChar().refreshEquips();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // The printed label is fixed text, so the stack trace is the only part that tells
            // which read failed.
            System.out.println("Controller.requestItemInfo()");
        }
    }


    /**
     * Parses the item block. It reads the item version byte, a signed count byte with that many
     * groups, a short count of item types, and for each type nine values that go straight into an
     * ItemType registered with ItemCatalog. A negative group count throws
     * NegativeArraySizeException, which goes to the caller.
     */
    private static void loadTypes(DataInputStream dataInputStream) throws IOException {
        int count;
        // The version is stored before anything else is parsed. If parsing then fails in the -123
        // path, the caller's catch sets it to -1 so that the version check asks for a fresh copy.
        GameState.clientItemVersion = dataInputStream.readByte();
        GameState.screen().groups = new GroupInfo[dataInputStream.readByte()];
        for (count = 0; count < GameState.screen().groups.length; count++) {
            // Each group's id is its position in the array, so group 0 is the first name read.
            GameState.screen().groups[count] = new GroupInfo();
            GameState.screen().groups[count].id = count;
            GameState.screen().groups[count].name = dataInputStream.readUTF();
            GameState.screen().groups[count].type = dataInputStream.readByte();
        }
        // The short count is widened to int. A negative value makes the loop run zero times, so no
        // item types are added.
        count = dataInputStream.readShort();
        for (short id = 0; id < count; ++id) {
            // Java evaluates the constructor arguments left to right, so the wire order per type
            // is byte, byte, UTF, UTF, byte, short, short, boolean. The id is the loop index, not
            // a value from the stream.
            ItemCatalog.add(new ItemType(id, dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readByte(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readBoolean()));
        }
    }

    /**
     * Parses the skill block into GameState.screen().skillNames and GameState.skillGroups. Each
     * group holds levels, each level holds entries, and each entry holds targets that refer back
     * to skillNames by index. The names must therefore be read first, which this order ensures.
     */
    private static void loadSkills(DataInputStream dataInputStream) throws IOException {
        int k;
        int i;
        GameState.clientSkillVersion = dataInputStream.readByte();
        GameState.screen().skillNames = new SkillName[dataInputStream.readByte()];
        for (i = 0; i < GameState.screen().skillNames.length; ++i) {
            GameState.screen().skillNames[i] = new SkillName();
            GameState.screen().skillNames[i].name = dataInputStream.readUTF();
        }
        // The groups array lives on GameState itself, while the names live on the screen object.
        // Other handlers look up a class with GameState.skillGroups[byte].
        GameState.skillGroups = new SkillGroup[dataInputStream.readByte()];
        for (i = 0; i < GameState.skillGroups.length; ++i) {
            GameState.skillGroups[i] = new SkillGroup();
            // A group's id is its position, which is the byte value that charClass lookups
            // elsewhere use as the index.
            GameState.skillGroups[i].id = i;
            GameState.skillGroups[i].name = dataInputStream.readUTF();
            GameState.skillGroups[i].levels = new SkillLevel[dataInputStream.readByte()];
            for (int j = 0; j < GameState.skillGroups[i].levels.length; ++j) {
                GameState.skillGroups[i].levels[j] = new SkillLevel();
                GameState.skillGroups[i].levels[j].id = dataInputStream.readByte();
                GameState.skillGroups[i].levels[j].name = dataInputStream.readUTF();
                GameState.skillGroups[i].levels[j].kind = dataInputStream.readByte();
                GameState.skillGroups[i].levels[j].levelRequired = dataInputStream.readByte();
                GameState.skillGroups[i].levels[j].iconId = dataInputStream.readShort();
                // Narrower wrap width on small screens
                int wrapWidth = 150;
                // The wrap width is 150 by default and 100 when the screen is exactly 128 wide or
                // at most 208 tall. For example, a 176x208 screen gets 100 and a 240x320 screen
                // gets 150.
                if (Game.width == 128 || Game.height <= 208) {
                    wrapWidth = 100;
                }
                // The description string is kept only as wrapped lines. The raw text is not stored
                // anywhere.
                GameState.skillGroups[i].levels[j].descriptionLines = Colors.font.wrap(dataInputStream.readUTF(), wrapWidth);
                // The entry count is a signed byte. A negative count throws, which aborts the
                // whole skill parse and goes to the caller.
                GameState.skillGroups[i].levels[j].entries = new InventoryItem[dataInputStream.readByte()];
                for (k = 0; k < GameState.skillGroups[i].levels[j].entries.length; ++k) {
                    GameState.skillGroups[i].levels[j].entries[k] = new InventoryItem();
                    GameState.skillGroups[i].levels[j].entries[k].id = dataInputStream.readShort();
                    // Every entry keeps a reference to its level through info. Handlers read
                    // skill.info.kind, levelRequired, id and name through this reference.
                    GameState.skillGroups[i].levels[j].entries[k].info = GameState.skillGroups[i].levels[j];
                    GameState.skillGroups[i].levels[j].entries[k].point = dataInputStream.readByte();
                    GameState.skillGroups[i].levels[j].entries[k].level = dataInputStream.readByte();
                    GameState.skillGroups[i].levels[j].entries[k].manaCost = dataInputStream.readShort();
                    // The cooldown is the only int among these fields. The other numeric fields
                    // are bytes or shorts, and the wire order must match exactly.
                    GameState.skillGroups[i].levels[j].entries[k].cooldown = dataInputStream.readInt();
                    GameState.skillGroups[i].levels[j].entries[k].rangeX = dataInputStream.readShort();
                    GameState.skillGroups[i].levels[j].entries[k].rangeY = dataInputStream.readShort();
                    GameState.skillGroups[i].levels[j].entries[k].maxTargets = dataInputStream.readByte();
                    GameState.skillGroups[i].levels[j].entries[k].targets = new SkillTarget[dataInputStream.readByte()];
                    for (int t = 0; t < GameState.skillGroups[i].levels[j].entries[k].targets.length; ++t) {
                        GameState.skillGroups[i].levels[j].entries[k].targets[t] = new SkillTarget();
                        GameState.skillGroups[i].levels[j].entries[k].targets[t].value = dataInputStream.readShort();
                        // The byte indexes skillNames directly. An index outside the names array
                        // throws and aborts the parse.
                        GameState.skillGroups[i].levels[j].entries[k].targets[t].skillName = GameState.screen().skillNames[dataInputStream.readByte()];
                    }
                    // Each entry is registered only after all of its targets are read, so whatever
                    // ItemFactory hands out later is fully filled.
                    ItemFactory.register(GameState.skillGroups[i].levels[j].entries[k]);
                }
            }
        }
    }

    /**
     * Parses the map block: a version byte, the MapData.strings table, MapTable.maps with each
     * map's jagged option rows, and the CharTable.infos records. Each table starts with a signed
     * count byte, so it holds at most 127 entries.
     */
    private static void loadStrings(DataInputStream dataInputStream) throws IOException {
        int k;
        int i;
        GameState.clientMapVersion = dataInputStream.readByte();
        MapData.strings = new String[dataInputStream.readByte()];
        for (i = 0; i < MapData.strings.length; ++i) {
            MapData.strings[i] = dataInputStream.readUTF();
        }
        MapTable.maps = new MapInfo[dataInputStream.readByte()];
        for (i = 0; i < MapTable.maps.length; ++i) {
            MapTable.maps[i] = new MapInfo();
            // The map id is its position, cast to byte.
            MapTable.maps[i].id = (byte) i;
            MapTable.maps[i].name = dataInputStream.readUTF();
            MapTable.maps[i].imageId = dataInputStream.readShort();
            MapTable.maps[i].posX = dataInputStream.readShort();
            MapTable.maps[i].posY = dataInputStream.readShort();
            // Options are a jagged array, and each option row carries its own line count.
            MapTable.maps[i].options = new String[dataInputStream.readByte()][];
            for (int j = 0; j < MapTable.maps[i].options.length; ++j) {
                MapTable.maps[i].options[j] = new String[dataInputStream.readByte()];
                for (k = 0; k < MapTable.maps[i].options[j].length; ++k) {
                    MapTable.maps[i].options[j][k] = dataInputStream.readUTF();
                }
            }
        }
        // Character infos are indexed by position. loadSaveData and handleMessage sub-type -108
        // look infos up by that position.
        CharTable.infos = new CharInfo[dataInputStream.readByte()];
        for (k = 0; k < CharTable.infos.length; ++k) {
            CharTable.infos[k] = new CharInfo();
            // Per info, the wire order is type byte, name UTF, hp int, rangeMove byte and speed
            // byte.
            CharTable.infos[k].type = dataInputStream.readByte();
            CharTable.infos[k].name = dataInputStream.readUTF();
            CharTable.infos[k].hp = dataInputStream.readInt();
            CharTable.infos[k].rangeMove = dataInputStream.readByte();
            CharTable.infos[k].speed = dataInputStream.readByte();
        }
    }

    /**
     * Parses the data block. Five named byte blocks are saved to RecordStorage, followed by paired
     * image byte and mask tables, a long table, ten int tables and the effect types. Each table is
     * prefixed by a signed count byte. A failure partway leaves the blocks already stored and the
     * tables already assigned in place.
     */
    private static void loadResources(DataInputStream dataInputStream) throws IOException {
        GameState.clientDataVersion = dataInputStream.readByte();
        // Each block is stored as soon as it is read, so a later parse failure does not undo the
        // records already written.
        RecordStorage.store("nj_arrow", RecordStorage.readBytes(dataInputStream));
        RecordStorage.store("nj_effect", RecordStorage.readBytes(dataInputStream));
        RecordStorage.store("nj_image", RecordStorage.readBytes(dataInputStream));
        RecordStorage.store("nj_part", RecordStorage.readBytes(dataInputStream));
        RecordStorage.store("nj_skill", RecordStorage.readBytes(dataInputStream));
        // The masks array takes its outer length from the bytes array, so both always have the
        // same number of rows.
        GameState.imageBytes = new byte[dataInputStream.readByte()][];
        GameState.imageMasks = new byte[GameState.imageBytes.length][];
        for (int i = 0; i < GameState.imageBytes.length; ++i) {
            // Each row has its own length byte. Within a row the data byte comes before the mask
            // byte at each position. For example, a row of 3 uses the bytes b0 m0 b1 m1 b2 m2.
            GameState.imageBytes[i] = new byte[dataInputStream.readByte()];
            GameState.imageMasks[i] = new byte[GameState.imageBytes[i].length];
            for (int j = 0; j < GameState.imageBytes[i].length; ++j) {
                GameState.imageBytes[i][j] = dataInputStream.readByte();
                GameState.imageMasks[i][j] = dataInputStream.readByte();
            }
        }
        // The longs are read eight bytes each, and the count byte limits the table to 127 entries.
        GameState.longValues = new long[dataInputStream.readByte()];
        for (int i = 0; i < GameState.longValues.length; ++i) {
            GameState.longValues[i] = dataInputStream.readLong();
        }
        // The values1 to values10 tables all share this layout: a count byte, then that many ints.
        // They are read strictly in numeric order.
        GameState.values1 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values1.length; ++i) {
            GameState.values1[i] = dataInputStream.readInt();
        }
        GameState.values2 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values2.length; ++i) {
            GameState.values2[i] = dataInputStream.readInt();
        }
        GameState.values3 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values3.length; ++i) {
            GameState.values3[i] = dataInputStream.readInt();
        }
        GameState.values4 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values4.length; ++i) {
            GameState.values4[i] = dataInputStream.readInt();
        }
        GameState.values5 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values5.length; ++i) {
            GameState.values5[i] = dataInputStream.readInt();
        }
        GameState.values6 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values6.length; ++i) {
            GameState.values6[i] = dataInputStream.readInt();
        }
        GameState.values7 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values7.length; ++i) {
            GameState.values7[i] = dataInputStream.readInt();
        }
        GameState.values8 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values8.length; ++i) {
            GameState.values8[i] = dataInputStream.readInt();
        }
        GameState.values9 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values9.length; ++i) {
            GameState.values9[i] = dataInputStream.readInt();
        }
        GameState.values10 = new int[dataInputStream.readByte()];
        for (int i = 0; i < GameState.values10.length; ++i) {
            GameState.values10[i] = dataInputStream.readInt();
        }
        // Effect types are indexed by position in handleExtendedPacket sub-types -100 and -97,
        // while each type also stores the id byte read here. Sub-type -99 compares against that
        // stored id.
        SpriteTable.types = new EffectType[dataInputStream.readByte()];
        for (int i = 0; i < SpriteTable.types.length; ++i) {
            SpriteTable.types[i] = new EffectType();
            SpriteTable.types[i].id = dataInputStream.readByte();
            SpriteTable.types[i].type = dataInputStream.readByte();
            // This text is read but not kept
            dataInputStream.readUTF();
            SpriteTable.types[i].imageId = dataInputStream.readShort();
        }
    }

    /**
     * Returns the decoded image, or null on any exception. A null data array throws
     * NullPointerException at data.length inside the try, so it also returns null.
     */
    private static Image decodeImage(byte[] data) {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Any exception goes on to the caller. A truncated packet leaves whatever was appended before
     * the failure in the shared lists, and the reset and start steps at the end are skipped.
     */
    private static void loadSaveData(Packet packet) throws Exception {
        // The catch only rethrows the same exception, so callers see exactly what would propagate
        // without the try.
        try {
            Game.log("SA75x2", 2);
            // Reads the save part of a map packet after its header. The order is own position,
            // rects, map units, map objects, npcs and drops, and then the client is reset and the
            // map started.
            Player character = Player.myChar();
            // The chained assignment gives x, targetX and pendingX the same short. Opcode -10
            // later moves x to pendingX only when pendingX and pendingY are not both 0.
            character.pendingX = character.targetX = character.x = packet.stream().readShort();
            Game.log("SA75x3", 2);
            character.pendingY = character.targetY = character.y = packet.stream().readShort();
            Game.log("SA75x4", 2);
            // The rect count is a signed byte, so a negative count reads nothing. Rects are
            // appended to MapData.rects, and this method does not clear that list first.
            byte rectCount = packet.stream().readByte();
            for (int i = 0; i < rectCount; ++i) {
                MapData.rects.addElement(new RectInfo(packet.stream().readShort(), packet.stream().readShort(), packet.stream().readShort(), packet.stream().readShort()));
            }
            Game.log("SA75x5", 2);
            byte count = packet.stream().readByte();
            CharTable mob;
            // Each unit receives its loop index i as its first constructor argument. That index
            // matches its position in GameState.chars only when the list was empty beforehand.
            // Later opcodes find units with GameState.chars.elementAt(byte).
            for (byte i = 0; i < count; i += 1) {
                // The fifteen arguments are read left to right: five booleans, byte, byte, int,
                // byte, int, short, short, byte, byte, after the index. The flagged boolean comes
                // after all of them.
                mob = new CharTable(i, packet.stream().readBoolean(), packet.stream().readBoolean(), packet.stream().readBoolean(), packet.stream().readBoolean(), packet.stream().readBoolean(), packet.stream().readByte(), packet.stream().readByte(), packet.stream().readInt(), packet.stream().readByte(), packet.stream().readInt(), packet.stream().readShort(), packet.stream().readShort(), packet.stream().readByte(), packet.stream().readByte());
                mob.flagged = packet.stream().readBoolean();
                // Units whose info type is nonzero get alternating facing and a horizontal spread.
                // Every third unit faces -1 and the rest face 1, and x moves by 10 - i % 20. For
                // example, i = 0 gives -1 and +10, i = 5 gives 1 and +5, and i = 15 gives -1 and
                // -5.
                if (CharTable.infos[mob.infoIndex].type != 0) {
                    if (i % 3 == 0) {
                        mob.direction = -1;
                    } else {
                        mob.direction = 1;
                    }
                    mob.x += 10 - i % 20;
                }
                GameState.chars.addElement(mob);
            }
            count = packet.stream().readByte();
            for (byte i = 0; i < count; i += 1) {
                // Each map object is a name UTF followed by two shorts, appended without any
                // duplicate check.
                GameState.mapObjs.addElement(new MapObject(packet.stream().readUTF(), packet.stream().readShort(), packet.stream().readShort()));
            }
            Game.log("SA75x6", 2);
            count = packet.stream().readByte();
            MapTable npc;
            for (int i = 0; i < count; ++i) {
                // Npcs take their loop index plus a byte, two shorts and a byte, and are appended
                // to GameState.mapNpcs in stream order.
                npc = new MapTable(i, packet.stream().readByte(), packet.stream().readShort(), packet.stream().readShort(), packet.stream().readByte());
                GameState.mapNpcs.addElement(npc);
            }
            Game.log("SA75x7", 2);
            count = packet.stream().readByte();
            for (byte i = 0; i < count; i += 1) {
                // Each drop is built from four shorts. Its uid is compared against every drop
                // already held.
                ItemDrop drop = new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), packet.stream().readShort(), packet.stream().readShort());
                int found = 0;
                // Drops are skipped when their uid is already present, including uids added earlier
                // in this same loop. This is a linear scan over the whole list for every new drop.
                for (int j = 0; j < GameState.drops.size(); ++j) {
                    if (((ItemDrop) GameState.drops.elementAt(j)).uid == drop.uid) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    GameState.drops.addElement(drop);
                }
            }
            Game.log("SA75x8", 2);
            // The reset and start steps run only after all lists are filled, so the map starts
            // with its units, objects, npcs and drops already present.
            GameState.reset(false);
            MapData.startMap(MapData.startLayout);
            Player.myChar().mode = 0;
            // mode and state are set on the player before the screen is cleared and refreshed.
            Player.myChar().state = 4;
            GameState.screen().clear();
            Game.log(MapData.mapName);
            Player.ready = false;
            Player.busy = false;
            Game.resetNetwork();
            Game.resetState();
            GameState.screen().refresh();
            ChatManager.clear();
            // The chat is cleared first, so this line built from the map title, Protocol.appName
            // and MapData.version is the only message left. The last argument is 30.
            ChatManager.addMessage(MapData.title, new StringBuffer().append(Protocol.appName).append(" ").append(MapData.version).toString(), 30);
            ClanMember.refresh();
            // finishLoad runs before Game.enabled is set to false, and the closing trace follows
            // them.
            Game.finishLoad();
            Game.enabled = false;
            Game.log("SA75x9", 2);
        } catch (Exception exception) {
            throw exception;
        }
    }

 private void handleMessage(Packet packet) {
  // Handles opcode -28. The first byte picks the sub-type, any exception is dropped silently, and
  // the finally block releases the packet.
  Game.log("SA6", 2);
  try {
   switch (packet.stream().readByte()) {
    case -126:
	   {
        Game.log("SA7", 2);
        // Sub-type -126 rebuilds the shared ItemDatabase from a signed item count. For each item
        // it fills eight parallel arrays, then turns -1 sentinels into defaults.
        byte itemCount = packet.stream().readByte();
        // needsRefresh is cleared before the database is reset and refilled.
        GameFlags.needsRefresh = false;
        ItemDatabase.shared().reset();
        for (byte i = 0; i < itemCount; i++) {
         ItemDatabase.shared().kind[i] = packet.stream().readByte();
         ItemDatabase.shared().names[i] = packet.stream().readUTF();
         ItemDatabase.shared().descriptions[i] = packet.stream().readUTF();
         ItemDatabase.shared().rank[i] = packet.stream().readByte();
         ItemDatabase.shared().value[i] = packet.stream().readShort();
         ItemDatabase.shared().durability[i] = packet.stream().readShort();
         ItemDatabase.shared().capacity[i] = packet.stream().readShort();
         ItemDatabase.shared().cooldown[i] = packet.stream().readShort();
         // A durability of -1 becomes 15 for any kind. A capacity of -1 becomes 10 for kind 0 and
         // 1 otherwise. A cooldown of -1 becomes 9 for kind 0 and 0 otherwise. For example, a kind
         // 3 item sent with capacity -1 and cooldown -1 ends with 1 and 0.
         if (ItemDatabase.shared().durability[i] == -1) ItemDatabase.shared().durability[i] = 15;
         if (ItemDatabase.shared().capacity[i] == -1) {
          if (ItemDatabase.shared().kind[i] == 0) ItemDatabase.shared().capacity[i] = 10;
          else ItemDatabase.shared().capacity[i] = 1;
         }
         if (ItemDatabase.shared().cooldown[i] == -1) {
          if (ItemDatabase.shared().kind[i] == 0) ItemDatabase.shared().cooldown[i] = 9;
          else ItemDatabase.shared().cooldown[i] = 0;
         }
        }
        // finish runs only after every item is read, and then the loading indicator is hidden.
        ItemDatabase.shared().finish();
        Game.hideLoading();
        break;
	   }
    case -123:
	   {
        Game.log("SA8", 2);
        // Sub-type -123 reads the four server versions in the order data, map, skill, item. Each
        // one is then checked against its client version.
        GameState.serverDataVersion = packet.stream().readByte();
        GameState.serverMapVersion = packet.stream().readByte();
        GameState.serverSkillVersion = packet.stream().readByte();
        GameState.serverItemVersion = packet.stream().readByte();
        System.out.println("****** DATA VERSION: Server " + GameState.serverDataVersion + " Client " + GameState.clientDataVersion);
        System.out.println("****** MAP VERSION: Server " + GameState.serverMapVersion + " Client " + GameState.clientMapVersion);
        System.out.println("****** SKILL VERSION: Server " + GameState.serverSkillVersion + " Client " + GameState.clientSkillVersion);
        System.out.println("****** ITEM VERSION: Server " + GameState.serverItemVersion + " Client " + GameState.clientItemVersion);
        // On a mismatch the block is requested from the server. On a match the saved record is
        // parsed, and any failure sets the client version to -1 and requests the block. This
        // forces a mismatch unless the server version is itself -1.
        if (GameState.serverDataVersion != GameState.clientDataVersion) {
         Connection.getInstance().requestDataUpdate();
        } else {
         try {
          // The record holds the bytes saved by sub-type -122, starting at the version byte, which
          // is what loadResources reads first.
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RecordStorage.load("data")));
          CharacterReader.loadResources(dis);
         } catch (Exception ex) { GameState.clientDataVersion = -1; Connection.getInstance().requestDataUpdate(); }
        }
        if (GameState.serverMapVersion != GameState.clientMapVersion) {
         Connection.getInstance().requestMapUpdate();
        } else {
         try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RecordStorage.load("map")));
          CharacterReader.loadStrings(dis);
         } catch (Exception ex) { GameState.clientMapVersion = -1; Connection.getInstance().requestMapUpdate(); }
        }
        if (GameState.serverSkillVersion != GameState.clientSkillVersion) {
         Connection.getInstance().requestSkillUpdate();
        } else {
         try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RecordStorage.load("skill")));
          CharacterReader.loadSkills(dis);
         } catch (Exception ex) { GameState.clientSkillVersion = -1; Connection.getInstance().requestSkillUpdate(); }
        }
        if (GameState.serverItemVersion != GameState.clientItemVersion) {
         Connection.getInstance().requestItemUpdate();
        } else {
         try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(RecordStorage.load("item")));
          CharacterReader.loadTypes(dis);
         } catch (Exception ex) { GameState.clientItemVersion = -1; Connection.getInstance().requestItemUpdate(); }
        }
        // Init runs here only if every block matched and loaded. Otherwise each of the update
        // sub-types -122 to -119 repeats this check after storing its block, so whichever update
        // arrives last starts init.
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.initData();
         GameState.initMaps();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -122:
	   {
        // Sub-type -122 receives a new data block. The printed size is the count of bytes left in
        // the stream after the sub-type byte.
        System.out.println("GET UPDATE_DATA " + packet.stream().available() + " bytes");
        // The mark lets reset return to the start of the block once it is parsed. The whole block,
        // version byte included, is then copied and saved as the "data" record.
        packet.stream().mark(100000);
        CharacterReader.loadResources(packet.stream());
        packet.stream().reset();
        byte[] data = new byte[packet.stream().available()];
        packet.stream().readFully(data);
        RecordStorage.store("data", data);
        // The client version set by loadResources is saved as a one-byte record next to the block.
        RecordStorage.store("dataVersion", new byte[] {GameState.clientDataVersion});
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.initData();
         GameState.initMaps();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -121:
	   {
        // Sub-type -121 does the same for the map block, parsing it with loadStrings and saving it
        // under "map" and "mapVersion".
        System.out.println("GET UPDATE_MAP " + packet.stream().available() + " bytes");
        packet.stream().mark(100000);
        CharacterReader.loadStrings(packet.stream());
        packet.stream().reset();
        byte[] data = new byte[packet.stream().available()];
        packet.stream().readFully(data);
        RecordStorage.store("map", data);
        RecordStorage.store("mapVersion", new byte[] {GameState.clientMapVersion});
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.initData();
         GameState.initMaps();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -120:
	   {
        // Sub-type -120 does the same for the skill block, using loadSkills and the "skill"
        // records.
        System.out.println("GET UPDATE_SKILL " + packet.stream().available() + " bytes");
        packet.stream().mark(100000);
        CharacterReader.loadSkills(packet.stream());
        packet.stream().reset();
        byte[] data = new byte[packet.stream().available()];
        packet.stream().readFully(data);
        RecordStorage.store("skill", data);
        RecordStorage.store("skillVersion", new byte[] {GameState.clientSkillVersion});
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.initData();
         GameState.initMaps();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -119:
	   {
        // Sub-type -119 does the same for the item block, using loadTypes and the "item" records.
        System.out.println("GET UPDATE_ITEM " + packet.stream().available() + " bytes");
        packet.stream().mark(100000);
        CharacterReader.loadTypes(packet.stream());
        packet.stream().reset();
        byte[] data = new byte[packet.stream().available()];
        packet.stream().readFully(data);
        RecordStorage.store("item", data);
        RecordStorage.store("itemVersion", new byte[] {GameState.clientItemVersion});
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.initData();
         GameState.initMaps();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -117:
	   {
        // Sub-type -117 sets the title id, shows it in chat after Protocol.textTitle, and plays
        // effect 21 on the player.
        Player.myChar().titleId = packet.stream().readByte();
        ChatOutput.addMessage(Protocol.textTitle + " " + Player.myChar().titleId, 15, Colors.highlight);
        Player.myChar().showEffect(21);
        break;
	   }
    case -116:
	   {
        // Sub-type -116 reads the clan id into the player and an hp int into Player.playerInfo.
        Player.myChar().clanId = packet.stream().readInt();
        Player.playerInfo.hp = packet.stream().readInt();
        break;
	   }
    case -115:
	   {
        // Sub-type -115 caches a decoded image under the decimal string of an int key, for example
        // key 57 is stored as "57".
        ImageCache.images.put(packet.stream().readInt() + "", CharacterReader.decodeImage(RecordStorage.readBytes(packet)));
        break;
	   }
    case -114:
	   {
        // Sub-types -114 and -113 create Player.playerInfo on demand before writing into it.
        if (Player.playerInfo == null) Player.playerInfo = new PlayerInfo();
        Player.playerInfo.setName(packet.stream().readUTF());
        break;
	   }
    case -113:
	   {
        if (Player.playerInfo == null) Player.playerInfo = new PlayerInfo();
        // Sub-type -113 reads the full info in fixed order: two UTFs, one ignored UTF, a short
        // level, two bytes, five ints, two UTFs and a final int.
        Player.playerInfo.title = packet.stream().readUTF();
        Player.playerInfo.owner = packet.stream().readUTF();
        // this string is read but not kept
        packet.stream().readUTF();
        Player.playerInfo.level = packet.stream().readShort();
        Player.playerInfo.rank = packet.stream().readByte();
        Player.playerInfo.type = packet.stream().readByte();
        Player.playerInfo.exp = packet.stream().readInt();
        Player.playerInfo.maxExp = packet.stream().readInt();
        Player.playerInfo.hp = packet.stream().readInt();
        Player.playerInfo.gold = packet.stream().readInt();
        Player.playerInfo.members = packet.stream().readInt();
        Player.playerInfo.motto = packet.stream().readUTF();
        Player.playerInfo.notice = packet.stream().readUTF();
        Player.playerInfo.points = packet.stream().readInt();
        break;
	   }
    case -112:
	   {
        // Sub-type -112 replaces the entry list. A short count of six-field entries comes first,
        // then an optional trailing int amount per entry.
        GameState.entries.removeAllElements();
        short length = packet.stream().readShort();
        for (int i = 0; i < length; i++) {
         GameState.entries.addElement(new ListEntry(packet.stream().readByte(), packet.stream().readByte(), packet.stream().readByte(), packet.stream().readUTF(), packet.stream().readInt(), packet.stream().readBoolean()));
        }
        // If the stream ends partway through the amounts, the remaining entries keep the amount
        // they were built with. For example, 3 entries followed by only 2 ints update the first
        // two.
        try {
         for (int i = 0; i < length; i++) {
          ((ListEntry) GameState.entries.elementAt(i)).amount = packet.stream().readInt();
         }
        } catch (Exception ex) {}
        // The refresh runs after both loops, whether or not the amounts were complete.
        GameState.refreshEntries();
        break;
	   }
    case -110:
	   {
        Game.log("SA11", 2);
        break;
	   }
    case -109:
	   {
      try {
       // Sub-type -109 delivers tiles for the map held from opcode -18. The old tile arrays are
       // dropped and the garbage collector is asked to run before the new ones are allocated.
       Game.loadingMap = true;
       MapData.tiles = null;
       MapData.tileFlags = null;
       System.gc();
       Game.log("SA99", 2);
       MapData.width = packet.stream().readByte();
       MapData.height = packet.stream().readByte();
       // The tile count is width times height. For example, width 20 and height 15 read 300 tile
       // bytes. Both sizes are signed bytes.
       MapData.tiles = new char[MapData.width*MapData.height];
       // tile bytes arrive signed and are stored as 0..255
       for (int i = 0; i < MapData.tiles.length; i++) { int b = packet.stream().readByte(); if (b < 0) b += 256; MapData.tiles[i] = (char) b; }
       // The flag array matches the tile count, and its entries start at 0.
       MapData.tileFlags = new int[MapData.tiles.length];
       // The parameter is reassigned to the held map packet, so loadSaveData reads the save part
       // from the stream that opcode -18 left positioned after the header. It does not read from
       // this message.
       CharacterReader.loadSaveData(packet = this.packet);
      } catch (Exception ex) { ex.printStackTrace(); }
      // After the reassignment, both packet and this.packet name the held map packet. The incoming
      // message is released by handlePacket's own finally.
      packet.release();
      this.packet.release();
      // The field is cleared, so a later -109 finds no held packet, and packet is nulled so the
      // finally below skips it.
      this.packet = null;
      packet = null;
      break;
	   }
    case -108:
	   {
        Game.log("SA9", 2);
        byte id = packet.stream().readByte();
        // Sub-type -108 sets the frames for one character info. The id byte indexes
        // CharTable.infos, and the next byte sizes the frame array.
        CharTable.infos[id].frames = new Image[packet.stream().readByte()];
        // Ids 98 and 99 always get three frames that share one decoded image, read from a single
        // block. Other ids read one image block per frame.
        if (id == 98 || id == 99) {
         CharTable.infos[id].frames = new Image[3];
         Image img = CharacterReader.decodeImage(RecordStorage.readBytes(packet));
         for (int i = 0; i < CharTable.infos[id].frames.length; i++) {
          CharTable.infos[id].frames[i] = img;
         }
        } else {
         for (int i = 0; i < CharTable.infos[id].frames.length; i++) {
          CharTable.infos[id].frames[i] = CharacterReader.decodeImage(RecordStorage.readBytes(packet));
         }
        }
        break;
	   }
    case -107:
	   {
        Game.log("SA10", 2);
        break;
	   }
    case -106:
	   {
        // Sub-type -106 stores a single byte in GameState.activeMe and prints it.
        GameState.activeMe = packet.stream().readByte();
        System.out.println("load Me Active: " + GameState.activeMe);
        break;
	   }
    case -99:
	   {
        Game.log("SYB14", 2);
        // Sub-type -99 shows a yes/no dialog with the server text. The two MenuItems carry the
        // action ids 8882 and 88816.
        Game.menus.setTitle(Protocol.textDialogTitle, Protocol.textDialogHint);
        String text = packet.stream().readUTF();
        Game.menus.show(text, new MenuItem(Protocol.textOk, Game.instance, 8882, null), new MenuItem(Protocol.textCancel, Game.instance, 88816, null), 0, 1);
        break;
	   }
    case -98:
	   {
        Game.log("SYB123", 2);
        // Sub-type -98 has no payload and calls Player.clearAll.
        Player.clearAll();
        break;
	   }
    case -97:
	   {
        // Sub-type -97 ends map loading and shows a notice whose continue item carries the map id
        // as an Integer payload.
        Game.loadingMap = false;
        Game.hideLoading();
        Integer mapId = new Integer(packet.stream().readInt());
        Game.popups.show(Protocol.textMapNotice, new MenuItem(Protocol.textContinue, Game.instance, 88829, mapId), 0);
        break;
	   }
    case -96:
	   {
        // Sub-type -96 sets the clan name, a fixed role of 4 and the clan rank int, and plays
        // effect 21.
        Player.myChar().clanName = packet.stream().readUTF();
        Player.myChar().clanRole = 4;
        Player.myChar().clanRank = packet.stream().readInt();
        Player.myChar().showEffect(21);
        System.out.println("Char.myChar().cClanName: " + Player.myChar().clanName);
        break;
	   }
    case -95:
	   {
        // Sub-type -95 reads the notice only when playerInfo exists. Nothing follows it, so
        // skipping the read leaves nothing misaligned.
        if (Player.playerInfo != null) {
         Player.playerInfo.notice = packet.stream().readUTF();
        }
        break;
	   }
    case -93:
	   {
        // Sub-type -93 removes clan membership. For the player's own id it clears the clan name,
        // sets the role to -1 and drops playerInfo. For another id it changes that player's fields
        // instead. Both branches clear GameState.entries.
        int playerId = packet.stream().readInt();
        if (playerId == Player.myChar().id) {
         GameState.entries.removeAllElements();
         Player.myChar().clanName = "";
         Player.myChar().clanRole = -1;
         Player.playerInfo = null;
        } else {
         GameState.entries.removeAllElements();
         Player player = GameState.findPlayer(playerId);
         player.clanName = "";
         player.clanRole = -1;
        }
        break;
	   }
    case -90:
	   {
        // Sub-type -90 stores the new clan id and closes the open menu.
        Player.myChar().clanId = packet.stream().readInt();
        GameState.screen().closeMenu();
        break;
	   }
    case -88:
	   {
        // Sub-type -88 updates two skill slots. For each, a slot index byte is followed by a key
        // byte, and the timer restarts at 0 with the slot set active.
        GameState.screen().closeMenu();
        SkillSlot slot = Player.myChar().skills[packet.stream().readByte()];
        slot.timer = 0L;
        slot.active = true;
        slot.keyId = packet.stream().readByte();
        slot = Player.myChar().skills[packet.stream().readByte()];
        slot.timer = 0L;
        slot.active = true;
        slot.keyId = packet.stream().readByte();
        ChatOutput.addMessage(Protocol.textSlotsSwapped, 20, Colors.info);
        break;
	   }
    case -86:
	   {
        Game.hideLoading();
        GameState.screen().closeMenu();
        // Sub-type -86 hides the loading indicator, closes the menu and prints the server text.
        Notifier.print(packet.stream().readUTF(), 20, Colors.highlight);
        break;
	   }
    case -84:
	   {
        // Sub-type -84 stores a latency value read as a signed short.
        Player.latencyMs = packet.stream().readShort();
        break;
	   }
    case -83:
	   {
        // Sub-type -83 shows a result summary of four fields. A count of 0 shows only the
        // no-result text and skips the popup.
        short count = packet.stream().readShort();
        short value = packet.stream().readShort();
        byte amount = packet.stream().readByte();
        short waitSeconds = packet.stream().readShort();
        if (count == 0) {
         GameState.screen().showMessage(Protocol.textResult, "          " + Protocol.textNoResult, false);
         break;
        }
        // The message lines are count, then value or textNone when the value is 0, then amount,
        // then wait, each followed by a blank line. For example, count 2, value 0, amount 1 and
        // wait 5 give four lines with textNone in the second.
        String message = Protocol.textCount + ": " + count + "\n\n";
        if (value == 0) {
         message = message + Protocol.textNone + "\n\n";
        } else {
         message = message + Protocol.textValue + ": " + RecordStorage.formatValue(value) + "\n\n";
        }
        message = message + Protocol.textAmount + ": " + amount + "\n\n";
        message = message + Protocol.textWait + ": " + waitSeconds + " " + Protocol.textSeconds + "\n\n";
        GameState.screen().showMessage(Protocol.textResult, message, false);
        // A positive wait also sets a wait popup with 1000 as its second argument.
        if (waitSeconds > 0) {
         GameState.screen().popup = new MenuItem(Protocol.textWait, 1000);
        }
        break;
	   }
    case -81:
	   {
        // Sub-type -81 stores a server tick read as a signed short.
        Player.serverTick = packet.stream().readShort();
        break;
	   }
    case -80:
	   {
        // Sub-type -80 shows a notice, and a following true flag adds a wait popup with 2000 as
        // its second argument.
        GameState.screen().showMessage(Protocol.textNotice, packet.stream().readUTF(), false);
        boolean hasPopup = packet.stream().readBoolean();
        if (hasPopup) GameState.screen().popup = new MenuItem(Protocol.textWait, 2000);
        break;
	   }
    default:
        break;
   }
  } catch (Exception ex) {
  } finally { if (packet != null) packet.release(); }
 }

 private static void handleSms(Packet packet) {
  try {
   switch (packet.stream().readByte()) {
    case -124:
	   {
        String number = packet.stream().readUTF();
        String text = packet.stream().readUTF();
        // The two MenuItems have empty labels and carry the action ids 88825 and 88826.
        GameMidlet.showSmsPrompt(text,
         "sms://" + number,
         new MenuItem("", Game.getInstance(), 88825, null),
         new MenuItem("", Game.getInstance(), 88826, null));
        break;
	   }
    default:
        break;
   }
  } catch (Exception ex) {
  } finally { if (packet != null) packet.release(); }
 }


    // Handles the character related server messages; the packet is always released afterwards.
    private void handleExtendedPacket(Packet packet) {
        try {
            Game.log("SA12", 2);
            // The sub-type byte is signed, and each case reads its own fields after it. Unknown
            // sub-types fall to default and leave the rest of the packet unread.
            byte type = packet.stream().readByte();
            switch (type) {
                case -128: {
                    Game.log("SA27", 2);
                    // Sub-type -128 updates hp, maxHp and expDown of a known player. For an
                    // unknown id the remaining fields stay unread.
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        player.hp = packet.stream().readUnsignedShort();
                        player.maxHp = packet.stream().readUnsignedShort();
                        player.expDown = packet.stream().readByte();
                    }
                    break;
                }
                case -127: {
                    Game.log("SA21", 2);
                    // Sub-type -127 loads the player's own character in full. Other players and
                    // map objects are dropped first, and GameState.viewed is pointed back at the
                    // player.
                    GameState.players.removeAllElements();
                    GameState.mapObjs.removeAllElements();
                    GameState.resetAll();
                    GameState.viewed = Player.myChar();
                    Player.myChar().id = packet.stream().readInt();
                    Player.myChar().clanName = packet.stream().readUTF();
                    // The role byte follows only a non-empty clan name, just as in readCharacter.
                    if (!Player.myChar().clanName.equals("")) {
                        Player.myChar().clanRole = packet.stream().readByte();
                    }
                    Player.myChar().gender = packet.stream().readByte();
                    Player.myChar().faction = packet.stream().readByte();
                    Player.myChar().headId = packet.stream().readShort();
                    Player.myChar().level = packet.stream().readByte();
                    Player.myChar().name = packet.stream().readUTF();
                    Player.myChar().rank = packet.stream().readByte();
                    Player.myChar().pkState = packet.stream().readByte();
                    Player.myChar().maxHp = packet.stream().readUnsignedShort();
                    Player.myChar().hp = packet.stream().readUnsignedShort();
                    Player.myChar().maxMp = packet.stream().readUnsignedShort();
                    Player.myChar().mp = packet.stream().readUnsignedShort();
                    Player.myChar().exp = packet.stream().readLong();
                    Player.myChar().expMax = packet.stream().readLong();
                    // setExp runs after both exp and expMax are read, with the new exp.
                    GameState.setExp(Player.myChar().exp, true);
                    // expDown is not part of this packet, so the printed value is whatever an
                    // earlier packet left.
                    System.out.println(new StringBuffer("Char.myChar().cExpDown: ").append(Player.myChar().expDown)
                            .append(",").append(Player.myChar().exp).toString());
                    Player.myChar().attack = packet.stream().readShort();
                    Player.myChar().defense = packet.stream().readShort();
                    // The class byte indexes GameState.skillGroups, so the skill block must
                    // already be loaded or the lookup throws.
                    Player.myChar().charClass = GameState.skillGroups[packet.stream().readByte()];
                    Player.myChar().statPoints = packet.stream().readShort();
                    Player.myChar().stats[0] = packet.stream().readShort();
                    Player.myChar().stats[1] = packet.stream().readShort();
                    Player.myChar().stats[2] = packet.stream().readShort();
                    Player.myChar().stats[3] = packet.stream().readShort();
                    Player.myChar().skillPoints = packet.stream().readShort();
                    // Both skill lists are emptied before the refill, while selectedSkill is kept
                    // unless it is null.
                    Player.myChar().learnedSkills.removeAllElements();
                    Player.myChar().usableSkills.removeAllElements();
                    byte skillCount = packet.stream().readByte();
                    // Each learned skill is a short id resolved by ItemFactory.get. The first
                    // skill becomes selectedSkill only when none is selected.
                    for (byte i = 0; i < skillCount; i++) {
                        InventoryItem skill = ItemFactory.get(packet.stream().readShort());
                        if (Player.myChar().selectedSkill == null) {
                            Player.myChar().selectedSkill = skill;
                        }
                        Player.myChar().learnedSkills.addElement(skill);
                        // A skill is usable when its kind is 1, 2, 3 or 4, and it either needs no
                        // level or has a level above 0. For example, kind 2 with levelRequired 5
                        // and level 0 is learned but not usable, and kind 0 is never usable.
                        if ((skill.info.kind == 1 || skill.info.kind == 4 || skill.info.kind == 2 || skill.info.kind == 3)
                                && (skill.info.levelRequired == 0 || skill.info.levelRequired > 0 && skill.level > 0)) {
                            byte skillId = skill.info.id;
                            // Connection.select(0) is sent once for every usable skill whose info
                            // id is 0.
                            if (skillId == 0) {
                                Connection.getInstance().select(0);
                            }
                            Player.myChar().usableSkills.addElement(skill);
                        }
                    }
                    GameState.refreshSkills();
                    GameState.refreshHud();
                    Player.myChar().points = packet.stream().readInt();
                    Player.myChar().gold = packet.stream().readInt();
                    Player.myChar().coins = packet.stream().readInt();
                    // The bag size is an unsigned byte. Both potion tallies restart at 0 and are
                    // summed from the new bag contents.
                    Player.myChar().bag = new ItemSlot[packet.stream().readUnsignedByte()];
                    GameState.mpPotionCount = 0;
                    GameState.hpPotionCount = 0;
                    for (int i = 0; i < Player.myChar().bag.length; i++) {
                        short templateId = packet.stream().readShort();
                        // -1 marks an empty bag slot
                        if (templateId != -1) {
                            // A filled slot reads bound, a grade only when hasGrade() is true,
                            // then sealed and a short count. Category 16 counts toward hp potions
                            // and category 17 toward mp potions.
                            Player.myChar().bag[i] = new ItemSlot();
                            Player.myChar().bag[i].location = 3;
                            Player.myChar().bag[i].index = i;
                            Player.myChar().bag[i].template = ItemCatalog.typeOf(templateId);
                            Player.myChar().bag[i].bound = packet.stream().readBoolean();
                            if (Player.myChar().bag[i].hasGrade()) {
                                Player.myChar().bag[i].grade = packet.stream().readByte();
                            }
                            Player.myChar().bag[i].sealed = packet.stream().readBoolean();
                            Player.myChar().bag[i].count = packet.stream().readShort();
                            if (Player.myChar().bag[i].template.category == 16) {
                                GameState.hpPotionCount += Player.myChar().bag[i].count;
                            }
                            if (Player.myChar().bag[i].template.category == 17) {
                                GameState.mpPotionCount += Player.myChar().bag[i].count;
                            }
                        }
                    }
                    // Sixteen entries are read, and each lands at the slot given by its template's
                    // category, not at the loop index. Two items with the same category leave only
                    // the later one.
                    Player.myChar().equips = new ItemSlot[16];
                    // A failure inside this loop is swallowed. No stream reads follow it in this
                    // case, so an early stop only leaves equips partly filled.
                    try {
                        Player.myChar().resetEquips();
                        for (int i = 0; i < Player.myChar().equips.length; i++) {
                            ItemType template = ItemCatalog.typeOf(packet.stream().readShort());
                            byte slot = template.category;
                            Player.myChar().equips[slot] = new ItemSlot();
                            Player.myChar().equips[slot].index = slot;
                            Player.myChar().equips[slot].location = 5;
                            Player.myChar().equips[slot].template = template;
                            Player.myChar().equips[slot].bound = true;
                            Player.myChar().equips[slot].grade = packet.stream().readByte();
                            Player.myChar().equips[slot].sysLevel = packet.stream().readByte();
                            // Categories 1, 2 and 6 also set weaponId, bodyId and legId from the
                            // template's part id.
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
                    // The key is the player name followed by "vci". For example, a player named
                    // abc reads "abcvci", and only a positive stored value enables invites.
                    int vciValue = RecordStorage.getInt(new StringBuffer(String.valueOf(Player.myChar().name))
                            .append("vci").toString());
                    if (vciValue <= 0) {
                        GameState.inviteEnabled = false;
                    } else {
                        GameState.inviteEnabled = true;
                    }
                    break;
                }
                case -126: {
                    Game.log("SA13", 2);
                    // Sub-type -126 reads the base fields, the four stats, the class index and the
                    // points, and plays effect 61. It then empties both skill lists and clears the
                    // selection, and they stay empty until another packet refills them.
                    Player.myChar().readBase(packet);
                    Player.myChar().stats[0] = packet.stream().readShort();
                    Player.myChar().stats[1] = packet.stream().readShort();
                    Player.myChar().stats[2] = packet.stream().readShort();
                    Player.myChar().stats[3] = packet.stream().readShort();
                    Player.myChar().showEffect(61);
                    Player.myChar().charClass = GameState.skillGroups[packet.stream().readByte()];
                    Player.myChar().skillPoints = packet.stream().readShort();
                    Player.myChar().statPoints = packet.stream().readShort();
                    Player.myChar().learnedSkills.removeAllElements();
                    Player.myChar().usableSkills.removeAllElements();
                    Player.myChar().selectedSkill = null;
                    break;
                }
                case -125: {
                    Game.log("SA14", 2);
                    Player.myChar().readBase(packet);
                    // hp and mp are refilled to their maxima unless state is 14 or 5.
                    // readCharacter sets state 14 for a player with 0 hp.
                    if (Player.myChar().state != 14 && Player.myChar().state != 5) {
                        Player.myChar().hp = Player.myChar().maxHp;
                        Player.myChar().mp = Player.myChar().maxMp;
                    }
                    Player.myChar().skillPoints = packet.stream().readShort();
                    Player.myChar().learnedSkills.removeAllElements();
                    Player.myChar().usableSkills.removeAllElements();
                    byte skillCount = packet.stream().readByte();
                    for (byte i = 0; i < skillCount; i++) {
                        InventoryItem skill = ItemFactory.get(packet.stream().readShort());
                        // The selection is not cleared first. A new skill whose info equals the
                        // current selection's info replaces it, so the selected skill follows its
                        // new entry.
                        if (Player.myChar().selectedSkill == null) {
                            Player.myChar().selectedSkill = skill;
                        } else if (skill.info.equals(Player.myChar().selectedSkill.info)) {
                            Player.myChar().selectedSkill = skill;
                        }
                        Player.myChar().learnedSkills.addElement(skill);
                        if ((skill.info.kind == 1 || skill.info.kind == 4 || skill.info.kind == 2 || skill.info.kind == 3)
                                && (skill.info.levelRequired == 0 || skill.info.levelRequired > 0 && skill.level > 0)) {
                            byte skillId = skill.info.id;
                            if (skillId == 0) {
                                Connection.getInstance().select(0);
                            }
                            Player.myChar().usableSkills.addElement(skill);
                        }
                    }
                    GameState.refreshSkills();
                    // While the menu is open, its index, detail view and text are reset and it is
                    // rebuilt, so it shows the new skill lists.
                    if (GameState.menuOpen) {
                        GameState.menuIndex = -1;
                        GameState.screen().detailView = null;
                        GameState.screen().detailText = null;
                        GameState.screen().rebuildMenu();
                    }
                    break;
                }
                case -124: {
                    Game.log("SA22", 2);
                    Player.myChar().readBase(packet);
                    // Sub-type -124 reads base fields, then exp, which goes through setExp before
                    // the point and stat fields are read.
                    Player.myChar().exp = packet.stream().readLong();
                    GameState.setExp(Player.myChar().exp, true);
                    Player.myChar().skillPoints = packet.stream().readShort();
                    Player.myChar().statPoints = packet.stream().readShort();
                    Player.myChar().stats[0] = packet.stream().readShort();
                    Player.myChar().stats[1] = packet.stream().readShort();
                    Player.myChar().stats[2] = packet.stream().readShort();
                    Player.myChar().stats[3] = packet.stream().readShort();
                    break;
                }
                case -123: {
                    Game.log("SA23", 2);
                    // Sub-type -123 reads points, gold and coins as ints, then hp and mp as
                    // unsigned shorts.
                    Player.myChar().points = packet.stream().readInt();
                    Player.myChar().gold = packet.stream().readInt();
                    Player.myChar().coins = packet.stream().readInt();
                    Player.myChar().hp = packet.stream().readUnsignedShort();
                    Player.myChar().mp = packet.stream().readUnsignedShort();
                    break;
                }
                case -122: {
                    Game.log("SA24", 2);
                    // Sub-types -122 and -121 each change one value. The stats panel refreshes
                    // only while the menu is closed.
                    Player.myChar().hp = packet.stream().readUnsignedShort();
                    if (!GameState.menuOpen) {
                        GameState.screen().refreshStats();
                    }
                    break;
                }
                case -121: {
                    Game.log("SA25", 2);
                    Player.myChar().mp = packet.stream().readUnsignedShort();
                    if (!GameState.menuOpen) {
                        GameState.screen().refreshStats();
                    }
                    break;
                }
                case -120: {
                    // Sub-type -120 re-reads a known player with readCharacter. Its success result
                    // is not used here.
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        readCharacter(player, packet);
                    }
                    break;
                }
                case -119: {
                    Game.log("SA26", 2);
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player == null) {
                        break;
                    }
                    // Sub-type -119 updates hp and maxHp of a known player. An unknown id leaves
                    // them unread.
                    player.hp = packet.stream().readUnsignedShort();
                    player.maxHp = packet.stream().readUnsignedShort();
                    break;
                }
                case -117: {
                    Game.log("SA28", 2);
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        player.hp = packet.stream().readUnsignedShort();
                        player.maxHp = packet.stream().readUnsignedShort();
                        player.attack = packet.stream().readShort();
                        player.defense = packet.stream().readShort();
                        // Sub-types -117, -116 and -113 share a layout that ends in a part id. A
                        // part id of -1 resets that part to its default.
                        player.weaponId = packet.stream().readShort();
                        if (player.weaponId == -1) {
                            player.resetWeapon();
                        }
                    }
                    break;
                }
                case -116: {
                    Game.log("SA29", 2);
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        player.hp = packet.stream().readUnsignedShort();
                        player.maxHp = packet.stream().readUnsignedShort();
                        player.attack = packet.stream().readShort();
                        player.defense = packet.stream().readShort();
                        player.bodyId = packet.stream().readShort();
                        if (player.bodyId == -1) {
                            player.resetBody();
                        }
                    }
                    break;
                }
                case -113: {
                    Game.log("SA30", 2);
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        player.hp = packet.stream().readUnsignedShort();
                        player.maxHp = packet.stream().readUnsignedShort();
                        player.attack = packet.stream().readShort();
                        player.defense = packet.stream().readShort();
                        player.legId = packet.stream().readShort();
                        if (player.legId == -1) {
                            player.resetLeg();
                        }
                    }
                    break;
                }
                case -112: {
                    Game.log("SA31", 2);
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        player.hp = packet.stream().readUnsignedShort();
                        player.maxHp = packet.stream().readUnsignedShort();
                        // Sub-type -112 is the same layout without a part id.
                        player.attack = packet.stream().readShort();
                        player.defense = packet.stream().readShort();
                    }
                    break;
                }
                case -111: {
                    Game.log("SA32", 2);
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        player.hp = packet.stream().readUnsignedShort();
                    }
                    break;
                }
                case -110: {
                    Game.log("SA33", 2);
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        // Sub-type -110 sets hp, maxHp and position, puts the player in state 1
                        // and plays effect 20 on it.
                        player.hp = packet.stream().readUnsignedShort();
                        player.maxHp = packet.stream().readUnsignedShort();
                        player.x = packet.stream().readShort();
                        player.y = packet.stream().readShort();
                        player.state = 1;
                        Effects.play(20, player, 2);
                    }
                    break;
                }
                case -109: {
                    Game.log("SA15", 2);
                    // Sub-type -109 reads base fields, refills hp and mp unless state is 14 or 5,
                    // then reads stat points and the four stats.
                    Player.myChar().readBase(packet);
                    if (Player.myChar().state != 14 && Player.myChar().state != 5) {
                        Player.myChar().hp = Player.myChar().maxHp;
                        Player.myChar().mp = Player.myChar().maxMp;
                    }
                    Player.myChar().statPoints = packet.stream().readShort();
                    Player.myChar().stats[0] = packet.stream().readShort();
                    Player.myChar().stats[1] = packet.stream().readShort();
                    Player.myChar().stats[2] = packet.stream().readShort();
                    Player.myChar().stats[3] = packet.stream().readShort();
                    break;
                }
                case -107: {
                    Game.log("SA16", 2);
                    Player.myChar().startAction();
                    break;
                }
                case -106: {
                    Game.log("SA17", 2);
                    Player.myChar().stopAction();
                    break;
                }
                case -105: {
                    Game.log("SA18", 2);
                    // Sub-type -105 moves the amount from points to storedMoney, and -104 moves it
                    // back. For example, 50 lowers points by 50 and raises storedMoney by 50.
                    int amount = packet.stream().readInt();
                    Player.myChar().points -= amount;
                    Player.myChar().storedMoney += amount;
                    break;
                }
                case -104: {
                    Game.log("SA19", 2);
                    int amount = packet.stream().readInt();
                    Player.myChar().storedMoney -= amount;
                    Player.myChar().points += amount;
                    break;
                }
                case -102: {
                    Game.log("SA20", 2);
                    // Sub-type -102 empties the bag slot named by the first byte, then adds the
                    // learned skill using the same usability rule as the full character load.
                    Player.myChar().bag[packet.stream().readByte()] = null;
                    InventoryItem skill = ItemFactory.get(packet.stream().readShort());
                    Player.myChar().learnedSkills.addElement(skill);
                    if ((skill.info.kind == 1 || skill.info.kind == 4 || skill.info.kind == 2 || skill.info.kind == 3)
                            && (skill.info.levelRequired == 0 || skill.info.levelRequired > 0 && skill.level > 0)) {
                        byte skillId = skill.info.id;
                        if (skillId == 0) {
                            Connection.getInstance().select(0);
                        }
                        Player.myChar().usableSkills.addElement(skill);
                    }
                    GameState.refreshSkills();
                    GameState.screen().showSkill(skill);
                    GameState.screen().detailView = null;
                    GameState.screen().detailText = null;
                    GameState.screen().rebuildMenu();
                    Notifier.print(new StringBuffer(String.valueOf(Protocol.msgLearned)).append(" ")
                            .append(skill.info.name).toString());
                    break;
                }
                case -101: {
                    Game.log("SA34", 2);
                    // The arguments are the effect type index byte, a start time in seconds equal
                    // to now minus the elapsed int, a duration int and a value short. For example,
                    // at 1000 seconds with 30 elapsed, the start is 970.
                    SpriteTable effect = new SpriteTable(packet.stream().readByte(),
                            (int) (System.currentTimeMillis() / 1000L) - packet.stream().readInt(),
                            packet.stream().readInt(), packet.stream().readShort());
                    Player.myChar().effects.addElement(effect);
                    if (!GameState.menuOpen) {
                        GameState.screen().refreshStats();
                    }
                    // Type 7 adds its value to effectBonus, which sub-types -100 and -99 subtract
                    // again. Only types 14, 2 and 3 carry two extra position shorts, and those
                    // types also reset input and set state 1.
                    if (effect.template.type == 7) {
                        Player.myChar().effectBonus += effect.value;
                    } else if (effect.template.type == 12 || effect.template.type == 11) {
                        Player.myChar().hidden = true;
                        Effects.spawn(60, Player.myChar().x, Player.myChar().y, 1);
                    } else if (effect.template.type == 14) {
                        Game.resetKeys();
                        Game.resetTouch();
                        Player.myChar().x = packet.stream().readShort();
                        Player.myChar().y = packet.stream().readShort();
                        Player.myChar().state = 1;
                        Player.myChar().immobile = true;
                        Effects.attachTimed(76, Player.myChar(), effect.duration);
                    } else if (effect.template.type == 1) {
                        Effects.attachTimed(48, Player.myChar(), effect.duration);
                    } else if (effect.template.type == 2) {
                        Game.resetKeys();
                        Game.resetTouch();
                        Player.myChar().x = packet.stream().readShort();
                        Player.myChar().y = packet.stream().readShort();
                        Player.myChar().state = 1;
                        Player.myChar().immobile = true;
                        Player.myChar().bound = true;
                    } else if (effect.template.type == 3) {
                        Game.resetKeys();
                        Game.resetTouch();
                        Player.myChar().x = packet.stream().readShort();
                        Player.myChar().y = packet.stream().readShort();
                        Player.myChar().state = 1;
                        Player.blinded = true;
                        Effects.attachTimed(43, Player.myChar(), effect.duration);
                    }
                    break;
                }
                case -100: {
                    Game.log("SA35", 2);
                    // Sub-type -100 changes the first active effect whose template type equals
                    // that of the given type index. When none matches, the trailing fields stay
                    // unread.
                    EffectType effectType = SpriteTable.types[packet.stream().readByte()];
                    for (int i = 0; i < Player.myChar().effects.size(); i++) {
                        SpriteTable effect = (SpriteTable) Player.myChar().effects.elementAt(i);
                        if (effect.template.type != effectType.type) {
                            continue;
                        }
                        if (effect.template.type == 7) {
                            Player.myChar().effectBonus -= effect.value;
                        }
                        // The bonus is adjusted around the swap. The old value is subtracted
                        // before the new value is read, and the new value is added after it.
                        effect.template = effectType;
                        effect.startTime = (int) (System.currentTimeMillis() / 1000L) - packet.stream().readInt();
                        // The duration arrives in milliseconds and is stored in seconds here. For
                        // example, 15000 becomes 15, while sub-type -101 passes its int to the
                        // constructor as read.
                        effect.duration = packet.stream().readInt() / 1000;
                        effect.value = packet.stream().readShort();
                        if (effect.template.type == 7) {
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
                    Game.log("SA36", 2);
                    // Sub-type -99 removes the first effect whose template id equals the byte,
                    // subtracting any type 7 bonus first.
                    byte effectId = packet.stream().readByte();
                    SpriteTable effect = null;
                    for (int i = 0; i < Player.myChar().effects.size(); i++) {
                        effect = (SpriteTable) Player.myChar().effects.elementAt(i);
                        if (effect.template.id != effectId) {
                            continue;
                        }
                        if (effect.template.type == 7) {
                            Player.myChar().effectBonus -= effect.value;
                        }
                        Player.myChar().effects.removeElementAt(i);
                        break;
                    }
                    // The removed effect's type decides the trailing fields. Types 0 and 12 carry
                    // hp and mp. Types 4, 13 and 17 carry hp. Type 23 carries hp and maxHp. Other
                    // types carry nothing.
                    if (effect.template.type == 0 || effect.template.type == 12) {
                        Player.myChar().hp = packet.stream().readUnsignedShort();
                        Player.myChar().mp = packet.stream().readUnsignedShort();
                        if (effect.template.type == 0) {
                            Notifier.print(Protocol.msgEffectEnded);
                        } else if (effect.template.type == 12) {
                            Player.myChar().hidden = false;
                            Effects.spawn(60, Player.myChar().x, Player.myChar().y, 1);
                        }
                    } else if (effect.template.type == 4 || effect.template.type == 13 || effect.template.type == 17) {
                        Player.myChar().hp = packet.stream().readUnsignedShort();
                    } else if (effect.template.type == 23) {
                        Player.myChar().hp = packet.stream().readUnsignedShort();
                        Player.myChar().maxHp = packet.stream().readUnsignedShort();
                    } else if (effect.template.type == 11) {
                        Player.myChar().hidden = false;
                        Effects.spawn(60, Player.myChar().x, Player.myChar().y, 1);
                    } else if (effect.template.type == 14) {
                        Player.myChar().immobile = false;
                    } else if (effect.template.type == 2) {
                        Player.myChar().immobile = false;
                        Player.myChar().bound = false;
                        Effects.spawn(77, Player.myChar().x, Player.myChar().y - 9, 1);
                    } else if (effect.template.type == 3) {
                        Player.blinded = false;
                    }
                    break;
                }
                case -98: {
                    Game.log("SA344", 2);
                    try {
                        // Sub-type -98 adds an effect to another player with the same layout as
                        // -101. It does not touch effectBonus or input, and a failure partway is
                        // swallowed.
                        Player player = GameState.findPlayer(packet.stream().readInt());
                        if (player == null) {
                            break;
                        }
                        SpriteTable effect = new SpriteTable(packet.stream().readByte(),
                                (int) (System.currentTimeMillis() / 1000L) - packet.stream().readInt(),
                                packet.stream().readInt(), packet.stream().readShort());
                        player.effects.addElement(effect);
                        if (effect.template.type == 12 || effect.template.type == 11) {
                            player.hidden = true;
                            Effects.spawn(60, player.x, player.y, 1);
                        } else if (effect.template.type == 14) {
                            player.x = packet.stream().readShort();
                            player.y = packet.stream().readShort();
                            player.state = 1;
                            Effects.attachTimed(76, player, effect.duration);
                        } else if (effect.template.type == 1) {
                            Effects.attachTimed(48, player, effect.duration);
                        } else if (effect.template.type == 2) {
                            player.x = packet.stream().readShort();
                            player.y = packet.stream().readShort();
                            player.state = 1;
                            player.bound = true;
                        } else if (effect.template.type == 3) {
                            player.x = packet.stream().readShort();
                            player.y = packet.stream().readShort();
                            player.state = 1;
                            Effects.attachTimed(43, player, effect.duration);
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }
                case -97: {
                    Game.log("SA355", 2);
                    try {
                        // Sub-type -97 mirrors -100 for another player, without the bonus changes.
                        Player player = GameState.findPlayer(packet.stream().readInt());
                        if (player == null) {
                            break;
                        }
                        EffectType effectType = SpriteTable.types[packet.stream().readByte()];
                        for (int i = 0; i < player.effects.size(); i++) {
                            SpriteTable effect = (SpriteTable) player.effects.elementAt(i);
                            if (effect.template.type == effectType.type) {
                                effect.template = effectType;
                                effect.startTime = (int) (System.currentTimeMillis() / 1000L) - packet.stream().readInt();
                                effect.duration = packet.stream().readInt() / 1000;
                                effect.value = packet.stream().readShort();
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }
                case -96: {
                    Game.log("SA366", 2);
                    // Sub-type -96 removes an effect from another player by template id. The
                    // trailing fields depend on the effect type, as in -99, except that type 11
                    // carries the position as two unsigned shorts.
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    Game.log("SA366x1", 2);
                    if (player != null) {
                        Game.log("SA366x2", 2);
                        byte effectId = packet.stream().readByte();
                        SpriteTable effect = null;
                        for (int i = 0; i < player.effects.size(); i++) {
                            Game.log(new StringBuffer("SA366x3k").append(i).toString(), 2);
                            effect = (SpriteTable) player.effects.elementAt(i);
                            if (effect.template.id != effectId) {
                                Game.log(new StringBuffer("SA366x3i").append(i).toString(), 2);
                                continue;
                            }
                            player.effects.removeElementAt(i);
                            break;
                        }
                        Game.log("SA366x5", 2);
                        if (effect != null) {
                            if (effect.template.type == 0) {
                                Game.log("SA366x5a2", 2);
                                player.hp = packet.stream().readUnsignedShort();
                                player.mp = packet.stream().readUnsignedShort();
                            } else if (effect.template.type == 11) {
                                player.x = packet.stream().readUnsignedShort();
                                player.y = packet.stream().readUnsignedShort();
                                player.hidden = false;
                                Effects.spawn(60, player.x, player.y, 1);
                            } else if (effect.template.type == 12) {
                                player.hp = packet.stream().readUnsignedShort();
                                player.mp = packet.stream().readUnsignedShort();
                                player.hidden = false;
                                Effects.spawn(60, player.x, player.y, 1);
                            } else if (effect.template.type != 4 && effect.template.type != 13 && effect.template.type != 17) {
                                if (effect.template.type == 23) {
                                    Player.myChar().hp = packet.stream().readUnsignedShort();
                                    Player.myChar().maxHp = packet.stream().readUnsignedShort();
                                } else if (effect.template.type == 2) {
                                    player.bound = false;
                                    Effects.spawn(77, player.x, player.y - 9, 1);
                                }
                            } else {
                                player.hp = packet.stream().readUnsignedShort();
                            }
                        }
                        Game.log("SA366x7", 2);
                    }
                    break;
                }
                case -95: {
                    Game.log("SXX9", 2);
                    // Sub-type -95 stores a timer value together with the current time in whole
                    // seconds as its start.
                    GameState.screen().timerValue = packet.stream().readInt();
                    GameState.screen().timerStart = (int) (System.currentTimeMillis() / 1000L);
                    break;
                }
                case -94: {
                    Game.log("SY1", 2);
                    // Sub-type -94 sets the state of the npc at the given list position, where the
                    // position is a signed byte.
                    MapTable npc = (MapTable) GameState.mapNpcs.elementAt(packet.stream().readByte());
                    npc.state = packet.stream().readByte();
                    break;
                }
                case -92: {
                    Game.log("SY3", 2);
                    // Sub-type -92 sets pkState for the player's own character or for a known
                    // player. For an unknown id the byte stays unread.
                    int charId = packet.stream().readInt();
                    Player player;
                    if (charId == Player.myChar().id) {
                        player = Player.myChar();
                    } else {
                        player = GameState.findPlayer(charId);
                    }
                    if (player != null) {
                        player.pkState = packet.stream().readByte();
                    }
                    break;
                }
                case -91: {
                    Game.log("SY6", 2);
                    // Sub-type -91 grows the bag to the unsigned size byte, keeping old items at
                    // the same indexes, then empties one slot and announces the new size.
                    int bagSize = packet.stream().readUnsignedByte();
                    ItemSlot[] items = new ItemSlot[bagSize];
                    for (int i = 0; i < Player.myChar().bag.length; i++) {
                        items[i] = Player.myChar().bag[i];
                    }
                    Player.myChar().bag = items;
                    Player.myChar().bag[packet.stream().readUnsignedByte()] = null;
                    Notifier.print(new StringBuffer(String.valueOf(Protocol.msgBagPrefix)).append(" ")
                            .append(Player.myChar().bag.length).append(" ").append(Protocol.msgBagSuffix).toString());
                    break;
                }
                case -90: {
                    Game.log("SY7", 2);
                    // Sub-type -90 puts the first npc found in state 15 back to state 1. A result
                    // of 1 or 2 prints the success or failure text, and any other value prints
                    // nothing.
                    for (int i = 0; i < GameState.mapNpcs.size(); i++) {
                        Player npc = (MapTable) GameState.mapNpcs.elementAt(i);
                        if (npc.state == 15) {
                            npc.state = 1;
                            break;
                        }
                    }
                    byte result = packet.stream().readByte();
                    if (result == 1) {
                        Notifier.print(Protocol.msgOutcomeSuccess, 20, Colors.notice);
                    } else if (result == 2) {
                        Notifier.print(Protocol.msgOutcomeFail, 20, Colors.notice);
                    }
                    break;
                }
                case -89: {
                    System.out.println("11111111");
                    Game.log("SY8", 2);
                    try {
                        // A missing notice text is ignored, and the waiting indicator is hidden
                        // and the game flushed in either case.
                        Notifier.print(packet.stream().readUTF(), 20, Colors.notice);
                    } catch (Exception ignored) {
                    }
                    ChatManager.hideWaiting();
                    Game.flush();
                    System.out.println("22222");
                    break;
                }
                case -87: {
                    Game.log("SY9", 2);
                    // Sub-type -87 swaps the member at the index with the member at position 0.
                    // For example, [A, B, C] with index 2 becomes [C, B, A], and the new first
                    // member is named in the notice.
                    byte index = packet.stream().readByte();
                    ClanMember member = (ClanMember) GameState.members.elementAt(index);
                    GameState.members.setElementAt(GameState.members.elementAt(0), index);
                    GameState.members.setElementAt(member, 0);
                    GameState.screen().refreshMembers();
                    Notifier.print(new StringBuffer(String.valueOf(member.name)).append(Protocol.msgBecameLeader)
                            .toString(), 20, Colors.notice);
                    break;
                }
                case -86: {
                    Game.log("SYA1", 2);
                    // Sub-type -86 empties the member list and refreshes its view.
                    GameState.members.removeAllElements();
                    GameState.screen().refreshMembers();
                    Notifier.print(Protocol.msgPartyDisbanded, 20, Colors.notice);
                    break;
                }
                case -85: {
                    Game.log("SYA2", 2);
                    // Sub-type -85 replaces the clan list with entries read until the stream ends.
                    // The end is detected by the exception, so savedClans are appended and tab 0
                    // is set in the catch.
                    GameState.clans.removeAllElements();
                    try {
                        // entries are read until the stream runs out
                        while (true) {
                            GameState.clans.addElement(new Clan(packet.stream().readUTF(), packet.stream().readByte()));
                        }
                    } catch (Exception endOfList) {
                        for (int i = 0; i < GameState.savedClans.size(); i++) {
                            GameState.clans.addElement(GameState.savedClans.elementAt(i));
                        }
                        GameState.screen().setTab(0);
                    }
                    break;
                }
                case -84: {
                    Game.log("SYA3", 2);
                    // Sub-type -84 does the same for the blocked list and selects tab 1. Saved
                    // clans are not appended here.
                    GameState.blockedClans.removeAllElements();
                    try {
                        // entries are read until the stream runs out
                        while (true) {
                            GameState.blockedClans.addElement(new Clan(packet.stream().readUTF(),
                                    packet.stream().readByte()));
                        }
                    } catch (Exception endOfList) {
                        GameState.screen().setTab(1);
                    }
                    break;
                }
                case -83: {
                    Game.log("SYA4", 2);
                    // Sub-type -83 removes the first clan with that name from the list and also
                    // passes the name to GameState.removeName. When the list view is open, it
                    // returns to tab 0 with its index reset.
                    String clanName = packet.stream().readUTF();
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
                        GameState.screen().setTab(0);
                        GameState.menuIndex = 0;
                        GameState.listView.reset();
                    }
                    break;
                }
                case -82: {
                    Game.log("SYA5", 2);
                    // Sub-type -82 removes the first blocked clan with that name and always
                    // selects tab 1.
                    String clanName = packet.stream().readUTF();
                    for (int i = 0; i < GameState.blockedClans.size(); i++) {
                        Clan clan = (Clan) GameState.blockedClans.elementAt(i);
                        if (clan.name.equals(clanName)) {
                            GameState.menuIndex = 0;
                            GameState.blockedClans.removeElementAt(i);
                            break;
                        }
                    }
                    GameState.screen().setTab(1);
                    break;
                }
                case -81: {
                    Game.log("SYA6", 2);
                    // The rank cache is cleared whenever the rank byte changes.
                    Player.myChar().rank = packet.stream().readByte();
                    Player.myChar().rankCache = null;
                    break;
                }
                case -80: {
                    // Sub-types -80 and -75 empty one equip or chest slot, indexed by a signed
                    // byte.
                    Player.myChar().equips[packet.stream().readByte()] = null;
                    break;
                }
                case -78: {
                    Game.log("SY4", 2);
                    // Sub-type -78 spawns the effect whose id is the short at the player's own
                    // position.
                    Effects.spawn(packet.stream().readShort(), Player.myChar().x, Player.myChar().y, 1);
                    break;
                }
                case -77: {
                    Game.log("SY5", 2);
                    try {
                        // Sub-type -77 replaces the candidate list with entries read until the
                        // stream ends, then shows the candidates from the catch.
                        GameState.candidates.removeAllElements();
                        // entries are read until the stream runs out
                        while (true) {
                            GameState.candidates.addElement(new ClanMember(packet.stream().readByte(),
                                    packet.stream().readUnsignedByte(), packet.stream().readUTF(),
                                    packet.stream().readByte()));
                        }
                    } catch (Exception endOfList) {
                        GameState.screen().showCandidates();
                    }
                    break;
                }
                // Sub-type -76 sets only the first member's ready flag.
                case -76: {
                    ((ClanMember) GameState.members.firstElement()).ready = packet.stream().readBoolean();
                    break;
                }
                case -75: {
                    Player.myChar().chest[packet.stream().readByte()] = null;
                    break;
                }
                case -74: {
                    // Sub-type -74 passes the server text to ChatManager.showText.
                    ChatManager.showText(packet.stream().readUTF());
                    break;
                }
                case -73: {
                    Game.log("SY4", 2);
                    // Sub-type -73 spawns effect 67 at the map unit found at the given list
                    // position.
                    CharTable mob = (CharTable) GameState.chars.elementAt(packet.stream().readByte());
                    Effects.spawn(67, mob.x, mob.y, 1);
                    break;
                }
                case -72: {
                    Game.log("SY4", 2);
                    // Sub-type -72 sets coins outright, while -71 adds the amount and shows it as
                    // floating text and a notice.
                    Player.myChar().coins = packet.stream().readInt();
                    break;
                }
                case -71: {
                    Game.log("SY422", 2);
                    int amount = packet.stream().readInt();
                    Player.myChar().coins += amount;
                    GameState.floatText(new StringBuffer("+").append(amount).toString(), Player.myChar().x,
                            Player.myChar().y - Player.myChar().height - 10, 0, -2, 6);
                    Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ")
                            .append(amount).append(" ").append(Protocol.msgCoinUnit).toString(), 20, Colors.notice);
                    break;
                }
                case -69: {
                    Game.log("SY42222EE", 2);
                    // A positive pet index creates a pet 40 units above the player in state 5, and
                    // 0 or below removes the pet. readCharacter differs: there only -1 removes it.
                    byte petInfoIndex = packet.stream().readByte();
                    if (petInfoIndex > 0) {
                        short x = (short) Player.myChar().x;
                        short y = (short) (Player.myChar().y - 40);
                        Player.myChar().pet = new CharTable((byte) -1, false, false, false, false, false,
                                petInfoIndex, 1, 0, (byte) 0, 0, x, y, (byte) 4, (byte) 0);
                        Player.myChar().pet.state = 5;
                    } else {
                        Player.myChar().pet = null;
                    }
                    break;
                }
                case -68: {
                    Game.log("SY42222E", 2);
                    // Sub-type -68 does the same for a known player. For an unknown id the index
                    // byte stays unread.
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        byte petInfoIndex = packet.stream().readByte();
                        if (petInfoIndex > 0) {
                            short x = (short) player.x;
                            short y = (short) (player.y - 40);
                            player.pet = new CharTable((byte) -1, false, false, false, false, false, petInfoIndex,
                                    1, 0, (byte) 0, 0, x, y, (byte) 4, (byte) 0);
                            player.pet.state = 5;
                        } else {
                            player.pet = null;
                        }
                    }
                    break;
                }
                case -65: {
                    // Sub-type -65 reads a key, an int length and that many bytes. A zero length
                    // is stored as null, and a key other than KSkill, OSkill or CSkill is ignored.
                    String key = packet.stream().readUTF();
                    byte[] data = new byte[packet.stream().readInt()];
                    packet.stream().read(data);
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
                    Game.log("SA30", 2);
                    // Sub-type -64 uses the shared layout of hp, maxHp, attack and defense, ending
                    // in a head id.
                    Player player = GameState.findPlayer(packet.stream().readInt());
                    if (player != null) {
                        player.hp = packet.stream().readUnsignedShort();
                        player.maxHp = packet.stream().readUnsignedShort();
                        player.attack = packet.stream().readShort();
                        player.defense = packet.stream().readShort();
                        player.headId = packet.stream().readShort();
                    }
                    break;
                }
                case -63: {
                    Game.log("SA3001", 2);
                    // Sub-type -63 prompts with the player's name and the formatted server text.
                    // The id is boxed as the payload for action 88830.
                    Integer charId = new Integer(packet.stream().readInt());
                    Player player = GameState.findPlayer(charId.intValue());
                    if (player != null) {
                        Game.showPrompt(new StringBuffer(String.valueOf(player.name)).append(" ")
                                .append(Protocol.format(Protocol.msgInviteFormat, packet.stream().readUTF())).toString(),
                                88830, charId, 88811, null);
                    }
                    break;
                }
                case -62: {
                    Game.log("SA3001", 2);
                    // Sub-type -62 sets the clan name and role for the player's own character,
                    // with effect 21, or for another player.
                    int charId = packet.stream().readInt();
                    if (Player.myChar().id == charId) {
                        Player.myChar().clanName = packet.stream().readUTF();
                        Player.myChar().clanRole = packet.stream().readByte();
                        Player.myChar().showEffect(21);
                    } else {
                        Player player = GameState.findPlayer(charId);
                        player.clanName = packet.stream().readUTF();
                        player.clanRole = packet.stream().readByte();
                    }
                    break;
                }
                case -61: {
                    Game.log("SA30021", 2);
                    // The invite id is read only when invites are enabled by the vci record.
                    // Otherwise nothing is read.
                    if (GameState.inviteEnabled) {
                        Integer charId = new Integer(packet.stream().readInt());
                        Player player = GameState.findPlayer(charId.intValue());
                        if (player != null) {
                            Game.showPrompt(new StringBuffer(String.valueOf(player.name)).append(" ")
                                    .append(Protocol.msgInviteText).toString(), 88831, charId, 88811, null);
                        }
                    }
                    break;
                }
                case -59: {
                    int charId = packet.stream().readInt();
                    Player player;
                    if (charId == Player.myChar().id) {
                        player = Player.myChar();
                    } else {
                        player = GameState.findPlayer(charId);
                    }
                    // hp and maxHp are read as signed shorts here. A value above 32767 comes out
                    // negative, for example 40000 becomes -25536.
                    player.hp = packet.stream().readShort();
                    player.maxHp = packet.stream().readShort();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {
        } finally {
            if (packet != null) {
                packet.release();
            }
        }
    }

    /**
     * Fills an existing Player from a character record and returns whether every read succeeded.
     * On a failure it returns false and keeps the fields written so far. Opcode 3 adds the player
     * only on true, and sub-type -120 ignores the result.
     */
    private static final boolean readCharacter(final Player player, final Packet packet) {
        try {
            player.clanName = packet.stream().readUTF();
            if (!player.clanName.equals("")) {
                // The clanRole byte is only present after a non-empty clanName, so reading it
                // unconditionally would shift every later field.
                player.clanRole = packet.stream().readByte();
            }
            player.hidden = packet.stream().readBoolean();
            player.gender = packet.stream().readByte();
            // The received byte indexes skillGroups directly; an out-of-range value throws and the
            // method returns false.
            player.charClass = GameState.skillGroups[packet.stream().readByte()];
            player.rank = packet.stream().readByte();
            // The head id comes before the name, and hp and maxHp are unsigned, so they range from
            // 0 to 65535.
            player.headId = packet.stream().readShort();
            player.name = packet.stream().readUTF();
            player.hp = packet.stream().readUnsignedShort();
            player.maxHp = packet.stream().readUnsignedShort();
            player.stance = packet.stream().readByte();
            player.weaponId = packet.stream().readShort();
            player.bodyId = packet.stream().readShort();
            player.legId = packet.stream().readShort();
            // The pet index is read before the part resets run, so all of the record's bytes up to
            // the position are consumed first.
            final byte petInfoIndex = packet.stream().readByte();
            // -1 means the part is not sent and the default one is used
            if (player.weaponId == -1) {
                player.resetWeapon();
            }
            if (player.bodyId == -1) {
                player.resetBody();
            }
            if (player.legId == -1) {
                player.resetLeg();
            }
            // Only -1 removes the pet. Any other value, including 0, creates one with that index.
            if (petInfoIndex == -1) {
                player.pet = null;
            }
            else {
                // Uses the position from before the new coordinates below are read, so moving this
                // block after them changes where the pet appears.
                final short x = (short)player.x;
                final short y = (short)(player.y - 40);
                player.pet = new CharTable((byte)(-1), false, false, false, false, false, petInfoIndex, 1, 0, (byte)0, 0, x, y, (byte)4, (byte)0);
                player.pet.state = 5;
            }
            // The position is followed by the target position, both as signed shorts.
            player.x = packet.stream().readShort();
            player.y = packet.stream().readShort();
            player.targetX = packet.stream().readShort();
            player.targetY = packet.stream().readShort();
            // A count of zero or below reads no effects. Java evaluates the constructor arguments
            // left to right, which matches the wire order.
            for (byte effectCount = packet.stream().readByte(), i = 0; i < effectCount; ++i) {
                // Here the start-time argument is the int as read, while handleExtendedPacket
                // sub-types -101 and -98 subtract it from the current second count.
                final SpriteTable effect = new SpriteTable(packet.stream().readByte(), packet.stream().readInt(), packet.stream().readInt(), packet.stream().readShort());
                player.effects.addElement(effect);
                // Effect types 11 and 12 set hidden even when the flag read above was false.
                if (effect.template.type == 12 || effect.template.type == 11) {
                    player.hidden = true;
                }
            }
            // Must follow the effect loop, which can still set hidden.
            if (!player.hidden) {
                Effects.play(60, player, 1);
            }
            // A player read with 0 hp is put in state 14 and the screen refreshes.
            if (player.hp == 0) {
                player.state = 14;
                GameState.screen().refresh();
            }
            // The player's id is compared with the negated own id. For example, an own id of 42
            // matches a player id of -42.
            if (player.id == -Player.myChar().id) {
                for (int i = 0; i < GameState.mapNpcs.size(); ++i) {
                    final MapTable npc = (MapTable) GameState.mapNpcs.elementAt(i);
                    // Only the first npc whose data name matches is closed.
                    if (npc.data.name.equals(player.name)) {
                        npc.close();
                        break;
                    }
                }
            }
            // A clan member entry with the same id is linked to this Player object. Only the first
            // match is linked.
            for (int j = 0; j < GameState.members.size(); ++j) {
                final ClanMember clanMember = (ClanMember) GameState.members.elementAt(j);
                if (clanMember.playerId == player.id) {
                    clanMember.player = player;
                    break;
                }
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Called only from the static initializer, and its body is empty.
     */
    public static void cinitclone() {}

    public static void clears() {
        // Drops the singleton. Any map packet held in the old instance's field can no longer be
        // reached.
        instance = null;
    }

    public final void handlePacket(Packet packet) {
        // The pending list is emptied at the start of every packet, before the opcode is even
        // read.
        Game.pending.removeAllElements();
        Game.log("SA1", 2);
        try {
            // packets that cannot be applied leave this block early and skip the closing trace
            done: {
                // Each case reads its fields in the server's write order. An exception anywhere
                // goes to the catch below, and the packet is released in the finally block.
                switch (packet.opcode) {
                    case -21: {
                        // Opcode -21 adds a system-channel line, and the banner also shows it
                        // unless hideSystem is set.
                        String sender = packet.stream().readUTF();
                        String text = packet.stream().readUTF();

                        ChatPanel.chat().addLine(Protocol.systemChannel[0], sender, text);
                        if (!ChatPanel.hideSystem) {
                            Banner.print(new StringBuffer(String.valueOf(sender)).append(": ").append(text).toString(), 80, Colors.system);
                        }
                        break;
                    }

                    case -23: {
                        Game.log("SA91", 2);
                        // Opcode -23 speaks as the player's own character or a known player. For
                        // an unknown id the text is read but the case leaves through done.
                        int id = packet.stream().readInt();
                        String text = packet.stream().readUTF();
                        Player other;
                        if (Player.myChar().id == id) {
                            other = Player.myChar();
                        } else {
                            other = GameState.findPlayer(id);
                        }
                        if (other == null) {
                            break done;
                        }
                        Dialogs.speak(text, 100, other);
                        ChatPanel.chat().addLine(Protocol.sayChannel[0], other.name, text);
                        break;
                    }

                    case -26: {
                        Game.log("SA2", 2);
                        // Opcodes -26, -25 and -24 each show one text, through the announce,
                        // banner and notifier paths.
                        Game.announce(packet.stream().readUTF());
                        break;
                    }

                    case -25: {
                        Game.log("SA3", 2);
                        Banner.print(packet.stream().readUTF(), 100, Colors.system);
                        break;
                    }

                    case -24: {
                        Game.log("SA3", 2);
                        Notifier.print(packet.stream().readUTF(), 50, Colors.error);
                        break;
                    }

                    case -30: {
                        // Opcode -30 is handed to handleExtendedPacket, which reads its own
                        // sub-type byte.
                        handleExtendedPacket(packet);
                        break;
                    }

                    case -20: {
                        // Opcode -20 adds a party line and sets focusNext, except in debug mode
                        // with a kind 1 channel selected. Opcode -19 works the same with the guild
                        // channel, kind 4 and focusPrev.
                        String sender = packet.stream().readUTF();
                        String text = packet.stream().readUTF();

                        ChatPanel.chat().addLine(Protocol.partyChannel[0], sender, text);
                        if (GameState.debugMode && ChatPanel.chat().selected().kind == 1) {
                            break;
                        }
                        ChatPanel.focusNext = true;
                        break;
                    }

                    case -19: {
                        String sender = packet.stream().readUTF();
                        String text = packet.stream().readUTF();

                        ChatPanel.chat().addLine(Protocol.guildChannel[0], sender, text);
                        if (GameState.debugMode && ChatPanel.chat().selected().kind == 4) {
                            break;
                        }
                        ChatPanel.focusPrev = true;
                        break;
                    }

                    case -28: {
                        // Opcode -28 is handed to handleMessage.
                        handleMessage(packet);
                        break;
                    }
                    case 45: {
                        Game.log("SA50", 2);
                        // Opcode 45 marks the partner ready at 1, then reads the bonus and up to
                        // twelve offered items into tradeB.
                        GameState.screen().partnerReady = 1;

                        GameState.screen().bonus = packet.stream().readInt();
                        GameState.tradeB = new ItemSlot[12];
                        // The count byte sizes the loop, but tradeB always has 12 slots. A count
                        // above 12 throws in the loop.
                        byte count = packet.stream().readByte();
                        for (int x = 0; x < count; x++) {
                            GameState.tradeB[x] = new ItemSlot();
                            GameState.tradeB[x].location = 3;
                            GameState.tradeB[x].index = x;
                            GameState.tradeB[x].template = ItemCatalog.typeOf(packet.stream().readShort());
                            GameState.tradeB[x].bound = false;
                            if (GameState.tradeB[x].hasGrade()) {
                                GameState.tradeB[x].grade = packet.stream().readByte();
                            }
                            GameState.tradeB[x].sealed = packet.stream().readBoolean();
                            GameState.tradeB[x].count = packet.stream().readShort();
                        }
                        if (GameState.screen().myReady != 1 || GameState.screen().partnerReady != 1) {
                            break;
                        }
                        // When both sides are at ready 1, readyAt is set five seconds ahead. For
                        // example, now at 1000 seconds gives 1005.
                        GameState.screen().readyAt = (int) (System.currentTimeMillis() / 1000L + 5L);
                        break;
                    }

                    case 9: {
                        Game.log("SA39", 2);
                        // Opcode 9 adds to an existing bag slot. The count short is optional and
                        // defaults to 1, and the potion tallies grow by the same amount.
                        ItemSlot item = Player.myChar().bag[packet.stream().readUnsignedByte()];
                        short cnt;
                        try {
                            cnt = packet.stream().readShort();
                        } catch (Exception e) {
                            cnt = 1;
                        }
                        item.count += cnt;
                        if (item.template.category == 16) {
                            GameState.hpPotionCount += cnt;
                        }
                        if (item.template.category == 17) {
                            GameState.mpPotionCount += cnt;
                        }
                        Game.refresh();
                        // In chat mode the names are collected into one comma-separated string.
                        // For example, "" becomes "Herb", and adding another gives "Herb, Ore".
                        // Outside chat mode the item is announced unless its category is 20.
                        if (GameState.chatMode) {
                            if (GameState.screen().itemNames.equals("")) {
                                GameState.screen().itemNames = new StringBuffer(String.valueOf(GameState.screen().itemNames)).append(item.template.name).toString();
                            } else {
                                GameState.screen().itemNames = new StringBuffer(String.valueOf(GameState.screen().itemNames)).append(", ").append(item.template.name).toString();
                            }
                        } else if (item.template.category != 20) {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(item.template.name).toString());
                        }
                        break;
                    }

                    case 15: {
                        Game.log("SA40", 2);
                        // Opcode 15 passes the packet to Player.readSkills.
                        Player.myChar().readSkills(packet);
                        break;
                    }

                    case 18: {
                        Game.log("SYA9", 2);
                        // Opcode 18 uses up bag items. The count is optional and defaults to 1,
                        // and category 24 also clears the chat panel.
                        byte slot = packet.stream().readByte();
                        short cnt = 1;
                        try {
                            cnt = packet.stream().readShort();
                        } catch (Exception e) {
                        }
                        if (Player.myChar().bag[slot].template.category == 24) {
                            ChatPanel.clear();
                        }
                        // The potion tallies move by one per packet here, regardless of cnt.
                        if (Player.myChar().bag[slot].template.category == 16) {
                            GameState.hpPotionCount--;
                        }
                        if (Player.myChar().bag[slot].template.category == 17) {
                            GameState.mpPotionCount--;
                        }
                        // When more than cnt remain, the count drops. Otherwise the slot is
                        // emptied. For example, 5 and 2 leave 3, while 2 and 2 empty the slot.
                        if (Player.myChar().bag[slot].count > cnt) {
                            Player.myChar().bag[slot].count -= cnt;
                        } else {
                            Player.myChar().bag[slot] = null;
                        }
                        if (GameState.showTotals) {
                            GameState.screen().dragItem = GameState.screen().dragSource = null;
                            GameState.screen().refreshPanels();
                        }
                        break;
                    }

                    case 8: {
                        Game.log("SA37", 2);
                        // Opcode 8 fills a bag slot with the same fields as the full character
                        // load. The count is optional here and defaults to 1.
                        byte slot = packet.stream().readByte();
                        Player.myChar().bag[slot] = new ItemSlot();
                        Player.myChar().bag[slot].location = 3;
                        Player.myChar().bag[slot].index = slot;
                        Player.myChar().bag[slot].template = ItemCatalog.typeOf(packet.stream().readShort());
                        Player.myChar().bag[slot].bound = packet.stream().readBoolean();
                        if (Player.myChar().bag[slot].hasGrade()) {
                            Player.myChar().bag[slot].grade = packet.stream().readByte();
                        }
                        Player.myChar().bag[slot].sealed = packet.stream().readBoolean();
                        try {
                            Player.myChar().bag[slot].count = packet.stream().readShort();
                        } catch (Exception e) {
                            Player.myChar().bag[slot].count = 1;
                        }
                        if (Player.myChar().bag[slot].template.category == 16) {
                            GameState.hpPotionCount += Player.myChar().bag[slot].count;
                        }
                        if (Player.myChar().bag[slot].template.category == 17) {
                            GameState.mpPotionCount += Player.myChar().bag[slot].count;
                        }
                        if (GameState.chatMode) {
                            if (GameState.screen().itemNames.equals("")) {
                                GameState.screen().itemNames = new StringBuffer(String.valueOf(GameState.screen().itemNames)).append(Player.myChar().bag[slot].template.name).toString();
                            } else {
                                GameState.screen().itemNames = new StringBuffer(String.valueOf(GameState.screen().itemNames)).append(", ").append(Player.myChar().bag[slot].template.name).toString();
                            }
                        } else if (Player.myChar().bag[slot].template.category != 20) {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(Player.myChar().bag[slot].template.name).toString());
                        }
                        break;
                    }

                    case 19: {
                        Game.log("SA43", 2);
                        // Opcodes 19 and 20 both go to applyItem, differing only in the boolean.
                        Player.myChar().applyItem(packet, true);
                        break;
                    }

                    case 20: {
                        Game.log("SA44", 2);
                        Player.myChar().applyItem(packet, false);
                        break;
                    }

                    case 16: {
                        Game.log("SA41", 2);
                        // Opcodes 16 and 17 pass the packet to readBuffs and readPassives.
                        Player.myChar().readBuffs(packet);
                        break;
                    }

                    case 17: {
                        Game.log("SA42", 2);
                        Player.myChar().readPassives(packet);
                        break;
                    }

                    case 63: {
                        Game.log("SZ6", 2);
                        // Opcode 63 builds a menu from labels read until the stream ends. The loop
                        // exits only by exception, and the catch ends the case, so control never
                        // reaches case 40.
                        Vector items = new Vector();
                        try {
                            // the list runs until the stream is exhausted
                            while (true) {
                                items.addElement(new MenuItem(packet.stream().readUTF(), Game.instance, 88817, null));
                            }
                        } catch (Exception e) {
                            Game.menu.setItems(items);
                            break;
                        }
                    }
                    case 40: {
                        Game.log("SA51", 2);
                        // Opcode 40 clears chat, menu and dialog, then collects the server's
                        // labels followed by the selected npc's option rows. Each row's first
                        // string is the label and the row is the payload.
                        ChatPanel.clear();
                        Game.clearMenu();
                        Game.clearDialog();
                        Vector items = new Vector();
                        try {
                            while (true) {
                                items.addElement(new MenuItem(packet.stream().readUTF(), Game.instance, 88822, null));
                            }
                        } catch (Exception e) {
                            if (Player.myChar().selected != null) {
                                for (int x = 0; x < Player.myChar().selected.data.options.length; x++) {
                                    String[] opt = Player.myChar().selected.data.options[x];
                                    items.addElement(new MenuItem(opt[0], Game.instance, 88820, opt));
                                }
                                Game.menu.setItems(items);
                                break;
                            }
                            // With no npc selected the menu is left as it was and the case leaves
                            // through done.
                            break done;
                        }
                    }
                    case 82: {
                        Game.log("SXX1", 2);
                        // Opcode 82 rebuilds the member list. One ready flag is read first and
                        // applied to everyone, and at most six members are read, fewer if the
                        // stream ends.
                        GameState.members.removeAllElements();
                        boolean ready = packet.stream().readBoolean();
                        try {
                            for (int x = 0; x < 6; x++) {
                                GameState.members.addElement(new ClanMember(packet.stream().readInt(), packet.stream().readByte(), packet.stream().readUTF(), ready));
                            }
                        } catch (Exception e) {
                        }
                        GameState.screen().refreshMembers();
                        break;
                    }

                    case 83: {
                        Game.log("SXX2", 2);
                        GameState.members.removeAllElements();
                        // Opcode 83 empties the member list and refreshes its view.
                        GameState.screen().refreshMembers();
                        break;
                    }

                    case 34: {
                        Vector items = new Vector();
                        // Opcode 34 shows an optional info text, where an empty string means no
                        // text, and then sets the menu.
                        String info = packet.stream().readUTF();
                        if (!info.equals("")) {
                            GameState.screen().showMessage(null, info, true);
                        }
                        // Each of the count entries is a label string followed by a short that rides
                        // along as the item's payload.
                        byte count = packet.stream().readByte();
                        for (int x = 0; x < count; x++) {
                            String label = packet.stream().readUTF();
                            Short payload = new Short(packet.stream().readShort());
                            items.addElement(new MenuItem(label, Game.instance, 88819, payload));
                        }
                        Game.menu.setItems(items);
                        break;
                    }

                    case 84: {
                        Game.log("SXX3", 2);
                        // Opcode 84 reads one clan. Rank 0 is appended with a member notice. Rank
                        // 1 removes the same name, becomes rank 3 and is inserted first with a
                        // leader notice. Other ranks only change the tab.
                        Clan clan = new Clan(packet.stream().readUTF(), packet.stream().readByte());
                        GameState.screen().setTabFor(clan.name);
                        if (clan.rank == 0) {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.memberPrefix)).append(" ").append(clan.name).append(" ").append(Protocol.memberSuffix).toString());
                            GameState.clans.addElement(clan);
                        } else if (clan.rank == 1) {
                            for (int i = 0; i < GameState.clans.size(); i++) {
                                if (!((Clan) GameState.clans.elementAt(i)).name.equals(clan.name)) {
                                    continue;
                                }
                                GameState.clans.removeElementAt(i);
                                break;
                            }
                            System.out.println("aaaaa");
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.leaderPrefix)).append(" ").append(clan.name).append(" ").append(Protocol.leaderSuffix).toString());
                            clan.rank = 3;
                            GameState.clans.insertElementAt(clan, 0);
                        }
                        if (!GameState.clanView) {
                            break;
                        }
                        GameState.screen().setTab(0);
                        GameState.clanTab = 0;
                        GameState.clanPanel.update();
                        break;
                    }

                    case 59: {
                        Game.log("SA48888", 2);
                        // Opcode 59 reads a clan name and builds a rank 4 entry.
                        String name = packet.stream().readUTF();
                        Clan clan = new Clan(name, (byte) 4);
                        // The clan always joins GameState.savedClans, but joins clans only in
                        // clan view and only when no entry has the same name.
                        GameState.savedClans.addElement(clan);
                        Notifier.print(new StringBuffer(String.valueOf(name)).append(" ").append(Protocol.joinedText).toString(), 20, Colors.info);
                        if (!GameState.clanView) {
                            break;
                        }
                        boolean exists = false;
                        for (int i = 0; i < GameState.clans.size(); i++) {
                            Clan entry = (Clan) GameState.clans.elementAt(i);
                            if (!entry.name.equals(name)) {
                                continue;
                            }
                            exists = true;
                            break;
                        }
                        if (exists) {
                            break;
                        }
                        GameState.clans.addElement(clan);
                        GameState.screen().setTab(0);
                        GameState.clanTab = 0;
                        GameState.clanPanel.update();
                        break;
                    }

                    case 6: {
                        Game.log("SA6333", 2);
                        // Opcode 6 appends one drop from four shorts. Unlike loadSaveData, it does
                        // not check the uid against existing drops.
                        ItemDrop drop = new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), packet.stream().readShort(), packet.stream().readShort());
                        GameState.drops.addElement(drop);
                        break;
                    }

                    case 21: {
                        Game.log("SA45", 2);
                        byte result = packet.stream().readByte();
                        // The field order here is coins, points, gold. Opcode 13 reads the same
                        // three fields as points, gold, coins.
                        Player.myChar().coins = packet.stream().readInt();
                        Player.myChar().points = packet.stream().readInt();
                        Player.myChar().gold = packet.stream().readInt();
                        // The grade byte is read only while an item is being upgraded, so the packet's
                        // layout depends on that client state. The flag byte result was read first in
                        // either case.
                        if (GameState.upgradeItem != null) {
                            GameState.upgradeItem.grade = packet.stream().readByte();
                            GameState.upgradeItem.bound = true;
                            GameState.upgradeItem.expiry = 0L;
                            if (result == 1) {
                                GameState.screenTab = GameState.texts[53];
                                GameState.screenIdx = 0;
                            }
                        }
                        if (GameState.bars != null) {
                            for (int x = 0; x < GameState.bars.length; x++) {
                                GameState.bars[x] = null;
                            }
                        }
                        GameState.screen().dragItem = GameState.screen().dragSource = null;
                        GameState.screen().openBag();
                        Game.refresh();
                        // result equal to 1 picks upgradeResults[0] with the info colour. Any other
                        // value picks upgradeResults[1] with the success colour. Both append the
                        // upgraded item's grade.
                        if (result == 1) {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.upgradeResults[0])).append(GameState.upgradeItem.grade).toString(), 20, Colors.info);
                            break;
                        } else {
                            Notifier.print(new StringBuffer(String.valueOf(Protocol.upgradeResults[1])).append(GameState.upgradeItem.grade).toString(), 20, Colors.success);
                            break;
                        }
                    }

                    case 3: {
                        Game.log("SA79", 2);
                        // Opcode 3 spawns a player. The id comes first, and the player joins
                        // GameState.players only when readCharacter read the whole record.
                        Player player = new Player();
                        player.id = packet.stream().readInt();
                        if (!readCharacter(player, packet)) {
                            break;
                        }
                        GameState.players.addElement(player);
                        break;
                    }

                    case 7: {
                        Game.log("SA633355", 2);
                        // Opcode 7 sets a bag slot's count outright.
                        byte slot = packet.stream().readByte();
                        Player.myChar().bag[slot].count = packet.stream().readShort();
                        break;
                    }

                    case 53: {
                        Game.log("SA4", 2);
                        GameState.screen().rebuildMenu();
                        // The screen is rebuilt first. The two strings then become showMessage's
                        // first two arguments in stream order.
                        GameState.screen().showMessage(packet.stream().readUTF(), packet.stream().readUTF(), false);
                        break;
                    }

                    case 5: {
                        Game.log("SA78", 2);
                        // expDown is reset before the long amount is added to exp.
                        long exp = packet.stream().readLong();
                        Player.myChar().expDown = 0L;
                        Player.myChar().exp += exp;
                        // The level is saved before setExp so that a level change caused by this
                        // amount plays effect 58. For example, level 4 before and 5 after plays
                        // the effect.
                        int lvl = Player.myChar().level;
                        GameState.setExp(Player.myChar().exp, true);
                        if (lvl != Player.myChar().level) {
                            Effects.play(58, Player.myChar(), 1);
                        }
                        GameState.floatText(new StringBuffer("+").append(exp).toString(), Player.myChar().x, Player.myChar().y - Player.myChar().height, 0, -2, 2);
                        break;
                    }

                    case 4: {
                        Game.log("SA76", 2);
                        // Opcode 4 sets an attacking player's sprite, unit targets and nearby
                        // players. The sprite layer is 0 when bit value 2 of the map flags at the
                        // player's position is set, and 1 otherwise. For example, flags 6 give 0
                        // and flags 4 give 1.
                        Player player = GameState.findPlayer(packet.stream().readInt());
                        if (player == null) {
                            break done;
                        }
                        Game.log("SA76v1", 2);
                        if ((MapData.flags(player.x, player.y) & 2) == 2) {
                            player.setSprite(GameState.sprites[packet.stream().readByte()], 0);
                        } else {
                            player.setSprite(GameState.sprites[packet.stream().readByte()], 1);
                        }
                        Game.log("SA76v2", 2);
                        // The unit count byte sizes the array, and each following byte indexes
                        // GameState.chars. The first unit alone decides facing: 1 when the player
                        // is at or left of it, otherwise -1.
                        player.units = new CharTable[packet.stream().readByte()];
                        for (int u = 0; u < player.units.length; u++) {
                            CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readByte());
                            player.units[u] = unit;
                            if (u != 0) {
                                continue;
                            }
                            if (player.x <= unit.x) {
                                player.facing = 1;
                            } else {
                                player.facing = -1;
                            }
                        }
                        Game.log("SA76v3", 2);
                        // The first unit becomes the target.
                        player.target = player.units[0];
                        // Nearby ids fill a fixed array of ten. x ends as the number stored before
                        // the stream ran out, for example 3 ids make x 3 and three allies.
                        Player[] nearbyPlayers = new Player[10];
                        int x = 0;
                        try {
                            // reads up to ten ids; the count read so far survives a short stream
                            for (x = 0; x < nearbyPlayers.length; x++) {
                                int id = packet.stream().readInt();
                                Player nearby = id == Player.myChar().id ? Player.myChar() : GameState.findPlayer(id);
                                nearbyPlayers[x] = nearby;
                                if (x != 0) {
                                    continue;
                                }
                                if (player.x <= nearby.x) {
                                    player.facing = 1;
                                } else {
                                    player.facing = -1;
                                }
                            }
                        } catch (Exception e) {
                        }
                        Game.log("SA76v4", 2);
                        // When at least one id was read, the allies array holds exactly those
                        // entries and the first is the partner. With none, the allies and partner
                        // fields are left unchanged.
                        if (x > 0) {
                            player.allies = new Player[x];
                            for (int idx = 0; idx < player.allies.length; idx++) {
                                player.allies[idx] = nearbyPlayers[idx];
                            }
                            player.partner = player.allies[0];
                        }
                        Game.log("SA76v5", 2);
                        break;
                    }

                    case 60: {
                        Game.log("SA769991", 2);
                        // Opcode 60 is the unit-only form. Up to ten unit indexes are read until
                        // the stream ends, and the facing follows the first unit.
                        Player player = GameState.findPlayer(packet.stream().readInt());
                        if (player == null) {
                            break done;
                        }
                        Game.log("SA769991v1", 2);
                        if ((MapData.flags(player.x, player.y) & 2) == 2) {
                            player.setSprite(GameState.sprites[packet.stream().readByte()], 0);
                        } else {
                            player.setSprite(GameState.sprites[packet.stream().readByte()], 1);
                        }
                        Game.log("SA769991v2", 2);
                        CharTable[] nearbyUnits = new CharTable[10];
                        int x = 0;
                        try {
                            Game.log("SA769991v3", 2);
                            for (x = 0; x < nearbyUnits.length; x++) {
                                Game.log(new StringBuffer("SA769991v4-num").append(x).toString(), 2);
                                CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readByte());
                                nearbyUnits[x] = unit;
                                if (x == 0) {
                                    if (player.x <= unit.x) {
                                        player.facing = 1;
                                    } else {
                                        player.facing = -1;
                                    }
                                }
                                Game.log(new StringBuffer("SA769991v5-num").append(x).toString(), 2);
                            }
                        } catch (Exception e) {
                        }
                        Game.log("SA769992", 2);
                        // The units and the target change only when at least one index was read.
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
                        Game.log("SA7666", 2);
                        // Opcode 61 is the player-only form of the same layout, filling allies and
                        // partner.
                        Player player = GameState.findPlayer(packet.stream().readInt());
                        if (player == null) {
                            break done;
                        }
                        if ((MapData.flags(player.x, player.y) & 2) == 2) {
                            player.setSprite(GameState.sprites[packet.stream().readByte()], 0);
                        } else {
                            player.setSprite(GameState.sprites[packet.stream().readByte()], 1);
                        }
                        Player[] nearbyPlayers = new Player[10];
                        int x = 0;
                        try {
                            for (x = 0; x < nearbyPlayers.length; x++) {
                                int id = packet.stream().readInt();
                                Player nearby = id == Player.myChar().id ? Player.myChar() : GameState.findPlayer(id);
                                nearbyPlayers[x] = nearby;
                                if (x != 0) {
                                    continue;
                                }
                                if (player.x <= nearby.x) {
                                    player.facing = 1;
                                } else {
                                    player.facing = -1;
                                }
                            }
                        } catch (Exception e) {
                        }
                        Game.log("SA7666x7", 2);
                        if (x > 0) {
                            player.allies = new Player[x];
                            for (int idx = 0; idx < player.allies.length; idx++) {
                                player.allies[idx] = nearbyPlayers[idx];
                            }
                            player.partner = player.allies[0];
                        }
                        break;
                    }

                    case 62: {
                        Game.log("SXX6", 2);
                        // Opcode 62 applies damage. hp and a signed damage are required, and mp
                        // and extra are optional. The shown number is damage plus extra.
                        int id = packet.stream().readInt();
                        if (id == Player.myChar().id) {
                            Player me = Player.myChar();
                            me.hp = packet.stream().readUnsignedShort();
                            short damage = packet.stream().readShort();
                            int extra = 0;
                            try {
                                // Current mp and the extra amount are optional trailing fields.
                                // When they are missing, mp keeps its old value.
                                me.mp = packet.stream().readUnsignedShort();
                                extra = packet.stream().readUnsignedShort();
                            } catch (Exception e) {
                            }
                            // A total of 0 shows empty text, a negative total shows its magnitude
                            // with "-" in another style, and a positive total shows "-" plus the
                            // total. For example, damage 30 and extra 5 show "-35" in style 0 for
                            // the player's own character and style 5 for others.
                            int total = damage + extra;
                            if (total == 0) {
                                GameState.floatText("", me.x, me.y - me.height, 0, -2, 7);
                                break;
                            }
                            if (total < 0) {
                                GameState.floatText(new StringBuffer("-").append(-total).toString(), me.x, me.y - me.height, 0, -2, 8);
                                break;
                            }
                            GameState.floatText(new StringBuffer("-").append(total).toString(), me.x, me.y - me.height, 0, -2, 0);
                            break;
                        }
                        Player other = GameState.findPlayer(id);
                        if (other == null) {
                            break done;
                        }
                        other.hp = packet.stream().readUnsignedShort();
                        short damage = packet.stream().readShort();
                        int extra = 0;
                        try {
                            other.mp = packet.stream().readUnsignedShort();
                            extra = packet.stream().readUnsignedShort();
                        } catch (Exception e) {
                        }
                        int total = damage + extra;
                        if (total == 0) {
                            GameState.floatText("", other.x, other.y - other.height, 0, -2, 4);
                            break;
                        }
                        if (total < 0) {
                            GameState.floatText(new StringBuffer("-").append(-total).toString(), other.x, other.y - other.height, 0, -2, 3);
                            break;
                        }
                        GameState.floatText(new StringBuffer("-").append(total).toString(), other.x, other.y - other.height, 0, -2, 5);
                        break;
                    }

                    case 30: {
                        Game.log("SA66", 2);
                        // Opcode 30 passes one option byte to the screen.
                        GameState.screen().selectOption(packet.stream().readByte());
                        break;
                    }

                    case 27: {
                        Game.log("SZ7", 2);
                        // Opcode 27 gives a player a three-entry path of 0 followed by the unit's
                        // x and y.
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readByte());
                        int id = packet.stream().readInt();
                        Player player = id == Player.myChar().id ? Player.myChar() : GameState.findPlayer(id);
                        player.path = new short[3];
                        player.path[0] = 0;
                        player.path[1] = (short) unit.x;
                        player.path[2] = (short) unit.y;
                        break;
                    }

                    case 25: {
                        // Opcode 25 updates many players at once. All four fields are read before
                        // the lookup, so an unknown id is skipped without misaligning the next
                        // entry.
                        byte count = packet.stream().readByte();
                        for (int x = 0; x < count; x++) {
                            int id = packet.stream().readInt();
                            short px = packet.stream().readShort();
                            short py = packet.stream().readShort();
                            int power = packet.stream().readUnsignedShort();
                            Player player = GameState.findPlayer(id);
                            if (player == null) {
                                continue;
                            }
                            player.x = px;
                            player.y = py;
                            // The one unsigned value sets both power and hp. For example, 480
                            // makes both fields 480.
                            player.power = power;
                            player.hp = power;
                            player.lastUpdate = System.currentTimeMillis();
                        }
                        break;
                    }

                    case 26: {
                        // Opcode 26 sets the countdown and its maximum from unsigned shorts.
                        Player.myChar().countdown = packet.stream().readUnsignedShort();
                        Player.myChar().countdownMax = packet.stream().readUnsignedShort();
                        break;
                    }

                    case 13: {
                        Game.log("SA70", 2);
                        // The order differs from opcode 21: points, gold, coins.
                        Player.myChar().points = packet.stream().readInt();
                        Player.myChar().gold = packet.stream().readInt();
                        Player.myChar().coins = packet.stream().readInt();
                        Game.refresh();
                        break;
                    }

                    case 64: {
                        Game.log("SZ7", 2);
                        // Opcode 64 gives a player a path to the given point. An optional second
                        // player is placed at that point, and a missing second id is caught and
                        // printed.
                        int id = packet.stream().readInt();
                        Player player = id == Player.myChar().id ? Player.myChar() : GameState.findPlayer(id);
                        player.path = new short[3];
                        player.path[0] = 0;
                        short px = packet.stream().readShort();
                        short py = packet.stream().readShort();
                        player.path[1] = px;
                        player.path[2] = py;
                        try {
                            int secondId = packet.stream().readInt();
                            Player second = secondId == Player.myChar().id ? Player.myChar() : GameState.findPlayer(secondId);
                            second.x = px;
                            second.y = py;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    case 65: {
                        Game.log("SA48", 2);
                        // Opcode 65 prompts for a duel from a known player, with that Player as
                        // the payload of action 88812.
                        Player other = GameState.findPlayer(packet.stream().readInt());
                        if (other != null) {
                            Game.showPrompt(new StringBuffer(String.valueOf(other.name)).append(" ").append(Protocol.duelRequestText).toString(), 88812, other, 8882, null);
                        }
                        break;
                    }

                    case 36: {
                        Game.log("SA58", 2);
                        // Opcode 36 passes the whole packet to the screen's handleUpdate.
                        GameState.screen().handleUpdate(packet);
                        break;
                    }

                    case 11: {
                        Game.log("SA47", 2);
                        // Opcode 11 empties the used slot, re-reads the base fields and then reads
                        // the bind position. Category 24 clears the chat panel first.
                        byte slot = packet.stream().readByte();
                        if (Player.myChar().bag[slot].template.category == 24) {
                            ChatPanel.clear();
                        }
                        Player.myChar().clearSlot(slot);
                        Player.myChar().readBase(packet);
                        Player.myChar().bindX = packet.stream().readShort();
                        Player.myChar().bindY = packet.stream().readShort();
                        GameState.screen().dragItem = GameState.screen().dragSource = null;
                        GameState.screen().refreshPanels();
                        break;
                    }

                    case 0: {
                        Game.log("SA89", 2);
                        // Opcode 0 sets another player's pose and position. If that player was the
                        // own partner, the partner link is cleared.
                        Player other = GameState.findPlayer(packet.stream().readInt());
                        if (other == null) {
                            break done;
                        }
                        other.pose = packet.stream().readByte();
                        other.setPos(packet.stream().readShort(), packet.stream().readShort());
                        if (Player.myChar().partner != other) {
                            break;
                        }
                        Player.myChar().partner = null;
                        break;
                    }

                    case 1: {
                        Game.log("SA80", 2);
                        // Opcode 1 moves a player by id. The position is read only when the id is
                        // found, and lastUpdate is stamped with the current time.
                        int id = packet.stream().readInt();
                        for (int i = 0; i < GameState.players.size(); i++) {
                            Player player = null;
                            try {
                                player = (Player) GameState.players.elementAt(i);
                            } catch (Exception e) {
                            }
                            // a missing entry ends the search
                            if (player == null) {
                                break;
                            }
                            if (player.id != id) {
                                continue;
                            }
                            Game.log(new StringBuffer("SA8x2y").append(i).toString(), 2);
                            player.setPos(packet.stream().readShort(), packet.stream().readShort());
                            player.lastUpdate = System.currentTimeMillis();
                            break;
                        }
                        Game.log("SA80x3", 2);
                        break;
                    }

                    case 75: {
                        Game.log("SA6333e55", 2);
                        // Opcode 75 appends a map object and spawns effect 60 at it.
                        MapObject obj = new MapObject(packet.stream().readUTF(), packet.stream().readShort(), packet.stream().readShort());
                        GameState.mapObjs.addElement(obj);
                        Effects.spawn(60, obj.x, obj.y, 1);
                        break;
                    }

                    case 76: {
                        Game.log("SA6333e155", 2);
                        // Opcode 76 has a map unit approach an object found by short id. For an
                        // unknown object the case leaves through done.
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        if (unit == null) {
                            break;
                        }
                        MapObject obj = GameState.findMapObject(packet.stream().readShort());
                        if (obj == null) {
                            break done;
                        }
                        unit.approach(obj);
                        break;
                    }

                    case 77: {
                        Game.log("SA6333e255", 2);
                        // Opcode 77 removes the map object at the given list position and spawns
                        // effect 60 where it stood.
                        MapObject obj = (MapObject) GameState.mapObjs.elementAt(packet.stream().readShort());
                        GameState.mapObjs.removeElement(obj);
                        Effects.spawn(60, obj.x, obj.y, 1);
                        break;
                    }

                    case 78: {
                        Game.log("SA85", 2);
                        CharTable unit = null;
                        try {
                            // Opcode 78 marks a unit as state 0 and drops loot at its position.
                            // The drop uses two shorts, the unit's position, then two more shorts.
                            unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception e) {
                        }
                        if (unit == null || unit.state == 0 || unit.state == 0) {
                            break;
                        }
                        unit.state = 0;
                        Effects.spawn(60, unit.x, unit.y, 1);
                        ItemDrop drop = new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), unit.x, unit.y, packet.stream().readShort(), packet.stream().readShort());
                        GameState.drops.addElement(drop);
                        // The partner is cleared only when the drop is within 24 on both axes. For
                        // example, a drop at (100, 200) and the player at (110, 190) differ by 10
                        // and 10, so it is cleared.
                        if (Geometry.abs(drop.y - Player.myChar().y) >= 24 || Geometry.abs(drop.x - Player.myChar().x) >= 24) {
                            break;
                        }
                        Player.myChar().partner = null;
                        break;
                    }

                    case 31: {
                        Game.log("SA69", 2);
                        // Opcode 31 reads the stored money and rebuilds the chest with the same
                        // per-slot layout as the bag, where -1 marks an empty slot.
                        Player.myChar().storedMoney = packet.stream().readInt();
                        Player.myChar().chest = new ItemSlot[packet.stream().readUnsignedByte()];
                        for (int i = 0; i < Player.myChar().chest.length; i++) {
                            short templateId = packet.stream().readShort();
                            if (templateId == -1) {
                                continue;
                            }
                            Player.myChar().chest[i] = new ItemSlot();
                            Player.myChar().chest[i].location = 4;
                            Player.myChar().chest[i].index = i;
                            Player.myChar().chest[i].template = ItemCatalog.typeOf(templateId);
                            Player.myChar().chest[i].bound = packet.stream().readBoolean();
                            if (Player.myChar().chest[i].hasGrade()) {
                                Player.myChar().chest[i].grade = packet.stream().readByte();
                            }
                            Player.myChar().chest[i].sealed = packet.stream().readBoolean();
                            Player.myChar().chest[i].count = packet.stream().readShort();
                        }
                        break;
                    }

                    case 33: {
                        Game.log("SA72", 2);
                        // The first byte picks which table is replaced. Each entry carries an
                        // unsigned index and a type short, and an unlisted location leaves every table
                        // untouched.
                        byte location = packet.stream().readByte();
                        if (location == 14) {
                            // Each table is rebuilt from scratch. Its signed count byte sizes it,
                            // and its entries sit in stream order regardless of the index byte
                            // each stores.
                            GameState.slotsType14 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType14.length; y++) {
                                GameState.slotsType14[y] = new ItemSlot();
                                GameState.slotsType14[y].location = 14;
                                GameState.slotsType14[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType14[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 15) {
                            GameState.slotsType15 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType15.length; y++) {
                                GameState.slotsType15[y] = new ItemSlot();
                                GameState.slotsType15[y].location = 15;
                                GameState.slotsType15[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType15[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 32) {
                            GameState.slotsType32 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType32.length; y++) {
                                GameState.slotsType32[y] = new ItemSlot();
                                GameState.slotsType32[y].location = 32;
                                GameState.slotsType32[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType32[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 20) {
                            GameState.slotsType20 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType20.length; y++) {
                                GameState.slotsType20[y] = new ItemSlot();
                                GameState.slotsType20[y].location = location;
                                GameState.slotsType20[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType20[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 21) {
                            GameState.slotsType21 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType21.length; y++) {
                                GameState.slotsType21[y] = new ItemSlot();
                                GameState.slotsType21[y].location = location;
                                GameState.slotsType21[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType21[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 22) {
                            GameState.slotsType22 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType22.length; y++) {
                                GameState.slotsType22[y] = new ItemSlot();
                                GameState.slotsType22[y].location = location;
                                GameState.slotsType22[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType22[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 23) {
                            GameState.slotsType23 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType23.length; y++) {
                                GameState.slotsType23[y] = new ItemSlot();
                                GameState.slotsType23[y].location = location;
                                GameState.slotsType23[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType23[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 24) {
                            GameState.slotsType24 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType24.length; y++) {
                                GameState.slotsType24[y] = new ItemSlot();
                                GameState.slotsType24[y].location = location;
                                GameState.slotsType24[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType24[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 25) {
                            GameState.slotsType25 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType25.length; y++) {
                                GameState.slotsType25[y] = new ItemSlot();
                                GameState.slotsType25[y].location = location;
                                GameState.slotsType25[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType25[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 26) {
                            GameState.slotsType26 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType26.length; y++) {
                                GameState.slotsType26[y] = new ItemSlot();
                                GameState.slotsType26[y].location = location;
                                GameState.slotsType26[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType26[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 27) {
                            GameState.slotsType27 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType27.length; y++) {
                                GameState.slotsType27[y] = new ItemSlot();
                                GameState.slotsType27[y].location = location;
                                GameState.slotsType27[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType27[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 28) {
                            GameState.slotsType28 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType28.length; y++) {
                                GameState.slotsType28[y] = new ItemSlot();
                                GameState.slotsType28[y].location = location;
                                GameState.slotsType28[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType28[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 29) {
                            GameState.slotsType29 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType29.length; y++) {
                                GameState.slotsType29[y] = new ItemSlot();
                                GameState.slotsType29[y].location = location;
                                GameState.slotsType29[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType29[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 16) {
                            GameState.slotsType16 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType16.length; y++) {
                                GameState.slotsType16[y] = new ItemSlot();
                                GameState.slotsType16[y].location = location;
                                GameState.slotsType16[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType16[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 17) {
                            GameState.slotsType17 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType17.length; y++) {
                                GameState.slotsType17[y] = new ItemSlot();
                                GameState.slotsType17[y].location = location;
                                GameState.slotsType17[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType17[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 18) {
                            GameState.slotsType18 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType18.length; y++) {
                                GameState.slotsType18[y] = new ItemSlot();
                                GameState.slotsType18[y].location = location;
                                GameState.slotsType18[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType18[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 19) {
                            GameState.slotsType19 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType19.length; y++) {
                                GameState.slotsType19[y] = new ItemSlot();
                                GameState.slotsType19[y].location = location;
                                GameState.slotsType19[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType19[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 2) {
                            GameState.slotsType2 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType2.length; y++) {
                                GameState.slotsType2[y] = new ItemSlot();
                                GameState.slotsType2[y].location = location;
                                GameState.slotsType2[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType2[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 6) {
                            GameState.slotsType6 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType6.length; y++) {
                                GameState.slotsType6[y] = new ItemSlot();
                                GameState.slotsType6[y].location = location;
                                GameState.slotsType6[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType6[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 7) {
                            GameState.slotsType7 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType7.length; y++) {
                                GameState.slotsType7[y] = new ItemSlot();
                                GameState.slotsType7[y].location = location;
                                // Only locations 7 and 9 mark their entries as bound.
                                GameState.slotsType7[y].bound = true;
                                GameState.slotsType7[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType7[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        if (location == 8) {
                            GameState.slotsType8 = new ItemSlot[packet.stream().readByte()];
                            for (int y = 0; y < GameState.slotsType8.length; y++) {
                                GameState.slotsType8[y] = new ItemSlot();
                                GameState.slotsType8[y].location = location;
                                GameState.slotsType8[y].index = packet.stream().readUnsignedByte();
                                GameState.slotsType8[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                            }
                            break;
                        }
                        // Location 9 is the last one checked, and any other value ends the case.
                        if (location != 9) {
                            break;
                        }
                        GameState.slotsType9 = new ItemSlot[packet.stream().readByte()];
                        for (int y = 0; y < GameState.slotsType9.length; y++) {
                            GameState.slotsType9[y] = new ItemSlot();
                            GameState.slotsType9[y].location = location;
                            GameState.slotsType9[y].bound = true;
                            GameState.slotsType9[y].index = packet.stream().readUnsignedByte();
                            GameState.slotsType9[y].template = ItemCatalog.typeOf(packet.stream().readShort());
                        }
                        break;
                    }

                    case 37: {
                        Game.log("SA59", 2);
                        // Opcode 37 sets the screen title and refreshes it.
                        GameState.screen().title = packet.stream().readUTF();
                        GameState.screen().refreshTitle();
                        break;
                    }

                    case 58: {
                        Game.log("SA444444", 2);
                        // Opcode 58 ends a trade. The offer arrays are dropped, a positive bonus
                        // is added to the received names and shown as floating text, and then the
                        // points int is read.
                        GameState.tradeA = null;
                        GameState.tradeB = null;
                        if (GameState.screen().bonus > 0) {
                            GameState.screen().itemNames = new StringBuffer(String.valueOf(GameState.screen().itemNames)).append(", ").append(GameState.screen().bonus).append(" ").append(Protocol.pointsUnit).toString();
                            GameState.floatText(new StringBuffer("+").append(GameState.screen().bonus).toString(), Player.myChar().x, Player.myChar().y - Player.myChar().height - 10, 0, -2, 6);
                        }
                        GameState.screen().bonus = 0;
                        // bonusBase copies bonus after bonus is zeroed, so both end at 0.
                        GameState.screen().bonusBase = GameState.screen().bonus;
                        GameState.screen().rebuildMenu();
                        Player.myChar().points = packet.stream().readInt();
                        ChatPanel.clear();
                        // The received notice is printed only when some names were collected.
                        if (GameState.screen().itemNames.equals("")) {
                            break;
                        }
                        Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(GameState.screen().itemNames).toString());
                        break;
                    }

                    case 42: {
                        Game.log("SA57", 2);
                        // Opcode 42 is handed to readItemUpdate.
                        readItemUpdate(packet);
                        break;
                    }

                    case 22: {
                        Game.log("SA46", 2);
                        // Opcode 22 places new bag items from a signed count. Each item is an
                        // index byte and a type short, with expiry -1, count 1 and the pending
                        // item's bound flag.
                        byte newSlots = packet.stream().readByte();
                        String notice = Protocol.obtainedPrefix;
                        // Every entry of GameState.slots is cleared before the new bag slots are
                        // read.
                        for (int x = 0; x < GameState.slots.length; x++) {
                            GameState.slots[x] = null;
                        }
                        for (int x = 0; x < newSlots; x++) {
                            ItemSlot item = new ItemSlot();
                            item.location = 3;
                            item.index = packet.stream().readByte();
                            item.template = ItemCatalog.typeOf(packet.stream().readShort());
                            item.expiry = -1L;
                            item.count = 1;
                            item.bound = GameState.pendingItem.bound;
                            Player.myChar().bag[item.index] = item;
                            notice = new StringBuffer(String.valueOf(notice)).append(item.template.name).toString();
                            // Commas go between names but not after the last. For example, three
                            // items give "A, B, C" after the prefix.
                            if (x < newSlots - 1) {
                                notice = new StringBuffer(String.valueOf(notice)).append(", ").toString();
                            }
                        }
                        // The pending item's grade and expiry are reset after the new items are
                        // placed.
                        GameState.pendingItem.grade = 0;
                        GameState.pendingItem.expiry = 0L;
                        GameState.screen().dragItem = GameState.screen().dragSource = null;
                        GameState.screen().refreshBag();
                        Game.refresh();
                        Notifier.print(notice);
                        GameState.screenTab = GameState.texts[66];
                        GameState.screenIdx = 0;
                        break;
                    }

                    case 66: {
                        Game.log("SZ1", 2);
                        // Opcode 66 links two players. When the own character is either one, it
                        // drops its targets, takes the other as partner, records the link on the
                        // screen and sets moved. Otherwise the two found players link to each
                        // other.
                        int firstId = packet.stream().readInt();
                        int secondId = packet.stream().readInt();
                        if (firstId == Player.myChar().id || secondId == Player.myChar().id) {
                            if (firstId == Player.myChar().id) {
                                Player.myChar().linkId = secondId;
                                Player.myChar().selected = null;
                                Player.myChar().target = null;
                                Player.myChar().attackTarget = null;
                                Player.myChar().partner = GameState.findPlayer(Player.myChar().linkId);
                                Player.myChar().partner.linkId = Player.myChar().id;
                                // The previous link is saved before the new one is set. Opcode 67
                                // restores it when it is 0 or more.
                                GameState.screen().prevLink = GameState.screen().link;
                                GameState.screen().link = secondId;
                                Player.moved = true;
                            } else if (secondId == Player.myChar().id) {
                                Player.myChar().linkId = firstId;
                                Player.myChar().selected = null;
                                Player.myChar().target = null;
                                Player.myChar().attackTarget = null;
                                Player.myChar().partner = GameState.findPlayer(Player.myChar().linkId);
                                Player.myChar().partner.linkId = Player.myChar().id;
                                GameState.screen().prevLink = GameState.screen().link;
                                GameState.screen().link = firstId;
                                Player.moved = true;
                            }
                            break;
                        }
                        GameState.findPlayer(firstId).linkId = secondId;
                        GameState.findPlayer(secondId).linkId = firstId;
                        break;
                    }

                    case 67: {
                        Game.log("SZ2", 2);
                        int firstId = packet.stream().readInt();
                        int secondId = packet.stream().readInt();
                        // The winner's hp is optional and defaults to 0, so a missing value counts
                        // as a draw.
                        short winnerHp = 0;
                        try {
                            winnerHp = packet.stream().readShort();
                        } catch (Exception e) {
                        }
                        // Results are always seen from firstId's side: when positive, firstId gets
                        // moveState 29 and winFormat, while secondId gets 89 and lossFormat. A draw
                        // sets 59 on both sides.
                        if (firstId == Player.myChar().id) {
                            Player other = GameState.findPlayer(secondId);
                            if (winnerHp > 0) {
                                Notifier.print(Protocol.format(Protocol.winFormat, other.name));
                                Player.myChar().hp = winnerHp;
                                Player.myChar().moveState = 29;
                                if (other != null) {
                                    other.moveState = 89;
                                }
                            } else {
                                if (other != null) {
                                    other.moveState = 59;
                                }
                                Player.myChar().moveState = 59;
                                Notifier.print(Protocol.format(Protocol.drawFormat, other.name));
                            }
                            // -9999 is the value the code uses for no link, and every player
                            // involved is set to it.
                            Player.myChar().linkId = -9999;
                            Player.myChar().partner = null;
                            if (GameState.screen().prevLink >= 0) {
                                GameState.screen().link = GameState.screen().prevLink;
                                GameState.screen().prevLink = -1;
                            } else {
                                GameState.screen().link = -1;
                            }
                            if (other != null) {
                                other.linkId = -9999;
                            }
                        } else if (secondId == Player.myChar().id) {
                            Player other = GameState.findPlayer(firstId);
                            if (winnerHp > 0) {
                                if (other != null) {
                                    other.hp = winnerHp;
                                }
                                if (other != null) {
                                    other.moveState = 29;
                                }
                                Player.myChar().moveState = 89;
                                Notifier.print(Protocol.format(Protocol.lossFormat, other.name));
                            } else {
                                if (other != null) {
                                    other.moveState = 59;
                                }
                                Player.myChar().moveState = 59;
                                Notifier.print(Protocol.format(Protocol.drawFormat, other.name));
                            }
                            if (other != null) {
                                other.linkId = -9999;
                            }
                            Player.myChar().linkId = -9999;
                            Player.myChar().partner = null;
                            if (GameState.screen().prevLink >= 0) {
                                GameState.screen().link = GameState.screen().prevLink;
                                GameState.screen().prevLink = -1;
                            } else {
                                GameState.screen().link = -1;
                            }
                        } else {
                            Player first = GameState.findPlayer(firstId);
                            Player second = GameState.findPlayer(secondId);
                            if (winnerHp > 0) {
                                if (first != null) {
                                    first.hp = winnerHp;
                                }
                                if (first != null) {
                                    first.moveState = 29;
                                }
                                if (second != null) {
                                    second.moveState = 89;
                                }
                            } else {
                                if (first != null) {
                                    first.moveState = 59;
                                }
                                if (second != null) {
                                    second.moveState = 59;
                                }
                            }
                            if (first != null) {
                                first.linkId = -9999;
                            }
                            if (second != null) {
                                second.linkId = -9999;
                            }
                        }
                        break;
                    }

                    case 68: {
                        Game.log("SZ3", 2);
                        // Opcode 68 records a challenge sent to a known player. The own character
                        // drops its targets, takes that player as partner and sets moved.
                        Player other = GameState.findPlayer(packet.stream().readInt());
                        if (other == null) {
                            break;
                        }
                        other.inviteId = Player.myChar().id;
                        Player.myChar().selected = null;
                        Player.myChar().target = null;
                        Player.myChar().attackTarget = null;
                        Player.myChar().partner = other;
                        Player.moved = true;
                        Notifier.print(new StringBuffer(String.valueOf(other.name)).append(Protocol.challengeText).toString(), 20, Colors.success);
                        break;
                    }

                    case 69: {
                        Game.log("SZ4", 2);
                        // Opcode 69 records an invite received. The partner comes from findPlayer
                        // with the new id.
                        Player.myChar().inviteId = packet.stream().readInt();
                        Player.myChar().selected = null;
                        Player.myChar().target = null;
                        Player.myChar().attackTarget = null;
                        Player.myChar().partner = GameState.findPlayer(Player.myChar().inviteId);
                        Player.moved = true;
                        break;
                    }

                    case 70: {
                        Game.log("SZ5", 2);
                        // Opcode 70 clears inviteId on the player found by id. When the id cannot
                        // be read, the own character keeps the default and is cleared.
                        Player other = Player.myChar();
                        try {
                            other = GameState.findPlayer(packet.stream().readInt());
                        } catch (Exception e) {
                        }
                        other.inviteId = -9999;
                        break;
                    }

                    case 10: {
                        Game.log("SA38", 2);
                        // Opcode 10 removes a bag slot outright. Potion tallies drop by the slot's
                        // full count.
                        byte slot = packet.stream().readByte();
                        if (Player.myChar().bag[slot].template.category == 16) {
                            GameState.hpPotionCount -= Player.myChar().bag[slot].count;
                        }
                        if (Player.myChar().bag[slot].template.category == 17) {
                            GameState.mpPotionCount -= Player.myChar().bag[slot].count;
                        }
                        Player.myChar().bag[slot] = null;
                        // Outside the home view the menu is rebuilt. Inside it, only the drag
                        // state is cleared.
                        if (!GameState.screen().inHome()) {
                            GameState.screen().rebuildMenu();
                            break;
                        }
                        GameState.screen().dragItem = GameState.screen().dragSource = null;

                        break;
                    }

                    case 43: {
                        Game.log("SA48", 2);
                        // Opcode 43 prompts for a trade from a known player, with the id boxed as
                        // the payload of action 88810.
                        Integer tid = new Integer(packet.stream().readInt());
                        Player other = GameState.findPlayer(tid.intValue());
                        if (other == null) {
                            break;
                        }
                        Game.showPrompt(new StringBuffer(String.valueOf(other.name)).append(" ").append(Protocol.tradeRequestText).toString(), 88810, tid, 88811, null);
                        break;
                    }

                    case -18: {
                        // Opcode -18 changes map. The state is reset, the map header is read, the
                        // layout is loaded and initialised, and then the rest of this same packet
                        // is read by loadSaveData.
                        Game.loadingMap = true;
                        Game.log("SA75", 2);
                        GameState.resetAll();
                        MapData.objects.removeAllElements();
                        System.gc();
                        MapData.mapId = packet.stream().readByte();
                        MapData.mapLevel = packet.stream().readByte();
                        MapData.mapSizeX = packet.stream().readByte();
                        MapData.mapSizeY = packet.stream().readByte();
                        MapData.mapName = packet.stream().readUTF();
                        MapData.mapFlag = packet.stream().readByte();
                        MapData.load();
                        Game.log("SA75x1", 2);
                        try {
                            MapData.init();
                        } catch (Exception e) {
                            // map is not available locally: ask the server for it and keep this packet
                            System.out.println(new StringBuffer("load map from server: ").append(MapData.mapId).toString());
                            Connection.getInstance().requestMap(MapData.mapId);
                            // The held packet's stream sits right after the header, which is where
                            // handleMessage sub-type -109 resumes it once the tiles arrive.
                            this.packet = packet;
                            break done;
                        }
                        // loadSaveData's exceptions are not caught in this case, so they reach the
                        // outer catch and the pet placement is skipped.
                        loadSaveData(packet);
                        if (Player.myChar().pet == null) {
                            break;
                        }
                        // The pet is placed 40 units above the player's position, for example
                        // (120, 300) puts the pet at (120, 260).
                        Player.myChar().pet.x = Player.myChar().x;
                        Player.myChar().pet.y = Player.myChar().y - 40;
                        break;
                    }

                    case -16: {
                        Game.log("SA65", 2);
                        // Opcode -16 pauses and freezes the player, clears every target, action
                        // and link, and resets game and screen state.
                        Player.paused = true;
                        Player.frozen = true;
                        GameState.screen().scrollIndex = 0;
                        GameState.screen().scrollOffset = 0;
                        Player.myChar().target = null;
                        Player.myChar().selected = null;
                        Player.myChar().partner = null;
                        Player.myChar().attackTarget = null;
                        Player.myChar().actions.removeAllElements();
                        Player.myChar().linkId = -9999;
                        Player.myChar().inviteId = -9999;
                        GameState.resetAll();
                        Game.resetScreen();
                        // A party of one or none is emptied, while a larger party is kept across
                        // the reset.
                        if (GameState.members.size() <= 1) {
                            GameState.members.removeAllElements();
                        }
                        GameState.screen().rebuildMenu();
                        GameState.screen().dragItem = null;
                        break;
                    }

                    case -15: {
                        Game.log("SA60", 2);
                        // Opcode -15 removes the first drop with the uid. An unknown uid changes
                        // nothing.
                        short uid = packet.stream().readShort();
                        for (int i = 0; i < GameState.drops.size(); i++) {
                            ItemDrop drop = (ItemDrop) GameState.drops.elementAt(i);
                            if (drop.uid != uid) {
                                continue;
                            }
                            GameState.drops.removeElementAt(i);
                            break;
                        }
                        break;
                    }

                    case -12: {
                        Game.log("SA63", 2);
                        // Opcode -12 drops a bag item at the player's position using the uid, the
                        // item's template id, the position and two more shorts. The bag slot is
                        // then emptied.
                        byte slot = packet.stream().readByte();
                        GameState.drops.addElement(new ItemDrop(packet.stream().readShort(), Player.myChar().bag[slot].template.id, Player.myChar().x, Player.myChar().y, packet.stream().readShort(), packet.stream().readShort()));
                        Player.myChar().bag[slot] = null;
                        break;
                    }

                    case 2: {
                        Game.log("SA81", 2);
                        // Opcode 2 removes a player, spawning effect 60 unless the player is
                        // hidden, and removes it from the clan members. On a match the case leaves
                        // through done. On no match it ends normally.
                        int tid = packet.stream().readInt();
                        for (int i = 0; i < GameState.players.size(); i++) {
                            Player player = (Player) GameState.players.elementAt(i);
                            if (player == null || player.id != tid) {
                                continue;
                            }
                            if (!player.hidden) {
                                Effects.spawn(60, player.x, player.y, 1);
                            }
                            GameState.players.removeElementAt(i);
                            ClanMember.remove(tid);
                            break done;
                        }
                        break;
                    }

                    case -14: {
                        Game.log("SA61", 2);
                        // Opcode -14 picks up a drop, which flies to the player's position.
                        // Category 19 carries an extra gold short, and template id 238 is picked
                        // up without a notice.
                        Player.myChar().attackTarget = null;
                        short uid = packet.stream().readShort();
                        for (int i = 0; i < GameState.drops.size(); i++) {
                            ItemDrop drop = (ItemDrop) GameState.drops.elementAt(i);
                            if (drop.uid != uid) {
                                continue;
                            }
                            drop.moveTo(Player.myChar().x, Player.myChar().y - 10);
                            if (drop.type.category == 19) {
                                short gold = packet.stream().readShort();
                                Player.myChar().gold += gold;
                                if (drop.type.id != 238) {
                                    Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(gold).append(" ").append(Protocol.goldUnit).toString());
                                }
                            } else if (drop.type.category == 25 && drop.type.id != 238) {
                                Notifier.print(new StringBuffer(String.valueOf(Protocol.receivedLabel)).append(" ").append(drop.type.name).toString(), 15, Colors.error);
                            }
                            break;
                        }
                        break;
                    }

                    case -11: {
                        Game.log("SA88", 2);
                        // Opcode -11 sets pose and position, then the optional exp.
                        Player.myChar().pose = packet.stream().readByte();
                        Player.myChar().setPos(packet.stream().readShort(), packet.stream().readShort());
                        // Exp is optional here, and setExp runs only when it was present. The
                        // countdown is always reset.
                        try {
                            Player.myChar().exp = packet.stream().readLong();
                            GameState.setExp(Player.myChar().exp, true);
                        } catch (Exception e) {
                        }
                        Player.myChar().countdown = 0;
                        break;
                    }

                    case -7: {
                        Game.log("SA77", 222);
                        // Opcode -7 raises points and lowers gold by the same amount. For example,
                        // 20 adds 20 points and removes 20 gold.
                        int amount = packet.stream().readInt();
                        Player.myChar().points += amount;
                        Player.myChar().gold -= amount;
                        GameState.floatText(new StringBuffer("+").append(amount).toString(), Player.myChar().x, Player.myChar().y - Player.myChar().height - 10, 0, -2, 1);
                        break;
                    }

                    case -6: {
                        Game.log("SA64", 2);
                        Player owner = GameState.findPlayer(packet.stream().readInt());
                        if (owner == null) {
                            break done;
                        }
                        GameState.drops.addElement(new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), owner.x, owner.y, packet.stream().readShort(), packet.stream().readShort()));
                        break;
                    }

                    case 50: {
                        // Opcode 50 sets the quest progress, and all npcs are refreshed only when
                        // one is selected.
                        Game.timer = 50;
                        Game.log("SA55", 2);
                        Player.myChar().quest.progress = packet.stream().readShort();
                        if (Player.myChar().selected == null) {
                            break;
                        }
                        MapTable.refreshAll();
                        break;
                    }

                    case -10: {
                        Game.log("SA90", 2);
                        // A pending position of (0, 0) counts as none. Any other pair, even (0,
                        // 5), is applied and then cleared.
                        if (!(Player.myChar().pendingX == 0 && Player.myChar().pendingY == 0)) {
                            Player.myChar().x = Player.myChar().pendingX;
                            Player.myChar().y = Player.myChar().pendingY;
                            Player.myChar().pendingX = Player.myChar().pendingY = 0;
                        }
                        Player.myChar().refresh();
                        Player.paused = false;
                        break;
                    }
                    case -8: {
                        Game.log("SA77", 22);
                        // Opcode -8 changes gold. Positive amounts show with "+", and others show
                        // as their plain value, for example -20 shows "-20" and 0 shows "0".
                        int amount = packet.stream().readInt();
                        Player.myChar().gold += amount;
                        GameState.floatText(amount > 0 ? new StringBuffer("+").append(amount).toString() : String.valueOf(amount), Player.myChar().x, Player.myChar().y - Player.myChar().height - 10, 0, -2, 1);
                        break;
                    }

                    case 95: {
                        Game.log("SA77", 22);
                        // Opcode 95 changes points with the same text rule as -8.
                        int amount = packet.stream().readInt();
                        Player.myChar().points += amount;
                        GameState.floatText(amount > 0 ? new StringBuffer("+").append(amount).toString() : String.valueOf(amount), Player.myChar().x, Player.myChar().y - Player.myChar().height - 10, 0, -2, 1);
                        break;
                    }

                    case -5: {
                        Game.log("SA82", 2);
                        // Opcode -5 respawns a unit. It reads hit offsets, returns the unit to its
                        // spawn point in state 5, and sets hp and maxHp from one int.
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.hitX = packet.stream().readByte();
                        unit.hitY = packet.stream().readByte();
                        unit.x = unit.spawnX;
                        unit.y = unit.spawnY;
                        unit.state = 5;
                        unit.removed = false;
                        unit.hp = packet.stream().readInt();
                        unit.maxHp = unit.hp;
                        Effects.spawn(60, unit.x, unit.y, 1);
                        break;
                    }

                    case -4: {
                        Game.log("SA85", 2);
                        // Opcode -4 resets a unit, shows its damage in style 3 when the critical
                        // flag is true and style 5 otherwise, and drops loot. The partner is
                        // cleared when the loot lands within 24 on both axes.
                        CharTable unit = null;
                        try {
                            unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception e) {
                        }
                        if (unit == null || unit.state == 0 || unit.state == 0) {
                            break;
                        }
                        unit.reset();
                        try {
                            short damage = packet.stream().readShort();
                            if (packet.stream().readBoolean()) {
                                GameState.floatText(new StringBuffer("-").append(damage).toString(), unit.x, unit.y - unit.height, 0, -2, 3);
                            } else {
                                GameState.floatText(new StringBuffer("-").append(damage).toString(), unit.x, unit.y - unit.height, 0, -2, 5);
                            }
                            ItemDrop drop = new ItemDrop(packet.stream().readShort(), packet.stream().readShort(), unit.x, unit.y, packet.stream().readShort(), packet.stream().readShort());
                            GameState.drops.addElement(drop);
                            if (Geometry.abs(drop.y - Player.myChar().y) >= 24 || Geometry.abs(drop.x - Player.myChar().x) >= 24) {
                                break;
                            }
                            Player.myChar().partner = null;
                        } catch (Exception e) {
                        }
                        break;
                    }

                    // The text is read only for the npc that is both matched by id and currently
                    // selected. Otherwise the rest of the packet stays unread.
                    case 38: {
                        Game.log("SA67", 2);
                        // The npc id is a short compared with each npc's data id. Only the first
                        // matching npc that is also the selected one asks the question.
                        short npcId = packet.stream().readShort();
                        for (int i = 0; i < GameState.mapNpcs.size(); i++) {
                            MapTable npc = (MapTable) GameState.mapNpcs.elementAt(i);
                            if (npc.data.id != npcId || !npc.equals(Player.myChar().selected)) {
                                continue;
                            }
                            Dialogs.ask(packet.stream().readUTF(), 1000, npc);
                            break;
                        }
                        break;
                    }

                    case 39: {
                        Game.log("SA68", 2);
                        // Opcode 39 is the answer form. The npc says the text and then shows the
                        // options, whose count is a signed byte.
                        short npcId = packet.stream().readShort();
                        for (int i = 0; i < GameState.mapNpcs.size(); i++) {
                            MapTable npc = (MapTable) GameState.mapNpcs.elementAt(i);
                            if (npc.data.id != npcId || !npc.equals(Player.myChar().selected)) {
                                continue;
                            }
                            Dialogs.say(packet.stream().readUTF(), 1000, npc);
                            String[] options = new String[packet.stream().readByte()];
                            for (int x = 0; x < options.length; x++) {
                                options[x] = packet.stream().readUTF();
                            }
                            GameState.screen().showOptions(options, npc);
                            break;
                        }
                        break;
                    }

                    case 47: {
                        Game.log("SA52", 2);
                        // Opcode 47 replaces the quest. It reads id, step, name, description and a
                        // signed count of step texts.
                        Game.timer = 150;
                        short questId = packet.stream().readShort();
                        byte step = packet.stream().readByte();
                        String name = packet.stream().readUTF();
                        String description = packet.stream().readUTF();
                        String[] steps = new String[packet.stream().readByte()];
                        short[] counts = new short[steps.length];
                        short extra = -1;
                        // An empty step text leaves a null entry, and every count starts at -1
                        // before the optional reads.
                        for (int x = 0; x < steps.length; x++) {
                            String text = packet.stream().readUTF();
                            counts[x] = -1;
                            if (text.equals("")) {
                                continue;
                            }
                            steps[x] = text;
                        }
                        // The trailing values are optional. If the stream ends partway, extra or the
                        // remaining entries of counts stay -1.
                        try {
                            extra = packet.stream().readShort();
                            for (int x = 0; x < steps.length; x++) {
                                counts[x] = packet.stream().readShort();
                            }
                        } catch (Exception e) {
                        }
                        Player.myChar().quest = new QuestState(questId, step, name, description, steps, counts, extra);
                        Player.myChar().showEffect(21);
                        // The new quest is stored and the effect is shown even when nothing is
                        // selected. Only the refresh depends on a selection.
                        if (Player.myChar().selected == null) {
                            break;
                        }
                        MapTable.refreshAll();
                        break;
                    }

                    case 46: {
                        Game.log("SA49", 2);
                        // Opcode 46 marks the partner ready at 2, and the chat panel opens once
                        // both sides reach 2.
                        GameState.screen().partnerReady = 2;
                        if (GameState.screen().myReady < 2 || GameState.screen().partnerReady < 2) {
                            break;
                        }
                        ChatPanel.open();
                        break;
                    }

                    case 23: {
                        Game.log("SXX7", 2);
                        // Opcode 23 prompts a party invite with the inviter's name as the payload
                        // of action 8889.
                        String name = packet.stream().readUTF();
                        Game.showPrompt(new StringBuffer(String.valueOf(name)).append(" ").append(Protocol.partyInviteText).toString(), 8889, name, 8882, null);
                        break;
                    }

                    case 54: {
                        Game.log("SA44", 2);
                        // Opcodes 54 and 55 pass their fields to Game.session().send in stream
                        // order. Opcode 55 has a short as its third argument.
                        Game.session().send(packet.stream().readUTF(), packet.stream().readUTF(), packet.stream().readUTF(), packet.stream().readUTF());
                        break;
                    }

                    case 55: {
                        Game.log("SA444", 2);
                        Game.session().send(packet.stream().readUTF(), packet.stream().readUTF(), packet.stream().readShort(), packet.stream().readUTF(), packet.stream().readUTF());
                        break;
                    }

                    case 52: {
                        Game.log("SA5", 2);
                        // Opcode 52 unfreezes and unpauses the player, sets its position and then
                        // confirms with sendArrived.
                        Player.frozen = false;
                        Player.paused = false;
                        Player.myChar().x = packet.stream().readShort();
                        Player.myChar().y = packet.stream().readShort();
                        Connection.getInstance().sendArrived();
                        break;
                    }

                    case 57: {
                        Game.log("SA44444", 2);
                        GameState.screen().rebuildMenu();
                        break;
                    }

                    case 79: {
                        Game.log("SA4888888", 2);
                        // Opcode 79 prompts a clan invite. The same id is boxed as the payload for
                        // both actions 8887 and 8888.
                        int inviteId = packet.stream().readInt();
                        String name = packet.stream().readUTF();
                        Game.showPrompt(new StringBuffer(String.valueOf(name)).append(" ").append(Protocol.clanInviteText).toString(), 8887, new Integer(inviteId), 8888, new Integer(inviteId));
                        break;
                    }

                    case 48: {
                        Game.log("SA53", 2);
                        // Opcode 48 advances the quest step and resets its progress. From step 2
                        // on, the selected npc's dialog is dropped.
                        Game.timer = 100;
                        Player.myChar().quest.step++;
                        Player.myChar().quest.progress = 0;
                        if (Player.myChar().selected != null && Player.myChar().selected.dialog != null && Player.myChar().quest.step >= 2) {
                            Player.myChar().selected.dialog = null;
                        }
                        // The last step shows effect 61 and earlier steps 21. For example,
                        // with 4 steps, reaching step 3 gives 61.
                        if (Player.myChar().quest.step >= Player.myChar().quest.steps.length - 1) {
                            Player.myChar().showEffect(61);
                        } else {
                            Player.myChar().showEffect(21);
                        }
                        MapTable.refreshAll();
                        break;
                    }

                    case 49: {
                        Game.log("SA54", 2);
                        // Opcode 49 counts a kill and calls sync.
                        Player.myChar().kills++;
                        Player.myChar().sync();
                        break;
                    }

                    case 100: {
                        // Opcode 100 rebuilds the friend list. Each entry's reads are in their own
                        // try, so a truncated entry is skipped and the loop still runs through the
                        // count.
                        GameState.friends.removeAllElements();
                        byte friendCount = packet.stream().readByte();
                        for (int x = 0; x < friendCount; x++) {
                            try {
                                Friend friend = new Friend();
                                friend.kind = packet.stream().readByte();
                                friend.name = packet.stream().readUTF();
                                friend.note = packet.stream().readUTF();
                                GameState.friends.addElement(friend);
                            } catch (Exception e) {
                            }
                        }
                        GameState.screen().refreshFriends();
                        break;
                    }

                    case 14: {
                        Game.log("SA74", 2);
                        // Opcode 14 sets gold and lowers a bag slot by an optional count that
                        // defaults to 1, along with the matching potion tally. The slot is emptied
                        // at 0 or below.
                        ItemSlot slot = Player.myChar().bag[packet.stream().readByte()];
                        Player.myChar().gold = packet.stream().readInt();
                        short count;
                        try {
                            count = packet.stream().readShort();
                        } catch (Exception e) {
                            count = 1;
                        }
                        slot.count -= count;
                        if (slot.template.category == 16) {
                            GameState.hpPotionCount -= count;
                        }
                        if (slot.template.category == 17) {
                            GameState.mpPotionCount -= count;
                        }
                        if (slot.count <= 0) {
                            Player.myChar().bag[slot.index] = null;
                        }
                        GameState.screen().dragItem = GameState.screen().dragSource = null;
                        GameState.screen().refreshBag();
                        Game.refresh();
                        break;
                    }

                    case -13: {
                        Game.log("SA62", 2);
                        // Opcode -13 moves a drop to another player. The player then faces -1 when
                        // the drop's x is smaller, 1 when it is larger, and keeps the old facing
                        // when they are equal. For example, a drop at 90 and a player at 100 give
                        // -1.
                        short uid = packet.stream().readShort();
                        for (int i = 0; i < GameState.drops.size(); i++) {
                            ItemDrop drop = (ItemDrop) GameState.drops.elementAt(i);
                            if (drop.uid != uid) {
                                continue;
                            }
                            Player other = GameState.findPlayer(packet.stream().readInt());
                            if (other == null) {
                                break done;
                            }
                            drop.moveTo(other.x, other.y - 10);
                            if (drop.x < other.x) {
                                other.facing = -1;
                                break;
                            }
                            if (drop.x <= other.x) {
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
                        // Opcode 88 restores a player, own or known, to full hp and mp before
                        // reading the new position and refreshing.
                        int tid = packet.stream().readInt();
                        Player other;
                        if (tid == Player.myChar().id) {
                            other = Player.myChar();
                        } else {
                            other = GameState.findPlayer(tid);
                            if (other == null) {
                                break done;
                            }
                        }
                        // hp and mp go back to their max values before the new position is
                        // applied.
                        other.hp = other.maxHp;
                        other.mp = other.maxMp;
                        other.x = packet.stream().readShort();
                        other.y = packet.stream().readShort();
                        other.refresh();
                        break;
                    }

                    case -22: {
                        // Opcode -22 adds a private line under the sender's name. Unless debug
                        // mode is on with that conversation selected, the conversation is removed
                        // again, except when ignoreAll is set.
                        String name = packet.stream().readUTF();
                        String text = packet.stream().readUTF();
                        ChatPanel.chat().addLine(name, name, text);
                        if (!GameState.debugMode || !ChatPanel.chat().selected().name.equals(name)) {
                            if (ChatPanel.ignoreAll) {
                                break;
                            }
                            ChatPanel.chat().remove(name);
                            break;
                        }
                        break;
                    }

                    case -1: {
                        Game.log("SA83", 2);
                        // Opcode -1 damages a unit. It reads hp as an int, damage as an unsigned
                        // short and a critical flag. hitY and maxHp are optional.
                        CharTable unit = null;
                        try {
                            unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception e) {
                        }
                        Game.log("SA83v1", 2);
                        if (unit != null) {
                            unit.hp = packet.stream().readInt();
                            int damage = packet.stream().readUnsignedShort();
                            boolean critical = packet.stream().readBoolean();
                            try {
                                unit.hitY = packet.stream().readByte();
                                unit.maxHp = packet.stream().readInt();
                            } catch (Exception e) {
                            }
                            Game.log("SA83v2", 2);
                            if (critical) {
                                GameState.floatText(new StringBuffer("-").append(damage).toString(), unit.x, unit.y - unit.height, 0, -2, 3);
                            } else {
                                GameState.floatText(new StringBuffer("-").append(damage).toString(), unit.x, unit.y - unit.height, 0, -2, 5);
                            }
                        }
                        Game.log("SA83v3", 2);
                        break;
                    }

                    case 51: {
                        Game.log("SA84", 2);
                        // Opcode 51 sets a unit's hp and shows an empty floating text in style 4.
                        CharTable unit = null;
                        try {
                            unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception e) {
                        }
                        if (unit == null) {
                            break;
                        }
                        unit.hp = packet.stream().readInt();
                        GameState.floatText("", unit.x, unit.y - unit.height, 0, -2, 4);
                        break;
                    }

                    case -2: {
                        Game.log("SA87", 2);
                        // Opcode -2 pushes between a unit and a player. An unknown player leaves
                        // through done. Current mp is optional.
                        CharTable unit = null;
                        try {
                            unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception e) {
                        }
                        Game.log("SA87x1", 2);
                        if (unit == null) {
                            break;
                        }
                        Game.log("SA87x2", 2);
                        Player other = GameState.findPlayer(packet.stream().readInt());
                        if (other == null) {
                            break done;
                        }
                        Game.log("SA87x3", 2);
                        short push = packet.stream().readShort();
                        // targetX is the other player's hp minus the signed push, read before
                        // mp is updated. For example, hp 100 and push 30 give 70.
                        unit.targetX = other.hp - push;
                        other.moveX = push;
                        Game.log("SA87x4", 2);
                        try {
                            other.mp = packet.stream().readUnsignedShort();
                        } catch (Exception e) {
                        }
                        Game.log("SA87x5", 2);
                        // A ridden unit shifts the player by targetX. Otherwise the unit follows
                        // the player.
                        if (unit.ridden) {
                            other.shiftPos(unit.targetX, 0);
                        } else {
                            unit.follow(other);
                        }
                        Game.log("SA87x6", 2);
                        break;
                    }

                    case 71: {
                        // The int amount is widened to long and subtracted from expDown, while
                        // the text shows it with "+".
                        long amount = packet.stream().readInt();
                        Player.myChar().expDown -= amount;
                        GameState.floatText(new StringBuffer("+").append(amount).toString(), Player.myChar().x, Player.myChar().y - Player.myChar().height, 0, -2, 2);
                        break;
                    }

                    case 72: {
                        Game.log("SA88", 2);
                        Player.myChar().pose = packet.stream().readByte();
                        Player.myChar().setPos(packet.stream().readShort(), packet.stream().readShort());
                        // Exp is reset to the value expForLevel gives for one level below the
                        // current one, and the pending delta comes from the packet.
                        Player.myChar().exp = GameState.expForLevel(Player.myChar().level - 1);
                        Player.myChar().expDown = packet.stream().readLong();
                        GameState.setExp(Player.myChar().exp, true);
                        break;
                    }

                    case 99: {
                        Game.log("SA48", 2);
                        // Opcode 99 prompts a friend request from a known player, with the Player
                        // as the payload of action 88840.
                        Player other = GameState.findPlayer(packet.stream().readInt());
                        if (other == null) {
                            break;
                        }
                        Game.showPrompt(new StringBuffer(String.valueOf(other.name)).append(" ").append(Protocol.friendRequestText).toString(), 88840, other, 8882, null);
                        break;
                    }

                    case -3: {
                        Game.log("SA86", 2);
                        // Opcode -3 moves a unit toward a target. ty is optional and defaults to
                        // 0, and a ridden unit shifts the player's own character instead.
                        CharTable unit = null;
                        try {
                            unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        } catch (Exception e) {
                        }
                        if (unit == null) {
                            break;
                        }
                        short tx = packet.stream().readShort();
                        short ty;
                        try {
                            ty = packet.stream().readShort();
                        } catch (Exception e) {
                            ty = 0;
                        }
                        if (unit.ridden) {
                            Player.myChar().shiftPos(tx, ty);
                            break;
                        }
                        unit.targetX = tx;
                        unit.targetY = ty;
                        unit.follow(Player.myChar());
                        break;
                    }

                    case 86: {
                        Game.log("SXX5", 2);
                        // Opcodes 86, 85, 89, 90 and 91 each set one boolean on the unit at an
                        // unsigned index. Unfreezing also spawns effect 77 just above the unit.
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.blocked = packet.stream().readBoolean();
                        break;
                    }

                    case 85: {
                        Game.log("SXX4", 2);
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.hostile = packet.stream().readBoolean();
                        break;
                    }

                    case 87: {
                        Game.log("SXX8", 2);
                        // Opcode 87 finds the owner, own or known, and then always reads the unit
                        // index.
                        int tid = packet.stream().readInt();
                        Player owner;
                        if (tid == Player.myChar().id) {
                            owner = Player.myChar();
                        } else {
                            owner = GameState.findPlayer(tid);
                        }
                        if (owner == null) {
                            break done;
                        }
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        // The target is set only for owners that have a pet, but the unit byte
                        // is always read.
                        if (owner.pet != null) {
                            owner.pet.setTarget(unit);
                        }
                        break;
                    }

                    case 92: {
                        // Opcode 92 registers a reply item under the name, carrying the short as
                        // its payload, with 0 as the last argument.
                        String name = packet.stream().readUTF();
                        Short payload = new Short(packet.stream().readShort());
                        Game.registry.put(name, new MenuItem(Protocol.replyLabel, Game.instance, 88818, payload), 0);
                        break;
                    }

                    case 89: {
                        Game.log("SXX5", 2);
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.lit = packet.stream().readBoolean();
                        break;
                    }

                    case 90: {
                        Game.log("SXX5", 2);
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.frozen = packet.stream().readBoolean();
                        if (!unit.frozen) {
                            Effects.spawn(77, unit.x, unit.y - 9, 1);
                        }
                        break;
                    }

                    case 91: {
                        Game.log("SXX5", 2);
                        CharTable unit = (CharTable) GameState.chars.elementAt(packet.stream().readUnsignedByte());
                        unit.rooted = packet.stream().readBoolean();
                        break;
                    }

                    case 93: {
                        // Opcode 93 loads a player's profile into GameState.viewed in a long fixed
                        // field order.
                        int tid = packet.stream().readInt();
                        // Viewing ourselves reuses the live Player. Any other id gets a fresh
                        // object on layer 1 and opens the trade screen before the fields are read.
                        if (Player.myChar().id == tid) {
                            GameState.viewed = Player.myChar();
                        } else {
                            GameState.viewed = new Player();
                            GameState.viewed.id = tid;
                            GameState.viewed.layer = 1;
                            GameState.screen().openView();
                        }
                        GameState.viewed.name = packet.stream().readUTF();
                        GameState.viewed.classId = packet.stream().readShort();
                        GameState.viewed.gender = packet.stream().readByte();
                        GameState.viewed.charClass = GameState.skillGroups[packet.stream().readByte()];
                        GameState.viewed.pose = packet.stream().readByte();
                        GameState.viewed.hp = packet.stream().readUnsignedShort();
                        GameState.viewed.maxHp = packet.stream().readUnsignedShort();
                        GameState.viewed.mp = packet.stream().readUnsignedShort();
                        GameState.viewed.maxMp = packet.stream().readUnsignedShort();
                        GameState.viewed.strength = packet.stream().readByte();
                        GameState.viewed.attrA = packet.stream().readShort();
                        GameState.viewed.attrB = packet.stream().readShort();
                        GameState.viewed.attrC = packet.stream().readShort();
                        GameState.viewed.statA = packet.stream().readUnsignedShort();
                        GameState.viewed.statB = packet.stream().readUnsignedShort();
                        GameState.viewed.attrE = packet.stream().readShort();
                        GameState.viewed.attrD = packet.stream().readShort();
                        GameState.viewed.attrF = packet.stream().readShort();
                        GameState.viewed.attrG = packet.stream().readShort();
                        GameState.viewed.attrH = packet.stream().readShort();
                        GameState.viewed.attrI = packet.stream().readShort();
                        GameState.viewed.level = packet.stream().readByte();
                        GameState.viewed.statG = packet.stream().readShort();
                        GameState.viewed.clanName = packet.stream().readUTF();
                        // The rank byte is present only when the clan name is non-empty.
                        if (!GameState.viewed.clanName.equals("")) {
                            GameState.viewed.clanRole = packet.stream().readByte();
                        }
                        GameState.viewed.statG = packet.stream().readShort();
                        GameState.viewed.statH = packet.stream().readShort();
                        GameState.viewed.statJ = packet.stream().readShort();
                        GameState.viewed.statL = packet.stream().readShort();
                        GameState.viewed.statN = packet.stream().readShort();
                        GameState.viewed.statP = packet.stream().readShort();
                        GameState.viewed.statI = packet.stream().readShort();
                        GameState.viewed.statK = packet.stream().readShort();
                        GameState.viewed.statM = packet.stream().readShort();
                        GameState.viewed.statO = packet.stream().readShort();
                        GameState.viewed.statQ = packet.stream().readShort();
                        GameState.viewed.statR = packet.stream().readByte();
                        GameState.viewed.statS = packet.stream().readByte();
                        GameState.viewed.statV = packet.stream().readByte();
                        GameState.viewed.statT = packet.stream().readByte();
                        GameState.viewed.statU = packet.stream().readByte();
                        // Equipment is read as in the full character load: sixteen entries placed
                        // by template category, with a swallowed failure ending the loop.
                        GameState.viewed.equips = new ItemSlot[16];
                        try {
                            GameState.viewed.resetEquips();
                            for (int x = 0; x < GameState.viewed.equips.length; x++) {
                                ItemType type = ItemCatalog.typeOf(packet.stream().readShort());
                                byte part = type.category;
                                GameState.viewed.equips[part] = new ItemSlot();
                                GameState.viewed.equips[part].index = part;
                                GameState.viewed.equips[part].location = 5;
                                GameState.viewed.equips[part].template = type;
                                GameState.viewed.equips[part].bound = true;
                                GameState.viewed.equips[part].grade = packet.stream().readByte();
                                GameState.viewed.equips[part].sysLevel = packet.stream().readByte();
                                // Categories 1, 2 and 6 also copy the item's part id into
                                // weaponId, bodyId and legId. All other categories only fill their
                                // slot.
                                if (part == 1) {
                                    GameState.viewed.weaponId = GameState.viewed.equips[part].template.partId;
                                    continue;
                                }
                                if (part == 2) {
                                    GameState.viewed.bodyId = GameState.viewed.equips[part].template.partId;
                                    continue;
                                }
                                if (part != 6) {
                                    continue;
                                }
                                GameState.viewed.legId = GameState.viewed.equips[part].template.partId;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }

                    case 94: {
                        Game.log("SA577", 2);
                        // Opcode 94 is handed to readItemInfo, which reads into GameState.viewed,
                        // so opcode 93 must have set it.
                        readItemInfo(packet);
                        break;
                    }

                    case 96: {
                        Game.log("SA77a", 22);
                        // Opcode 96 appends a task built from seven fields in stream order and
                        // plays effect 21.
                        Player.myChar().tasks.addElement(new Task(packet.stream().readByte(), packet.stream().readShort(), packet.stream().readShort(), packet.stream().readUTF(), packet.stream().readUTF(), packet.stream().readByte(), packet.stream().readByte()));
                        Player.myChar().showEffect(21);
                        break;
                    }

                    case 97: {
                        // Opcode 97 updates the progress of the first task with that id. An
                        // unknown id leaves the short unread.
                        byte taskId = packet.stream().readByte();
                        for (int i = 0; i < Player.myChar().tasks.size(); i++) {
                            Task task = (Task) Player.myChar().tasks.elementAt(i);
                            if (task.id != taskId) {
                                continue;
                            }
                            task.progress = packet.stream().readShort();
                            // Effect 61 is shown only when progress exactly equals the goal.
                            if (task.progress != task.goal) {
                                break;
                            }
                            Player.myChar().showEffect(61);
                            break;
                        }
                        break;
                    }

                    case 98: {
                        // Opcode 98 removes the first task with that id.
                        byte taskId = packet.stream().readByte();
                        for (int i = 0; i < Player.myChar().tasks.size(); i++) {
                            Task task = (Task) Player.myChar().tasks.elementAt(i);
                            if (task.id != taskId) {
                                continue;
                            }
                            Player.myChar().tasks.removeElementAt(i);
                            break;
                        }
                        // Effect 21 is shown even when no task matched the id.
                        Player.myChar().showEffect(21);
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Reached only when the switch ends normally. Cases that leave through done skip
                // it.
                Game.log("SA92", 2);
            }
        } catch (Exception e) {
            // Any exception from a case is logged and printed. The finally block still releases
            // the packet.
            Game.logError();
            e.printStackTrace();
        } finally {
            if (packet != null) {
                packet.release();
            }
        }
    }
}
