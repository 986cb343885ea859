/*
 * Fills the interstitial screen shown after a multiplayer round: a title and button label chosen
 * from the zero-based round index, side-by-side local and remote player tables with their scores,
 * and a GS_INTERROUND synch message telling the peer this side is between rounds. After the final
 * round it submits the score, compares the two scores to build a victory, defeat or tie
 * presentation, and updates win, loss, draw and streak counts in preferences when the opponent
 * counts as human. For earlier rounds the button runs this object, which shows a waiting state and
 * asks the link for the next round.
 */
package ca.lanlano.ortho.gameplay.multiplayer;

import ca.lanlano.gdx.stage2d.ParticleEffectActor;
import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Diamonds;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.DiamondBox;
import ca.lanlano.ortho.ui.InterstitialScreen;
import ca.lanlano.ortho.ui.PlayerInfoTable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.utils.Align;

public class BetweenRoundContent implements ContentProvider, Runnable {
  private Orthografiend game;
  private int round;

  public BetweenRoundContent(Orthografiend game, int toShowAfterRound) {
    this.game = game;
    this.round = toShowAfterRound;
  }

  @Override
  public void installContent(Orthografiend game, InterstitialScreen is) {
    // Rounds are zero-based, so with three rounds, rounds 0 and 1 show "Round 1 Results" and
    // "Round 2 Results" and round 2 takes the final branch; with two rounds, round 0 is labelled
    // half-time.
    if (round < MultiplayerSession.NUM_ROUNDS - 1) {
      if (MultiplayerSession.NUM_ROUNDS == 2) {
        is.setTitle("Half-time Results");
      } else {
        is.setTitle("Round " + (round + 1) + " Results");
      }
      is.setButtonText("Next Round");
      is.setCustomButtonFace(game.textures.play);
    } else {
      is.setTitle("Final Results");
      is.setButtonText("To Title Screen");
    }
    
    final MultiplayerLink mpl = game.mpLink;
    // Without a link, only the title and button are set: no tables, no synch message, no
    // leaderboard submission and no statistics.
    if (mpl != null) {
      HorizontalGroup g = new HorizontalGroup();
      g.space(240);
      
      PlayerInfoTable localTable = new PlayerInfoTable(game, true);
      localTable.updateFromPlayerInfo(mpl.localInfo);
      localTable.setScore(mpl.localPlayer.getScore());
      
      PlayerInfoTable remoteTable = new PlayerInfoTable(game, false);
      remoteTable.updateFromPlayerInfo(mpl.remoteInfo);
      remoteTable.setScore(mpl.remotePlayer.getScore());

      g.addActor(localTable);
      g.addActor(remoteTable);
      
      is.addContent(g);

      // Indicate that we are ready for the next round
      mpl.sendMessage(MessageFactory.getGameSynchMessage(GameSynchMessage.GS_INTERROUND));
      
      // Same final-round test as the else branch above, so final results and the stat bookkeeping
      // happen exactly once per match.
      if (round == MultiplayerSession.NUM_ROUNDS-1) {
        is.submitScoreToLeaderboard(CloudServices.LB_MULTIPLAY);
        
        // Stays true for any link except an AIMultiplayerLink that is not emulating a human; only
        // when it is true are preference counts written.
        boolean human = true;
        if (mpl instanceof AIMultiplayerLink) {
          if (!((AIMultiplayerLink)mpl).isEmulatingHuman()) {
            human = false;
          }
        }
        
        if (mpl.localPlayer.getScore() > mpl.remotePlayer.getScore()) {
          // victory
          victory(game, is);
          // The margin achievement is not gated on the human check; for example 850 to 550 gives a
          // margin of 300 and awards it, while 849 to 550 does not.
          if (mpl.localPlayer.getScore() - mpl.remotePlayer.getScore() >= 300) {
            game.cloud.awardAchievement(CloudServices.ACH_TRICENTUPLIATE);
          }
          if (human) {
            int totalWins = game.prefs.getInteger(KEY_WIN_TOTALS, 0) + 1;
            game.prefs.putInteger(KEY_WIN_TOTALS, totalWins);
            game.cloud.incrementAchievement(CloudServices.ACH_REDOUBTABLE, 1);

            // The streak counts consecutive wins; the loss and tie branches reset it to 0.
            int streak = game.prefs.getInteger(KEY_WIN_STREAK, 0) + 1;
            game.prefs.putInteger(KEY_WIN_STREAK, streak);
            if (streak >= 5) {
              game.cloud.awardAchievement(CloudServices.ACH_WORDSLINGER);
            }

            // The streak line appears only from the third straight win on, and only if the screen
            // has no record breaker already.
            if (streak > 2 && !is.hasRecordBreaker()) {
              is.createRecordBreaker("Win streak: " + streak + " games", -1);
              game.analytics.multiplayerStreak(streak);
            }
          }
        } else if (mpl.localPlayer.getScore() < mpl.remotePlayer.getScore()) {
          // loss
          defeat(game, is);
          if (human) {
            int totalLoses = game.prefs.getInteger(KEY_LOSS_TOTALS, 0) + 1;
            game.prefs.putInteger(KEY_LOSS_TOTALS, totalLoses);
            game.prefs.putInteger(KEY_WIN_STREAK, 0);
          }
        } else {
          // tie
          tie(game, is);
          if (human) {
            int totalDraws = game.prefs.getInteger(KEY_DRAW_TOTALS, 0) + 1;
            game.prefs.putInteger(KEY_DRAW_TOTALS, totalDraws);
            game.prefs.putInteger(KEY_WIN_STREAK, 0);
          }
        }
        if (human) {
          // Flushing only in the human case matches the only case where preferences were changed.
          game.prefs.flush();
        }
      } else {
        is.setMusicTrack(Music.ARCADE_5);
      }
      
    } // if mpl != null
    
    // After the final round the action is null, so the button no longer runs this object's run
    // method.
    is.setButtonAction((round >= MultiplayerSession.NUM_ROUNDS-1) ? null : this);
  }
  
