/*
 * Drives a two-player session over an abstract transport. Subclasses pass raw packets to
 * receiveMessage, which parses them into a concurrent queue, and implement sendMessageImpl for
 * outgoing bytes. Each processMessage call polls at most one message, handles heartbeats, then
 * pause, resume and quit, and finally dispatches by state. A coin-toss handshake picks the
 * authoritative seed and puzzle words and builds the MultiplayerSession, START_ROUND messages from
 * both sides start each round, and during play the opponent's edits, submissions, give-ups and
 * purchases reach the game screen. startNewGame must be called first, because the link begins not
 * ready and processes nothing until then.
 */
package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.gdx.Font;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.ForeignPlayerState;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.words.Puzzle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The {@code MultiplayerLink} is responsible for processing and handling all
 * messages received from the other player in a multiplayer session.
 */
public abstract class MultiplayerLink {

    /**
     * Protocol states: ST_NOT_READY holds until startNewGame moves to ST_HANDSHAKE, and
     * ST_ABANDON, set by fatalError, makes receiveMessage drop every packet.
     */
    private static final int ST_HANDSHAKE = 0;
    private static final int ST_ROUND_SYNCH = 1;
    private static final int ST_INTERROUND = 2;
    private static final int ST_PLAYING_ROUND = 3;
    private static final int ST_ABANDON = 4;
    
    private static final int ST_IDLE = 1000;
    private static final int ST_NOT_READY = ST_IDLE + 1;
    
    /**
     * Seconds without a received heartbeat after which the game is cancelled as disconnected.
     */
    private static final float MAXIMUM_HEARTBEAT_DELAY = 20;
    
    protected final int id;
    protected final Orthografiend game;
    private MultiplayerSession session;
    
    private CoinTossMessage setupTossSent;
    private CoinTossMessage setupTossReceived;

    public final PlayerState localPlayer;
    public final ForeignPlayerState remotePlayer;

    protected MultiplayerLink(Orthografiend game, int sessionId) {
        this.game = game;
        id = sessionId;
        localPlayer = game.localPlayer;
        remotePlayer = new ForeignPlayerState(game);
        remotePlayer.useLocalMemoryState();
        // Registers itself as the game's active link; dispose clears this only if it still points
        // here.
        game.mpLink = this;
    }

    public int getSessionID() { return id; }

    public long getRandomSeed() { return seed; }

    /**
     * Initializes the link with the player objects used in the online session.
     * @param localInfo the local player's information
     * @param remoteInfo the remote player's information
     */
    public void initializeFromBackend(PlayerInfo localInfo, PlayerInfo remoteInfo) {
        // Missing backend info is replaced with default PlayerInfo objects, so both fields are
        // non-null after this call.
        this.localInfo = (localInfo == null) ? new PlayerInfo(game, null, true) : localInfo;
        this.remoteInfo = (remoteInfo == null) ? new PlayerInfo(game, null, false) : remoteInfo;
    }

    public PlayerInfo localInfo;
    public PlayerInfo remoteInfo;

    public void sendEditMessage(CharSequence word) {
        sendMessage(MessageFactory.getEditingMessage(word, game.gameScreen.getCurrentRow()));
    }

    public void sendMessage(AbstractMessage m) {
        byte[] data = m.getPacketData();
        sendMessageImpl(data, m.isUnreliable());
        m.free();
    }
    
    protected abstract void sendMessageImpl(byte[] data, boolean unreliable);
    
    public void clearRoundLock() {
        roundLock = false;
    }

    /**
     * A concurrent queue, so receiveMessage can add packets on a different thread from the one
     * calling processMessage.
     */
    private Queue<AbstractMessage> incoming = new ConcurrentLinkedQueue<>();
    
    public void receiveMessage(byte[] data) {
        if (state != ST_ABANDON) {
            AbstractMessage m = MessageFactory.fromPacketData(data);
            // Unknown types come back from the factory as null and are logged, as are messages
            // that fail their own validity check; neither reaches the queue.
            if (m == null || !m.isValid()) {
                Gdx.app.log(TAG, "rec'd invalid message: " + m);
            } else { 
                incoming.add(m);
            }
        }
    }
    
    public void onEnteringPauseState() {
        // The pause is announced only if the pause screen is not yet showing, and the resume below
        // only if it still is, so each is sent once per transition.
        if (game.getScreen() != game.pauseScreen) {
            sendMessage( MessageFactory.getPauseMessage() );
        }
    }
    
    public void onLeavingPauseState() {
        if (game.getScreen() == game.pauseScreen) {
            sendMessage( MessageFactory.getResumeMessage() );
        }
    }

