/*
 * Connects the game's cloud features on Android to Play Games (sign-in, snapshot saves,
 * leaderboards, achievements, real-time multiplayer) and to Flurry analytics. Requests that need
 * sign-in call signInImpl with a post-action code, and onSignInSucceeded later replays that
 * action, loads the cloud save and registers the invitation listener. Blocking Play Games calls
 * (snapshot open, commit, score submission) wait on their results and must run off the UI thread.
 * UI work goes through uiThreadHandler, and game-state work goes through Gdx.app.postRunnable onto
 * the render thread. currentSaveData is shared between the save and load paths and tells whether a
 * new upload is needed.
 */
package ca.lanlano.ortho;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Adds Play Games and Flurry Analytics services to the game on Android.
 */
public class AndroidCloudServices extends CloudServices
		implements GameHelper.GameHelperListener {

	private static final String TAG = "AndroidCloudServices";

	/**
	 * Registering this object with the helper through setup makes it the receiver of the helper's
	 * onSignInSucceeded and onSignInFailed callbacks.
	 */
	public AndroidCloudServices( MainActivity activity, GameHelper helper ) {
		this.activity = activity;
		this.helper = helper;

		helper.setup( this );
	}

	private MainActivity activity;
	private GameHelper helper;
	/**
	 * Handler() with no arguments binds to the looper of the constructing thread, and the code
	 * treats this handler as the UI-thread queue, so the object must be built on the UI thread.
	 */
	private Handler uiThreadHandler = new Handler();

	@Override
	public int getServiceProvider() {
		return PROVIDER_GOOGLE_PLAY;
	}

	@Override
	public boolean isSignedIn() {
		// The fake flag lets the game report signed-out at once while the helper stays connected
		// long enough for startSignOut's final save to finish.
		return !fakeSignOutFlag && helper.isSignedIn();
	}
	/**
	 * Set by startSignOut and cleared by signInImpl.
	 */
	private boolean fakeSignOutFlag = false;

	@Override
	public void checkForAppInviteReferrer() {
	}

	@Override
	public void startSignIn() {
		// Skips the request when a connection is already in progress or established, so the title
		// screen is blocked only for a fresh attempt; onSignInSucceeded and onSignInFailed unblock
		// it.
		if( !helper.isConnecting() && !helper.isSignedIn() ) {
			game.titleScreen.setTitleBlockedUnsafe( true );
			signInImpl( POST_ACTION_NONE );
		}
	}

	/**
	 * Stores the post-action before posting, so onSignInSucceeded sees it however fast the
	 * connection completes. Any earlier pending action is overwritten.
	 */
	private void signInImpl( int postAction ) {
		postSignInAction = postAction;
		fakeSignOutFlag = false;
		uiThreadHandler.post( new Runnable() {
			@Override
			public void run() {
				// The runnable reposts itself until the helper has an activity, then checks the
				// state again on the UI thread because another sign-in may have started in
				// between.
				if( helper.mActivity == null ) {
					// the helper has no activity yet; try again later
					uiThreadHandler.post( this );
				} else {
					if( !helper.isConnecting() && !helper.isSignedIn() ) {
						helper.beginUserInitiatedSignIn();
					}
				}
			}
		} );
	}

	@Override
	public boolean isSaveOutOfDate() {
		boolean outOfDate;
		// The result is false when signed out, because there is nothing to sync to, and true when
		// signed in with no recorded save, because nothing has been uploaded yet.
		if( helper.isSignedIn() ) {
			if( currentSaveData != null ) {
				// compare the most recently loaded or saved file with the
				// current game state
				SavedProgressFile saveToTest = new SavedProgressFile();
				saveToTest.fromPrefs( game.prefs );
				outOfDate = currentSaveData.isSaveOutOfDate( saveToTest );
			} else {
				outOfDate = true; // out of date because nothing has been saved
			}
		} else {
			outOfDate = false; // not signed in, so can't save to cloud
		}
		return outOfDate;
	}

	@Override
	public void saveGameState( Runnable renderPostAction ) {
		saveGameState( null, renderPostAction );
	}

	/**
	 * Uploads a snapshot of the current prefs when they differ from currentSaveData, then queues
	 * uiPostAction on the UI thread and renderPostAction on the render thread. The not-signed-in,
	 * unchanged and unopenable-snapshot cases skip the upload but still queue the actions.
	 */
	private void saveGameState( final Runnable uiPostAction, final Runnable renderPostAction ) {
		if( helper.isSignedIn() ) {
			final SavedProgressFile saveFile = new SavedProgressFile();
			saveFile.fromPrefs( game.prefs );
			if( currentSaveData == null || currentSaveData.isSaveOutOfDate( saveFile ) ) {
				// Recorded before the background write starts, so a second call with unchanged
				// prefs is skipped even while this upload is still running.
				currentSaveData = saveFile;
				Gdx.app.log( TAG, "saving game data to cloud" );
				// Opening and committing a snapshot both block on await, so the work runs on its
				// own thread and not on the caller's.
				new Thread() {
					@Override
					public void run() {
						Snapshot snapshot = null;
						try {
							snapshot = openSnapshot();
						} catch( IllegalStateException ise ) {
							Gdx.app.log( TAG, "couldn't open save: not signed in", ise );
						}
						if( snapshot == null ) {
							postActions( uiPostAction, renderPostAction );
							return;
						}
						snapshot.getSnapshotContents().writeBytes( saveFile.toBlob() );
						SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
						// Description and cover image are set only when the stored description
						// differs from the constant, so the cover asset is decoded only for a
						// snapshot that lacks it. A failed decode leaves the image null and only
						// the description is changed.
						if( !SAVE_GAME_DESCRIPTION_METADATA.equals( snapshot.getMetadata().getDescription() ) ) {
							builder.setDescription( SAVE_GAME_DESCRIPTION_METADATA );
							Bitmap image = null;
							InputStream in = null;
							try {
								in = activity.getAssets().open( "save-cover.jpg" );
								image = BitmapFactory.decodeStream( in );
							} catch( Exception ignored ) {
							} finally {
								if( in != null ) {
									try {
										in.close();
									} catch( IOException ignored ) {
									}
								}
							}
							if( image != null ) {
								builder.setCoverImage( image );
							}
						}
						SnapshotMetadataChange metadataChange = builder.build();
						try {
							// commitAndClose writes the bytes and the metadata change together. A
							// failure status is only logged, and the actions are still queued
							// afterwards.
							PendingResult<Snapshots.CommitSnapshotResult> pending = Games.Snapshots.commitAndClose( helper.getApiClient(), snapshot, metadataChange );
							Status commitStatus = pending.await().getStatus();
							if( commitStatus.isSuccess() == false ) {
								Gdx.app.log( TAG, "commit did not succeed: "
										+ commitStatus.getStatusMessage()
										+ " (" + commitStatus.getStatusCode() + ")" );
							}
						} catch( IllegalStateException ise ) {
							Gdx.app.log( TAG, "couldn't commit save: not signed in", ise );
						}
						postActions( uiPostAction, renderPostAction );
					}
				}.start();
			} else {
				Gdx.app.log( TAG, "skipping cloud save; no significant changes" );
				postActions( uiPostAction, renderPostAction );
			}
		} else {
			postActions( uiPostAction, renderPostAction );
		}
	}

	/**
	 * Either argument may be null and is then skipped.
	 */
	private void postActions( Runnable uiPostAction, Runnable renderPostAction ) {
		if( uiPostAction != null ) {
			uiThreadHandler.post( uiPostAction );
		}
		if( renderPostAction != null ) {
			Gdx.app.postRunnable( renderPostAction );
		}
	}

	/**
	 * Opens the save slot, creating it if absent because the third argument is true, and blocks
	 * until a usable snapshot is returned. It throws IllegalStateException when the client is not
	 * connected, and callers catch that.
	 */
	private Snapshot openSnapshot() {
		Snapshots.OpenSnapshotResult openResult;
		PendingResult<Snapshots.OpenSnapshotResult> pending;
		pending = Games.Snapshots.open( helper.getApiClient(), SAVE_FILE, true );
		Snapshot result = null;
		// we're going to attempt the open a few times in a row in case of persistent conflicts
		tries:
		for( int tries = 0; tries < 6; ++tries ) {
			// Each pass waits for the current pending result. A conflict swaps in the result of
			// resolveConflict and loops, for at most six waits, and any status other than OK or
			// conflict ends the loop.
			openResult = pending.await();
			int statusCode = openResult.getStatus().getStatusCode();
			if( statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {
				Gdx.app.log( TAG, "resolving snapshot conflict" );
				String conflictId = openResult.getConflictId();
				// Of the two versions the strictly newer one wins, and on equal timestamps the
				// conflicting snapshot is kept. For example, timestamps 100 and 200 pick
				// snapshot2.
				Snapshot snapshot = openResult.getConflictingSnapshot();
				Snapshot snapshot2 = openResult.getSnapshot();
				// if we have two conflicting snapshots, take the more recent one
				if( snapshot.getMetadata().getLastModifiedTimestamp()
						< snapshot2.getMetadata().getLastModifiedTimestamp() ) {
					snapshot = snapshot2;
				}
				// The resolution returns another open result, which the next pass awaits, because
				// resolving can uncover a further conflict.
				pending = Games.Snapshots.resolveConflict( helper.getApiClient(), conflictId, snapshot );
			} else if( statusCode == GamesStatusCodes.STATUS_OK ) {
				result = openResult.getSnapshot();
				break tries;
			} else {
				Gdx.app.log( TAG, "snapshot open failed: "
						+ openResult.getStatus().getStatusMessage() + " " + statusCode );
				break tries;
			}
		}
		// Null when the open failed or when all six passes still reported a conflict.
		return result;
	}

	private static final String SAVE_FILE = "SaveData";

	/**
	 * The state last uploaded or loaded, used by isSaveOutOfDate and saveGameState to skip
	 * unchanged uploads. Null means nothing has been synced yet in this session.
	 */
	private SavedProgressFile currentSaveData;

	/*
	 * Responsible for potentially long duration+background loading game data. If
	 * successful, loads the game data from the save file, otherwise does nothing.
	 */
	void loadGameData() {
		Gdx.app.log( TAG, "loading game" );
		// Runs on a background thread because openSnapshot and readFully block. Errors are logged
		// and reported to analytics and do not reach the caller.
		new Thread() {
			@Override
			public void run() {
				Snapshot snapshot = null;
				try {
					snapshot = openSnapshot();
				} catch( Throwable t ) {
					Gdx.app.log( TAG, "error loading snapshot", t );
					trackErrorEvent( "error loading snapshot", t );
				}
				if( snapshot != null ) {
					try {
						byte[] saveBytes = snapshot.getSnapshotContents().readFully();
						// An empty or missing body leaves the local prefs untouched.
						if( saveBytes == null || saveBytes.length == 0 ) {
							return;
						}
						final SavedProgressFile saveFile = new SavedProgressFile();
						saveFile.fromBlob( saveBytes );
						// Merging, notifying the title screen and recording the merged state run
						// on the render thread, where game.prefs is used.
						Gdx.app.postRunnable( new Runnable() {
							@Override
							public void run() {
								saveFile.mergeInto( game.prefs );
								game.titleScreen.onGameLoaded();
								// Built from the merged prefs and not from the downloaded blob, so
								// the next out-of-date check compares against what the game now
								// holds.
								currentSaveData = new SavedProgressFile();
								currentSaveData.fromPrefs( game.prefs );
							}
						} );
					} catch( Throwable t ) {
						Gdx.app.log( TAG, "error parsing snapshot", t );
						trackErrorEvent( "error parsing snapshot", t );
					}
					Gdx.app.log( TAG, "load complete" );
				}
			}
		}.start();
	}

	@Override
	public void startSignOut() {
		// The flag is set before the save, so isSignedIn reports false during the upload. The
		// helper is only signed out in the UI-thread post-action, after the commit has been tried.
		fakeSignOutFlag = true;
		if( helper.isSignedIn() ) {
			Runnable signOutPostAction = new Runnable() {
				@Override
				public void run() {
					helper.signOut();
					fireSignInChange();
				}
			};
			// save the game state first, then sign out
			saveGameState( signOutPostAction, null );
		}
	}

	/**
	 * Holds the request to replay after sign-in. Non-negative values are leaderboard ids and
	 * negative values are the action codes below, which is why onSignInSucceeded tests action >= 0
	 * first.
	 */
	private int postSignInAction = POST_ACTION_NONE;
	private static final int POST_ACTION_NONE = -100;
	private static final int POST_ACTION_SHOW_ACHIEVEMENTS = -101;
	private static final int POST_ACTION_SHOW_INVITATIONS = -102;
	private static final int POST_ACTION_QUICK_GAME = -103;
	private static final int POST_ACTION_INVITE_GAME = -104;
	private static final int POST_ACTION_SHOW_LEADERBOARD = 0;

	/**
	 * Indexed by the achievement id the game passes, and an id outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final String[] achievementId = new String[] {
		"CgkIh4Ou8oQEEAIQBg", "CgkIh4Ou8oQEEAIQBw", "CgkIh4Ou8oQEEAIQCA", "CgkIh4Ou8oQEEAIQCQ", "CgkIh4Ou8oQEEAIQCg",
		"CgkIh4Ou8oQEEAIQCw", "CgkIh4Ou8oQEEAIQDA", "CgkIh4Ou8oQEEAIQDQ", "CgkIh4Ou8oQEEAIQDg", "CgkIh4Ou8oQEEAIQDw",
		"CgkIh4Ou8oQEEAIQEA", "CgkIh4Ou8oQEEAIQEQ", "CgkIh4Ou8oQEEAIQEg", "CgkIh4Ou8oQEEAIQEw", "CgkIh4Ou8oQEEAIQFA",
		"CgkIh4Ou8oQEEAIQFQ", "CgkIh4Ou8oQEEAIQFg", "CgkIh4Ou8oQEEAIQFw", "CgkIh4Ou8oQEEAIQGA", "CgkIh4Ou8oQEEAIQGQ",
		"CgkIh4Ou8oQEEAIQGg", "CgkIh4Ou8oQEEAIQGw", "CgkIh4Ou8oQEEAIQHQ", "CgkIh4Ou8oQEEAIQHA", "CgkIh4Ou8oQEEAIQHg",
		"CgkIh4Ou8oQEEAIQIg", "CgkIh4Ou8oQEEAIQIw", "CgkIh4Ou8oQEEAIQJA", "CgkIh4Ou8oQEEAIQJg", "CgkIh4Ou8oQEEAIQJw",
		"CgkIh4Ou8oQEEAIQKQ", "CgkIh4Ou8oQEEAIQKw", "CgkIh4Ou8oQEEAIQLA", "CgkIh4Ou8oQEEAIQLQ", "CgkIh4Ou8oQEEAIQLg",
		"CgkIh4Ou8oQEEAIQLw", "CgkIh4Ou8oQEEAIQMA", "CgkIh4Ou8oQEEAIQMQ", "CgkIh4Ou8oQEEAIQMg", "CgkIh4Ou8oQEEAIQMw",
		"CgkIh4Ou8oQEEAIQNA"
	};
	/**
	 * Indexed by leaderboard id in the same way as achievementId.
	 */
	private final String[] leaderboardId = new String[] {
		"CgkIh4Ou8oQEEAIQAQ", "CgkIh4Ou8oQEEAIQAg", "CgkIh4Ou8oQEEAIQAw", "CgkIh4Ou8oQEEAIQBA", "CgkIh4Ou8oQEEAIQHw",
		"CgkIh4Ou8oQEEAIQIA", "CgkIh4Ou8oQEEAIQIQ", "CgkIh4Ou8oQEEAIQJQ", "CgkIh4Ou8oQEEAIQKA", "CgkIh4Ou8oQEEAIQKg"
	};

	/**
	 * Blocks for up to 10 seconds waiting for the immediate submission. It returns null when
	 * signed out, when the submission fails or when any exception occurs, and otherwise returns a
	 * ScoreInfo describing the new personal best.
	 */
	@Override
	public ScoreInfo submitScore( int id, long score, String tag ) {
		if( helper.isSignedIn() ) {
			try {
				// wait for the result with a timeout
				PendingResult<Leaderboards.SubmitScoreResult> pending
						= Games.Leaderboards.submitScoreImmediate(
								helper.getApiClient(), leaderboardId[ id ], score, tag
						);
				Leaderboards.SubmitScoreResult result = pending.await( 10, TimeUnit.SECONDS );
				if( !result.getStatus().isSuccess() ) {
					//Request was not successful
					// try non-immediate mode (which will queue the score to send later)
					int code = result.getStatus().getStatusCode();
					Gdx.app.log( "submitScore", "status " + code + "; resending non-immediate" );
					// On a failed immediate submit the score is resent in queued mode and null is
					// returned, so the caller gets no personal-best data.
					Games.Leaderboards.submitScore( helper.getApiClient(), leaderboardId[ id ], score, tag );
					result.release();
					return null;
				}
				// extract personal best status
				ScoreInfo info;
				try {
					info = new ScoreInfo();
					ScoreSubmissionData data = result.getScoreData();
					ScoreSubmissionData.Result daily = data.getScoreResult( LeaderboardVariant.TIME_SPAN_DAILY );
					ScoreSubmissionData.Result weekly = data.getScoreResult( LeaderboardVariant.TIME_SPAN_WEEKLY );
					ScoreSubmissionData.Result allTime = data.getScoreResult( LeaderboardVariant.TIME_SPAN_ALL_TIME );
					// The widest span wins. A score that is a new best for the day and the week
					// but not all time yields 1, and one that is new for the day only yields 0.
					// When no span has a new best the field keeps its default.
					if( allTime.newBest ) {
						info.personalBest = 2;
					} else if( weekly.newBest ) {
						info.personalBest = 1;
					} else if( daily.newBest ) {
						info.personalBest = 0;
					}
				} finally {
					// The result is released in finally so its buffers are freed even when reading
					// the score data throws.
					result.release();
				}
				return info;
			} catch( Throwable t ) {
				trackErrorEvent( "submitting score", t );
				Gdx.app.error( TAG, "submitting score", t );
			}
		}
		return null;
	}

	@Override
	public void showLeaderboard( final int id ) {
		if( helper.isSignedIn() ) {
			trackAnalyticsEvent( "V: Leaderboard", Collections.singletonMap( "BOARD_ID", String.valueOf( id ) ) );
			uiThreadHandler.post( new Runnable() {
				@Override
				public void run() {
					Intent in;
					if( id == LB_ALL ) {
						in = Games.Leaderboards.getAllLeaderboardsIntent( helper.getApiClient() );
					} else {
						in = Games.Leaderboards.getLeaderboardIntent( helper.getApiClient(), leaderboardId[ id ] );
					}
					activity.startActivityForResult( in, RC_LEADERBOARDS );
				}
			} );
		} else {
			// When signed out, the leaderboard id itself becomes the post-sign-in action and is
			// replayed by onSignInSucceeded.
			signInImpl( id );
		}
	}

	@Override
	public void awardAchievement( int id ) {
		// Only a local human player earns achievements.
		if( helper.isSignedIn() && game.player.isLocalHuman() ) {
			Games.Achievements.unlock( helper.getApiClient(), achievementId[ id ] );
		}
	}

	@Override
	public void incrementAchievement( int id, int amount ) {
		// Non-positive amounts are ignored before reaching the API.
		if( amount > 0 && helper.isSignedIn() && game.player.isLocalHuman() ) {
			Games.Achievements.increment( helper.getApiClient(), achievementId[ id ], amount );
		}
	}

	@Override
	public void showAchievements() {
		if( helper.isSignedIn() ) {
			trackAnalyticsEvent( "V: Achievements", null );
			uiThreadHandler.post( new Runnable() {
				@Override
				public void run() {
					Intent in = Games.Achievements.getAchievementsIntent( helper.getApiClient() );
					activity.startActivityForResult( in, RC_ACHIEVEMENTS );
				}
			} );
		} else {
			signInImpl( POST_ACTION_SHOW_ACHIEVEMENTS );
		}
	}

	@Override
	public void createQuickMultiplayerLink() {
		if( helper.isSignedIn() ) {
			uiThreadHandler.post( new Runnable() {
				@Override
				public void run() {
					createRoomFromInviteOrPlayerID( null, null );
				}
			} );
		} else {
			signInImpl( POST_ACTION_QUICK_GAME );
		}
	}

	@Override
	public void createInvitedMultiplayerLink() {
		if( helper.isSignedIn() ) {
			trackAnalyticsEvent( "MP: Invite Players", null );
			// The title screen stays blocked until onActivityResult handles the opponent picker
			// result; cancelling there unblocks it.
			game.titleScreen.setTitleBlocked( true );
			uiThreadHandler.post( new Runnable() {
				@Override
				public void run() {
					Intent in = Games.RealTimeMultiplayer.getSelectOpponentsIntent(
							helper.getApiClient(), 1, 1, false );
					// The picker is asked for exactly one opponent (minimum 1, maximum 1) with
					// automatching off, and the choice returns through onActivityResult under
					// RC_SELECT_PLAYER.
					activity.startActivityForResult( in, RC_SELECT_PLAYER );
				}
			} );
		} else {
			signInImpl( POST_ACTION_INVITE_GAME );
		}
	}

	@Override
	public void showMultiplayerInvitations() {
		if( helper.isSignedIn() ) {
			trackAnalyticsEvent( "MP: View invites", null );
			game.titleScreen.setTitleBlocked( true );
			uiThreadHandler.post( new Runnable() {
				@Override
				public void run() {
					Intent in = Games.Invitations.getInvitationInboxIntent( helper.getApiClient() );
					activity.startActivityForResult( in, RC_INVITATION_INBOX );
				}
			} );
		} else {
			signInImpl( POST_ACTION_SHOW_INVITATIONS );
		}
	}

	/**
	 * Creates or joins a real-time multiplayer room. At most one of the arguments
	 * may be non-null; if both are null, an automatched game is requested. If a
	 * room manager is still active, the attempt is retried after a short delay.
	 * This is called on the UI thread.
	 */
	private void createRoomFromInviteOrPlayerID( final String invitationID, final String playerID ) {
		if( invitationID != null && playerID != null ) {
			throw new IllegalArgumentException();
		}

		// Passing both arguments as null means automatch. Passing both non-null was rejected
		// above.
		final boolean quickMatch = invitationID == null && playerID == null;
		String connectMessage;
		if( quickMatch ) {
			connectMessage = "Finding a match…";
			trackAnalyticsEvent( "MP: Automatching", null );
		} else if( invitationID != null ) {
			trackAnalyticsEvent( "MP: Accepting", null );
			connectMessage = "Accepting invitation…";
		} else if( playerID != null ) {
			trackAnalyticsEvent( "MP: Inviting", null );
			connectMessage = "Sending invitation…";
		} else {
			throw new AssertionError();
		}

		// Each call, including each delayed retry, takes a new session id and restarts
		// connect-screen setup, so status messages go to the newest session.
		final int sessionID = game.mpConnectScreen.nextSessionID();
		game.mpConnectScreen.startSettingUpNewGame( sessionID );
		game.mpConnectScreen.setStatusMessage( sessionID, connectMessage );

		// Only one room manager can run at a time, so the whole call is retried every 250 ms until
		// the previous manager is cleared from the activity.
		if( activity.activeRoomManager != null ) {
			uiThreadHandler.postDelayed( new Runnable() {
				@Override
				public void run() {
					createRoomFromInviteOrPlayerID( invitationID, playerID );
				}
			}, 250 );
			return;
		}

		// configure a room on our side (the side that chose an opponent or that
		// otherwise initiated the connection)
		final RoomManager manager = new RoomManager( game, sessionID, activity, helper, uiThreadHandler, quickMatch );
		// The RoomManager serves as room-update, status and message listener for the room and
		// holds the session id used for status updates.
		final RoomConfig.Builder builder = RoomConfig.builder( manager );
		if( quickMatch ) {
			// Automatch criteria ask for exactly one opponent (minimum 1, maximum 1) with
			// exclusive bit mask 0.
			builder.setAutoMatchCriteria( RoomConfig.createAutoMatchCriteria( 1, 1, 0 ) );
		} else if( invitationID != null ) {
			builder.setInvitationIdToAccept( invitationID );
		} else if( playerID != null ) {
			builder.addPlayersToInvite( playerID );
		} else {
			throw new AssertionError();
		}

		builder
				.setMessageReceivedListener( manager )
				.setRoomStatusUpdateListener( manager )
				.setVariant( 262144 );

		final RoomConfig config = builder.build();

		// Only an invitation id means joining an existing room, while automatch and direct invites
		// both create a new one.
		if( invitationID == null ) {
			// we are creating a new room
			Games.RealTimeMultiplayer.create( helper.getApiClient(), config );
		} else {
			// we are accepting an existing invitation
			Games.RealTimeMultiplayer.join( helper.getApiClient(), config );
		}
		// The screen is kept on while the connection is set up. setPreventScreenSleep clears the
		// flag.
		activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * RC_ACHIEVEMENTS, RC_LEADERBOARDS and RC_APP_INVITE results are not handled there.
	 */
	static final int RC_ACHIEVEMENTS = 4244222;
	static final int RC_LEADERBOARDS = 4244223;
	static final int RC_INVITATION_INBOX = 4244224;
	static final int RC_SELECT_PLAYER = 4244225;
	static final int RC_WAITING_ROOM = 4244226;
	static final int RC_APP_INVITE = 4244800;

	/**
	 * Only results from the invitation inbox and the opponent picker start a room. A non-OK
	 * response unblocks the title screen, and other request codes are ignored.
	 */
	void onActivityResult( int requestCode, int responseCode, Intent intent ) {
		if( requestCode == RC_INVITATION_INBOX ) {
			// received invitations dialog result
			if( responseCode != Activity.RESULT_OK ) {
				game.titleScreen.setTitleBlocked( false );
			} else {
				Bundle extras = intent.getExtras();
				Invitation invitation = extras.getParcelable( Multiplayer.EXTRA_INVITATION );
				createRoomFromInviteOrPlayerID( invitation.getInvitationId(), null );
			}

		} else if( requestCode == RC_SELECT_PLAYER ) {
			// select opponents dialog result
			if( responseCode != Activity.RESULT_OK ) {
				// the dialog was dismissed
				game.titleScreen.setTitleBlocked( false );
			} else {
				// we only asked for one player
				final ArrayList<String> invitees = intent.getStringArrayListExtra( Games.EXTRA_PLAYER_IDS );
				// An empty list starts nothing. Otherwise only the first id is used because the
				// picker allowed one player.
				if( !invitees.isEmpty() ) {
					createRoomFromInviteOrPlayerID( null, invitees.get( 0 ) );
				}
			}
		}
	}

	/**
	 * Drops the pending post-action so a later successful sign-in does not replay a stale request.
	 */
	@Override
	public void onSignInFailed() {
		game.titleScreen.setTitleBlocked( false );
		postSignInAction = POST_ACTION_NONE;
	}

	/**
	 * Unblocks the title screen, registers for invitations and starts the cloud load, then replays
	 * the stored post-action and accepts any invitation the helper captured.
	 */
	@Override
	public void onSignInSucceeded() {
		try {
			game.titleScreen.setTitleBlocked( false );
			Games.Invitations.registerInvitationListener( helper.getApiClient(), inviteListener );
			loadGameData();
		} finally {
			// Sign-in listeners are notified in finally, so they still hear of the change when
			// registration or starting the load throws.
			fireSignInChange();
		}
		// The action is cleared before dispatch. Because the helper is now signed in, the
		// dispatched methods should not call signInImpl again.
		int action = postSignInAction;
		postSignInAction = POST_ACTION_NONE;
		if( action >= 0 ) {
			showLeaderboard( action );
		} else {
			switch( action ) {
				case POST_ACTION_SHOW_ACHIEVEMENTS:
					showAchievements();
					break;
				case POST_ACTION_INVITE_GAME:
					createInvitedMultiplayerLink();
					break;
				case POST_ACTION_QUICK_GAME:
					createQuickMultiplayerLink();
					break;
				case POST_ACTION_SHOW_INVITATIONS:
					showMultiplayerInvitations();
					break;
			}
		}

		// An invitation held by the helper is consumed and cleared here, so it is accepted only
		// once.
		if( helper.getInvitation() != null ) {
			Invitation inv = helper.getInvitation();
			helper.clearInvitation();
			createRoomFromInviteOrPlayerID( inv.getInvitationId(), null );
		}
	}

	/**
	 * Callbacks are posted to the render thread so the current screen can be checked there. On the
	 * title screen the inbox opens, and elsewhere a sound plays and a long toast names the
	 * inviter.
	 */
	private OnInvitationReceivedListener inviteListener = new OnInvitationReceivedListener() {
		@Override
		public void onInvitationReceived( Invitation invitation ) {
			String inviterName = invitation.getInviter().getDisplayName();
			final String message = inviterName + " invited you to a match";
			Gdx.app.postRunnable( new Runnable() {
				@Override
				public void run() {
					if( game.getScreen() == game.titleScreen ) {
						showMultiplayerInvitations();
					} else {
						game.sounds.invite().play();
						postToastToUIThread( message, true );
					}
				}
			} );
		}

		@Override
		public void onInvitationRemoved( String string ) {
		}
	};

	/**
	 * Toasts must be shown from the UI thread, so the call is posted through uiThreadHandler.
	 */
	private void postToastToUIThread( final String message, final boolean lengthLong ) {
		uiThreadHandler.post( new Runnable() {
			@Override
			public void run() {
				Toast.makeText( activity, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT) ).show();
			}
		} );
	}

	/**
	 * Sets or clears the flag that keeps the screen on.
	 *
	 * @param prevent true to keep the screen from sleeping
	 */
	@Override
	public void setPreventScreenSleep( final boolean prevent ) {
		// Window flags are changed on the UI thread because callers may be on the render thread.
		uiThreadHandler.post( new Runnable() {
			@Override
			public void run() {
				if( prevent ) {
					activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				} else {
					activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
			}
		} );
	}

	/**
	 * Track analytics event.
	 */
	@Override
	public void trackAnalyticsEvent( String eventId, Map<String, String> parameters ) {
		// Does nothing while analyticsStartedOK is false. Any exception from the analytics library
		// is logged and swallowed, so tracking does not break the caller.
		if( analyticsStartedOK ) {
			try {
				if( parameters == null ) {
					FlurryAgent.logEvent( eventId );
				} else {
					FlurryAgent.logEvent( eventId, parameters );
				}
			} catch( Throwable t ) {
				Gdx.app.error( "Analytics", "Uncaught exception", t );
			}
		}
	}

	@Override
	public void trackErrorEvent( String message, Throwable ex ) {
		if( analyticsStartedOK ) {
			try {
				// A null exception is reported with a fixed error id and an empty third argument.
				// Otherwise the exception itself is passed.
				if( ex == null ) {
					FlurryAgent.onError( "Tracked error", message, "" );
				} else {
					FlurryAgent.onError( "Caught and tracked exception", message, ex );
				}
			} catch( Throwable t ) {
				Gdx.app.error( "Analytics", "Uncaught exception", t );
			}
		}
	}

	/**
	 * Static, so its value is shared by every instance and gates both analytics methods.
	 */
	static boolean analyticsStartedOK = false;

	@Override
	public boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		// No active network, where getActiveNetworkInfo returns null, counts as disconnected.
		return info != null && info.isConnected();
	}

	/**
	 * Also used as a marker: a snapshot whose description already matches has its metadata left
	 * unchanged on save.
	 */
	private static final String SAVE_GAME_DESCRIPTION_METADATA = "Unlocked content follows you across devices";

	/**
	 * Builds and launches the app-invite screen on the UI thread. Any failure, including building
	 * the intent, is logged and does not propagate.
	 */
	private Runnable appInviteRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				final Intent intent = new AppInviteInvitation.IntentBuilder( "Share Orthografiend with Friends" )
						.setCustomImage( Uri.parse( "http://images.example/wotd/app-invite.jpg" ) )
						.setMessage( "Orthografiend is a cool word game. Check it out! See if you can beat my score." )
						.setCallToActionText( "Try it now!" )
						.build();
				activity.startActivityForResult( intent, RC_APP_INVITE );
			} catch( Throwable t ) {
				Gdx.app.error( TAG, "AppInvite exception", t );
			}
		}
	};

	@Override
	public void tellAFriend() {
		trackAnalyticsEvent( "C: Tell a friend", null );
		// postActions is reused only to queue the invite runnable on the UI thread. No
		// render-thread action is queued.
		postActions( appInviteRunnable, null );
	}
}