  /**
   * These keys name saved preference values; renaming one starts its count again from 0.
   */
  private static final String KEY_WIN_TOTALS = "mp-total-wins";
  private static final String KEY_LOSS_TOTALS = "mp-total-losses";
  private static final String KEY_WIN_STREAK = "mp-win-streak";
  private static final String KEY_DRAW_TOTALS = "mp-total-draws";
  

  private void tie(Orthografiend game, InterstitialScreen is) {
    is.addCenteredLine("A tie!");
    is.setMusicTrack(Music.INSTRUCTIONS);
  }
  
  /**
   * Builds a 565-unit square overlay: the banner is scaled so its width fills 565 and sits at the
   * bottom, the pose image sits 32 units above it and hops three times after a half-second delay,
   * and the particle effect is handed to the screen for disposal.
   */
  private void victory(Orthografiend game, InterstitialScreen is) {
    Group g = new SelfPositioningGroup();
    g.setSize(565, 565);
    
    TextureRegion victory = game.textures.byName("victory");
    float scale = 565f/victory.getRegionWidth();
    TextureRegion victoryBot = game.textures.byName("mp-victory");
    SizedImage pose = new SizedImage(victoryBot, victoryBot.getRegionWidth()*scale, victoryBot.getRegionHeight()*scale);
    pose.setPosition(565f/2, victory.getRegionHeight()*scale+32, Align.bottom);
    pose.setOrigin(pose.getWidth()/2, 0);
    pose.getColor().a = 0;
    pose.addAction(Actions.fadeIn(0.2f));
    pose.addAction(Actions.delay(0.5f, Actions.repeat(3, Actions.sequence(
      Actions.scaleTo(1.0f, 0.9f, 0.1f, Interpolation.pow2In),
      Actions.scaleTo(1, 1, 0.1f, Interpolation.pow2Out),
      Actions.moveBy(0, 24, 0.3f, Interpolation.pow2Out),
      Actions.moveBy(0, -24, 0.2f, Interpolation.pow2In),
      Actions.scaleTo(1.0f, 0.9f, 0.1f, Interpolation.pow2In),
      Actions.scaleTo(1, 1, 0.1f, Interpolation.pow2Out),
      Actions.delay(2)
    ))));
    g.addActor(pose);
    
    ParticleEffect eff = new ParticleEffect();
    eff.load(Gdx.files.internal("effects/victory.particles"), game.textures.atlas);
    ParticleEffectActor pa = new ParticleEffectActor(eff);
    pa.addAction(Actions.delay(0.5f, new PlaySoundAction(game.sounds.mpVictory)));
    pa.setPosition(565f/2, 52, Align.bottom);
    g.addActor(pa);
    is.markForDisposal(eff);
    
    SizedImage banner = new SizedImage(victory, victory.getRegionWidth()*scale, victory.getRegionHeight()*scale);
    banner.getColor().a = 0;
    banner.setOrigin(banner.getWidth()/2, banner.getHeight()/2);
    banner.addAction(Actions.fadeIn(0.3f));
    banner.setScaleX(0.01f);
    banner.addAction(Actions.scaleTo(1, 1, 0.5f, Interpolation.bounce));
    banner.setPosition(565f/2, 0, Align.bottom);
    g.addActor(banner);
    
    g.setTouchable(Touchable.disabled);
    is.setSpecialOverlay(g);
    
    // When diamonds are awarded, the diamond box is taken out of the normal content and placed at
    // the bottom of the overlay; the group grows by its height and every existing child is shifted
    // up by the same amount so nothing overlaps.
    if (game.diamonds.award(Diamonds.AW_PLAY_MP)) {
      DiamondBox diamondMsg = is.addDiamondText(null);
      is.removeContent(diamondMsg);
      g.setHeight(g.getHeight()+diamondMsg.getHeight());
      for(Actor a : g.getChildren()) {
        a.setY(a.getY() + diamondMsg.getHeight());
      }
      diamondMsg.setPosition(565f/2, 0, Align.bottom);
      g.addActor(diamondMsg);
    }
    
    is.setMusicTrack(Music.MULTIPLAYER_VICTORY);
  }

