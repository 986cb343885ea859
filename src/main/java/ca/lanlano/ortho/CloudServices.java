package ca.lanlano.ortho;

import com.badlogic.gdx.Gdx;

import java.util.Map;

/**
 * Base class for interacting with a cloud services platform. The default class is
 * a no-op implementation but a platform-specific subclass will be substituted on other
 * platforms. Cloud services include such things as achievements, leaderboards,
 * automatic multiplayer, and storing player data.
 */
public class CloudServices {
	/**
	 * Provider codes returned by getServiceProvider; this base class always reports PROVIDER_NONE.
	 */
	public static final int PROVIDER_NONE = 0;
	public static final int PROVIDER_GOOGLE_PLAY = 1;
	public static final int PROVIDER_APPLE_GAME_CENTER = 2;
	
	/**
	 * Used by the achievement methods to check game.player, so it must be set before either is
	 * called.
	 */
	Orthografiend game;

	/**
	 * Subclasses override this to report which provider backs them. Callers can compare the result
	 * with the PROVIDER_ constants.
	 */
	public int getServiceProvider() {
		return PROVIDER_NONE;
	}
	
	/**
	 * Returns true if already signed in. (Does not indicate whether the service itself
	 * is available.)
	 *
	 * @return true if signed in; false if not signed in
	 */
	public boolean isSignedIn() {
		// The base class never signs in, so this is always false here.
		return false;
	}

	/**
	 * Start asynchronous sign in process. If not already signed in, attempts to sign in.
	 */
	public void startSignIn() {
	}

	/**
	 * Starts asynchronous sign out process. If the player is not currently signed in, does
	 * nothing.
	 */
	public void startSignOut() {
	}

	/**
	 * Performs any required tasks when a level has been completed. At minimum, this records
	 * the score so it can be used for leaderboards.
	 *
	 * @param score the player's score for this level
	 * @return information about how the score changed since it was last submitted
	 */
	public ScoreInfo submitScore(int board, long score, String playerTag) {
		// Returns null, so callers must handle a missing ScoreInfo when no provider is present.
		return null;
	}

	/**
	 * Open UI to show high scores.
	 */
	public void showLeaderboard(int which) {
	}

	/**
	 * Only logs the award, and only when the current player is a local human. Awards for other
	 * player kinds are dropped before reaching the log.
	 */
	public void awardAchievement(int achievementID) {
		if(game.player.isLocalHuman()) {
			Gdx.app.log("ACH", "Award " + achievementID);
		}
	}

	/**
	 * Amounts of zero or less are ignored, as are increments for players that are not local
	 * humans.
	 */
	public void incrementAchievement(int achievement, int amount) {
		if(game.player.isLocalHuman() && amount > 0) {
			Gdx.app.log("ACH", "Increment " + achievement + ": +" + amount);
		}
	}

	/**
	 * Open UI to display player achievements.
	 */
	public void showAchievements() {
	}

	/**
	 * Start creation of quick match link.
	 */
	public void createQuickMultiplayerLink() {
	}

	/**
	 * Get invitation from another player for multiplayer match.
	 */
	public void createInvitedMultiplayerLink() {
	}

	/**
	 * Open UI to display list of players to play multiplayer with.
	 */
	public void showMultiplayerInvitations() {
	}

	/**
	 * Sets a listener that will be notified when the sign in (or connection)
	 * status of the cloud provider changes.
	 * @param listener a listener to notify of status changes, or {@code null}
	 * to stop receiving all notifications
	 */
	public final void setSignInListener(SignInListener listener) {
		// Replaces any earlier listener; only one listener is kept at a time.
		this.listener = listener;
	}