    public void onLocalPlayerRequestedNewWord() {
        // point loss
        game.localPlayer.scorePoints(MultiplayerSession.GIVE_UP_PENALTY);
        // The replacement puzzle is drawn locally and only its word is sent; the opponent rebuilds
        // a Puzzle from that word in processGiveUpMessage.
        Puzzle newPuzzle = game.puzzles.getPuzzle(Difficulty.EASIEST, session.getCurrentLevel(), 0);
        // reason 1: the word was forfeited
        sendMessage(MessageFactory.getGiveUpMessage(newPuzzle.getWord(), GiveUpMessage.GU_EXPLICIT));
        game.gameScreen.onMultiplayerGiveUp(newPuzzle);
    }

    public void onHintsRevealed(String[] hints) {
    }

    public void onPlayerRequestedNextRound() {
        Gdx.app.error("SYNCH_STATE", "" + state);
        // Records our own START_ROUND as sent; processMessage starts the round once the opponent's
        // START_ROUND has also been recorded, in either order.
        state = ST_ROUND_SYNCH;
        roundSynchSent = true;

        // synch type 1: start round
        sendMessage(MessageFactory.getGameSynchMessage(GameSynchMessage.GS_START_ROUND));
    }

    public void processMessage(float delta) {
        // Before startNewGame, or while the round lock is set, nothing is polled and no heartbeat
        // is sent or checked. The lock is set when a round starts and cleared by the level's
        // onRoundStarted, so messages wait in the queue during the switch.
        if (state == ST_NOT_READY || roundLock) return;
        AbstractMessage m = incoming.poll();
        
        int msgType = -1;
        if (m != null) msgType = m.getType();
        // A received heartbeat uses up this call and never reaches the state handling below.
        if (checkForAndProduceHeartbeat(msgType, delta)) return;
   
        int synchType = -1;
        if (m != null && m.getType() == MessageFactory.MSG_GAME_SYNCH) {
            synchType = ((GameSynchMessage)m).getSynchType();
        }
        
        /* *************************
         * START_ROUND BUG CHECK
         ***************************/
        if (state == ST_ROUND_SYNCH && roundSynchReceived && !roundSynchSent) {
            // Recovers when the opponent has already started playing although our own START_ROUND
            // was never sent: an edit or purchase from them during their turn moves straight to
            // playing.
            if (msgType == MessageFactory.MSG_EDITING || msgType == MessageFactory.MSG_PURCHASE) {
                Gdx.app.error(TAG, "round synch bug detected");
                if (game.getScreen() == game.gameScreen && !game.gameScreen.isLocalPlayersTurn()) {
                    state = ST_PLAYING_ROUND;
                }
            }
        }
        /* *************************
         * END START_ROUND BUG CHECK
         ***************************/

        if (!handlePauseState(m, synchType)) {
            // Quit, pause and resume are handled in every state; any other message goes to the
            // current state's handler and is freed afterwards.
            if (m != null) {
                switch(state) {
                    case ST_HANDSHAKE:
                        processHandshake(m);
                        checkForRoundSynch(synchType);
                        break;
                    case ST_ROUND_SYNCH:    
                        checkForRoundSynch(synchType);
                        break;
                    case ST_INTERROUND:    
                        // synch type 1: start round
                        if (synchType == GameSynchMessage.GS_START_ROUND) state = ST_ROUND_SYNCH;
                        checkForRoundSynch(synchType);
                        break;
                    case ST_PLAYING_ROUND:
                        processPlayMessage(m, synchType);
                        break;
                }
                m.free();
            }
            
            switch(state) {
                case ST_ROUND_SYNCH:    
                    // Both START_ROUNDs seen: the flags reset and the lock blocks processing until
                    // the new round reports it has started. round goes from -1 to 0 on the first
                    // pass, which creates the game from the session; later rounds advance the
                    // session's level.
                    if (roundSynchSent && roundSynchReceived) {
                        state = ST_PLAYING_ROUND;
                        roundSynchReceived = roundSynchSent = false;
                        roundLock = true;
                        round++;
                        
                        if (round == 0) {
                            game.startNewGame(session);
                        } else {
                            game.session.nextLevel();
                            game.session.startRound();
                        }
                    }
                    break;
            }
        }
    }
    
    private void checkForRoundSynch(int synchType) {
        // synch type 1: start round
        if (synchType == GameSynchMessage.GS_START_ROUND) {
            roundSynchReceived = true;
        } 
    }
    
