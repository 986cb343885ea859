package ca.lanlano.ortho;

import ca.lanlano.gdx.ScoreBuffer;
import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.ortho.gameplay.ForeignPlayerState;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.TimerMode;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/**
 * The score tray shows the level name, remaining time, score, and optional
 * trophy progress bar. It also shows the stone of logia when it is available.
 * <p>
 * The score tray contains many elements, organized as described here:
 * <ul>
 * <li>The tray background</li>
 * <li>Variant icon and level name displayed on the left side of the tray</li>
 * <li>Score displayed on the right side of the tray</li>
 * <li>Gem stash displayed across the middle of the tray</li>
 * <li>(Optional) trophy progress bar</li>
 * <li>(Optional) Sparkle effect for the trophy progress bar</li>
 * <li>The hourglass, remaining time and pause button</li>
 * <li>The stone of logia</li>
 * <li>(Optional) Sparkle effect for a gem</li>
 * <li>(Optional) Highlight sweep effect for the gems</li>
 * </ul>
 * The displayed values are updated in
 * {@link #draw(com.badlogic.gdx.graphics.g2d.Batch, float) draw}.
 */
public final class ScoreTray extends Group {

	private Orthografiend game;
	/** The element that owns this tray (used to access the clock's time value). */
	private GameTimer owner;

	/** The badge of the local player in multiplayer. */
	private Image localPlayerIcon;
	/** The badge of the remote player in multiplayer. */
	private Image remotePlayerIcon;
	/**
	 * The name of the level. Shown on the left side of the level tray.
	 */
	private Label level;
	/**
	 * The icon for the current level variant; hidden if there is none.
	 */
	private Image variantIcon;
	/**
	 * The score of the local player, or current player in single player mode.
	 * Shown on the right side of the level tray.
	 */
	private Label score;
	/**
	 * The score of the remote player. Shown on the right side of the level
	 * tray.
	 */
	private Label remoteScore;
	/** The current text of the score; used to avoid String churn. */
	private ScoreBuffer scoreBuff = new ScoreBuffer();
	/**
	 * The local player score currently shown on the tray, or
	 * <code>-1</code> if nothing has been shown yet.
	 */
	private int shownScore = -1;
	/** The remote score currently shown on the tray; otherwise like shownScore. */
	private int remoteShownScore = -1;
	/** The current text of the remote score. */
	private ScoreBuffer remoteScoreBuff = new ScoreBuffer();

	/** Displays the remaining trophy points for the current level. */
	private Label trophyLabel;

	/**
	 * A graphical representation of the trophy points required before the
	 * trophy is awarded.
	 */
	private TrophyBar trophy;
	/** Current value of the remaining trophy points. */
	private int shownTrophy;
	/** Used to put a sparkle effect on the trophy container. */
	private Image sparkleTrophy;
	/** The icon next to the remaining time. */
	private Image hourglass;
	/**
	 * Shows the time remaining for the level (if this is a timed level).
	 */
	private Label time;
	/**
	 * Buffer used to compose a new specification of the time remaining. This
	 * buffer is reused to avoid excessive object churn. Contains the value
	 * last applied to {@link #time}.
	 */
	private StringBuilder timeBuff = new StringBuilder( 7 );
	/**
	 * The number of seconds remaining on the clock, rounded up. Stored to
	 * avoid needless updating of the time string.
	 */
	private int shownSeconds = -1;
	/** Set to <code>true</code> to completely suppress the clock tick sound. */
	private boolean explicitSuppressClockTickSound;
	/** Set to <code>true</code> to suppress the clock tick sound. */
	boolean suppressClockTickSound;

	private Image stoneOfLogia;

	/**
	 * The gem actors arranged right-to-left. Any gems that have been "used"
	 * will be set to empty. This array will not contain nulls.
	 */
	private Image[] gems = new Image[ PlayerState.MAX_GEMS ];
	/** Displays the gems remaining for any remote player in multiplayer. */
	private Image[] mpGems = new Image[ gems.length ];
	/** Sweeps across the gem stash to highlight it. */
	private Image highlighter;
	/** Number of undoable gems currently displayed in the tray. */
	private int shownGems;
	/** Number of undoable gems currently displayed in the multiplayer tray. */
	private int mpShownGems;
	/**
	 * Actor used to catch touches on the gem stash.
	 */
	private Actor gemInterceptor;

