/*
 * Builds the first level's how-to-play screen. A row of seven fake letter tiles spelling CARROTS
 * sits between a fake delete button and a fake submit button. A hand image loops forever through
 * example words, pressing tiles and then submit. addWord appends each word's steps to one shared
 * SequenceAction, and a ClickAction marks each touched tile used until the word's last step clears
 * them all. After help() is called, help text is added before and after the demo and getNextScreen
 * returns to the title screen.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.gdx.ShakeDetector;
import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.ortho.LetterTile;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.ui.HelpScreen;
import ca.lanlano.ortho.ui.InterstitialScreen;
import ca.lanlano.ortho.ui.PushButton;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * Instructions for the first level. A hand is animated entering example
 * words from a row of letter tiles. The help version adds help text and
 * returns to the title screen when done.
 */
public final class Level0Instructions extends AbstractLevelInstructions {

    /**
     * Set only by help(); it picks help text or the plain rules paragraph, and picks the next
     * screen.
     */
    private boolean help;

    public Level0Instructions( Orthografiend game ) {
        super( game );
    }

    /**
     * Marks these instructions as being shown from the help menu.
     * @return this instance
     */
    public Level0Instructions help() {
        // Returns this so the call can be chained onto the constructor.
        this.help = true;
        return this;
    }

    @Override
    public void installContent( Orthografiend game, InterstitialScreen screen ) {
        defaultTitles( screen );
        screen.setBackgroundArt( 12 );


        // Help mode shows help part 1 here and part 2 after the illustrations; otherwise one rules
        // paragraph is shown.
        if( help ) {
            installHelpContent( game, screen, 1 );
            screen.addSmallParagraph( " " );
        } else {
            screen.setTitle( "How to Play" );
            screen.addSmallParagraph( "Use the puzzle word to make " +
                "as many words as you can before time runs out. Each " +
                "word must be 3 or more letters." + "\n " );
        }

        // prepare the fake letter tiles and buttons they'll need;
        // the tray holds the delete button, 7 tiles, and the submit button
        Group tray = new Group();
        tray.setSize( 96*9, 48 );
        String text = "CARROTS";
        LetterTile [] tiles = new LetterTile[text.length()];

        // Slot 0 is kept for the delete button, so tile i sits at x = 96*(i+1); after the loop x
        // is 96*8 = 768, the submit slot.
        float x = 96;
        for( int i=0; i<text.length(); ++i ) {
            tiles[i] = new LetterTile( game, false, 96 );
            tiles[i].setLetter( text.charAt( i ) );
            tiles[i].setPosition( x, 48 );
            tray.addActor( tiles[i] );
            x += 96;
        }
        Group metaTray = new Group();
        metaTray.setSize( tray.getWidth(), tray.getHeight() );
        metaTray.addActor( tray );
        screen.addContent( metaTray );

        // A negative size means an absolute 96 by 96 size rather than a scale.
        PushButton del = createFakeButton( game, true, -96 );
        del.setPosition( 0, 48 );
        tray.addActor( del );

        PushButton submit = createFakeButton( game, false, -96 );
        submit.setPosition( x, 48 );
        tray.addActor( submit );

        screen.addContent( tray );

        // The hand starts at x = 144, the centre of the first tile.
        Image hand = new Image( game.textures.byName( "touch" ) );
        hand.setBounds( 96 + 48, 0, 0.75f*55, 72 );
        // With the origin at the bottom centre, the 0.9 press scaling in addWord shrinks the hand
        // toward its base.
        hand.setOrigin( hand.getWidth()/2, 0 );
        tray.addActor( hand );

        // This is the guide path through each example word;
        // make hand hidden and wait a bit before starting
        final SequenceAction seq = Actions.sequence( Actions.alpha( 0 ), Actions.delay( 0.5f ) );
        // "CAT"
        addWord( seq, 96, hand, submit, tiles, 0, 1, 5 );
        // "ROAR"
        addWord( seq, 96, hand, submit, tiles, 3, 4, 1, 2 );
        // "COSTAR"
        addWord( seq, 96, hand, submit, tiles, 0, 4, 6, 5, 1, 2 );
        // "OATS"
        addWord( seq, 96, hand, submit, tiles, 4, 1, 5, 6 );
        // "SCAR"
        addWord( seq, 96, hand, submit, tiles, 6, 0, 1, 2 );
        // "CARTS"
        addWord( seq, 96, hand, submit, tiles, 0, 1, 2, 5, 6 );
        // "SORT"
        addWord( seq, 96, hand, submit, tiles, 6, 4, 3, 5 );
        // "ROAST"
        addWord( seq, 96, hand, submit, tiles, 3, 4, 1, 6, 5 );
        // "CARROT"
        addWord( seq, 96, hand, submit, tiles, 0, 1, 2, 3, 4, 5 );

        // seq begins with alpha(0) and a 0.5 s delay, so each repeat starts hidden and pauses
        // before the first word.
        hand.addAction( Actions.forever( seq ) );


        screen.addIllustration( createFakeButton( game, true, -96 ),
                "Touch to delete a letter", true );
        screen.addIllustration( createFakeButton( game, false, -96 ),
                "Touch to submit a word for scoring", true );

        // The shake hint appears only where shaking can be detected.
        if( ShakeDetector.isSupported() ) {
            final Image shaker = new Image( game.textures.byName( "shake" ) );
            shaker.setSize( 96, 96 );
            shaker.setOriginX( 64.032f );
            // After 1.5 s the image rocks to 20, -20 and 0 degrees, then to a smaller 10, -10 and
            // 0, and then repeats.
            shaker.addAction( Actions.forever(
                    Actions.sequence(
                        Actions.delay( 1.5f ),
                        Actions.rotateTo( 20, 0.017f, Interpolation.bounce ),
                        Actions.delay( 0.017f ),
                        Actions.rotateTo( -20, 0.034f, Interpolation.bounce ),
                        Actions.delay( 0.017f ),
                        Actions.rotateTo( 0, 0.017f, Interpolation.bounce ),
                        Actions.delay( 0.034f ),
                        Actions.rotateTo( 10, 0.017f, Interpolation.bounce ),
                        Actions.delay( 0.017f ),
                        Actions.rotateTo( -10, 0.034f, Interpolation.bounce ),
                        Actions.delay( 0.017f ),
                        Actions.rotateTo( 0, 0.017f, Interpolation.bounce )
                    )
            ) );
            screen.addIllustration( shaker, "Shake to start a word over", true );
        }

        if( help ) {
            installHelpContent( game, screen, 2 );
        }
    }

