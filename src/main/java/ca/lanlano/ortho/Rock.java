/*
 * Models one falling rock on the word board. Each call to nextMove does one of these: rolls the
 * rock past the end of the word on the row above the current row; makes it fall one row; makes it
 * wobble, or roll sideways after idling; splits it after a long fall; or fades it away.
 * getReactionTo maps the tile in a cell to a reaction code, and applyReaction carries out that
 * code's effect on the board. Each pauseInput call is paired with a later restoreInputAction or
 * disposeAction, which re-enables input and unpauses the timer. When the last rock is disposed,
 * the robots left on the board are rescued for points.
 */
package ca.lanlano.ortho;

import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Align;

public class Rock {
    private Orthografiend game;
    
    /**
     * Scene2d image drawn for the rock, moved in board units where one unit is one column or one
     * row.
     */
    private Actor actor;
    /**
     * 0 is a full rock, and 1 and 2 are pieces from splits, drawn at half and quarter size. A
     * size-2 rock does not split further.
     */
    private int size;
    private int row;
    private int col;
    /**
     * Horizontal direction the rock last moved or was aimed, -1 or 1. It stays 0 for a size-0 rock
     * until its first roll.
     */
    private int dx;
    /**
     * Counts consecutive turns in which the rock could not fall. The third such turn triggers a
     * sideways roll attempt.
     */
    private int idleTurns;
    /**
     * Rows fallen since the rock last landed, compared with size to decide whether landing splits
     * it.
     */
    private int fallDist;
    
    /**
     * Reaction codes. Any value below RX_STOP lets the rock enter the cell, and any value at or
     * above it blocks the rock.
     */
    private static final int RX_THRU = 0;
    private static final int RX_CLEAR = 1;
    private static final int RX_APPLY = 2;
    private static final int RX_ESCAPE = 3;
    private static final int RX_CRUSH = 4;
    private static final int RX_STOP = 100;
    private static final int RX_STOPS_FALLING_MIN = RX_STOP;
    
    /**
     * Awarded per robot saved when the last rock clears, and deducted when a robot is crushed.
     */
    public static int RESCUE_POINT_VALUE = 50;
    public static int CLEAR_POINT_VALUE = 150;
    
    /**
     * Places the rock in the cell at (row, col), with a random rotation and an alpha fade from 0
     * to 0.8. For pieces (size > 0), the parity of groupIndex picks dx: even gives -1 and odd
     * gives 1. offX shifts the smaller image inside the cell and is mirrored when dx is -1. For
     * example, size 1 has offX 0.2 and width 0.5, which becomes 1 - 0.2 - 0.5 = 0.3. A random ±0.1
     * jitter is then added and clamped to [0, 1].
     */
    public Rock( Orthografiend game, final int size, int row, int col, int groupIndex ) {
        this.game = game;
        this.size = size;
        this.row = row;
        this.col = col;
        
        actor = new SizedImage( game.textures.rockslide, 1f, 1f );
        float offX = 0;
        if( size > 0 ) {
            dx = ( groupIndex & 1 ) == 0 ? -1 : 1;
            if( size == 1 ) {
                offX = 0.2f;
                actor.setSize( .5f, .5f );
            } else if( size == 2 ) {
                offX = 0.125f;
                actor.setSize( .25f, .25f );
            }
            if( dx == -1 ) {
                offX = 1f - offX - actor.getWidth();
            }
        }
        actor.setOrigin( Align.center );
        actor.setRotation( MathUtils.random( 360f ) );
        actor.getColor().a = 0;
        actor.addAction( Actions.alpha( 0.8f, 0.2f ) );
        // Subtracting the board's Y turns the row's Y into a coordinate local to the board group.
        actor.setPosition( game.gameScreen.columnToX( col ), game.gameScreen.boardRowToY( row ) - game.gameScreen.board.getY() );
        offX = MathUtils.clamp( offX + MathUtils.random( -0.1f, 0.1f ), 0, 1 );
        actor.setX( actor.getX() + offX );
    }
    
    /**
     * Advances the rock by one turn. Suppose the rock sits on the row just above the current row
     * and its column lies inside that row's word. Then it rolls right to the first column after
     * the word: for a word of length 5 at col 2, it rolls 3 columns to col 5. Otherwise, a
     * blocking tile or letter in its own cell, or being on the level's last row, removes the rock;
     * in every other case it falls.
     */
    public void nextMove() {
        // on the row just above the current row, the rock rolls past the end of the word
        if( row == game.gameScreen.getCurrentRow() - 1 ) {
            BoardRow brow = game.gameScreen.board.getRow( row );
            CharSequence word = brow.asCharSequence();
            // A rock already at or beyond the word's end skips the roll and is handled like any
            // other rock.
            if( word.length() - 1 >= col ) {
                int nCols = word.length() - col;
                rollRock( nCols );
                return;
            }
        }
        
        if( getReactionTo( row, col ) >= RX_STOP ) {
            disappear();
        } else if( row + 1 >= game.session.getCurrentLevel().getRowCount() ) {
            // was on last row, which is off the board after moving
            disappear();
        } else {
            fall();
        }
    }

