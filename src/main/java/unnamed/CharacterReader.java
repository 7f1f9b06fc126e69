package unnamed;
import java.util.Vector;

public final class CharacterReader implements ConnectionListener
{

    private static CharacterReader instance;
    private PacketReader packet;
    
    static
    {
        Static.regClass(14); cinitclone();
    }
    
    public static CharacterReader getInstance()
    {
        if (instance == null)
		instance = new CharacterReader();
	return instance;
    }
    
    public final void onConnected()
    {
	System.out.println("Connect ok");
    }


    public final void connect()
    {
        Network.open(Protocol.serverHost, 8884, null);
    }
    
    public final void disconnect()
    {
        Network.connection.close();
    }
    
    private static void readItemInfo(PacketReader paramc)
    {
        try
        {
            // Entries are read until the input runs out, so they must be the last field in this
            // packet. Each new packet replaces the slot's list rather than appending to it.
            int sc2 = paramc.getInput().readUnsignedByte();
            ItemSlot qv1;
            qv1 = ItemTable.owner.items[sc2];
            qv1.id = paramc.getInput().readLong();
            qv1.count = paramc.getInput().readInt();
            qv1.grade = paramc.getInput().readByte();
            qv1.entries = new Vector<>();
            try
            {
                // entries follow until the packet runs out
                do
                {
                    // The loop has no count and ends only when a read throws. The swallowed
                    // exception is the normal way out, and entries already added are kept.
                    qv1.entries.addElement(new ItemEntry(paramc.getInput().readByte(), paramc.getInput().readShort()));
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

    private void readItemUpdate(PacketReader paramc)
    {
        try
        {
            byte c2 = paramc.getInput().readByte();
            // Read unsigned, so the slot index is 0 to 255 and is never negative.
            int i1 = (int)paramc.getInput().readUnsignedByte();
            ItemSlot qv = null;
            // The first byte picks which container the slot index refers to.
            switch(c2)
            {
            case 3:
                qv = GameState.getInstance().equippedItems[i1];
                // An empty equipped slot falls back to the other lists. The order is: selected,
                // picked, pending, offered, received, then mail.
                if(qv==null)
                {
                    // not equipped: look the slot up in the other item lists
                    if(ItemTable.selectedItem!=null&&ItemTable.selectedItem.slot==i1) qv = ItemTable.selectedItem;
                    // This runs after the selected-item check, so if both match the slot, the
                    // picked item wins.
                    if(ItemTable.pickedItem!=null&&ItemTable.pickedItem.slot==i1) qv = ItemTable.pickedItem;
                    // Each later list is searched only if nothing has matched yet. Within a list,
                    // the first entry with this slot is used.
                    if(qv==null&&ItemTable.pendingItems!=null){
                        for(int j=0;j<ItemTable.pendingItems.length;j++){
                            if(ItemTable.pendingItems[j]!=null)
                            if(ItemTable.pendingItems[j].slot==i1)
                            {
                                qv = ItemTable.pendingItems[j];
                                break;
                            }
                        }
                    }
                    if(qv==null&&ItemTable.offeredItems!=null){
                        for(int j=0;j<ItemTable.offeredItems.length;j++){
                            if(ItemTable.offeredItems[j]!=null)
                            if(ItemTable.offeredItems[j].slot==i1)
                            {
                                qv = ItemTable.offeredItems[j];
                                break;
                            }
                        }
                    }
                    if(qv==null&&ItemTable.receivedItems!=null){
                        for(int j=0;j<ItemTable.receivedItems.length;j++){
                            if(ItemTable.receivedItems[j]!=null)
                                if(ItemTable.receivedItems[j].slot==i1)
                                {
                                    qv = ItemTable.receivedItems[j];
                                    break;
                            }
                        }
                    }
                    if(qv==null&&ItemTable.mailItems!=null){
                        for(int j=0;j<ItemTable.mailItems.length;j++){
                            if(ItemTable.mailItems[j]!=null)
                                if(ItemTable.mailItems[j].slot==i1)
                                {
                                    qv = ItemTable.mailItems[j];
                                    break;
                            }
                        }
                    }
                }
                break;

            case 16:
                qv = ItemTable.type16Items[i1];
                break;

            case 2:
                qv = ItemTable.type2Items[i1];
                break;

            case 6: // '\006'
                qv = ItemTable.type6Items[i1];
                break;

            case 7: // '\007'
                qv = ItemTable.type7Items[i1];
                break;

            case 32: // ' '
                qv = ItemTable.type32Items[i1];
                break;

            case 20: // '\024'
                qv = ItemTable.type20Items[i1];
                break;

            case 21: // '\025'
                qv = ItemTable.type21Items[i1];
                break;

            case 29: // '\035'
                qv = ItemTable.type29Items[i1];
                break;

            case 28: // '\034'
                qv = ItemTable.type28Items[i1];
                break;

            case 8: // '\b'
                qv = ItemTable.type8Items[i1];
                break;

            case 9: // '\t'
                qv = ItemTable.type9Items[i1];
                break;

            case 22: // '\026'
                qv = ItemTable.type22Items[i1];
                break;

            case 14: // '\016'
                qv = ItemTable.type14Items[i1];
                break;

            case 15: // '\017'
                qv = ItemTable.type15Items[i1];
                break;

            case 23: // '\027'
                qv = ItemTable.type23Items[i1];
                break;

            case 24: // '\030'
                qv = ItemTable.type24Items[i1];
                break;

            case 25: // '\031'
                qv = ItemTable.type25Items[i1];
                break;

            case 26: // '\032'
                qv = ItemTable.type26Items[i1];
                break;

            case 27: // '\033'
                qv = ItemTable.type27Items[i1];
                break;

            case 17: // '\021'
                qv = ItemTable.type17Items[i1];
                break;

            case 18: // '\022'
                qv = ItemTable.type18Items[i1];
                break;

            case 19: // '\023'
                qv = ItemTable.type19Items[i1];
                break;

            case 30: // '\036'
                qv = ItemTable.type30Items[i1];
                break;

            case 4: // '\004'
                qv = GameState.getInstance().storageItems[i1];
                break;

            case 5: // '\005'
                qv = GameState.getInstance().bagItems[i1];
                break;

            default:
                break;
            }
            // The fields after the id depend on the item's kind, so this read order must match the
            // sender exactly.
            qv.id = paramc.getInput().readLong();
            // Stackable items carry only a count. Weapons, armor, shields, rings and amulets carry
            // three stat ints instead. Other kinds carry neither.
            if(qv.isStackable())
                qv.count = paramc.getInput().readInt();
            else
            if(qv.isWeapon() || qv.isArmor() || qv.isShield() || qv.isRing() || qv.isAmulet())
            {
                qv.statMin = paramc.getInput().readInt();
                qv.statMax = paramc.getInput().readInt();
                qv.statBonus = paramc.getInput().readInt();
            }
            // This check is separate from the one above, so an item can carry a count or stats and
            // also have a grade with entries.
            if(qv.hasEntries())
            {
                qv.grade = paramc.getInput().readByte();
                qv.entries = new Vector<>();
                try
                {
                    // entries follow until the packet runs out
                    do
                        qv.entries.addElement(new ItemEntry(paramc.getInput().readByte(), paramc.getInput().readShort()));
                    while(true);
                }
                catch(Exception e){}
            }else if(qv.template.id==233)
            {
                // Templates 233, 234 and 235 carry a byte block that is decoded into the item's
                // image instead of entries.
                byte buffercc[] = PacketDecoder.readBytes(paramc);
                qv.image = decodeImage(buffercc);
            }else if(qv.template.id==234)
            {
                byte buffercc[] = PacketDecoder.readBytes(paramc);
                qv.image = decodeImage(buffercc);
            }else if(qv.template.id==235)
            {
                byte buffercc[] = PacketDecoder.readBytes(paramc);
                qv.image = decodeImage(buffercc);
            }
            // Only bag updates trigger a bag refresh. It runs after all fields are read, so the
            // refresh sees the new values.
            if(c2 == 5)
                GameState.getInstance().refreshBag();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            System.out.println("Controller.requestItemInfo()");
        }
    }

}
