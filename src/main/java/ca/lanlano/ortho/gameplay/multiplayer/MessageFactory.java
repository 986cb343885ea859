package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.ortho.Orthografiend;

/**
 * Factory class for creating the various message objects used by the
 * multiplayer system.
 *
 */
public final class MessageFactory {
    /**
     * No instances are made; every member is static and the class only builds messages.
     */
    private MessageFactory() {}
    
    /**
     * Creates an {@link AbstractMessage} from data received in a packet.
     * @param packetData the data received in a packet
     * @return the message object, or {@code null} if the data is {@code null}
     * or invalid
     */
    public static AbstractMessage fromPacketData(byte[] packetData) {
        AbstractMessage m = null;
        // An empty array has no type byte at index 0, so it is rejected before the switch reads
        // one.
        if (packetData == null || packetData.length < 1) return null;
        // The first byte selects the message type. Any byte that matches none of the MSG_
        // constants falls to the default and yields null.
        switch(packetData[0]) {
            case MSG_EDITING      : m = new EditingMessage(); break;
            case MSG_COIN_TOSS    : m = new CoinTossMessage(); break;
            case MSG_TEXT         : m = new TextMessage(); break;
            case MSG_SUBMIT       : m = new SubmitMessage(); break;
            
            case MSG_PURCHASE     : m = new PurchaseMessage(); break;
            case MSG_GAME_SYNCH   : m = new GameSynchMessage(); break;
            case MSG_GIVE_UP      : m = new GiveUpMessage(); break;
            // Pass messages come from getPassMessage and return at once, so setPacketData is never
            // called on them.
            case MSG_PASS         : return getPassMessage();
            // Every received heartbeat reuses the one shared object, so its packet data is
            // replaced each time one arrives.
            case MSG_HEARTBEAT    : m = sharedHeartbeat; break;
            default: // unknown message type
        }
        // The bytes are only stored here; callers check isValid on the result before using it.
        if (m != null) m.setPacketData(packetData);
        return m;
    }
    
    /** Shared heartbeat message object. */
    private static HeartbeatMessage sharedHeartbeat = new HeartbeatMessage();

    static {
        // The shared heartbeat is set up once when the class loads, so getHeartbeatMessage can
        // hand it out with no further work.
        sharedHeartbeat.set();
    }
    
    /**
     * Returns the shared heartbeat message object.
     * @return the singleton heartbeat message
     */
    public static HeartbeatMessage getHeartbeatMessage() { return sharedHeartbeat; }
    
    /**
     * Creates a new coin toss message with the data set appropriately for the
     * given game.
     * @param game the game object to use to initialize the coin toss message
     * @return the coin toss message
     */
    public static CoinTossMessage getCoinTossMessage(Orthografiend game) {
        CoinTossMessage c = new CoinTossMessage();
        c.set(game);
        return c;
    }

    /**
     * Creates a new game synch message with the specified synch type.
     * @param synchType the synch type code
     * @return the game synch message
     */
    public static GameSynchMessage getGameSynchMessage(int synchType) {
        GameSynchMessage m = new GameSynchMessage();
        m.set(synchType);
        return m;
    }
    
    /**
     * Creates a word edit message for the specified word and row number.
     * @param word the word being edited 
     * @param row the current row number
     * @return the edit message
     */
    public static EditingMessage getEditingMessage(CharSequence word, int row) {
        EditingMessage e = new EditingMessage();
        e.set(word, row);
        return e;
    }
    
    /**
     * Creates a submission message for the specified word and row number.
     * @param word the word submitted 
     * @param row the current row number
     * @return the submit message
     */
    public static SubmitMessage getSubmitMessage(CharSequence word, int row) {
        SubmitMessage s = new SubmitMessage();
        s.set(word, row);
        return s;
    }
    
    /**
     * Synch type 2 is handled as pause by MultiplayerLink.handlePauseState.
     */
    public static GameSynchMessage getPauseMessage() {
        GameSynchMessage m = new GameSynchMessage();
        m.set(GameSynchMessage.GS_PAUSE); // pause
        return m;
    }
    
    /**
     * Synch type 3 is handled as resume by MultiplayerLink.handlePauseState.
     */
    public static GameSynchMessage getResumeMessage() {
        GameSynchMessage m = new GameSynchMessage();
        m.set(GameSynchMessage.GS_RESUME); // resume
        return m;
    }   
    
    /**
     * Synch type 5 makes the receiver cancel the game with "Opponent quit".
     */
    public static GameSynchMessage getQuitMessage() {
        GameSynchMessage m = new GameSynchMessage();
        m.set(GameSynchMessage.GS_QUIT); // quit
        return m;
    }
    
    public static GiveUpMessage getGiveUpMessage(String newWord, int reason) {
        GiveUpMessage m = new GiveUpMessage();
        m.set(newWord, reason);
        return m;
    }

    public static PurchaseMessage getPurchaseMessage(char bonus, int row) {
        PurchaseMessage m = new PurchaseMessage();
        m.set(bonus, row);
        return m;
    }
    
    static PassMessage passPool;
    /**
     * passPool is read here but never assigned in this class, so a new PassMessage is built
     * whenever it is null.
     */
    public static PassMessage getPassMessage() {
        PassMessage pm = passPool;
        if (pm == null) pm = new PassMessage();
        pm.set();
        return pm;
    }

    public static TextMessage getTextMessage(String text) {
        TextMessage t = new TextMessage();
        t.set(text);
        return t;
    }

    /**
     * These values are the first byte of each packet and must be the same on both devices, so an
     * existing value must never be renumbered.
     */
    static final int MSG_EDITING = 0;
    static final int MSG_PASS = 1;
    static final int MSG_COIN_TOSS = 2;
    static final int MSG_TEXT = 3;

    static final int MSG_GAME_SYNCH = 4;
    static final int MSG_SUBMIT = 5;
    
    // additional message types
    static final int MSG_HEARTBEAT = 6;
    static final int MSG_PURCHASE = 7;
    static final int MSG_GIVE_UP = 8;

}