    private void installHelpContent( Orthografiend game, InterstitialScreen screen, int part ) {
        screen.addLevelContent( HelpScreen.read( "basic-play-" + part ) );
    }

    /**
     * A positive absOrRelSize scales the button by that amount; zero or a negative value sets both
     * sides to its negation, so -96 gives 96 by 96. Only the animation presses these buttons.
     */
    private PushButton createFakeButton( Orthografiend game, boolean backspace, float absOrRelSize ) {
        PushButton b;
        if( backspace ) {
            b = new PushButton( game, true, game.textures.backspace );
        } else {
            b = new PushButton( game, false, game.textures.submit );
        }

        if( absOrRelSize > 0 ) {
            b.scaleBy( absOrRelSize );
        } else {
            b.setSize( -absOrRelSize, -absOrRelSize );
        }
        // clicking is done via the action, player input is not allowed
        b.setTouchable( Touchable.disabled );

        // supress sound
        b.sound( null );

        return b;
    }

    /**
     * Appends one word's gesture to seq and returns that same seq; indexes are tile positions in
     * spelling order.
     */
    private Action addWord( SequenceAction seq, float size, Image hand, PushButton submit, LetterTile [] tiles, int... indexes ) {
        // Jumps at once to (0, -24), below and left of the tray, so the first move slides in from
        // there.
        seq.addAction( Actions.moveTo( 0, -0.25f * size ) );
        float x0 = 0, x1 = 0;

        // touch them all in turn
        for( int i=0; i<indexes.length; ++i ) {
            x1 = tiles[indexes[i]].getX() + 0.5f * size;
            // Each tile width takes 0.2 s: from x0 = 0 to the first tile's centre at 144 is 1.5
            // widths, so 0.3 s.
            float time = Math.abs( (x1-x0) / size ) * 0.200f;
            Action move = Actions.moveTo( x1, 0, time, Interpolation.pow3 );
            // Only the first move fades the hand in, because the previous word faded it out.
            if( i==0 ) {
                move = Actions.parallel( Actions.fadeIn( 0.2f ), move );
            }
            seq.addAction( move );
            seq.addAction( Actions.delay( .080f ) );
            // The press shrinks the hand to 0.9 and nudges it up 3 pixels before the tile is
            // marked used.
            seq.addAction( Actions.parallel( Actions.scaleTo( 0.9f, 0.9f ), Actions.moveTo( x1, 3f, 0.080f, Interpolation.bounce ) ) );

            // clicking the tile marks its letter as used
            seq.addAction( new ClickAction( tiles[indexes[i]] ) );

            // simulate up
            seq.addAction( Actions.parallel( Actions.scaleTo( 1f, 1f ), Actions.moveTo( x1, 0, 0.080f, Interpolation.bounce ) ) );

            seq.addAction( Actions.delay( .080f ) );

            x0 = x1;
        }

        // move beyond last tile and submit word
        float x2 = tiles[tiles.length-1].getX() + 1.5f * size;
        // For CAT the last touch is tile 5 at 624, so this move covers 192 pixels, two widths, in
        // 0.4 s.
        seq.addAction( Actions.moveTo( x2, 0, ( (x2 - x1)/size ) * 0.200f, Interpolation.pow3 ) );
        seq.addAction( Actions.parallel( Actions.scaleTo( 0.9f, 0.9f  ), Actions.moveTo( x2, 3, 0.080f, Interpolation.bounce ) ) );

        // act as if submit was pressed
        seq.addAction( new Action() {
            @Override
            public boolean act( float delta ) {
                submit.press();
                return true;
            }
        } );

        // simulate up
        seq.addAction( Actions.parallel( Actions.scaleTo( 1, 1 ), Actions.moveTo( x2, 0, 0.080f, Interpolation.bounce ) ) );

        // move off and hide
        seq.addAction( Actions.parallel( Actions.fadeOut( 0.2f ), Actions.moveTo( size + x2, -0.25f * size, 0.2f, Interpolation.pow3 ) ) );

        seq.addAction( Actions.delay( 0.5f ) );

        // turn tiles back on
        seq.addAction( new Action() {
            @Override
            public boolean act( float delta ) {
                // Clears the used marks set by each ClickAction so the next word starts with all
                // tiles free.
                for( int i=0; i<tiles.length; ++i ) {
                    tiles[i].setLetterUsed( false );
                }
                return true;
            }
        } );

        seq.addAction( Actions.delay( 0.5f ) );

        return seq;
    }


    @Override
    public Screen getNextScreen() {
        // Help mode returns to the title screen; otherwise the inherited choice applies.
        return help ? game.titleScreen : super.getNextScreen();
    }

    /**
     * A one-shot action: a LetterTile is marked used and bounced with 0.9 and 0.05, and any other
     * actor gets the default bounce. Returning true lets the sequence move straight on.
     */
    private static class ClickAction extends Action {

        private Actor clickee;

        public ClickAction( Actor actor ) {
            this.clickee = actor;
        }

        @Override
        public boolean act( float delta ) {
            if( clickee instanceof LetterTile ) {
                ((LetterTile) clickee).setLetterUsed( true );
                Animations.bounceButton( clickee, 0.9f, 0.05f );
            } else {
                Animations.bounceButton( clickee );
            }
            return true;
        }

    }

}
