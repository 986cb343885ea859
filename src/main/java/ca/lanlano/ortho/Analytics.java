package ca.lanlano.ortho;

import ca.lanlano.ortho.gameplay.Level;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the player's progress through the game as analytics events. Every event goes to
 * {@link CloudServices#trackAnalyticsEvent(String, Map)} of the game's current cloud service,
 * which is looked up on each call because the platform may replace it after start-up.
 * <p>
 * Event names follow the game's {@code "<area>: <event>"} form: {@code "G: "} for games,
 * {@code "D: "} for diamonds, {@code "MP: "} for multiplayer, {@code "NF: "} for notifications and
 * {@code "C: "} for cloud sign-in. Game events carry the session's variant and difficulty and the
 * current level's tag, when there is a session and a level.
 */
public class Analytics {

	private final Orthografiend game;

	public Analytics(Orthografiend game) {
		this.game = game;
	}

	/** A new game session is starting. */
	public void gameStarting() {
		track("G: Start", sessionParams());
	}

	/** An arcade level is about to be played. */
	public void reachedLevel() {
		track("G: Level", sessionParams());
	}

	/** The game is over for the player. */
	public void playerLosing() {
		track("G: Lost", sessionParams());
	}

	/** The player paid a diamond to continue a lost game. */
	public void continuingGame() {
		track("G: Continue", sessionParams());
	}

	/** The player left a game from the pause menu. */
	public void playerQuitting() {
		track("G: Quit", sessionParams());
	}

	/** The sign-in information screen is being shown. */
	public void showingSignInInfo() {
		// This event passes null, not an empty map.
		track("C: Sign-in info", null);
	}

	/** The player turned the daily reminder on or off. */
	public void notifications(boolean enabled) {
		// singletonMap gives a one-entry map that cannot be changed.
		track("NF: Setting", Collections.singletonMap("Enabled", String.valueOf(enabled)));
	}

	/** The player bought an upgrade. */
	public void upgradePurchase(Upgrade u) {
		track("D: Upgrade", Collections.singletonMap("Upgrade", u.name()));
	}

	/** The player has won several multiplayer games in a row. */
	public void multiplayerStreak(int streak) {
		track("MP: Streak", Collections.singletonMap("Streak", String.valueOf(streak)));
	}

	private void track(String event, Map<String, String> params) {
		// The service is looked up through the game on every call, so a service swapped in after
		// start-up gets the event.
		game.cloud.trackAnalyticsEvent(event, params);
	}

	/**
	 * The variant, difficulty and level tag of the current game. Quitting from the pause menu can
	 * happen without a session (the bonus round test), and a starting session has no level yet.
	 */
	private Map<String, String> sessionParams() {
		// With no session the map stays empty and the event is still sent.
		Map<String, String> params = new HashMap<>();
		if (game.session != null) {
			// String.valueOf turns a null variant or difficulty into "null" instead of throwing.
			params.put("Variant", String.valueOf(game.session.getVariant()));
			params.put("Difficulty", String.valueOf(game.session.getDifficulty()));
			Level level = game.session.getCurrentLevel();
			if (level != null) {
				params.put("Level", String.valueOf(level.getTag()));
			}
		}
		return params;
	}
}
