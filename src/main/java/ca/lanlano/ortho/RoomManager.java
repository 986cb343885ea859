/*
 * Connects Google Play Games real-time multiplayer rooms to the game's multiplayer link. Room and
 * status callbacks store the room, the participant IDs and the connected flag. Outgoing bytes go
 * to the single remote participant, and incoming messages are handed to the AndroidMPLink. The
 * constructor makes this the activity's only active manager and, when anonymous is set, schedules
 * a 45-second check that can swap the room for a local AI opponent. disposeImpl leaves the room at
 * most once and clears the activity's reference. Failures and departures cancel the game through
 * the connect screen, keyed by the session id.
 */
package ca.lanlano.ortho;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import ca.lanlano.ortho.gameplay.multiplayer.AIMultiplayerLink;
import ca.lanlano.ortho.gameplay.multiplayer.PlayerInfo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RoomManager implements RoomUpdateListener, RoomStatusUpdateListener,
        RealTimeMessageReceivedListener, RealTimeMultiplayer.ReliableMessageSentCallback {
    private static final String TAG = "RoomManager";
    /**
     * Time to wait at room creation before creating an AI player.
     */
    private static final int SECONDS_BEFORE_SUBSTITUTING_AI = 45;

    private final Orthografiend game;
    private final MainActivity activity;
    private final GameHelper helper;
    /**
     * Handler that runs the delayed AI substitution check.
     */
    private final Handler uiThreadHandler;

    /**
     * Latest room passed to any room callback; it is null before creation and after leaving or
     * disposal.
     */
    private Room room;
    /**
     * ID of the other participant, the destination of every outgoing message.
     */
    private String remotePartcipantID;
    private String localParticipantID;
    /**
     * Set only after onRoomConnected succeeds. It gates sending and blocks the AI substitution; it
     * is cleared on leave and on disposal.
     */
    private volatile boolean connected;
    /**
     * getAndSet on this flag makes the first disposeImpl call the only one that acts. It also
     * stops a pending AI substitution.
     */
    private volatile AtomicBoolean disposed;
    /**
     * Set to null only by the AI substitution, and onLeftRoom uses that to skip cancelling the new
     * AI game.
     */
    private AndroidMPLink mpLink;
    /**
     * Session id passed to every connect-screen call, so status and cancellation reach this
     * session.
     */
    private final int id;

    /**
     * Throws IllegalStateException if the activity already holds a manager, before this one is
     * registered or given a link.
     */
    public RoomManager( Orthografiend game, int sessionId, MainActivity activity,
            GameHelper helper, Handler uiThreadHandler, boolean anonymous ) {
        this.disposed = new AtomicBoolean();
        
        if( activity.activeRoomManager != null ) {
            Gdx.app.log( TAG, "already have active manager" );
            throw new IllegalStateException();
        }

        this.id = sessionId;
        this.game = game;
        this.activity = activity;
        this.helper = helper;
        this.uiThreadHandler = uiThreadHandler;
        activity.activeRoomManager = this;

        this.mpLink = new AndroidMPLink( game, id, this );

        if( anonymous ) {
            startCountdownToSubstituteAI();
        }
    }

    /**
     * Set once a usable wait estimate has been shown, after which later estimates are ignored.
     */
    private boolean alreadySetWaitTime;

    /**
     * Runs on the UI handler. The AI substitution happens only if the manager is not disposed (the
     * player has not left), nothing connected, the player is still signed in, the activity is
     * alive, and the room (if any) is still automatching, so invited games are never replaced.
     */
    private void startCountdownToSubstituteAI() {
        uiThreadHandler.postDelayed( new Runnable() {
            @Override
            public void run() {
                if( !disposed.get() && !connected && helper.isSignedIn() && !activity.isFinishing()
                        && ( room == null || room.getAutoMatchCriteria() != null )) {
                    // create local player info from the currently signed in player
                    PlayerInfo local;
                    PlayerInfo oldLocal;
                    PlayerInfo oldRemote;
                    // If the signed-in player cannot be read, the substitution is abandoned and
                    // the room is left as it is.
                    try {
                        Player player = Games.Players.getCurrentPlayer( helper.getApiClient() );
                        if( player == null ) {
                            throw new AssertionError();
                        }
                        local = new AndroidPlayerInfo( game, player.getDisplayName(), true, player.getHiResImageUrl() );
                    } catch( Throwable t ) {
                        Gdx.app.log( TAG, "failed to get player data", t );
                        return;
                    }

                    // dispose the old link, but keep references to local and remote player info
                    oldLocal = mpLink.localInfo;
                    oldRemote = mpLink.remoteInfo;
                    mpLink = null;
                    disposeImpl( true );

                    // start building the new link on the render thread
                    final PlayerInfo localInfo = local;
                    // Disposing the old player info and building the AI link both happen on the
                    // render thread.
                    Gdx.app.postRunnable( new Runnable() {
                        @Override
                        public void run() {
                            // cleanup old player info
                            if( oldLocal != null ) oldLocal.dispose();
                            if( oldRemote != null ) oldRemote.dispose();
                            // The AI gets a random display name between Player 127 and Player 9986
                            // and the anonymous avatar texture.
                            PlayerInfo remoteInfo = new PlayerInfo( game,
                                    "Player " + MathUtils.random( 127, 9986 ),
                                    game.textures.byName( "anonymous-player" ),
                                    false
                            );
                            // restart as an AI game with the AI as the remote player
                            new AIMultiplayerLink( game, id,  true, -1, localInfo, remoteInfo );
                            game.mpConnectScreen.showReadyToCreateGame( id );
                        }
                    } );
                }
            }
        }, SECONDS_BEFORE_SUBSTITUTING_AI * 1000 );
    }

    //<editor-fold defaultstate="collapsed" desc="RoomManager class noise">
    /**
     * Called when room has been created
     */
    @Override
    public void onRoomCreated( int statusCode, Room theRoom ) {
        // The room is stored before the status check, so disposeImpl can still leave a room that
        // failed to set up.
        room = theRoom;
        if( statusCode != GamesStatusCodes.STATUS_OK ) {
            lowLevelErrorMessage( "Couldn't create multiplayer connection", statusCode );
            cancelGameDueToNetworkFailure( "Couldn't create room" );
        } else {
            Gdx.app.log( TAG, "room created" );
            // Shows the automatch wait estimate for the new room.
            updateWaitTime( room );
        }
    }

    /**
     * Called when we have joined a room.
     */
    @Override
    public void onJoinedRoom( int statusCode, Room theRoom ) {
        room = theRoom;
        if( statusCode != GamesStatusCodes.STATUS_OK ) {
            lowLevelErrorMessage( "Couldn't join other player", statusCode );
            cancelGameDueToNetworkFailure( "Couldn't join room" );
        } else {
            Gdx.app.log( TAG, "joined room" );
        }
    }

    /**
     * Called when room is fully connected.
     */
    @Override
    public void onRoomConnected( int statusCode, Room theRoom ) {
        room = theRoom;
        if( statusCode != GamesStatusCodes.STATUS_OK ) {
            lowLevelErrorMessage( "Couldn't connect to player", statusCode );
            cancelGameDueToNetworkFailure( "Couldn't connect players" );
            return;
        }
        // Set before the participant scan, so sendMessageImpl is already enabled when the link is
        // initialized below.
        connected = true;

        String localPlayerID = Games.Players.getCurrentPlayerId( helper.getApiClient() );
        localParticipantID = room.getParticipantId( localPlayerID );

        PlayerInfo localInfo = null;
        PlayerInfo remoteInfo = null;

        // The participant flagged local becomes localInfo and any other becomes remoteInfo. With
        // more than one other participant, the last one in iteration order wins for both the info
        // and the ID.
        for( Participant p : room.getParticipants() ) {
            PlayerInfo pi = AndroidPlayerInfo.createPlayerInfoFromParticpant( game, p, localPlayerID );
            if( pi.isLocal ) {
                localInfo = pi;
            } else {
                remoteInfo = pi;
            }

            if( !localParticipantID.equals( p.getParticipantId() ) ) {
                remotePartcipantID = p.getParticipantId();
            }
        }
        // Stops with an AssertionError if either ID is missing or both are the same, as in a room
        // that holds only the local player.
        if( localParticipantID == null || remotePartcipantID == null || localParticipantID.equals( remotePartcipantID ) ) {
            Gdx.app.log( TAG, "bad participant info: "+localParticipantID+" "+remotePartcipantID);
            throw new AssertionError();
        }
        Gdx.app.log( TAG, "room fully connected" );
        // The link is initialized before the connect screen is told the game can be created.
        mpLink.initializeFromBackend( localInfo, remoteInfo );
        game.mpConnectScreen.showReadyToCreateGame( id );
    }

    /**
     * Drops the data when not connected. An unreliable send reports failure through its return
     * value, where -1 cancels the game at once. A reliable send reports later through
     * onRealTimeMessageSent on this object.
     */
    void sendMessageImpl( byte[] data, boolean maySendUnreliably ) {
        if( connected ) {
            if( maySendUnreliably ) {
                int status = Games.RealTimeMultiplayer.sendUnreliableMessage( helper.getApiClient(), data, room.getRoomId(), remotePartcipantID );
                if( status == -1 ) {
                    Gdx.app.log( TAG, "send message failed" );
                    game.mpConnectScreen.cancelGame( id, "Disconnected" );
                }
            } else {
                Games.RealTimeMultiplayer.sendReliableMessage( helper.getApiClient(), this, data, room.getRoomId(), remotePartcipantID );
            }
        }
    }

    @Override
    public void onRealTimeMessageSent( int statusCode, int tokenID, String recipientID ) {
        // Any non-OK delivery status of a reliable message cancels the session as disconnected.
        if( statusCode != GamesStatusCodes.STATUS_OK ) {
            Gdx.app.log( TAG, "send message failed "+statusCode );
            game.mpConnectScreen.cancelGame( id, "Disconnected" );
        }
    }

    @Override
    public void onConnectedToRoom( Room room ) {
    }

    /**
     * Called when we are disconnected from the room.
     */
    @Override
    public void onDisconnectedFromRoom( Room room ) {
    }

    @Override
    public void onRoomAutoMatching( Room room ) {
        updateWaitTime( room );
    }

    @Override
    public void onRoomConnecting( Room room ) {
    }

    /**
     * Called when we're done leaving the room.
     */
    @Override
    public void onLeftRoom( int statusCode, String roomId ) {
        // Non-OK leave results are ignored, so the activity keeps its reference to this manager in
        // that case.
        if( statusCode == GamesStatusCodes.STATUS_OK ) {
            boolean wasFatalDisconnect = ( mpLink == null );
            Gdx.app.log( TAG, "left room" );
            connected = false;
            room = null;
            activity.activeRoomManager = null;
            if( !wasFatalDisconnect ) {
                cancelGameDueToNetworkFailure( "Player left" );
            }
        }
    }

    /**
     * cancelGame runs after disposal, so the room is already being left when the screen reacts.
     */
    private void cancelGameDueToNetworkFailure( String cause ) {
        // Disposed too, so the AI substitution does not start a game that was cancelled.
        disposeImpl( true );
        game.mpConnectScreen.cancelGame( id, cause );
    }

    @Override
    public void onPeerDeclined( Room room, List<String> list ) {
        // Declined invitations and lost peers are both reported to the link as fatal errors, with
        // different messages.
        mpLink.fatalError( "Invitation declined" );
    }

    @Override
    public void onPeerInvitedToRoom( Room room, List<String> list ) {
    }

    @Override
    public void onPeerJoined( Room room, List<String> list ) {
    }

    @Override
    public void onPeerLeft( Room room, List<String> list ) {
    }

    @Override
    public void onPeersConnected( Room room, List<String> list ) {
    }

    @Override
    public void onPeersDisconnected( Room room, List<String> list ) {
        mpLink.fatalError( "Disconnected" );
    }

    @Override
    public void onP2PConnected( String p2pId ) {
    }

    @Override
    public void onP2PDisconnected( String p2pId ) {
    }
//</editor-fold>

    /**
     * Called when we receive a real-time message from the network; the
     * message data is passed on to the multiplayer link.
     */
    @Override
    public void onRealTimeMessageReceived( RealTimeMessage rtm ) {
        byte[] data = rtm.getMessageData();
        // The raw bytes are forwarded unchanged; the link is responsible for decoding them.
        mpLink.receiveMessage( data );
    }

    /**
     * Posts an action to be performed on the render thread.
     */
    private void postToRenderThread( int action, Object argument ) {
        Gdx.app.postRunnable( new Runnable() {
            @Override
            public void run() {
                switch( action ) {
                    case POST_DISPOSE:
                        mpLink.dispose();
                        break;
                    default:
                        throw new AssertionError();
                }
            }
        } );
    }

    public boolean isConnected() {
        return connected;
    }
    private static final int POST_DISPOSE = 4;

    /**
     * Leaves the room, if any; only the first call has an effect.
     */
    void disposeImpl( boolean fromUIThread ) {
        // Only the first caller enters this block. The result of leave arrives later in
        // onLeftRoom, because this object is passed as the listener.
        if( !( disposed.getAndSet( true ) ) ) {
            connected = false;
            if( room != null ) {
                Games.RealTimeMultiplayer.leave( helper.getApiClient(), this, room.getRoomId() );
                room = null;
            }
            activity.activeRoomManager = null;
        }
    }

    /**
     * Shows the automatch wait estimate on the connect screen. An estimate above 45 s, or a
     * negative one, shows the 45 s upper bound and leaves later callbacks free to refine it. An
     * estimate of 20 shows about 20 s and stops further updates. Rooms without automatch criteria
     * show nothing.
     */
    private void updateWaitTime( Room room ) {
        if( !alreadySetWaitTime && room != null ) {
            if( room.getAutoMatchCriteria() != null ) {
                int wait = room.getAutoMatchWaitEstimateSeconds();
                String msg;
                if( wait > SECONDS_BEFORE_SUBSTITUTING_AI ) {
                    // estimates beyond the AI substitution time are not shown
                    wait = -1;
                }
                if( wait >= 0 ) {
                    alreadySetWaitTime = true;
                    msg = "Wait time is about " + wait + " s…";
                } else {
                    msg = "Wait time is " + SECONDS_BEFORE_SUBSTITUTING_AI + " s or less…";
                }
                game.mpConnectScreen.setStatusMessage( id, msg );
            }
        }
    }

    private void lowLevelErrorMessage( String msg, int errorCode ) {
        // -1 means there is no code to append.
        if( errorCode != -1 ) {
            msg += " (" + errorCode + ')';
        }
        Gdx.app.log( TAG, msg );
        final String error = GameHelperUtils.errorCodeToString( errorCode );
        // When GameHelperUtils returns no name for the code, a toast shows the message; otherwise
        // the helper's failure dialog is shown for that code.
        if( error == null ) {
            Toast.makeText( activity, msg, Toast.LENGTH_LONG ).show();
        } else {
            GameHelper.showFailureDialog( activity, -1, errorCode );
        }
    }

    void onActivityResult( int request, int response, Intent data ) {
        // Leaving or cancelling the waiting-room screen disposes the link on the render thread.
        if( request == AndroidCloudServices.RC_WAITING_ROOM && ( response == Activity.RESULT_CANCELED || response == GamesActivityResultCodes.RESULT_LEFT_ROOM ) ) {
            postToRenderThread( POST_DISPOSE, null );
        }
    }
}