    public Actor getActor() {
        return actor;
    }
    
    /**
     * Cells outside the 9 columns or the level's rows read as blank ' ', which the default case
     * maps to RX_THRU. A placed letter is treated as '#', which blocks. Otherwise the cell's bonus
     * character decides the reaction.
     */
    private int getReactionTo( int row, int col ) {
        char tile = ' ';
        if( col >= 0 && col < 9 && row >= 0 && row < game.session.getCurrentLevel().getRowCount() ) {
            BoardRow brow = game.gameScreen.board.getRow( row );
            if( brow.getLetter( col ) != ' ' ) {
                tile = '#';
            } else {
                tile = game.gameScreen.board.getRow( row ).getBonus( col );
            }
        }
        return getReactionTo( tile );
    }
    
    /**
     * Maps a tile character to a reaction code. Any character not listed, blank included, lets the
     * rock pass through.
     */
    private int getReactionTo( char tile ) {
        int rx;
        
        switch( tile ) {
        case '"':
        case '$':
        case '%':
        case '\'':
        case '.':
        case '2':
        case '3':
        case '5':
        case ']':
        case '{':
        case '~':
            rx = RX_CLEAR;
            break;
        case '#':
        case '*':
        case '-':
        case '/':
        case '<':
        case '=':
            rx = RX_STOP;
            break;
        case '0':
        case '^':
            rx = RX_ESCAPE;
            break;
        case '8':
        case '@':
            // only the larger rocks crush these; the smallest pass through
            if( size < 2 ) {
                rx = RX_CRUSH;
            } else {
                rx = RX_THRU;
            }
            break;
        case '[':
            rx = RX_APPLY;
            break;
        default:
            rx = RX_THRU;
            break;
        }
        
        return rx;
    }

    /**
     * Animates a roll of nCols columns (negative means left), taking 0.2 s per column with a
     * quarter turn per column. col is updated before the animation ends, so later logic sees the
     * target cell. If the target is on the board and not blocking, its reaction is applied when
     * the roll finishes and input is restored. Otherwise the rock fades and shrinks with a crush
     * sound and is disposed. A zero-column roll returns before pausing input.
     */
    private void rollRock( int nCols ) {
        if( nCols == 0 ) {
            return;
        }
        
        pauseInput();
        
        // Records the roll direction so a later idle roll in fall prefers it.
        dx = nCols > 0 ? 1 : -1;
        int absCols = Math.abs( nCols );
        SequenceAction seq = Actions.sequence();
        seq.addAction( Actions.parallel(
                Actions.rotateBy( -90f * nCols, 0.2f * absCols, Interpolation.pow2 ),
                Actions.moveBy( nCols, 0, 0.2f * absCols, Interpolation.pow2 )
        ) );
        col = col + nCols;
        if( col >= 0 && col < 9 && getReactionTo( game.gameScreen.board.getRow( row ).getBonus( col ) ) < RX_STOP ) {
            seq.addAction( new Action() {
                @Override
                public boolean act( float delta ) {
                    // The reaction is looked up again when the roll ends, so it matches the bonus
                    // in the cell at that moment.
                    int rx = getReactionTo( game.gameScreen.board.getRow( row ).getBonus( col ) );
                    applyReaction( rx, row, col );
                    return true;
                }
            } );
            seq.addAction( restoreInputAction() );
        } else {
            seq.addAction( Actions.parallel( 
                    new PlaySoundAction( game.sounds.moveWallCrushBonus, 1f, 0.5f, SoundEffectKit.columnToPan( col ) ),
                Actions.fadeOut( 0.2f ),
                Actions.scaleTo( 0.01f, 1f, 0.2f ) 
            ) );
            seq.addAction( disposeAction() );
        }
        actor.addAction( seq );
        
        // Plays at the start of the roll, in both branches.
        game.sounds.moveWallBonus.play();
    }
    
    /**
     * Returns an action whose act returns true, so it finishes in the frame it first runs; it
     * undoes pauseInput.
     */
    private Action restoreInputAction() {
        return new Action() {
            @Override
            public boolean act( float delta ) {
                game.gameScreen.setPlayerInputEnabled( true );
                game.gameScreen.timer.setPaused( false );
                return true;
            }
        };
    }
    