	/** Displays a hand animation to teach the player to tap the gems. */
	private Actor demoHand;
	/** Animation used to move demoHand up and down. */
	private RepeatAction handTapAction;

	private static final float HEIGHT_SINGLE_PLAYER = 0.5f;
	private static final float HEIGHT_TWO_PLAYER = 0.67499995f;
	private static final float REMOTE_PLAYER_Y_DELTA = 0.275f;
	private static final float REMOTE_PLAYER_ALPHA = 0.4f;

	public ScoreTray( Orthografiend game, GameTimer owner ) {
		this.game = game;
		this.owner = owner;
		// No transform, so children draw directly in tray coordinates without a batch flush.
		setTransform( false );
		setSize( Orthografiend.ROW_WIDTH, HEIGHT_SINGLE_PLAYER );
		createBackground();
		createLevel();
		createTrophy();
		createGems();
		createTimer();
		createScore();
		createStoneOfLogia();
		// Labels are created before some later images, so they are brought forward here to draw on
		// top.
		labelsToFront();
	}

	/** Enable the regular ticking clock sound. This is enabled by default. */
	public void setClockTickSoundEnabled( boolean enable ) {
		explicitSuppressClockTickSound = !enable;
	}


	private void createBackground() {
		Actor backL = new Image( game.textures.scoreLeft );
		backL.setBounds( 0.1f, 0, 0.9f, 1.1f );
		backL.setColor( 1, 1, 1, 0.225f );
		addActor( backL );
		Actor backC = new Image( game.textures.scoreCenter );
		backC.setBounds( 1, 0, 9f, 1.1f );
		backC.setColor( 1, 1, 1, 0.225f );
		addActor( backC );
		Actor backR = new Image( game.textures.scoreRight );
		backR.setBounds( 10, 0, 0.9f, 1.1f );
		backR.setColor( 1, 1, 1, 0.225f );
		addActor( backR );
	}

	/**
	 * The hand is created on first show and then reused; its animation is built anew on each show,
	 * since hiding removes the repeat action, which frees it to its pool.
	 */
	public void setGemTouchDemoVisible( boolean v ) {
		if( v == isGemTouchDemoVisible() ) {
			return;
		}
		if( v ) {
			if( demoHand == null ) {
				demoHand = new SizedImage( game.textures.byName("touch") );
				demoHand.setTouchable( Touchable.disabled );
				addActor( demoHand );
			}
			handTapAction = Actions.forever( Actions.sequence( Actions.fadeIn( 0.1f ), Actions.delay( 0.2f ),
					Actions.parallel(
						Actions.sequence( Actions.moveBy( 0, 0.025f, 0.08f, Interpolation.bounce ), Actions.moveBy( 0, -0.025f, 0.08f, Interpolation.bounce ) ),
						Actions.sequence( Actions.scaleTo( 0.8f, 0.8f, 0.08f ), Actions.scaleTo( 1f, 1f, 0.08f ) )
					),
					Actions.delay( 0.2f ), Actions.fadeOut( 0.1f ), Actions.delay( 1.0f ) ) );
			Actor middleGem = gems[gems.length/2];
			float gemWidth = middleGem.getWidth();
			// The hand is placed below and slightly right of the middle gem. Its height is
			// 1.745454545 times the gem width, and the origin is set to its top edge so the scale
			// pulse pivots at the fingertip.
			demoHand.setBounds( middleGem.getX() + 0.2f * gemWidth, middleGem.getY() - 1.3f * gemWidth, gemWidth, 1.745454545f * gemWidth );
			demoHand.setOrigin( demoHand.getWidth()/2, demoHand.getHeight() );
			demoHand.setScale( 1, 1 );
			demoHand.addAction( handTapAction );
			demoHand.setVisible( true );
			// Alpha starts at 0 because the action sequence begins with a fade in.
			demoHand.getColor().a = 0;
		} else {
			if( demoHand != null ) {
				demoHand.removeAction(handTapAction);
				demoHand.setVisible( false );
			}
		}
	}

