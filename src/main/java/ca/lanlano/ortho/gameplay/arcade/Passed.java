/*
 * Supplies the screen shown after a level is passed: its title, a next-level button, a tip
 * captured earlier, success music, and a daily diamond on levels 7 and 14. Installing this content
 * also moves the session on to the next level.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Diamonds;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.bonus.TipFactory;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.InterstitialScreen;

import com.badlogic.gdx.Screen;

class Passed implements ContentProvider {
    /**
     * captureTip sets this and it is cleared once shown, so each captured tip is shown at most
     * once.
     */
    private String tip;

    /** Captures a tip for display at the end of the previous level.
     * @param game the current game
     */
    public void captureTip( Orthografiend game ) {
        this.tip = TipFactory.getTip( game );
    }

    @Override
    public void installContent( Orthografiend game, InterstitialScreen screen ) {
        screen.setTitle( game.session.getCurrentLevel().getName() + " Complete!" );
        screen.setButtonText( "Next Level" );
        screen.addTip( tip );
        tip = null;
        screen.setMusicTrack( Music.SUCCESS );

        int level = game.session.getCurrentLevel().getSlidingAdjustment();

        // The diamond line appears only when award returns true.
        if( level == 7 ) {
            if( game.diamonds.award( Diamonds.AW_L7 ) ) {
                screen.addDiamondText( "Level 7 daily diamond earned!" );
            }
        } else if( level == 14 ) {
            if( game.diamonds.award( Diamonds.AW_L14 ) ) {
                screen.addDiamondText( "Level 14 daily diamond earned!" );
            }
        }

        // This must come after the reads above, since the title and the diamond check use the
        // level just finished.
        game.session.nextLevel();
    }

    @Override
    public Screen getNextScreen() {
        return null;
    }
    
}