    /**
     * Removes this rock from the board's rock list, comparing by identity, and from the stage. If
     * the list is then empty, every '@' bonus on the level's rows becomes '$' and is counted. The
     * clear bonus is shown, and saved robots add points: 3 saved robots give 3 × 50 = 150. Input
     * and the timer are restored last, matching the pauseInput issued before the disposal.
     */
    private Action disposeAction() {
        return new Action() {
            @Override
            public boolean act( float delta ) {
                Rock rock = Rock.this;
                GameScreen gs = game.gameScreen;
                gs.board.getRockList().removeValue( rock, true );
                rock.actor.clearActions();
                rock.actor.remove();
                if( gs.board.getRockList().size == 0 ) {
                    int saved = 0;
                    // once the last rock is gone, the remaining robots are saved
                    int rows = game.session.getCurrentLevel().getRowCount();
                    for( int r=0; r<rows; ++r ) {
                        BoardRow br = gs.board.getRow( r );
                        for( int c=0; c<9; ++c ) {
                            if( br.getBonus( c ) == '@' ) {
                                br.setBonus( c, '$' );
                                ++saved;
                            }
                        }
                    }
                    game.effects.floatText( "Cave-in cleared: +150 points", 0f, game.sounds.mpVictory, CLEAR_POINT_VALUE );
                    if( saved > 0 ) {
                        int pts = saved * RESCUE_POINT_VALUE;
                        game.effects.floatText( "Remaining robots saved: +" + pts + " points", 0, null, pts );
                    }
                }
                gs.setPlayerInputEnabled( true );
                gs.timer.setPaused( false );
                return true;
            }
        };
    }
    
    private void pauseInput() {
        game.gameScreen.setPlayerInputEnabled( false );
        game.gameScreen.timer.setPaused( true );
    }
    
    /**
     * Pauses input, emits dust, fades the rock out over 0.2 s, and then disposes it.
     */
    private void disappear() {
        pauseInput();
        game.effects.rockDustParticles( this );

        actor.addAction( Actions.sequence( Actions.fadeOut( 0.2f ), disposeAction() ) );
    }
    
    /**
     * Carries out a reaction on the cell at (row, col); RX_THRU and RX_STOP have no effect here.
     * The tile is read from the board when this is called, so the effect reflects the cell's bonus
     * at that moment. Escape flies the bonus off the board and empties the cell. Crush empties the
     * cell and plays a 3 s spin-away of a copy of the bonus. Clear empties the cell 0.15 s later,
     * with dust.
     */
    private void applyReaction( final int rx, final int row, final int col ) {
        BoardRow brow = game.gameScreen.board.getRow( row );
        char tile = brow.getBonus( col );
        String escapeText;
        SizedImage proxy;
        
        switch( rx ) {
        case RX_APPLY:
            game.gameScreen.applyBonus( row, col, tile, null );
            break;
        case RX_ESCAPE:
            escapeText = null;
            switch( tile ) {
            case '0':
                escapeText = "A spy escaped at the last moment!";
                break;
            case '^':
                escapeText = "The ’Fiend was escorted from harm’s way!";
                break;
            }
            game.effects.flyOffBoard( BoardRow.bonusToTexture( game, tile ), col, row );
            brow.setBonus( col, ' ' );
            if( escapeText != null ) {
                game.effects.floatText( escapeText );
            }
            break;
        case RX_CRUSH:
            String rescueText = null;
            switch( tile ) {
            case '@':
                // the player loses points if their robot is crushed
                rescueText =  "Robot lost";
                // The penalty goes through the player's word-bonus scoring, with a negative value.
                game.player.scoreWordBonus( rescueText, -RESCUE_POINT_VALUE );
                break;
            case '8':
                // a saboteur is crushed by the rock
                rescueText = "A saboteur was caught in " + ( MathUtils.random() < 0.5 ? "his" : "her" ) + " own trap!";
                game.effects.floatText( rescueText );
                break;
            }
            brow.setBonus( col, ' ' );

            // play a short animation of the crushed bonus spinning away, then clean up
            pauseInput();
            proxy = new SizedImage( BoardRow.bonusToTexture( game, tile ), 1f, 1f );
            brow.addActor( proxy );
            // The copy is added to the row actor, so y = 0 is that row and only the column needs
            // converting.
            proxy.setPosition( game.gameScreen.columnToX( col ), 0 );
            proxy.setOrigin( Align.center );
            proxy.addAction( Actions.rotateBy( 720f, 3f, Interpolation.exp10In ) );
            proxy.addAction( Actions.scaleTo( 0.001f, 0.001f, 3f, Interpolation.pow2In ) );
            proxy.addAction( Actions.fadeOut( 3f ) );
            proxy.addAction( Actions.delay( 3f, Actions.removeActor() ) );
            proxy.addAction( Actions.delay( 3f, restoreInputAction() ) );
            
            game.sounds.spyBonus.play( 0.8f, 0.75f, SoundEffectKit.columnToPan( col ) );
            game.sounds.freezeBonus.play( 1, 0.88f, SoundEffectKit.columnToPan( col ) );
            game.sounds.treasureChestBonus.play( 1, 0.5f, SoundEffectKit.columnToPan( col ) );
            // The defeat sound starts halfway through the 3 s spin.
            proxy.addAction( Actions.delay( 1.5f, new PlaySoundAction( game.sounds.mpDefeat, 0.8f, 0.5f, 0f ) ) );
            break;
        case RX_CLEAR:
            game.sounds.moveWallCrushBonus.play( 1f, 1.5f, SoundEffectKit.columnToPan( col ) );
            actor.addAction( Actions.delay( 0.15f, new Action() {
                @Override
                public boolean act( float delta ) {
                    game.effects.rockDustParticles( Rock.this );
                    brow.setBonus( col, ' ' );
                    return true;
                }
            } ) );
            break;
        }
        
    }
    
