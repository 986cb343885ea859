/*
 * Fills the interstitial screen shown after the final victory: a title, story text, a three-part
 * particle display, background art and title music. It also awards the level-20 diamond and
 * achievements. installContent does all of this in one pass, and createParticleGroup builds the
 * effect actors it adds.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.gdx.stage2d.ParticleEffectActor;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Diamonds;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.ui.InterstitialScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;

/**
 * Displayed after the Orthografiend has been defeated.
 */
public final class VictoryInstructions extends AbstractLevelInstructions {

	public VictoryInstructions(Orthografiend game) {
		super(game);
	}

	@Override
	public void installContent(Orthografiend game, InterstitialScreen is) {
		defaultTitles(is);
		is.setTitle("Felicitations!");
		is.addLevelContent(
				  " \n"
				+ "{mp-victory\n"
				+ " \n"
				+ "You defeated the Orthograﬁend and helped free the "
				+ "robot workers of Rhetorica from tyranny! The bots are "
				+ "sitting in front of the ﬁre ﬁguring out what to do with "
				+ "their new lives, but you get to keep on playing and "
				+ "building up your score! What level will you reach?"
		);
		is.addContent(createParticleGroup(game, is));
		is.setBackgroundArt(23);
		is.setMusicTrack(Music.TITLE);
		// The diamond note is added only when award returns true, with negative space pulling it
		// up toward the content above.
		if (game.diamonds.award(Diamonds.AW_L20)) {
			is.addSpace(-150f);
			is.addDiamondText("Level 20 daily diamond earned!");
		}
		game.cloud.awardAchievement(CloudServices.ACH_EMERITUS);
		// Hard difficulty earns an extra achievement on top of the one every winner gets.
		if (game.session.getDifficulty() == Difficulty.HARD) {
			game.cloud.awardAchievement(CloudServices.ACH_PERVICACIOUS_VOCABULIST);
		}
	}

	/**
	 * Lays out three copies of one particle effect. The first sits alone in the vertical group; g
	 * then switches to the horizontal group, so the other two sit side by side, 300 apart, in a
	 * row 200 below. Only the first actor carries the victory sound, played at 0.7, 1.25 and 2
	 * seconds.
	 */
	private Actor createParticleGroup(Orthografiend game, InterstitialScreen is) {
		VerticalGroup v = new VerticalGroup()
				.space(200f)
				.padTop(-100f);
		HorizontalGroup h = new HorizontalGroup()
				.space(300f);
		Group g = v;
		for (int i = 0; i < 3; ++i) {
			ParticleEffect eff = new ParticleEffect();
			eff.load(Gdx.files.internal("effects/victory.particles"), game.textures.atlas);
			eff.setDuration(1500);
			ParticleEffectActor pa = new ParticleEffectActor(eff);
			if (i == 0) {
				pa.addAction(Actions.delay(0.7f, new PlaySoundAction(game.sounds.mpVictory)));
				pa.addAction(Actions.delay(1.25f, new PlaySoundAction(game.sounds.mpVictory)));
				pa.addAction(Actions.delay(2f, new PlaySoundAction(game.sounds.mpVictory)));
				pa.addAction(Actions.delay(5f));
			}
			// Each copy loads its own effect, so each one is handed to the screen for disposal.
			is.markForDisposal(eff);
			g.addActor(pa);
			g = h;
		}
		v.addActor(h);

		return v;
	}
}
