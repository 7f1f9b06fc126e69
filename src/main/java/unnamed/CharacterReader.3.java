package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class CharacterReader implements PacketListener {

 private void receiveRequest(Packet p) {
  Network.log("SA6", 2);
  try {
   switch (p.reader().readByte()) {
    case -126:
	   {
        Network.log("SA7", 2);
        byte s = p.reader().readByte();
        GameFlags.needsRefresh = false;
        ItemDatabase.shared().reset();
        for (byte i = 0; i < s; i++) {
         ItemDatabase.shared().kind[i] = p.reader().readByte();
         ItemDatabase.shared().names[i] = p.reader().readUTF();
         ItemDatabase.shared().descriptions[i] = p.reader().readUTF();
         ItemDatabase.shared().rank[i] = p.reader().readByte();
         ItemDatabase.shared().value[i] = p.reader().readShort();
         ItemDatabase.shared().durability[i] = p.reader().readShort();
         ItemDatabase.shared().capacity[i] = p.reader().readShort();
         ItemDatabase.shared().cooldown[i] = p.reader().readShort();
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
        ItemDatabase.shared().finish();
        Network.hideLoading();
        break;
	   }
    case -123:
	   {
        Network.log("SA8", 2);
        GameState.serverDataVersion = p.reader().readByte();
        GameState.serverMapVersion = p.reader().readByte();
        GameState.serverSkillVersion = p.reader().readByte();
        GameState.serverItemVersion = p.reader().readByte();
        System.out.println("****** DATA VERSION: Server " + GameState.serverDataVersion + " Client " + GameState.clientDataVersion);
        System.out.println("****** MAP VERSION: Server " + GameState.serverMapVersion + " Client " + GameState.clientMapVersion);
        System.out.println("****** SKILL VERSION: Server " + GameState.serverSkillVersion + " Client " + GameState.clientSkillVersion);
        System.out.println("****** ITEM VERSION: Server " + GameState.serverItemVersion + " Client " + GameState.clientItemVersion);
        if (GameState.serverDataVersion != GameState.clientDataVersion) {
         Connection.getInstance().requestDataUpdate();
        } else {
         try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(PacketDecoder.load("data")));
          CharacterReader.loadResources(dis);
         } catch (Exception ex) { GameState.clientDataVersion = -1; Connection.getInstance().requestDataUpdate(); }
        }
        if (GameState.serverMapVersion != GameState.clientMapVersion) {
         Connection.getInstance().requestMapUpdate();
        } else {
         try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(PacketDecoder.load("map")));
          CharacterReader.loadStrings(dis);
         } catch (Exception ex) { GameState.clientMapVersion = -1; Connection.getInstance().requestMapUpdate(); }
        }
        if (GameState.serverSkillVersion != GameState.clientSkillVersion) {
         Connection.getInstance().requestSkillUpdate();
        } else {
         try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(PacketDecoder.load("skill")));
          CharacterReader.loadSkills(dis);
         } catch (Exception ex) { GameState.clientSkillVersion = -1; Connection.getInstance().requestSkillUpdate(); }
        }
        if (GameState.serverItemVersion != GameState.clientItemVersion) {
         Connection.getInstance().requestItemUpdate();
        } else {
         try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(PacketDecoder.load("item")));
          CharacterReader.loadTypes(dis);
         } catch (Exception ex) { GameState.clientItemVersion = -1; Connection.getInstance().requestItemUpdate(); }
        }
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.getInstance();
         GameState.initData();
         GameState.getInstance();
         GameState.initMaps();
         GameState.getInstance();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -122:
	   {
        System.out.println("GET UPDATE_DATA " + p.reader().available() + " bytes");
        p.reader().mark(100000);
        CharacterReader.loadResources(p.reader());
        p.reader().reset();
        byte[] data = new byte[p.reader().available()];
        p.reader().readFully(data);
        PacketDecoder.store("data", data);
        PacketDecoder.store("dataVersion", new byte[] {GameState.clientDataVersion});
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.getInstance();
         GameState.initData();
         GameState.getInstance();
         GameState.initMaps();
         GameState.getInstance();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -121:
	   {
        System.out.println("GET UPDATE_MAP " + p.reader().available() + " bytes");
        p.reader().mark(100000);
        CharacterReader.loadStrings(p.reader());
        p.reader().reset();
        byte[] data = new byte[p.reader().available()];
        p.reader().readFully(data);
        PacketDecoder.store("map", data);
        PacketDecoder.store("mapVersion", new byte[] {GameState.clientMapVersion});
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.getInstance();
         GameState.initData();
         GameState.getInstance();
         GameState.initMaps();
         GameState.getInstance();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -120:
	   {
        System.out.println("GET UPDATE_SKILL " + p.reader().available() + " bytes");
        p.reader().mark(100000);
        CharacterReader.loadSkills(p.reader());
        p.reader().reset();
        byte[] data = new byte[p.reader().available()];
        p.reader().readFully(data);
        PacketDecoder.store("skill", data);
        PacketDecoder.store("skillVersion", new byte[] {GameState.clientSkillVersion});
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.getInstance();
         GameState.initData();
         GameState.getInstance();
         GameState.initMaps();
         GameState.getInstance();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -119:
	   {
        System.out.println("GET UPDATE_ITEM " + p.reader().available() + " bytes");
        p.reader().mark(100000);
        CharacterReader.loadTypes(p.reader());
        p.reader().reset();
        byte[] data = new byte[p.reader().available()];
        p.reader().readFully(data);
        PacketDecoder.store("item", data);
        PacketDecoder.store("itemVersion", new byte[] {GameState.clientItemVersion});
        if (GameState.serverDataVersion == GameState.clientDataVersion && GameState.serverMapVersion == GameState.clientMapVersion && GameState.serverSkillVersion == GameState.clientSkillVersion && GameState.serverItemVersion == GameState.clientItemVersion) {
         GameState.getInstance();
         GameState.initData();
         GameState.getInstance();
         GameState.initMaps();
         GameState.getInstance();
         GameState.initSkills();
         Connection.getInstance().resourcesReady();
        }
        break;
	   }
    case -117:
	   {
        Player.mine().titleId = p.reader().readByte();
        ChatOutput.addMessage(Protocol.textTitle + " " + Player.mine().titleId, 15, ChatColor.highlight);
        Player.mine().redraw(21);
        break;
	   }
    case -116:
	   {
        Player.mine().clanId = p.reader().readInt();
        Player.playerInfo.hp = p.reader().readInt();
        break;
	   }
    case -115:
	   {
        ImageCache.images.put(p.reader().readInt() + "", CharacterReader.decodeImage(PacketDecoder.readBytes(p)));
        break;
	   }
    case -114:
	   {
        if (Player.playerInfo == null) Player.playerInfo = new PlayerInfo();
        Player.playerInfo.setName(p.reader().readUTF());
        break;
	   }
    case -113:
	   {
        if (Player.playerInfo == null) Player.playerInfo = new PlayerInfo();
        Player.playerInfo.title = p.reader().readUTF();
        Player.playerInfo.owner = p.reader().readUTF();
        // this string is read but not kept
        p.reader().readUTF();
        Player.playerInfo.level = p.reader().readShort();
        Player.playerInfo.rank = p.reader().readByte();
        Player.playerInfo.type = p.reader().readByte();
        Player.playerInfo.exp = p.reader().readInt();
        Player.playerInfo.maxExp = p.reader().readInt();
        Player.playerInfo.hp = p.reader().readInt();
        Player.playerInfo.gold = p.reader().readInt();
        Player.playerInfo.members = p.reader().readInt();
        Player.playerInfo.motto = p.reader().readUTF();
        Player.playerInfo.notice = p.reader().readUTF();
        Player.playerInfo.points = p.reader().readInt();
        break;
	   }
    case -112:
	   {
        GameState.entries.removeAllElements();
        short length = p.reader().readShort();
        for (int i = 0; i < length; i++) {
         GameState.entries.addElement(new ListEntry(p.reader().readByte(), p.reader().readByte(), p.reader().readByte(), p.reader().readUTF(), p.reader().readInt(), p.reader().readBoolean()));
        }
        try {
         for (int i = 0; i < length; i++) {
          ((ListEntry) GameState.entries.elementAt(i)).amount = p.reader().readInt();
         }
        } catch (Exception ex) {}
        GameState.getInstance();
        GameState.refreshEntries();
        break;
	   }
    case -110:
	   {
        Network.log("SA11", 2);
        break;
	   }
    case -109:
	   {
      try {
       Network.loadingMap = true;
       MapData.tiles = null;
       MapData.tileFlags = null;
       System.gc();
       Network.log("SA99", 2);
       MapData.width = p.reader().readByte();
       MapData.height = p.reader().readByte();
       MapData.tiles = new char[MapData.width*MapData.height];
       // tile bytes arrive signed and are stored as 0..255
       for (int i = 0; i < MapData.tiles.length; i++) { int b = p.reader().readByte(); if (b < 0) b += 256; MapData.tiles[i] = (char) b; }
       MapData.tileFlags = new int[MapData.tiles.length];
       CharacterReader.loadSaveData(p = this.packet);
      } catch (Exception ex) { ex.printStackTrace(); }
      p.cleanup();
      this.packet.cleanup();
      this.packet = null;
      p = null;
      break;
	   }
    case -108:
	   {
        Network.log("SA9", 2);
        byte id = p.reader().readByte();
        CharTable.entries[id].frames = new Image[p.reader().readByte()];
        if (id == 98 || id == 99) {
         CharTable.entries[id].frames = new Image[3];
         Image img = CharacterReader.decodeImage(PacketDecoder.readBytes(p));
         for (int i = 0; i < CharTable.entries[id].frames.length; i++) {
          CharTable.entries[id].frames[i] = img;
         }
        } else {
         for (int i = 0; i < CharTable.entries[id].frames.length; i++) {
          CharTable.entries[id].frames[i] = CharacterReader.decodeImage(PacketDecoder.readBytes(p));
         }
        }
        break;
	   }
    case -107:
	   {
        Network.log("SA10", 2);
        break;
	   }
    case -106:
	   {
        GameState.activeMe = p.reader().readByte();
        System.out.println("load Me Active: " + GameState.activeMe);
        break;
	   }
    case -99:
	   {
        Network.log("SYB14", 2);
        Network.menus.setTitle(Protocol.textDialogTitle, Protocol.textDialogHint);
        String enter = p.reader().readUTF();
        Network.menus.show(enter, new MenuItem(Protocol.textOk, Network.instance, 8882, null), new MenuItem(Protocol.textCancel, Network.instance, 88816, null), 0, 1);
        break;
	   }
    case -98:
	   {
        Network.log("SYB123", 2);
        Player.mine();
        Player.clearAll();
        break;
	   }
    case -97:
	   {
        Network.loadingMap = false;
        Network.hideLoading();
        Integer map_id = new Integer(p.reader().readInt());
        Network.popups.show(Protocol.textMapNotice, new MenuItem(Protocol.textContinue, Network.instance, 88829, map_id), 0);
        break;
	   }
    case -96:
	   {
        Player.mine().clanName = p.reader().readUTF();
        Player.mine().clanRole = 4;
        Player.mine().clanRank = p.reader().readInt();
        Player.mine().redraw(21);
        System.out.println("Char.myChar().cClanName: " + Player.mine().clanName);
        break;
	   }
    case -95:
	   {
        if (Player.playerInfo != null) {
         Player.playerInfo.notice = p.reader().readUTF();
        }
        break;
	   }
    case -93:
	   {
        int playerId = p.reader().readInt();
        if (playerId == Player.mine().id) {
         GameState.entries.removeAllElements();
         Player.mine().clanName = "";
         Player.mine().clanRole = -1;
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
        Player.mine().clanId = p.reader().readInt();
        GameState.getInstance().closeMenu();
        break;
	   }
    case -88:
	   {
        GameState.getInstance().closeMenu();
        SkillSlot slot = Player.mine().skills[p.reader().readByte()];
        slot.timer = 0L;
        slot.active = true;
        slot.keyId = p.reader().readByte();
        slot = Player.mine().skills[p.reader().readByte()];
        slot.timer = 0L;
        slot.active = true;
        slot.keyId = p.reader().readByte();
        ChatOutput.addMessage(Protocol.textSlotsSwapped, 20, ChatColor.info);
        break;
	   }
    case -86:
	   {
        Network.hideLoading();
        GameState.getInstance().closeMenu();
        ChatWindow.addMessage(p.reader().readUTF(), 20, ChatColor.highlight);
        break;
	   }
    case -84:
	   {
        Player.latencyMs = p.reader().readShort();
        break;
	   }
    case -83:
	   {
        short expNext = p.reader().readShort();
        short expReward = p.reader().readShort();
        byte skillId = p.reader().readByte();
        short hpBefore = p.reader().readShort();
        if (expNext == 0) {
         GameState.getInstance().showMessage(Protocol.textResult, "          " + Protocol.textNoResult, false);
         break;
        }
        String message = Protocol.textCount + ": " + expNext + "\n\n";
        if (expReward == 0) {
         message = message + Protocol.textNone + "\n\n";
        } else {
         message = message + Protocol.textValue + ": " + PacketDecoder.formatValue(expReward) + "\n\n";
        }
        message = message + Protocol.textAmount + ": " + skillId + "\n\n";
        message = message + Protocol.textWait + ": " + hpBefore + " " + Protocol.textSeconds + "\n\n";
        GameState.getInstance().showMessage(Protocol.textResult, message, false);
        if (hpBefore > 0) {
         GameState.getInstance().popup = new MenuItem(Protocol.textWait, 1000);
        }
        break;
	   }
    case -81:
	   {
        Player.serverTick = p.reader().readShort();
        break;
	   }
    case -80:
	   {
        GameState.getInstance().showMessage(Protocol.textNotice, p.reader().readUTF(), false);
        boolean hasPopup = p.reader().readBoolean();
        if (hasPopup) GameState.getInstance().popup = new MenuItem(Protocol.textWait, 2000);
        break;
	   }
    default:
        break;
   }
  } catch (Exception ex) {
  } finally { if (p != null) p.cleanup(); }
 }

 private static void handleSms(Packet packet) {
  try {
   switch (packet.reader().readByte()) {
    case -124:
	   {
        String number = packet.reader().readUTF();
        String text = packet.reader().readUTF();
        GameMidlet.showSmsPrompt(text,
         "sms://" + number,
         new MenuItem("", Network.getInstance(), 88825, null),
         new MenuItem("", Network.getInstance(), 88826, null));
        break;
	   }
    default:
        break;
   }
  } catch (Exception ex) {
  } finally { if (packet != null) packet.cleanup(); }
 }

 private Packet packet;
}