    /**
     * A rock of size 0 or 1 spawns two pieces of the next size in its cell, with group indices 0
     * and 1, so one leans left and the other right; a size-2 rock just vanishes. The pieces join
     * the rock list before this rock is disposed, so the list does not empty and a split that
     * makes pieces never triggers the cave-in clear.
     */
    public void split() {
        if( size < 2 ) {
            game.gameScreen.board.addRock( new Rock( game, size + 1, row, col, 0 ) );
            game.gameScreen.board.addRock( new Rock( game, size + 1, row, col, 1 ) );
        }
        game.effects.rockDustParticles( this );
        disappear();
    }

    public boolean isAt( int row, int col ) {
        return this.row == row && this.col == col;
    }
    
    /**
     * Looks at the cell below. Its bonus reaction is applied first, so a crush or clear happens
     * even if the rock then stays put. If the reaction does not block and the cell holds no
     * letter, the rock drops one row in 0.2 s while input is paused. Otherwise it has landed. It
     * splits if it fell more rows than its size (a size-0 rock after 1 row, a size-1 rock after
     * 2); otherwise fallDist resets and the idle handling runs.
     */
    private void fall() {
        int nextRow = row + 1;
        
        // nextRow exists because nextMove removes the rock when it is on the level's last row.
        char tile = game.gameScreen.board.getRow( nextRow ).getBonus( col );
        int rx = getReactionTo( tile );
        applyReaction( rx, nextRow, col );
        
        if( rx < RX_STOP && game.gameScreen.board.getRow( nextRow ).getLetter( col ) == ' ' ) {
            // rocks may drop (non-letter tile, non-tile)
            ++fallDist;
            row = nextRow;
            pauseInput();
            actor.addAction( Actions.sequence( Actions.moveBy( 0, -1, 0.2f, Interpolation.pow2Out ), restoreInputAction() ) );
            game.sounds.menuSwitch.play( 0.8f, MathUtils.random( 1.5f, 2f ), SoundEffectKit.columnToPan( col ) );
        } else if( fallDist > size ) {
            split();
        } else {
            fallDist = 0;
            // The first two idle turns wobble with growing amplitude, 15° and then 30°. The three
            // rotations add up to zero, so the rock ends at its original angle.
            if( ++idleTurns < 3  ) {
                float amount = 15f * idleTurns;
                actor.addAction( Actions.sequence(
                        Actions.rotateBy( amount / 2f, 0.1f, Interpolation.exp5Out ),
                        Actions.rotateBy( -amount,     0.2f, Interpolation.exp5 ),
                        Actions.rotateBy( amount / 2f, 0.1f, Interpolation.exp5In )
                ) );
            } else {
                // after idling for a while, try to roll sideways
                idleTurns = 0;
                
                // The default direction points toward the middle: a rock in column 4 or higher
                // goes left, and any other goes right.
                int dir = col >= 4 ? -1 : 1;
                
                // prefer the direction the rock was last moving in
                if( dx != 0 ) {
                    dir = dx;
                }
                
                // A neighbour off the board reads as pass-through, so the rock may roll off the
                // edge and be disposed by rollRock. If both sides block, nothing happens and the
                // idle count has already restarted.
                if( getReactionTo( row, col + dir ) < RX_STOP ) {
                    rollRock( dir );
                } else if( getReactionTo( row, col - dir ) < RX_STOP ) {
                    rollRock( -dir );
                }
            }
        }
    }
    
    
}
