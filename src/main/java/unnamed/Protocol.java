/*
 * Keeps the server host and every text the client shows in public statics, so handlers and screens
 * read them and may overwrite them at run time. The channel names are one-element arrays that are
 * read at index 0. format fills the single placeholder in the duel result formats and the invite
 * format.
 */
package unnamed;

/** The server host setting and the texts the client shows. */
public class Protocol {
    /** Host of the game server: the MIDlet property "server-host" (set by GameMidlet), else the system property "server.host", else localhost. */
    public static String serverHost = System.getProperty("server.host") != null ? System.getProperty("server.host") : "localhost";

    public static String appName = "Online RPG";

    /**
     * One-element arrays; the chat test builds the channel tag from sayChannel[0] followed by a
     * space.
     */
    public static String[] systemChannel = { "System" };
    public static String[] sayChannel = { "Say" };
    public static String[] partyChannel = { "Party" };
    public static String[] guildChannel = { "Guild" };

    public static String yesLabel = "Yes";
    public static String noLabel = "No";
    public static String sendLabel = "Send";
    public static String replyLabel = "Reply";

    public static String receivedLabel = "Received";
    public static String obtainedPrefix = "You obtained: ";
    public static String goldUnit = "gold";
    public static String pointsUnit = "points";
    public static String[] upgradeResults = { "Upgrade finished, grade +", "Upgrade succeeded, grade +" };

    /**
     * Prefix and suffix go on either side of the clan name with single spaces, as the party test
     * expects.
     */
    public static String memberPrefix = "You joined the clan";
    public static String memberSuffix = "as a member.";
    public static String leaderPrefix = "You lead the clan";
    public static String leaderSuffix = "now.";
    public static String joinedText = "joined.";

    /**
     * These follow the sender's name after a space, for example "Bob challenges you to a duel."
     */
    public static String duelRequestText = "challenges you to a duel.";
    public static String tradeRequestText = "wants to trade with you.";
    public static String partyInviteText = "invites you to a party.";
    public static String clanInviteText = "invites you to a clan.";
    public static String friendRequestText = "wants to be your friend.";
    /**
     * Starts with its own space, unlike the texts above, so it goes straight after the name.
     */
    public static String challengeText = " accepted the challenge.";
    /**
     * Formats for format(): winFormat with "Bob" gives "You won against Bob."
     */
    public static String winFormat = "You won against %s.";
    public static String drawFormat = "Draw against %s.";
    public static String lossFormat = "You lost against %s.";

    public static String textTitle = "New title:";
    public static String textSlotsSwapped = "Skill slots swapped.";
    public static String textDialogTitle = "Message";
    public static String textDialogHint = "Server says:";
    public static String textOk = "OK";
    public static String textCancel = "Cancel";
    public static String textMapNotice = "You arrived on a new map.";
    public static String textContinue = "Continue";
    public static String textResult = "Result";
    public static String textNoResult = "Nothing found.";
    public static String textCount = "Count";
    public static String textNone = "Nothing gained.";
    public static String textValue = "Value";
    public static String textAmount = "Amount";
    public static String textWait = "Wait";
    public static String textSeconds = "seconds";
    public static String textNotice = "Notice";

    public static String msgLearned = "You learned";
    public static String msgEffectEnded = "The effect has ended.";
    public static String msgBagPrefix = "Your bag now has";
    public static String msgBagSuffix = "slots.";
    public static String msgOutcomeSuccess = "It worked.";
    public static String msgOutcomeFail = "It failed.";
    public static String msgBecameLeader = " is now the party leader.";
    public static String msgPartyDisbanded = "The party was disbanded.";
    public static String msgCoinUnit = "coins";
    public static String msgInviteFormat = "invites you: %s";
    public static String msgInviteText = "invites you.";

    /** Replaces the first "%s" of fmt with arg. */
    public static String format(String fmt, String arg) {
        // Only the first placeholder is replaced; a format without one comes back unchanged, and a
        // second "%s" stays in the result.
        int i = fmt.indexOf("%s");
        if (i < 0) {
            return fmt;
        }
        // Skips the two placeholder characters: "Draw against %s." with "Ann" gives "Draw against
        // Ann."
        return fmt.substring(0, i) + arg + fmt.substring(i + 2);
    }
}
