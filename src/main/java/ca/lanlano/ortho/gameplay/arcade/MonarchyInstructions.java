/*
 * Fills the Monarchy variant's instruction screen with the default titles, the variant's challenge
 * name as its title, and one bonus line that describes the opponent who plays some of the rows.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.ui.InterstitialScreen;

/**
 * @see ca.lanlano.ortho.gameplay.Variant#MONARCHY
 */
public class MonarchyInstructions extends AbstractLevelInstructions {

    public MonarchyInstructions( Orthografiend game ) {
        super( game );
    }

    @Override
    public void installContent( Orthografiend game, InterstitialScreen screen ) {
        defaultTitles( screen );
        screen.setTitle( Variant.MONARCHY.getChallengeName() );

        screen.addBonusText( '^', null, "Match wits with the " +
            "Orthogra\uFB01end, a clever but lazy opponent who plays 1 in 7 rows." );
    }

}
