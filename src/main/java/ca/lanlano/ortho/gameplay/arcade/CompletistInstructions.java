/*
 * Fills the interstitial screen for the Completist variant: the default titles, then the variant's
 * challenge name as the title, then a single paragraph saying that board layouts include many
 * kinds of special tiles from Level 1.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.ui.InterstitialScreen;

/**
 * Describes the Completist Mode variant.
 */
public class CompletistInstructions extends AbstractLevelInstructions {
	public CompletistInstructions(Orthografiend game) {
		super(game);
	}

	@Override
	public void installContent(Orthografiend game, InterstitialScreen interstitial) {
		defaultTitles(interstitial);

		interstitial.setTitle(Variant.COMPLETIST.getChallengeName());

		interstitial.addParagraph("Board layouts include a wide variety of special tiles right from Level 1 instead of ramping up more slowly.");
	}
}