    private void processHandshake(AbstractMessage m) {
        if (m.getType() == MessageFactory.MSG_COIN_TOSS) {
            // The received toss is kept before the version check; a mismatched version abandons
            // the link with a message saying which side must update.
            setupTossReceived = (CoinTossMessage) m;
            // some super cheap version checking: if the coin toss message changed version, then it must not be parsed
            int v = CoinTossMessage.getVersionFromPacket(m.getPacketData());
            if (v != AbstractMessage.VERSION) {
                if (v < AbstractMessage.VERSION) {
                    fatalError("Opponent must update app");                    
                } else {
                    fatalError("App needs to be updated");
                }
                return;
            }
        }
        
        if (setupTossSent != null && setupTossReceived != null) {
            int localShake = setupTossSent.getHandshake();
            int remoteShake = setupTossReceived.getHandshake();
            // Equal handshakes cannot pick a winner, so a fresh toss replaces ours and is resent,
            // and the received one is discarded.
            if (localShake == remoteShake) {
                setupTossSent = MessageFactory.getCoinTossMessage(game); 
                setupTossReceived = null;
                sendMessage(setupTossSent); // re-shake
                return;
            }
           
            // the parity of the differing bits decides whether the smaller or larger handshake hosts
            int neutralizedOdds = Integer.bitCount(localShake ^ remoteShake);
            // Both sides reach the same winner. With local 5 (101) and remote 3 (011), the XOR 110
            // has two bits, an even count, so the smaller value wins and the remote toss is used;
            // the other device sees local 3 and remote 5 and makes the same choice.
            boolean localWins;
            if ((neutralizedOdds & 1) == 0) {
                localWins = (localShake < remoteShake);
            } else {
                localWins = (localShake > remoteShake);
            }
            CoinTossMessage authoritative = localWins ? setupTossSent : setupTossReceived;
            seed = authoritative.getSeed();
            // Even slots hold each round's puzzle word and odd slots its referee word, the layout
            // MultiplayerSession expects: four entries for two rounds.
            String[] puzzleInfo = new String[MultiplayerSession.NUM_ROUNDS * 2];
            for(int i=0;i<MultiplayerSession.NUM_ROUNDS;++i) {
                puzzleInfo[i * 2] = authoritative.getPuzzleWord(i);
                puzzleInfo[i * 2 + 1] = authoritative.getRefereeWord(i);
            }
            // The toss winner hosts; the final argument is the board level.
            session = new MultiplayerSession(game, this, localWins, puzzleInfo, 1);
            
            // message to synch start!
            sendMessage(MessageFactory.getGameSynchMessage(GameSynchMessage.GS_START_ROUND));
            roundSynchSent = true;
            
            state = ST_ROUND_SYNCH;     // placeholder until succesful synch
        }
        // ...otherwise: waiting for coin toss message from the other side
    }
    
    private void processPlayMessage(AbstractMessage m, int synchType) {
        // synch type 4: interround; synch type 1: start round
        if (synchType == GameSynchMessage.GS_INTERROUND || synchType == GameSynchMessage.GS_START_ROUND) {
            // A round-level synch during play ends the round locally and is acknowledged with
            // GS_INTERROUND. A START_ROUND that arrives this way is recorded, so the next round
            // can start once our own is sent.
            state = ST_INTERROUND;
            // if we interrupted in the START_ROUND synch, we are out of our synch loop
            sendMessage(MessageFactory.getGameSynchMessage(GameSynchMessage.GS_INTERROUND));
            if (synchType == GameSynchMessage.GS_START_ROUND) {
                Gdx.app.log(TAG, "got START_ROUND without INTERROUND");
                roundSynchReceived = true;
            }
        } else if (game.gameScreen.isLocalPlayersTurn()) {
            // During the local player's turn, messages go to processLocalPlayerMessage, which does
            // nothing with them.
            processLocalPlayerMessage(m);
        } else {
            processRemotePlayerMessage(m);
        }
    }
    
    private void processLocalPlayerMessage(AbstractMessage m) {
    }
    
    private void processRemotePlayerMessage(AbstractMessage m) {
        if (m instanceof RowBoundMessage) {
            // Row-bound messages for any row other than the current one are ignored.
            if (((RowBoundMessage)m).getRow() != game.gameScreen.getCurrentRow()) return;
        }
        switch (m.getType()) {
            case MessageFactory.MSG_EDITING: {
                game.gameScreen.onRemoteEditReceived(((EditingMessage)m).getWord());
                break;
            }
            case MessageFactory.MSG_SUBMIT: {
                game.gameScreen.onRemoteWordSubmitted(((SubmitMessage)m).getWord());
                break;
            }
            case MessageFactory.MSG_GIVE_UP: {
                processGiveUpMessage((GiveUpMessage)m);
                break;
            }
            case MessageFactory.MSG_PURCHASE: {
                game.gameScreen.onRemoteBonusPurchase(((PurchaseMessage)m).getBonus());
                break;
            }
        }
    }
    