	public boolean isGemTouchDemoVisible() {
		return demoHand != null && demoHand.isVisible();
	}

	public void setGemStashVisible( boolean v ) {
		if( v == isGemStashVisible() ) {
			return;
		}
		for( int i=0; i < gems.length; ++i ) {
			gems[i].setVisible( v );
		}
		highlighter.setVisible( v );
		gemInterceptor.setVisible( v );
	}

	public boolean isGemStashVisible() {
		return gems[0].isVisible();
	}

	/**
	 * Showing or hiding always resets alpha to 1 and drops any pending fade from an earlier use.
	 * Otherwise a stone shown again would stay faded or fade out again.
	 */
	public void setStoneOfLogiaVisible( boolean v ) {
		stoneOfLogia.setVisible( v );
		stoneOfLogia.getColor().a = 1;
		Action fadeOutOnUse = null;
		for (Action a : stoneOfLogia.getActions()) {
			if (a instanceof AlphaAction) {
				fadeOutOnUse = a;
				break;
			}
		}
		if( fadeOutOnUse != null ) {
			stoneOfLogia.removeAction(fadeOutOnUse);
		}
	}

	private void createStoneOfLogia() {
		stoneOfLogia = new SizedImage( game.textures.byName( "stone" ), 25f/64f, 25f/64f );
		stoneOfLogia.setOrigin( Align.center );
		stoneOfLogia.setPosition( gems[4].getX() - 0.6f, gems[4].getY() - 4.125f/64 );
		stoneOfLogia.addAction( Actions.forever( Actions.sequence( Actions.scaleTo( 0.9f, 0.9f, 2f, Interpolation.pow2 ), Actions.scaleTo( 1f, 1f, 2f, Interpolation.pow2 ) ) ) );
		stoneOfLogia.addListener( new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (stoneOfLogia.isVisible()) {
					boolean stoneUsed = false;
					// The stone works only if it is still available, the game screen is current
					// and input is enabled. Otherwise the tap plays the bad input sound.
					if (game.player.isStoneOfLogiaAvailable() && game.getScreen() == game.gameScreen && game.gameScreen.isPlayerInputEnabled()) {
						game.gameScreen.applyBonus( -1, -1, ')', game.gameScreen.getPreviousSolution() );
						stoneUsed = true;
					}
					if( stoneUsed ) {
						game.player.useStoneOfLogia();
						stoneOfLogia.addAction( Actions.fadeOut( 0.3f ) );
					} else {
						game.sounds.badInput.play();
					}
				}
			}
		});
		addActor( stoneOfLogia );
	}

	/**
	 * Creates and arranges the gems for the local and remote gem stashes,
	 * along with the gem sparkle, the highlighter and the touch interceptor.
	 */
	private void createGems() {
		// The gems are centered on the 11 unit wide tray using a gem width of 16.75/64 and gaps of
		// 4.25/64.
		float fNumGems = PlayerState.MAX_GEMS;
		float totalW = fNumGems * (16.75f/64) + (4.25f/64) * (fNumGems - 1);
		float x = (Orthografiend.ROW_WIDTH - totalW) / 2;
		// Gems are placed right to left, so gems[0] is the rightmost. updateGems fills from index
		// 0, so filled gems gather on the right.
		for( int i=gems.length-1; i >=0; --i ) {
			gems[i] = new SizedImage( game.textures.gemEmpty );
			gems[i].setBounds( x, 7.625f/64, 16.75f/64, 16.75f/64 );
			gems[i].setTouchable( Touchable.disabled );
			addActor( gems[i] );

			mpGems[i] = new SizedImage( game.textures.gemEmpty );
			mpGems[i].setBounds( x, 25.225f/64, 16.75f/64, 16.75f/64 );
			mpGems[i].setTouchable( Touchable.disabled );
			mpGems[i].getColor().a = REMOTE_PLAYER_ALPHA;
			addActor( mpGems[i] );

			// The step is 0.25 + 5/64 = 21/64, which equals the gem width plus the 4.25/64 gap
			// used for centering.
			x += 0.25f + 5f/64;
		}


		final Image sparkleGem = new Image( game.textures.gemSparkle );
		sparkleGem.setTouchable( Touchable.disabled );
		sparkleGem.setSize( 4.5f/64, 5.5f/64 );
		sparkleGem.setOrigin( sparkleGem.getWidth()/2, sparkleGem.getHeight()/2 );
		sparkleGem.setVisible( false );
		addActor( sparkleGem );
		// Every 5 seconds this sparkles a random filled gem. Returning false when there are no
		// gems or the stash is hidden makes the sequence restart without showing the sparkle.
		sparkleGem.addAction( Actions.forever( Actions.sequence( Actions.delay( 5 ),
			new Action() {
				@Override
				public boolean act(float delta) {
					boolean result = true;
					int numGems = game.localPlayer.getGemCount();
					if( numGems > 0 && isGemStashVisible() ) {
						int gem = MathUtils.random( numGems - 1 );
						sparkleGem.setRotation(0);
						sparkleGem.setPosition( gems[gem].getX() + 0.1472168f, gems[gem].getY() + 0.17175293f );
						sparkleGem.setColor( 1, 1, 1, 0 );
						sparkleGem.setVisible( true );
					} else {
						result = false;
					}
					return result;
				}},
			Actions.parallel(
				Actions.rotateBy( -135, 0.4f ),
				Actions.sequence( Actions.fadeIn( 0.2f ), Actions.fadeOut( 0.2f ) )
			)
		) ) );

		highlighter = new Image( game.textures.byName( "highlight" ) );
		highlighter.setSize( 8.375f/64, 16.75f/64 );
		highlighter.setOrigin( highlighter.getWidth()/2, highlighter.getHeight()/2 );
		highlighter.setTouchable( Touchable.disabled );

		// actor used to catch touches on the gem stash
		gemInterceptor = new Actor();
		float x0 = gems[gems.length-1].getX() - 0.2f;
		float x1 = gems[0].getX() + gems[0].getWidth() + 0.2f;
		// The catch area extends 0.2 past the outer gems and above the tray, so taps a little off
		// the gems still count.
		gemInterceptor.setBounds( x0, -0.2f, x1 - x0, getHeight() + 1.2f );
		addActor( gemInterceptor );
	}

	/**
	 * Add a listener to be notified when a player touches a gem (available
	 * for undo).
	 */
	public void addGemListener( ClickListener listener ) {
		gemInterceptor.addListener( listener );
	}

	/** Performs a 'sparkle' animation across the gem stash. */
	public void highlightGems() {
		// A sweep already running is not restarted. The highlighter is added only for the sweep,
		// and removeActor takes it off afterwards.
		if( highlighter.getActions().size <= 0 ) {
			float x1 = gems[gems.length-1].getX() - 0.1f;
			float x2 = gems[0].getX() + gems[0].getWidth() + 0.1f;
			float y = gems[0].getY();

			highlighter.addAction( Actions.sequence(
				Actions.repeat( 2, Actions.parallel(
					Actions.alpha( 0 ),
					Actions.rotateTo( 0 ),
					Actions.moveTo( x1, y ),
					Actions.sequence( Actions.alpha( 0.9f, 0.1f ), Actions.delay( 0.3f ), Actions.alpha( 0, 0.1f ) ),
					Actions.sequence( Actions.scaleTo( 1, 1.5f, 0.25f, Interpolation.sineOut ), Actions.scaleTo( 1, 1, 0.25f, Interpolation.sineIn ) ),
					Actions.moveTo( x2, y, 0.5f ), Actions.rotateBy( -1440, 0.5f )
				) ),
				Actions.removeActor()
			) );
			addActor( highlighter );
		}
	}

	/** Checks the state of the player's gem stash and updates the displayed gems if necessary. */
	private void updateGems( PlayerState player ) {
		// This acts only when the count changes. The count must not exceed gems.length, or
		// indexing fails.
		final int pGems = player.getGemCount();
		if( pGems != shownGems ) {
			TextureKit textures = game.textures;

			int life;
			for( life = 0; life < pGems; ++life ) {
				gems[life].setDrawable( new TextureRegionDrawable( textures.gemFilled ) );
			}
			for( ; life < gems.length; ++life ) {
				gems[life].setDrawable( new TextureRegionDrawable( textures.gemEmpty ) );
			}
			shownGems = pGems;
		}
	}

	private void updateRemoteGems( ForeignPlayerState player ) {
		final int pGems = player.getGemCount();
		if( pGems != mpShownGems ) {
			TextureKit textures = game.textures;

			int life;
			for( life = 0; life < pGems; ++life ) {
				mpGems[life].setDrawable( new TextureRegionDrawable( textures.mpGemFilled ) );
			}
			for( ; life < mpGems.length; ++life ) {
				mpGems[life].setDrawable( new TextureRegionDrawable( textures.gemEmpty ) );
			}
			mpShownGems = pGems;
		}
	}

	private void createLevel() {
		level = newLabel( 16, false );
		level.setBounds( 0.56f, 0.065f, 1.5f, 0.5f );

		Image background = new SizedImage( game.textures.byName("variant-icon-background") );
		background.setBounds( 0.21f, 0.08f, 4.88f/16.0f, 4.88f/16.0f );
		background.setTouchable( Touchable.disabled );
		addActor( background );

		variantIcon = new SizedImage( new TextureRegionDrawable( game.textures.back ) );
		variantIcon.setBounds( 0.25f, 0.12f, 3.6f/16.0f, 3.6f/16.0f );
		variantIcon.setTouchable( Touchable.disabled );
		addActor( variantIcon );

		localPlayerIcon = new SizedImage( (Drawable)null );
		localPlayerIcon.setBounds( 168.4f/16.0f, 1.92f/16.0f, 3.6f/16.0f, 3.6f/16.0f );
		localPlayerIcon.setTouchable( Touchable.disabled );
		addActor( localPlayerIcon );

		remotePlayerIcon = new SizedImage( (Drawable)null );
		remotePlayerIcon.setBounds( 168.4f/16.0f, (1.92f + 4.4f)/16.0f, 3.6f/16.0f, 3.6f/16.0f );
		remotePlayerIcon.setTouchable( Touchable.disabled );
		remotePlayerIcon.getColor().a = REMOTE_PLAYER_ALPHA;
		addActor( remotePlayerIcon );
	}

	/**
	 * A null remote badge means single player: the remote score and gems are hidden and the tray
	 * height is reset. With a remote badge, the height is set to the two player value at once,
	 * while the sizeTo action started from the single player height also runs for 4 seconds.
	 */
	public void setMultiplayerBadges( TextureRegionDrawable local, TextureRegionDrawable remote ) {
		if( local == null ) {
			localPlayerIcon.setVisible( false );
			localPlayerIcon.setDrawable( null );
		} else {
			localPlayerIcon.setVisible( true );
			localPlayerIcon.setDrawable( local );
		}
		if( remote == null ) {
			remotePlayerIcon.setVisible( false );
			remotePlayerIcon.setDrawable( null );
			remoteScore.setVisible( false );
			for( int i=0; i < mpGems.length; ++i ) {
				mpGems[i].setVisible( false );
			}
			setHeight( HEIGHT_SINGLE_PLAYER );
		} else {
			remotePlayerIcon.setVisible( true );
			remoteScore.setVisible( true );
			remotePlayerIcon.setDrawable( remote );
			for( int i=0; i < mpGems.length; ++i ) {
				mpGems[i].setVisible( true );
			}
			setHeight( HEIGHT_SINGLE_PLAYER );
			addAction( Actions.sizeTo( getWidth(), HEIGHT_TWO_PLAYER, 4.0f ) );
			setHeight(HEIGHT_TWO_PLAYER);
		}
	}

	public void setActivePlayerIsLocal( boolean local ) {
		float aLocal  = 1;
		float aRemote = REMOTE_PLAYER_ALPHA;
		// The inactive player's icon, score and gems are dimmed to REMOTE_PLAYER_ALPHA.
		if( local == false ) {
			aLocal = REMOTE_PLAYER_ALPHA;
			aRemote = 1;
		}
		localPlayerIcon.getColor().a = aLocal;
		score.getColor().a = aLocal;
		remotePlayerIcon.getColor().a = aRemote;
		remoteScore.getColor().a = aRemote;
		for( int i=0; i < gems.length; ++i ) {
			gems[i].getColor().a = aLocal;
			mpGems[i].getColor().a = aRemote;
		}
	}

	public void setLevelName( String name ) {
		level.setText( name );
	}

	public void setVariantIcon( TextureRegion icon ) {
		if( icon == null ) {
			variantIcon.setVisible( false );
		} else {
			variantIcon.setVisible( true );
			// This relies on the drawable set in createLevel always being a TextureRegionDrawable.
			// Its region is changed in place.
			TextureRegionDrawable d = (TextureRegionDrawable)variantIcon.getDrawable();
			d.setRegion( icon );
		}
	}

	private void createScore() {
		score = newLabel( 15, true );
		score.setBounds( 7.48f, 0.065f, 3.0f, 0.5f );

		remoteScore = newLabel( 15, true );
		remoteScore.getColor().a = REMOTE_PLAYER_ALPHA;
		remoteScore.setBounds( 7.48f, 0.34f, 3, 0.5f );
	}

	/**
	 * Called every frame from draw, so the score animates toward the player's score. A score of 0
	 * is applied at once so that a reset does not count down.
	 */
	private void updateScore( PlayerState player ) {
		int pts = player.getScore();
		if( shownScore != pts ) {
			if( pts == 0 ) {
				shownScore = 0;
			} else {
				// shownScore starts at -1, so the first nonzero score counts up from -1 rather
				// than appearing at once.
				shownScore += numberUpdateDelta( pts, shownScore );
			}
			scoreBuff.setScore( shownScore );
			score.setText( scoreBuff );
		}
	}

	private void updateRemoteScore( ForeignPlayerState remote ) {
		int pts = remote.getScore();
		if( remoteShownScore != pts ) {
			if( pts == 0 ) {
				remoteShownScore = 0;
			} else {
				remoteShownScore += numberUpdateDelta( pts, remoteShownScore );
			}
			remoteScoreBuff.setScore( remoteShownScore );
			remoteScore.setText( remoteScoreBuff );
		}
	}

	public void setTrophyVisible( boolean v ) {
		if( v != isTrophyVisible() ) {
			trophy.setVisible( v );
			trophyLabel.setVisible( v );
			sparkleTrophy.setVisible( v );
		}
	}

	public boolean isTrophyVisible() {
		return trophy.isVisible();
	}

	private void createTrophy() {
		trophy = new TrophyBar( game );
		trophy.setBounds( 2.415f, 0.1f, 1.27f, 0.32f );
		trophy.setTouchable( Touchable.disabled );
		addActor( trophy );

		sparkleTrophy = new Image( game.textures.gemSparkle );
		sparkleTrophy.setTouchable( Touchable.disabled );
		sparkleTrophy.setBounds( 2.465f, 0.345f, 4.5f/64, 5.5f/64 );
		sparkleTrophy.setOrigin( sparkleTrophy.getWidth()/2, sparkleTrophy.getHeight()/2 );
		sparkleTrophy.addAction( Actions.forever( Actions.sequence( Actions.alpha( 0 ), Actions.rotateTo( 0 ), Actions.delay( 7 ),
			Actions.parallel(
				Actions.rotateBy( -135, 0.4f ),
				Actions.sequence( Actions.fadeIn( 0.2f ), Actions.fadeOut( 0.2f ) )
			)
		) ) );
		addActor( sparkleTrophy );

		trophyLabel = newLabel( 12, false );
		// Stretches the text horizontally by 10% on top of the point size scale.
		trophyLabel.setFontScaleX( trophyLabel.getFontScaleX() * 1.1f );
	}

	private StringBuilder trophyBuff = new StringBuilder( 4 );
	/**
	 * Nothing happens without a session and current level. The number shown animates toward the
	 * remaining trophy points, while a goal already met is applied at once and hides the label.
	 */
	private void updateTrophy( PlayerState player ) {
		Level level = game.session == null ? null : game.session.getCurrentLevel();
		if( level != null ) {
			int pts = player.getScoreThisRound();
			int goal = level.getTrophyPointGoal();
			int remaining = goal - pts;

			if( shownTrophy != remaining ) {
				if( remaining > 0 ) {
					trophyLabel.setVisible( isTrophyVisible() );
					// remaining is replaced with the next animated value, so shownTrophy and the
					// progress bar follow the count rather than the true remaining points.
					remaining = shownTrophy + numberUpdateDelta( remaining, shownTrophy );
				} else {
					trophyLabel.setVisible( false );
				}
				trophyBuff.setLength(0);
				trophyBuff.append( remaining );
				trophyLabel.setText( trophyBuff );
				shownTrophy = remaining;

				float labelW = trophyLabel.getPrefWidth();
				// The label width changes with the digit count, so the bounds are recomputed each
				// time to keep the label centered on a 0.29 wide area at the bar's left end.
				trophyLabel.setBounds( trophy.getX() + (0.29f - labelW)/2, trophy.getY(), labelW, 0.5f );

				trophy.setProgress( goal - remaining, goal );
			}
		}
	}

	public void setTimerVisible( boolean v ) {
		if( v != isTimerVisible() ) {
			hourglass.setVisible( v );
			time.setVisible( v );
		}
	}

	public boolean isTimerVisible() {
		return hourglass.isVisible();
	}

	/** Creates the timer/hourglass icon, time label and pause button. */
	private void createTimer() {
		hourglass = new SizedImage( game.textures.byName( "score-hourglass" ) );
		hourglass.setBounds( 7.4f, 0.105f, 16.75f/64, 16.75f/64 );
		hourglass.setOrigin( 8.375f/64, 8.375f/64 );
		hourglass.setTouchable( Touchable.disabled );
		addActor( hourglass );

		time = newLabel( 15, false );
		time.setBounds( hourglass.getX() + 18.425f/64, 0.065f, 3.0f, 0.5f );
		time.setTouchable( Touchable.disabled );
		addActor( time );

		Image pause = new SizedImage( game.textures.byName( "pause-button" ) );
		pause.setBounds( 8.6f, 0.07f, 23.45f/64, 23.45f/64 );
		pause.setOrigin( 11.725f/64, 11.725f/64 );
		pause.setTouchable( Touchable.disabled );
		addActor( pause );

		Actor touchInterceptor = new Actor();
		float x0 = hourglass.getX() - 0.2f;
		// A single invisible actor covering the hourglass, the time and the pause button takes the
		// touches, since those images are not touchable. Its height is the tray height at
		// creation.
		touchInterceptor.setBounds( x0, 0, pause.getX() + pause.getWidth() + 0.2f - x0, getHeight() );
		touchInterceptor.addListener( new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				game.sounds.buttonTouch.play( 1f, 1.2f, 0 );
				game.pauseScreen.setPausedByLocalPlayer();
				game.pauseScreen.enterPauseState();
				return true;
			}
		} );
		addActor(touchInterceptor);
	}

	/** Compares the current time to the last recorded time and updates the display if necessary. */
	private void updateTime( GameTimer timer ) {
		final int pSeconds = MathUtils.ceil( timer.getTime() );
		if( pSeconds != shownSeconds ) {
			timeBuff.setLength(0);
			StringBuilder b = timeBuff;
			int m = pSeconds / 60;
			int s = pSeconds % 60;
			if( m > 99 ) {
				b.append("+++");
			} else {
				b.append( m ).append(':');
				if( s < 10 ) b.append('0');
				b.append( s );
			}

			// shownSeconds >= 0 skips the tick on the first update, so a clock that first shows a
			// low value does not tick. The tick window is the last 5 seconds in multiplayer and
			// the last 15 otherwise, and it applies only when counting down.
			if( pSeconds <= (game.isMultiplayer() ? 5 : 15) && shownSeconds >= 0 && timer.getTimerMode() == TimerMode.COUNTDOWN ) {
				if (!suppressClockTickSound && !explicitSuppressClockTickSound) {
					game.sounds.clockTick.play();
					hourglass.addAction( Actions.sequence( Actions.scaleTo( 1.2f, 1.2f, 0.1f ), Actions.scaleTo( 1f, 1f, 0.1f ) ) );
				}
			}

			time.setText( timeBuff );
			shownSeconds = pSeconds;
			// This is checked only when the shown second changes. Since shownSeconds is then 0,
			// later frames at or below zero with the same rounded value do not report the time
			// again.
			if( pSeconds <= 0 && timer.getTimerMode() == TimerMode.COUNTDOWN ) {
				// Only the game screen's clock times out the level; the bonus round ends by itself.
				if( game.session != null && owner == game.gameScreen.timer && game.session.getCurrentLevel() != null ) game.session.getCurrentLevel().onTimeElasped();
			}
		}
	}

	/**
	 * Flips the hourglass to indicate that the timer has been started.
	 */
	public void flipTimer() {
		hourglass.addAction(Actions.sequence(
			Actions.rotateBy( -180, 0.1f ),
			Actions.rotateTo( 0 )
		));
	}

	/**
	 * Flashes the time display red and flips the hourglass to draw attention
	 * to the timer.
	 */
	public void pulseTimer() {
		// This is ignored while an earlier flash is still fading, so repeated calls do not stack.
		if (time.getActions().size == 0) {
			if (hourglass.getActions().size == 0) flipTimer();
			time.setColor(Color.RED);
			time.addAction(Actions.color(Color.WHITE, 1f));
		}
	}

	/**
	 * Moves a shown number about a tenth of the way to its target each frame, never by less than
	 * 1, so the display counts up or down instead of jumping. Example: value 250, shown 0 gives a
	 * step of 1 + 250/10 = 26; at shown 240 the step is 2. It reaches the target exactly, since
	 * the last step from a gap of 1 to 9 is 1.
	 */
	private static int numberUpdateDelta( int value, int shownValue ) {
		int chunkSize = 1 + Math.abs( value - shownValue ) / 10;
		return (value > shownValue) ? chunkSize : -chunkSize;
	}

	/**
	 * Display values are refreshed here before the children draw, so the tray tracks the player
	 * state without explicit update calls. Remote values are updated only while mpLink is set.
	 */
	@Override
	public void draw(Batch batch, float parentAlpha) {
		PlayerState player = game.localPlayer;
		updateGems( player );
		updateTrophy( player );
		updateTime(owner);
		updateScore( player );
		if( game.mpLink != null ) {
			updateRemoteScore( game.mpLink.remotePlayer );
			updateRemoteGems( game.mpLink.remotePlayer );
		}
		super.draw(batch, parentAlpha);
	}

	/** Creates a pre-configured label to go in the score tray. */
	private Label newLabel( float pointSize, boolean rightAlign ) {
		// The scale comes from the font's 12 point base size. The label starts with a single space
		// rather than empty text.
		float fontScale = game.headFont.computeLogicalSize( 12, pointSize );
		Label label = new Label( " ", game.headLabelStyle );
		label.setFontScale( fontScale );
		label.setTouchable(Touchable.disabled);
		if( rightAlign ) {
			label.setAlignment( Align.bottomRight );
		} else {
			label.setAlignment( Align.bottomLeft );
		}
		addActor( label );
		return label;
	}

	/**
	 * Labels are gathered first and then moved, because toFront reorders the children being
	 * iterated. The exact class check leaves out Label subclasses.
	 */
	private void labelsToFront() {
		Array<Actor> targets = new Array<Actor>( 8 );
		for( Actor a : getChildren() ) {
			if( a.getClass() == Label.class )
				targets.add( a );
		}
		for( Actor a : targets ) {
			a.toFront();
		}
	}
}
