/*
 * Builds the game-over interstitial: the final score, an optional leaderboard submission with
 * corner buttons, and, except on HARD, a button that continues the game for one diamond. The
 * continueGame flag links the two halves: the continue button sets it, and getNextScreen reads it
 * to either restart the session in place or go back to the title screen.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.InterstitialScreen;
import ca.lanlano.ortho.ui.PushButton;
import ca.lanlano.ortho.ui.TitleScreen;

import com.badlogic.gdx.Screen;

/**
 * The interstitial screen shown after the player fails a level and has run
 * out of gems. Offers an option to continue playing by spending a diamond.
 */
public class GameOver implements ContentProvider {
	private boolean continueGame;
	private Orthografiend game;

	public GameOver(Orthografiend game) {
		this.game = game;
	}

	@Override
	public void installContent(final Orthografiend game, final InterstitialScreen interstitial) {
		// Reset on each install so a continue chosen at an earlier game over does not carry over.
		continueGame = false;
		game.analytics.playerLosing();
		
		interstitial.setTitle("Game Over");
		interstitial.setButtonText("To Title Screen");

		int score = game.player.getScore();
		interstitial.addHeading("Final Score");
		interstitial.addFinalScore(score);
		interstitial.addParagraph(" ");
		
		final int leaderboard = getLeaderboardId();
		// Leaderboards are used only for a positive score, a non-negative leaderboard id, and a
		// signed-in cloud service whose provider is not PROVIDER_NONE.
		final boolean leaderboardEnabled = (score > 0) &&
				leaderboard >= 0 &&
				game.cloud.isSignedIn() && 
				game.cloud.getServiceProvider() != CloudServices.PROVIDER_NONE;
		
		if (leaderboardEnabled) {
			interstitial.submitScoreToLeaderboard(leaderboard);
		}
		
		// On HARD the game cannot be continued, so no continue button is added.
		boolean allowEnd = game.session.getDifficulty() == Difficulty.HARD;
		
		if (!allowEnd) {
			PushButton continueButton = new PushButton(game, true, game.textures.continueGame, new Runnable() {
				@Override
				public void run() {
					// The flag is set only when the diamond was actually spent; the button starts
					// disabled when the player has no diamonds.
					if (game.diamonds.spend(1)) {						
						continueGame = true;
						interstitial.handleButtonPress();
					}
				}
			});
			if (game.diamonds.getCount() < 1) {
				continueButton.setEnabled(false);
			}
			interstitial.addButton(continueButton, "Continue Game\n(1 diamond)");
		}

		if (leaderboardEnabled) {
			PushButton lb = new PushButton(game, false, game.textures.byName("leaderboards"), new Runnable() {
				@Override
				public void run() {
					game.cloud.showLeaderboard(leaderboard);
				}
			});
			PushButton ach = new PushButton(game, false, game.textures.byName("achievements"), new Runnable() {
				@Override
				public void run() {
					game.cloud.showAchievements();
				}
			});
			interstitial.addCornerButton(lb);
			interstitial.addCornerButton(ach);
		}
		
		interstitial.setMusicTrack(Music.FAILURE);
	}

	private int getLeaderboardId() {
		return game.session.getVariant().getLeaderboardId(game.session.getDifficulty());
	}

	@Override
	public Screen getNextScreen() {
		TitleScreen screen;
		// Continuing restarts the session and returns null as the next screen; otherwise the title
		// screen follows.
		if (continueGame) {
			game.analytics.continuingGame();
			game.session.startContinuedGame();
			screen = null;
		} else {
			screen = game.titleScreen;
		}
		return screen;
	}

}