    protected void processGiveUpMessage(GiveUpMessage gu) {
        // reason 1: the word was forfeited; otherwise the turn timed out
        if (gu.getReason() == GiveUpMessage.GU_EXPLICIT) {
            // point loss
            remotePlayer.scorePoints(MultiplayerSession.GIVE_UP_PENALTY);
            // The replacement word becomes the new puzzle, built with the same arguments the
            // session uses for its puzzles.
            Puzzle newPuzzle = new Puzzle( gu.getReplacement(), 3);
            game.gameScreen.onMultiplayerGiveUp(newPuzzle);
        } else {
            // point loss
            remotePlayer.scorePoints(MultiplayerSession.TURN_TIME_PENALTY);
            // On a timeout, the replacement serves as the word for onMultiplayerTimeout, matching
            // the local path in MultiplayerLevel.onTimeElasped.
            game.gameScreen.onMultiplayerTimeout(gu.getReplacement());
        }
    }

    protected static final String TAG = "MultiplayerLink";

    private int state = ST_NOT_READY;
    private int round;
    private long seed;
    private boolean roundLock;
    private boolean roundSynchSent, roundSynchReceived;

    public void startNewGame() {
        roundLock = false;
        // round starts at -1 so the first completed round synch raises it to 0 and creates the
        // game; the toss sent here is kept for comparison with the opponent's.
        round = -1;
        state = ST_HANDSHAKE;
        setupTossSent = MessageFactory.getCoinTossMessage(game);
        sendMessage(setupTossSent);
        timeSinceHeartbeatSent = 0;
        timeSinceHeartbeatReceived = 0;
    }

    private float timeSinceHeartbeatSent;
    private float timeSinceHeartbeatReceived;
    
    /**
     * Sends a heartbeat when due and tracks heartbeats from the other side.
     * @param msgType the most recent message type, or -1 if there was no recent message
     * @param delta the time elapsed since the last call
     * @return true if a heartbeat message was received
     */
    protected boolean checkForAndProduceHeartbeat(int msgType, float delta) {
        // Sends a heartbeat once accumulated delta reaches a second. With frames of 0.4 s, it is
        // sent on the third frame at 1.2 s and the count restarts from zero.
        timeSinceHeartbeatSent += delta;
        if (timeSinceHeartbeatSent >= 1) {
            sendMessage(MessageFactory.getHeartbeatMessage());
            timeSinceHeartbeatSent = 0;
        }
        timeSinceHeartbeatReceived += delta;
        boolean heartbeat = true;
        if (msgType == MessageFactory.MSG_HEARTBEAT) {
            timeSinceHeartbeatReceived = 0;
        } else {
            heartbeat = false;
            // Every call without a heartbeat lets the gap grow, and past 20 seconds the game is
            // cancelled as disconnected.
            if (timeSinceHeartbeatReceived > MAXIMUM_HEARTBEAT_DELAY) {
                game.mpConnectScreen.cancelGame(id, "Disconnected");
            }
        }
        return heartbeat;
    }
    
    /**
     * Handles quit, pause, and resume synch messages.
     * @param m the current message
     * @param synchType the synch type, or -1 if the message is not a synch message
     * @return true if we received and acted on a synch message
     */
    protected boolean handlePauseState(AbstractMessage m, int synchType) {
        boolean handled = true;
        // Quit also counts as handled, so the caller skips state processing for it.
        if (synchType == GameSynchMessage.GS_QUIT) { // quit
            game.mpConnectScreen.cancelGame(id, "Opponent quit");
        } else if (synchType == GameSynchMessage.GS_PAUSE) { // pause
            if (game.getScreen() != game.pauseScreen) {
                game.pauseScreen.enterPauseState();
            }
        } else if (synchType == GameSynchMessage.GS_RESUME) { // resume
            if (game.getScreen() == game.pauseScreen) {
                game.pauseScreen.leavePauseState();
            }
        } else {
            handled = false;
        }
        return handled;
    }
    
    private boolean disposed;
    public void dispose() {
        // The guard makes a second dispose do nothing, so the player infos are disposed once.
        if (!disposed) {
            disposed = true;
            if (game.mpLink == this) {
                game.mpLink = null;
            }
            if (localInfo != null) localInfo.dispose();
            if (remoteInfo != null) remoteInfo.dispose();
        }
    }
    
    public void fatalError(String errorMessage) {
        // Setting ST_ABANDON first makes receiveMessage ignore further packets before the game is
        // cancelled.
        state = ST_ABANDON;
        Gdx.app.log(TAG, errorMessage);
        game.mpConnectScreen.cancelGame(id, errorMessage);
    }
    
    public static boolean isStringDisplayable(Orthografiend game, String s) {
        // Checks each character against the body font's glyphs and fails on the first missing one;
        // an empty string returns true.
        int len = s.length();
        Font f = game.bodyFont;
        BitmapFont.BitmapFontData fd = f.getData();
        
        for (int i=0; i<len;++i) {
            char c = s.charAt(i);
            if (!fd.hasGlyph(c)) return false;
        }
        return true;
    }
}