	/**
	 * Notifies the current {@link SignInListener}, if there is one, of a change in the
	 * sign in status of the cloud services provider.
	 */
	protected final void fireSignInChange() {
		// The listener is read on the calling thread but invoked later on the rendering thread
		// through postRunnable, so status callbacks may touch game state. If the listener is
		// replaced before the runnable runs, the newer one receives the call; if it is cleared,
		// none does.
		if(listener != null) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					if(listener != null) {
						listener.signInStatusChanged();
					}
				}
			});
		}
	}
	/**
	 * Set only through setSignInListener. A null value disables notifications.
	 */
	private SignInListener listener;

	/**
	 * Reports whether a network is connected.
	 *
	 * @return {@code true} if there is a network connection
	 */
	public boolean isConnected() {
		// Without a provider, the network is assumed to be available.
		return true;
	}

	/**
	 * Open UI to list mutual invite for tell-a-friend.
	 */
	public void tellAFriend() {
	}

	/**
	 * Prevent native screen blanking while app in foreground.
	 */
	public void setPreventScreenSleep(boolean prevent) {
	}

	/**
	 * Tracks an analytics event.
	 * @param action normally a pre-defined action name, but may be any text chosen
	 * by the caller if the provider does not support pre-defining names
	 */
	public void trackAnalyticsEvent(String action, Map<String, String> params) {
	}

	/**
	 * Tracks an analytics exception, error, or log message.
	 * @param message a short message summarizing the event
	 * @param thrown any exception associated with the event, or {@code null}
	 */
	public void trackErrorEvent(String message, Throwable thrown) {
		// Chooses the logging overload so that a null throwable is never passed along with the
		// message.
		if(thrown == null) {
			Gdx.app.error(TAG, message);
		} else {
			Gdx.app.error(TAG, message, thrown);
		}
	}

	/**
	 * A listener that receives notices about the sign in status of the service.
	 */
	public interface SignInListener {
		/**
		 * Invoked when the sign in status changes.
		 */
		public void signInStatusChanged();
	}

	/**
	 * Log tag shared by error events from this class.
	 */
	private static final String TAG = "CLOUD";

	/**
	 * Checks for an invitation link from another player.
	 */
	public void checkForAppInviteReferrer() {
	}

	/**
	 * Saves all of the game state to the cloud in a snapshot. There is no guarantee as to when
	 * the save will actually happen. This is an asynchronous action.
	 * @param postAction an action to run on the rendering thread
	 */
	public void saveGameState(Runnable postAction) {
		// No data is stored by the base class; the post action still runs so callers that wait on
		// it continue.
		Gdx.app.log("CloudServices", "saving game data to cloud");
		if(postAction != null) {
			// The action runs on a later frame of the rendering thread, never synchronously inside
			// this call.
			Gdx.app.postRunnable(postAction);
		}
	}

	/**
	 * Reports whether the cloud save needs to be overwritten.
	 * @return true if the save data on the service is known to be out of date
	 */
	public boolean isSaveOutOfDate() {
		// With no provider there is no cloud save to fall behind, so this is always false.
		return false;
	}

	/** Multiplayer score. */
	public static final int LB_MULTIPLAY = 8;

	/** Untimed score. */
	public static final int LB_UNTIMED = 7;

	/** Challenge Eidetic Memory score. */
	public static final int LB_CHALLENGE_EIDETIC_MEMORY = 4;

	/** Challenge Completist score. */
	public static final int LB_CHALLENGE_COMPLETIST = 5;

	/** Challenge Monarchy score. */
	public static final int LB_CHALLENGE_MONARCHY = 6;

	/** Easiest Arcade score. */
	public static final int LB_ARCADE_DIFF_EASIEST = 0;

	/** Easy Arcade score. */
	public static final int LB_ARCADE_DIFF_EASY = 1;

	/** Normal Arcade score. */
	public static final int LB_ARCADE_DIFF_NORMAL = 2;

	/** Hard Arcade score. */
	public static final int LB_ARCADE_DIFF_HARD = 3;

	/** Word of the day score. */
	public static final int LB_WOTD = 9;

	/** Flag to combine all leaderboards */
	public static final int LB_ALL = 9999;

	/**
	 * Achievement IDs passed to awardAchievement and incrementAchievement. They run from 0 to 40
	 * with no gaps. A provider subclass can map each value to its own identifier, so changing an
	 * existing value changes which achievement is awarded.
	 */
	public static final int ACH_NONOGRAM = 0;
	public static final int ACH_TREASURE_HUNTER = 1;
	public static final int ACH_DOCTORAL_CANDIDATE = 2;
	public static final int ACH_WOTD_7_DAY = 3;
	public static final int ACH_WOTD_30_DAY = 4;
	public static final int ACH_WOTD_365_DAY = 5;
	public static final int ACH_SORCERERS_APPRENTICE = 6;
	public static final int ACH_CELERITOUS = 7;
	public static final int ACH_PERTINACIOUS = 8;

	public static final int ACH_HOME_RENOVATION = 9;
	public static final int ACH_REIFICATION = 10;
	public static final int ACH_ANTIQUARIAN = 11;
	public static final int ACH_BREAKFAST = 12;
	public static final int ACH_QXZ = 13;
	public static final int ACH_UNVEXED = 14;
	public static final int ACH_AVARICIOUS = 15;
	public static final int ACH_CHARGE = 16;
	public static final int ACH_SPAMMER = 17;
	public static final int ACH_PUNCTILIOUS = 18;

	public static final int ACH_ZIGGURAT = 19;
	public static final int ACH_TRINITY = 20;
	public static final int ACH_FORTUITOUS = 21;
	public static final int ACH_DISEMVOWEL = 22;
	public static final int ACH_DE_LANCIES_MUSE = 23;
	public static final int ACH_GEMMOLOGIST = 24;
	public static final int ACH_CH_EIDETIC_MEMORY = 25;
	public static final int ACH_CH_COMPLETIST = 26;
	public static final int ACH_CH_MONARCHY = 27;
	public static final int ACH_GARBAGE_COLLECTOR = 28;

	public static final int ACH_WORDSLINGER = 29;
	public static final int ACH_KINEMATICIST = 30;
	public static final int ACH_ANTECEDENT = 31;
	public static final int ACH_EMERITUS = 32;
	public static final int ACH_PERVICACIOUS_VOCABULIST = 33;
	public static final int ACH_REDOUBTABLE = 34;
	public static final int ACH_CARBONADO = 35;
	public static final int ACH_CONCISION = 36;
	public static final int ACH_SUBROSA = 37;
	public static final int ACH_STYMIE = 38;
	public static final int ACH_ALLOTROPY = 39;

	public static final int ACH_TRICENTUPLIATE = 40;
}
