/*
 * Fills the Timeless variant's instruction screen with the challenge name, a rules paragraph and a
 * reminder about giving up. Help for two tile types is added when the saved tutorial level is low.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.ui.InterstitialScreen;

/**
 * @see ca.lanlano.ortho.gameplay.Variant#TIMELESS
 */
public class TimelessInstructions extends AbstractLevelInstructions {

    public TimelessInstructions( Orthografiend game ) {
        super( game );
    }

    @Override
    public void installContent( Orthografiend game, InterstitialScreen screen ) {
        defaultTitles( screen );
        screen.setTitle( Variant.TIMELESS.getChallengeName() );

        screen.addParagraph(
            "Play without the pressure of the clock. Board layouts have " +
            "more constraints, gems take twice as many points to earn, " +
            "and bonus shop items are more expensive.");

        screen.addParagraph( "Remember:\nIf you get stuck, you " +
            "can give up by touching the pause button near your score. " +
            "This costs 1 gem, just as if you " +
            "ran out of time in a regular game." );

        // A missing key reads as -1, so a player with no saved tutorial level, or one below 4,
        // also gets help for the '_' and '#' tiles.
        if( game.prefs.getInteger( ArcadeSession.KEY_TUTORIAL_LEVEL, -1 ) < 4 ) {
            insertTileHelp( screen, '_' );
            insertTileHelp( screen, '#' );
        }
    }

}
