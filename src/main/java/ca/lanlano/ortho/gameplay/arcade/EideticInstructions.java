/*
 * Fills the interstitial screen for the Eidetic variant: the default titles, the variant's
 * challenge name as the title, and one bonus-text entry under the character '%' saying that used
 * words stay blocked across levels until gems are spent on a Swap tile.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.ui.InterstitialScreen;

/**
 * Describes the Eidetic Mode variant.
 */
public class EideticInstructions extends AbstractLevelInstructions {
	public EideticInstructions(Orthografiend game) {
		super(game);
	}

	@Override
	public void installContent(Orthografiend game, InterstitialScreen interstitial) {
		defaultTitles(interstitial);

		interstitial.setTitle(Variant.EIDETIC.getChallengeName());

		interstitial.addBonusText(
				'%',
				null,
				"Used words can\u2019t be played again even when you reach a new level. Only spending gems on a Swap tile clears played words."
		);
	}
}