  /**
   * The defeat banner starts squashed flat at its base, bounces up to 1.4 times its height and
   * then settles at 0.75 over 2.5 seconds, with its sound starting at once rather than after a
   * delay.
   */
  private void defeat(Orthografiend game, InterstitialScreen is) {
    Group g = new SelfPositioningGroup();
    g.setSize(565, 565);
    
    TextureRegion defeat = game.textures.byName("defeat");
    float scale = 565f/defeat.getRegionWidth();
    
    TextureRegion defeatBot = game.textures.byName("mp-defeat");
    SizedImage pose = new SizedImage(defeatBot, defeatBot.getRegionWidth()*scale, defeatBot.getRegionHeight()*scale);
    pose.setPosition(565f/2, defeat.getRegionHeight()*scale+32, Align.bottom);
    pose.getColor().a = 0;
    pose.addAction(Actions.fadeIn(0.2f));
    g.addActor(pose);
    
    SizedImage banner = new SizedImage(defeat, defeat.getRegionWidth()*scale, defeat.getRegionHeight()*scale);
    banner.getColor().a = 0;
    banner.setOrigin(banner.getWidth()/2, 0);
    banner.addAction(Actions.fadeIn(0.1f));
    banner.setScaleY(0.01f);
    banner.addAction(Actions.sequence(
      Actions.scaleTo(1, 1.4f, 0.2f, Interpolation.bounce),
      Actions.scaleTo(1, 0.75f, 2.5f, Interpolation.pow2Out)
    ));
    banner.addAction(new PlaySoundAction(game.sounds.mpDefeat)); 
    banner.setPosition(565f/2, 0, Align.bottom);
    g.addActor(banner);
    
    g.setTouchable(Touchable.disabled);
    is.setSpecialOverlay(g);
    
    is.setMusicTrack(Music.FAILURE);
  }
  
  @Override
  public Screen getNextScreen() {
    return game.titleScreen;
  }

  /**
   * Recentres itself at x 960 and half the stage height whenever the stage height differs from the
   * last one seen; sh starts at 0, so the first draw positions it unless the stage height is
   * itself 0.
   */
  private static class SelfPositioningGroup extends Group {
    public SelfPositioningGroup() { }
    private float sh;
    
    @Override
    public void draw(Batch batch, float parentAlpha) {
      if (sh != getStage().getHeight()) {
        sh = getStage().getHeight();
        setPosition(960, sh/2, Align.center);
      }
      super.draw(batch, parentAlpha);
    }
  }

  /**
   * Invoked by the button only for non-final rounds; it switches the interstitial to its waiting
   * state before telling the link the player wants the next round.
   */
  @Override
  public void run() {
    MultiplayerLink mpl = game.mpLink;
    if (mpl != null) {
      game.interstitialScreen.showWaitingForOpponent();
      mpl.onPlayerRequestedNextRound();
    } else {
      Gdx.app.log(getClass().getSimpleName(), "?");
    }
  }
}
