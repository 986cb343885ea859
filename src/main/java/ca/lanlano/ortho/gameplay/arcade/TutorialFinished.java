/*
 * Supplies the screen shown when the tutorial ends: its title, a Play button, a note about the
 * reset, a fresh tip and success music.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.bonus.TipFactory;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.InterstitialScreen;

import com.badlogic.gdx.Screen;

final class TutorialFinished implements ContentProvider {
    @Override
    public void installContent( Orthografiend game, InterstitialScreen screen ) {
        screen.setTitle( "Tutorial Complete!");
        screen.setButtonText( "Play");
        screen.addParagraph( "That concludes the tutorial. Now you can play " +
                "for real. Your score will be reset to 0 and you\u2019ll get 2 " +
                "starting gems.");
        screen.addTip( TipFactory.getTip( game ) );
        screen.setMusicTrack( Music.SUCCESS );
        
        // Installing this content moves the session on to the next level.
        game.session.nextLevel();
    }

    @Override
    public Screen getNextScreen() {
        // Returns no screen of its own, the same as Passed.
        return null;
    }
    
}
