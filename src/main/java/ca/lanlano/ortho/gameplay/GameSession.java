package ca.lanlano.ortho.gameplay;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.bonus.AbstractEndOfLevelBonus;
import ca.lanlano.ortho.gameplay.bonus.AbstractWordBonus;

/**
 * Provides the rules and running state of one game: the levels played and
 * their order, the bonuses and battery rules, and what is shown between
 * rounds. A new session object is made for every game.
 * <p>
 * <b>Starting.</b> {@link Orthografiend#startNewGame(GameSession)} makes the
 * session current and calls {@link #startNewGame()}, which prepares the local
 * player (and, in a multiplayer game, the remote player) for a new game,
 * creates the first level with {@link #nextLevel()} unless the subclass has
 * already created one, prepares the end-of-game ad for {@link #getAdRole()}
 * and starts the first round.
 * <p>
 * <b>Resuming.</b> A subclass that resumes a saved game advances to the saved
 * level itself before calling {@code super.startNewGame()}; the base then
 * creates no further level, so play resumes on exactly the level recorded in
 * the save. A save must therefore record the level to be played next.
 * <p>
 * <b>Rounds.</b> {@link #startRound()} starts play on the current level:
 * it calls {@link Level#startNewRound()}, prepares the players for the
 * round, prepares the game screen, and calls {@link #startRoundImpl()} the
 * first time a round starts on a given level object. A retry or a continue on
 * the same level is prepared again but does not repeat {@code startRoundImpl}.
 * When content shown by {@code startRoundImpl} leads back to
 * {@code startRound()} before the prepared round was played, the call does
 * nothing more, since the round is already prepared.
 * <p>
 * Defaults where the code leaves the value open: the variant is
 * {@link Variant#WORD_OF_THE_DAY}, 2 starting gems, a battery charge of 0.15,
 * 3 decrypt hints, and an over-goal bonus as the only end-of-level bonus.
 */
public abstract class GameSession {
	/** The game this session belongs to. */
	protected final Orthografiend game;

	/** The level on which startRoundImpl last ran, or null before the first round. */
	private Level roundLevel;

	private final AbstractEndOfLevelBonus[] defaultEndOfLevelBonuses;

	protected GameSession(Orthografiend game) {
		this.game = game;
		// One array per session; getEndOfLevelBonuses returns it as it is.
		defaultEndOfLevelBonuses = new AbstractEndOfLevelBonus[]{
			new AbstractEndOfLevelBonus.OverGoalBonus(game)
		};
	}

	/**
	 * Returns the difficulty of this session. The default is the variant's
	 * intrinsic difficulty.
	 *
	 * @return the difficulty level
	 */
	public Difficulty getDifficulty() {
		return getVariant().getDifficulty();
	}

	/**
	 * Returns the game variant played in this session. The default is
	 * {@link Variant#WORD_OF_THE_DAY}.
	 *
	 * @return the variant
	 */
	public Variant getVariant() {
		return Variant.WORD_OF_THE_DAY;
	}

	/**
	 * Starts the game: prepares the players, creates the first level unless
	 * the subclass has already advanced to one, prepares the end-of-game ad,
	 * and starts the first round.
	 */
	public void startNewGame() {
		// The local player takes the first turn in every game, multiplayer included.
		game.player = game.localPlayer;
		game.localPlayer.prepareForNewGame();
		// A new game also receives the starting gems and battery charge, from the same code a
		// continue uses.
		game.localPlayer.prepareForContinuedGame();
		PlayerState remote = getRemotePlayer();
		if (remote != null) {
			remote.prepareForNewGame();
			remote.prepareForContinuedGame();
		}

		// A resuming subclass has already advanced to the saved level; advancing again would skip
		// it.
		if (getCurrentLevel() == null) {
			nextLevel();
		}

		// The ad is prepared once per game, not once per round.
		game.ads.prepare(getAdRole());
		startRound();
	}

