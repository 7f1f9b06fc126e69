package unnamed;

public final class CharacterReader implements PacketListener {
    private static CharacterReader instance;

    /**
     * Reads fields in the fixed order they arrive; any exception returns false, leaving fields
     * already assigned in place.
     */
    private static final boolean readCharacter(final Player player, final Message message) {
        try {
            player.subtitle = message.input().readUTF();
            if (!player.subtitle.equals("")) {
                // The type byte is only present after a non-empty subtitle, so reading it
                // unconditionally would shift every later field.
                player.subtitleType = message.input().readByte();
            }
            player.wearingSpecial = message.input().readBoolean();
            player.characterClass = message.input().readByte();
            // The received byte indexes styles directly; an out-of-range value throws and the
            // method returns false.
            player.style = GameState.styles[message.input().readByte()];
            player.rank = message.input().readByte();
            player.points = message.input().readShort();
            player.name = message.input().readUTF();
            player.hp = message.input().readUnsignedShort();
            player.maxHp = message.input().readUnsignedShort();
            player.stance = message.input().readByte();
            player.headPart = message.input().readShort();
            player.bodyPart = message.input().readShort();
            player.legPart = message.input().readShort();
            final byte byte1 = message.input().readByte();
            // -1 means the part is not sent and the default one is used
            if (player.headPart == -1) {
                player.setDefaultHead();
            }
            if (player.bodyPart == -1) {
                player.setDefaultBody();
            }
            if (player.legPart == -1) {
                player.setDefaultLegs();
            }
            if (byte1 == -1) {
                player.topTable = null;
            }
            else {
                // Uses the position from before the new coordinates below are read, so moving this
                // block after them changes where the table appears.
                final short n = (short)player.posX;
                final short n2 = (short)(player.posY - 40);
                player.topTable = new CharTable((byte)(-1), false, false, false, false, false, byte1, 1, 0, (byte)0, 0, n, n2, (byte)4, (byte)0);
                player.topTable.state = 5;
            }
            player.posX = message.input().readShort();
            player.posY = message.input().readShort();
            player.targetX = message.input().readShort();
            player.targetY = message.input().readShort();
            // A count of zero or below reads no items. Java evaluates the constructor arguments
            // left to right, which matches the wire order.
            for (byte byte2 = message.input().readByte(), b2 = 0; b2 < byte2; ++b2) {
                final SpriteTable spriteTable = new SpriteTable(message.input().readByte(), message.input().readInt(), message.input().readInt(), message.input().readShort());
                player.items.addElement(spriteTable);
                // Item types 11 and 12 set wearingSpecial even when the flag read above was false.
                if (spriteTable.template.type == 12 || spriteTable.template.type == 11) {
                    player.wearingSpecial = true;
                }
            }
            // Must follow the item loop, which can still set wearingSpecial.
            if (!player.wearingSpecial) {
                Effects.play(60, player, 1);
            }
            if (player.hp == 0) {
                player.state = 14;
                GameState.getInstance().refresh();
            }
            if (player.id == -Player.local().id) {
                for (int i = 0; i < GameState.mapTables.size(); ++i) {
                    final MapTable mapTable = (MapTable) GameState.mapTables.elementAt(i);
                    // Only the first table whose owner name matches is closed.
                    if (mapTable.owner.name.equals(player.name)) {
                        mapTable.close();
                        break;
                    }
                }
            }
            final Player player4 = player;
            for (int j = 0; j < GameState.clanMembers.size(); ++j) {
                final ClanMember clanMember = (ClanMember) GameState.clanMembers.elementAt(j);
                if (clanMember.playerId == player4.id) {
                    clanMember.player = player4;
                    break;
                }
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static void cinitclone() {}

    public static void clears() {
        instance = null;
    }
}
