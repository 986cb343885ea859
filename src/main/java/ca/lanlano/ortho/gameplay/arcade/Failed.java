package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.bonus.TipFactory;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.InterstitialScreen;

import com.badlogic.gdx.Screen;

/**
 * The interstitial screen shown after the player finishes a level without
 * meeting the goal.
 */
class Failed implements ContentProvider {
	/**
	 * One instance is reused across failures; a new tip is drawn each time the content is
	 * installed.
	 */
	@Override
	public void installContent(final Orthografiend game, InterstitialScreen interstitial) {
		interstitial.setTitle("Try Again");
		interstitial.setButtonText("Go again");
		interstitial.addTip(TipFactory.getTip(game));
		interstitial.setMusicTrack(Music.FAILURE);
	}

	/**
	 * Null leaves the next screen to the interstitial's default handling, which leads to another
	 * attempt.
	 */
	@Override
	public Screen getNextScreen() {
		return null;
	}
}