	/**
	 * Prepares the local player to go on with this game after it was lost:
	 * the score restarts at 0 with the starting gems and battery charge. The
	 * caller starts the next round on the same level.
	 */
	public void startContinuedGame() {
		// Only the local player is reset; a remote player keeps its state.
		game.localPlayer.prepareForContinuedGame();
	}

	/**
	 * Starts a round of play on the current level.
	 */
	public void startRound() {
		Level level = getCurrentLevel();
		// Content shown by startRoundImpl leads back here while the round it prepared is unplayed.
		if (level == roundLevel && level.getProgress() == Progress.PLAYING) {
			return;
		}

		// The level starts its round first, so the players and the screen are prepared against the
		// new round.
		level.startNewRound();
		game.localPlayer.prepareForRound();
		PlayerState remote = getRemotePlayer();
		if (remote != null) {
			remote.prepareForRound();
		}
		game.gameScreen.prepareForNewRound(level);

		if (level != roundLevel) {
			// roundLevel is recorded before startRoundImpl runs, so a call back into startRound
			// from it returns at the check above instead of starting another round.
			roundLevel = level;
			startRoundImpl();
		}
	}

	/**
	 * Called by {@link #startRound()} the first time a round starts on a
	 * level, after the round is prepared. The default shows the game screen.
	 */
	protected void startRoundImpl() {
		game.setScreen(game.gameScreen);
	}

	/**
	 * Returns the number of gems a player starts with. A negative value
	 * means gems are not used. The default is 2.
	 *
	 * @return the starting gem count
	 */
	public int getStartingGems() {
		return 2;
	}

	/**
	 * Returns the level being played, or {@code null} before the first one.
	 *
	 * @return the current level
	 */
	public abstract Level getCurrentLevel();

	/**
	 * Advances to the next level and returns it.
	 *
	 * @return the new current level
	 */
	public abstract Level nextLevel();

	/**
	 * Returns the word bonuses of this session, or {@code null}. The same
	 * array is returned on every call; bonuses that have fired for good are
	 * cleared from it.
	 *
	 * @return the word bonuses
	 */
	public abstract AbstractWordBonus[] getWordBonuses();

	/**
	 * Returns the bonuses tested when a level is passed. The default holds
	 * only the over-goal bonus.
	 *
	 * @return the end-of-level bonuses
	 */
	public AbstractEndOfLevelBonus[] getEndOfLevelBonuses() {
		return defaultEndOfLevelBonuses;
	}

	/**
	 * Returns the robot battery charge at the start of a game, as a fraction
	 * of a full battery.
	 *
	 * @return the starting charge, 0 to 1
	 */
	public abstract float getBatteryStartingCharge();

	/**
	 * Returns the charge a battery tile adds, as a fraction of a full
	 * battery. The default is 0.15.
	 *
	 * @return the charge amount, 0 to 1
	 */
	public float getBatteryChargeAmount() {
		return 0.15f;
	}

	/**
	 * Returns the charge one use of the robot costs, as a fraction of a full
	 * battery.
	 *
	 * @return the cost per use, 0 to 1
	 */
	public abstract float getBatteryCostPerUse();

	/**
	 * Returns the number of hints a decrypt tile gives. The default is 3.
	 *
	 * @return the number of hints
	 */
	public int getDecryptHintCount() {
		return 3;
	}

	/**
	 * Called when a round has ended and its effects have wound down; shows
	 * what follows the round.
	 */
	public abstract void onRoundEnded();

	/**
	 * Returns the ad role of this session: "AG", "MP" or "WD" (see the
	 * {@code END_OF_*} constants of {@code Advertisements}).
	 *
	 * @return the ad role
	 */
	public abstract String getAdRole();

	/**
	 * Returns the remote player of a multiplayer game, or {@code null}.
	 */
	private PlayerState getRemotePlayer() {
		// Without a link, even the multiplayer variant has no remote player, and only the local
		// player is prepared.
		if (getVariant() == Variant.MULTIPLAYER && game.mpLink != null) {
			return game.mpLink.remotePlayer;
		}
		return null;
	}
}
