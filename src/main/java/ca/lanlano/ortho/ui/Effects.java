/*
 * Builds the game's short-lived visual and audio effects on the libGDX scene2d stage: dropping and
 * floating text, a coin toss, row knocks, tray slides, the freeze bonus, particle bursts, the
 * power surge, the generator and the countdown. Most methods create an Effect subclass whose
 * createEffect adds actors and actions to a stage, board row or tray, and whose onEffectFinished
 * removes them and restores what it changed. The create-prefixed methods return that Effect
 * without starting it, while the plain methods start it at once. Particle effects draw from
 * ParticleEffectPool instances, one per effect file, each built on first use. Floating text labels
 * are tracked in visibleFloats so new ones push older ones upward. Several effects also change
 * game state: they score points, pause the timer, lock input, clear board bonuses or switch the
 * puzzle.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.Shaders;
import ca.lanlano.gdx.stage2d.ParticleEffectActor;
import ca.lanlano.gdx.stage2d.actions.Effect;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.gdx.stage2d.actions.ScaleTextToAction;
import ca.lanlano.gdx.stage2d.actions.SetDrawableAction;
import ca.lanlano.ortho.BoardRow;
import ca.lanlano.ortho.BonusRoundScreen;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.GameBoard;
import ca.lanlano.ortho.GameScreen;
import ca.lanlano.ortho.GameTimer;
import ca.lanlano.ortho.LetterTray;
import ca.lanlano.ortho.MultimatchInfo;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.Rock;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.RowSolver;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

import static ca.lanlano.ortho.SoundEffectKit.variablePlayback;
import static ca.lanlano.ortho.Upgrade.GLOVES;
import static ca.lanlano.ortho.Upgrade.SURGE_PROTECTOR;
import static ca.lanlano.ortho.gameplay.words.Words.noRobots;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

public final class Effects {
	/**
	 * Fully transparent white, used as the starting color so text labels fade in from nothing
	 * while keeping white as their base tint.
	 */
	private static final Color CLEAR_WHITE = new Color( 1, 1, 1, 0 );

	/**
	 * The color that dropped text letters turn to after fading in.
	 */
	public static final Color DROP_TEXT_COLOR = new Color( 1f, 0.95f, 0.8f, 1f );

	/**
	 * The first burnt text color, which letters flash to before turning gray.
	 */
	public static final Color BURN_TEXT_COLOR = new Color( 0xf47900ff );
	/**
	 * Final color the burnt text fades to during the last two seconds of burnText.
	 */
	public static final Color BURN_TEXT_COLOR_2 = new Color( 0 );

	/**
	 * Countdown labels, built once on the first threeTwoOneGo call and reused by every later
	 * countdown.
	 */
	private Label label1, label2, label3, labelGo;
	/**
	 * Countdown ticks: left- and right-panned ticks for the numbers and a centred tick at pitch 2
	 * for "Go!". They are built together with the labels.
	 */
	private PlaySoundAction tickLeft, tickRight, tickHigh;
	/**
	 * Each particle pool is created from its effects file the first time the matching effect runs,
	 * then kept and reused.
	 */
	private ParticleEffectPool snowstormPool;
	private ParticleEffectPool surgePool;
	private ParticleEffectPool starburst;
	private ParticleEffectPool feathers;
	private ParticleEffectPool genny;
	private ParticleEffectPool treasure;
	private ParticleEffectPool rockDust;
	private ParticleEffectPool smoke;
	private ParticleEffectPool whisper;

	/**
	 * Floating text labels now on screen, in the order they appeared. Labels are added when a
	 * float becomes visible and removed when its effect finishes.
	 */
	private Array<Actor> visibleFloats = new Array<>( 8 );

	/**
	 * Total frost time: a 0.75 s fade-in, a 6.5 s hold and a 0.75 s fade-out add up to this value.
	 */
	public final float FREEZE_DURATION_SECONDS = 8;

	private Orthografiend game;

	public Effects( Orthografiend game ) {
		this.game = game;
	}

	/**
	 * Animates a coin that flips four times and then rests on the face chosen by comeUpHeads.
	 */
	public void coinToss( final boolean comeUpHeads ) {
		new Effect() {
			private Image coin;
			private Drawable heads, tails;

			@Override
			protected void createEffect() {
				heads = new TextureRegionDrawable( game.textures.byName( "heads" ) );
				tails = new TextureRegionDrawable( game.textures.byName( "tails" ) );
				// The flip sequence ends on whatever drawable tails holds, so swapping the two
				// makes the heads texture the resting face when comeUpHeads is true.
				if( comeUpHeads ) {
					Drawable temp = heads;
					heads = tails;
					tails = temp;
				}

				coin = new Image();
				coin.setColor( 1, 1, 1, 0 );
				// The coin starts invisible and edge-on, with y scale near 0. The origin is the
				// centre of the 0.5 by 0.5 box, so each flip squashes about the coin's middle.
				coin.setScale( 1, 0.001f );
				coin.setOrigin( 0.25f, 0.25f );

				// Timing: a 0.2 s fade, four 0.2 s flip cycles, a 0.15 s final open, a 1.6 s hold
				// and a 0.2 s fade, about 2.95 s in all.
				coin.addAction( wrapAction( sequence(
					fadeIn( 0.2f ),
					repeat( 4,
						sequence(
							new SetDrawableAction( heads ),
							scaleTo( 1, 1, 0.05f ),
							scaleTo( 1, 0.001f, 0.05f ),
							new SetDrawableAction( tails ),
							scaleTo( 1, 1, 0.05f ),
							scaleTo( 1, 0.001f, 0.05f )
						)
					),
					scaleTo( 1, 1, 0.15f ),
					delay( 1.6f ),
					fadeOut( 0.2f )
				) ) );

				coin.setBounds( 5.25f, 1.75f, 0.5f, 0.5f );
				game.gameScreen.stage.addActor( coin );
			}

			@Override
			protected void onEffectFinished() {
				super.onEffectFinished();
				coin.remove();
				coin.clearActions();
			}
		}.start();
	}

	/**
	 * Shows text that swings up from near the bottom to a random height while its color passes
	 * through the drop, burn and gray colors before fading out.
	 */
	public void burnText( final String text, final float x, final float delay ) {
		new Effect() {
			private Label label;

			@Override
			protected void createEffect() {
				Stage stage = game.gameScreen.stage;
				float width = stage.getWidth();
				label = new Label( text, game.headLabelStyle );
				float fontScale = game.headFont.computeLogicalSize( width, 28 );
				label.setFontScale( fontScale );
				label.setColor( CLEAR_WHITE );
				label.setAlignment( Align.center );
				label.setTouchable( Touchable.disabled );
				label.setWrap( false );
				label.setOrigin( label.getWidth() / 2, 1 );
				label.setSize( 11, 0.25f );
				// The label is 11 units wide with centred text, so subtracting half its width
				// centres it on x. For x = 5.5 the label starts at 0.
				float x0 = x - label.getWidth() / 2;
				label.setPosition( x0, 1.25f );

				// The target height is picked between 50 and 85 percent of the stage height, so
				// repeated burns land at different levels.
				float y1 = stage.getHeight() * MathUtils.random( 0.5f, 0.85f );
				SequenceAction action = sequence();
				if( delay > 0 ) {
					action.addAction( delay( delay ) );
				}
				// Movement and color run side by side. The color steps take 0.1 + 0.2 + 0.2 + 0.3
				// + 0.2 + 2 = 3 s, longer than the 2.3 s rise.
				ParallelAction parallel = parallel(
					moveTo( x0, y1, 2.3f, Interpolation.swingOut ),
					sequence( fadeIn( 0.1f, Interpolation.fade ),
						color( DROP_TEXT_COLOR, 0.2f ),
						color( BURN_TEXT_COLOR, 0.2f ),
						delay( 0.3f ),
						color( Color.GRAY, 0.2f ),
						color( BURN_TEXT_COLOR_2, 2f, Interpolation.fade ) ) );
				action.addAction( parallel );
				label.addAction( wrapAction( action ) );
				stage.addActor( label );
			}

			@Override
			protected void onEffectFinished() {
				label.remove();
				label.clearActions();
			}

			@Override
			public String toString() {
				return "burnText";
			}
		}.start();
	}

	/**
	 * Causes text to drop onto the stage area.
	 *
	 * @param text the text to show
	 * @param x the x location of the drop center
	 * @param delay the initial delay before dropping starts
	 * @param isBonusHint if true, plays a radio sound shortly before the text
	 * drops
	 */
	public void dropDecryptText( final String text, final float x, final float delay, final boolean isBonusHint ) {
		new Effect() {
			private Label label;

			@Override
			protected void createEffect() {
				Stage stage = game.gameScreen.stage;
				float width = stage.getWidth();
				label = new Label( text, game.headLabelStyle );
				float fontScale = game.headFont.computeLogicalSize( width, 28 );
				label.setFontScale( fontScale );
				label.setColor( CLEAR_WHITE );
				label.setAlignment( Align.center );
				label.setTouchable( Touchable.disabled );
				label.setWrap( false );
				label.setOrigin( label.getWidth() / 2, 1 );
				label.setSize( 11, 0.25f );
				float x0 = x - label.getWidth() / 2;
				// The label starts just below the top of the stage and falls to y 1.25 over 3.5 s.
				float y0 = stage.getHeight() - 0.75f;
				label.setPosition( x0, y0 );

				SequenceAction action = sequence();
				// For a bonus hint the radio sound plays 1.7 s before the drop, so the caller's
				// delay includes that lead. For example, delay 3 gives a 1.3 s wait, the radio,
				// then 1.7 s more.
				if( isBonusHint ) {
					action.addAction( delay( delay - 1.7f ) );
					action.addAction( new PlaySoundAction( game.sounds.radio ) );
					action.addAction( delay( 1.7f ) );
				} else if( delay > 0 ) {
					action.addAction( delay( delay ) );
				}

				// Pan comes from the label's left edge as x0 / 11 - 0.5. For x = 5.5, x0 is 0 and
				// the pan is -0.5.
				action.addAction( new PlaySoundAction( game.sounds.decryption, 1, 1, x0 / 11f - 0.5f ) );
				// The text starts stretched to eight times its height. The two ScaleTextToAction
				// steps then squash it to 70 percent and spring it back to normal scale, giving a
				// landing bounce.
				label.setFontScaleY( 8 * fontScale );
				ParallelAction parallel = parallel(
					moveTo( x0, 1.25f, 3.5f ),
					sequence( fadeIn( 0.2f ),
						color( DROP_TEXT_COLOR, 0.1f ),
						delay( 3.0f ),
						fadeOut( 0.2f ) ),
					sequence( delay( 0.025f ),
						new ScaleTextToAction( fontScale, fontScale * 0.7f, 0.15f, Interpolation.pow5Out ),
						new ScaleTextToAction( fontScale, fontScale, 0.1f, Interpolation.elasticOut ) ) );

				// each letter cycles through random characters before settling on its real value
				final StringBuilder sb = new StringBuilder( text );
				int len = text.length();
				for( int i = 0; i < len; ++i ) {
					final int charIndex = i;
					// Each letter gets 5 to 8 scramble actions, all running in parallel with the
					// drop. num is also the draw limit each of those actions counts to.
					final int num = MathUtils.random( 5, 8 );
					for( int j = 0; j < num; ++j ) {
						parallel.addAction( new Action() {
							private int c = 0;
							private float unit = 0, sum = 0;

							@Override
							public boolean act( float delta ) {
								// A new random character is drawn whenever unit is zero or below.
								// Once unit reaches 0.05 s it is reset to 0.05 minus itself, a
								// value at or below zero, so a draw happens about every 0.05 s
								// plus a frame.
								boolean done = false;
								char next = 0;
								if( unit <= 0 ) {
									next = (char) MathUtils.random( 33, 127 );
									++c;
								}
								sum += delta;
								unit += delta;
								if( unit >= 0.05f ) {
									unit = 0.05f - unit;
								}
								// An action stops after num draws or after one second, whichever
								// comes first, and writes the real letter, so the text settles on
								// its true spelling.
								if( c >= num || sum >= 1 ) {
									next = text.charAt( charIndex );
									done = true;
								}
								if( next != 0 ) {
									// All scramble actions share sb, and each write changes only
									// its own index while keeping the other letters.
									sb.setCharAt( charIndex, next );
									label.setText( sb );
								}
								return done;
							}

						} );
					}
				}
				action.addAction( parallel );

				label.addAction( wrapAction( action ) );
				stage.addActor( label );
			}

			@Override
			protected void onEffectFinished() {
				label.remove();
				label.clearActions();
			}

			@Override
			public String toString() {
				return "dropText";
			}
		}.start();
	}

	public void floatText( String msg ) {
		createFloatText( msg, 0, null, 0, Color.WHITE ).start();
	}

	public void floatText( String msg, float delay, Sound soundToPlay, final int pointsToAdd ) {
		createFloatText( msg, delay, soundToPlay, pointsToAdd, Color.WHITE ).start();
	}

	/**
	 * Builds a label near the bottom centre without starting it. The label rises 0.4 while fading
	 * in over 0.25 s, holds 2.5 s, then rises 0.8 more while fading out. Any sound and points are
	 * applied when it appears.
	 */
	public Effect createFloatText( final String text, final float delay, final Sound soundToPlay, final int pointsToAdd, final Color color ) {
		return new Effect() {
			private Label label;

			@Override
			protected void createEffect() {
				Stage stage = game.gameScreen.stage;
				float stageWidth = stage.getWidth();
				label = new Label( text, game.headLabelStyle );
				label.setAlignment( Align.center );
				label.setFontScale( game.headFont.computeLogicalSize( stageWidth, 24 ) );
				label.setColor( color.r, color.g, color.b, 0 );
				label.setTouchable( Touchable.disabled );

				final SequenceAction action = sequence();
				// With a delay, the scroll-up of older floats and the point scoring run inside the
				// action sequence, at the moment the label appears rather than when the effect is
				// created.
				if( delay > 0 ) {
					action.addAction( delay( delay ) );
					action.addAction( new Action() {
						@Override
						public boolean act( float delta ) {
							scrollUpFloatsToMakeSpace( label );
							return true;
						}
					} );
				} else {
					scrollUpFloatsToMakeSpace( label );
				}
				if( soundToPlay != null ) {
					action.addAction( new PlaySoundAction( soundToPlay ) );
				}

				if( pointsToAdd > 0 ) {
					if( delay > 0 ) {
						action.addAction( new Action() {
							@Override
							public boolean act( float delta ) {
								game.player.scorePoints( pointsToAdd );
								return true;
							}
						} );
					} else {
						game.player.scorePoints( pointsToAdd );
					}
				}

				action.addAction( parallel( moveBy( 0, 0.4f, 0.25f ), fadeIn( 0.25f ) ) );
				action.addAction( delay( 2.5f ) );
				action.addAction( parallel( moveBy( 0, 0.8f, 0.5f ), fadeOut( 0.5f ) ) );
				label.addAction( wrapAction( action ) );

				// prefWidth is read after the font scale is set, so the centring uses the scaled
				// text width.
				float prefWidth = label.getPrefWidth();
				label.setBounds(
					(stageWidth - prefWidth) / 2,
					0.52f,
					prefWidth,
					1
				);
				stage.addActor( label );
			}

			@Override
			protected void onEffectFinished() {
				label.remove();
				label.clearActions();
				// Once removed from visibleFloats, this label is no longer pushed up by later
				// floats.
				visibleFloats.removeValue( label, true );
			}

			@Override
			public String toString() {
				return "floatText";
			}
		};
	}

	/**
	 * Moves every visible float up by 0.4 over 0.2 s, matching the new float's own 0.4 rise, then
	 * registers the new label. For example, with two floats on screen both shift up before the
	 * third is added.
	 */
	private void scrollUpFloatsToMakeSpace( Label newFloat ) {
		for( int i = 0; i < visibleFloats.size; ++i ) {
			visibleFloats.get( i ).addAction( moveBy( 0, 0.4f, 0.2f ) );
		}
		visibleFloats.add( newFloat );
	}

	/**
	 * Brings each tracked float to the front of its parent, oldest first. Later floats stay above
	 * earlier ones, and all of them go above overlays added since, such as the freeze frost.
	 */
	public void moveFloatingTextToFront() {
		int size = visibleFloats.size;
		for( int i = 0; i < size; ++i ) {
			visibleFloats.get( i ).toFront();
		}
	}

	public void rowKnock( int row, float delay, int highlightStartCol, int highlightNumCols ) {
		createRowKnock( row, delay, highlightStartCol, highlightNumCols ).start();
	}

	/**
	 * Builds a short vertical shake of one board row after a delay, with an optional column
	 * highlight.
	 */
	public Effect createRowKnock( final int row, final float delay, final int highlightStartCol, final int highlightNumCols ) {
		return new Effect() {
			private BoardRow actor;
			private float yStop;
			private Actor highlight;
			private Action act;

			@Override
			protected void createEffect() {
				actor = game.gameScreen.board.getRow( row );
				// Resting y for the row, so row 3 rests at -5. The row is snapped there first, so
				// a previous knock left mid-shake cannot offset this one.
				yStop = -row - 2;
				actor.clearActions();
				actor.setY( yStop );
				// The offsets sum to -0.01, and the final moveTo puts the row exactly back at
				// yStop. The shake lasts 0.375 s after the delay.
				act = wrapAction( sequence(
					delay( delay ),
					moveBy( 0, -0.06f, 0.025f ),
					moveBy( 0, 0.12f, 0.05f ),
					moveBy( 0, -0.12f, 0.05f ),
					moveBy( 0, 0.09f, 0.05f ),
					moveBy( 0, -0.06f, 0.05f ),
					moveBy( 0, 0.04f, 0.05f ),
					moveBy( 0, -0.02f, 0.05f ),
					moveTo( 0, yStop, 0.025f )
				) );
				actor.addAction( act );

				// A negative start column skips the highlight. Otherwise the highlight covers
				// highlightNumCols units from that column's x, across the row's full height.
				if( highlightStartCol >= 0 ) {
					highlight = new Image( game.textures.holderCenter );
					highlight.setBounds( game.gameScreen.columnToX( highlightStartCol ), 0, highlightNumCols, actor.getHeight() );
					actor.addActor( highlight );
					highlight.addAction( sequence( alpha( 0 ),
						delay( delay ),
						alpha( 0.6f, 0.075f ),
						delay( 0.2f ),
						alpha( 0, 0.075f ) ) );
				}
			}

			@Override
			protected void onEffectFinished() {
				// Removing the action and resetting the position leaves the row at rest even if
				// the effect ends mid-shake.
				actor.removeAction( act );
				actor.setPosition( 0, yStop );
				if( highlight != null ) {
					highlight.remove();
				}
			}

			@Override
			public String toString() {
				return "row knock: " + row;
			}
		};

	}

	/**
	 * The tray rests at y 0 when shown and at -1.1 when hidden. A duration of zero or less jumps
	 * straight there without an effect.
	 */
	public void slideLetterTray( boolean show, float duration ) {
		if( duration <= 0 ) {
			game.gameScreen.tray.setY( show ? 0 : -1.1f );
		} else {
			createSlideLetterTray( show, duration ).start();
		}
	}

	/**
	 * Start and end positions are fixed when the effect is built. createEffect snaps the tray to
	 * startY, so the slide always covers the full distance.
	 */
	public Effect createSlideLetterTray( boolean show, final float duration ) {
		LetterTray tray = game.gameScreen.tray;
		final float startY, endY;
		if( show ) {
			startY = -1.1f;
			endY = 0;
		} else {
			startY = 0;
			endY = -1.1f;
		}
		return new Effect() {
			private Action action;

			@Override
			protected void createEffect() {
				tray.setY( startY );
				action = wrapAction( moveTo( tray.getX(), endY, duration ) );
				tray.addAction( action );
			}

			@Override
			protected void onEffectFinished() {
				// Removing the move and setting endY makes an interrupted slide still end at its
				// target.
				tray.removeAction( action );
				tray.setY( endY );
			}

			@Override
			public String toString() {
				return "slideLetterTray";
			}
		};
	}

	/**
	 * Runs the freeze bonus for FREEZE_DURATION_SECONDS: a frost overlay, the frosted shader, a
	 * dimmed tray, snowstorm particles and a paused timer. Input is also disabled unless GLOVES is
	 * usable.
	 */
	public void freeze() {
		Effect eff = new Effect() {
			private Image img;
			private ParticleEffectActor peff;

			@Override
			protected void createEffect() {
				img = new Image( game.textures.frost );
				img.setColor( 1, 1, 1, 0 );

				game.gameScreen.setShader( game.shaders.frosted() );

				// FreezeAlphaAction also feeds the image's alpha into the frosted shader's amount,
				// so the overlay and the shader ramp together.
				img.addAction( wrapAction( sequence(
					new FreezeAlphaAction( 1, 0.75f ),
					delay( FREEZE_DURATION_SECONDS - 1.5f ),
					new FreezeAlphaAction( 0, 0.75f )
				) ) );
				img.setFillParent( true );
				img.setScaling( Scaling.fill );
				img.setTouchable( Touchable.disabled );

				// The tray dims to 60 percent alpha on the same timing as the frost.
				trayAction = sequence( alpha( 0.6f, 0.75f ), delay( FREEZE_DURATION_SECONDS - 1.5f ),
					alpha( 1, 0.75f )
				);

				game.gameScreen.tray.addAction( trayAction );
				Stage stage = game.gameScreen.stage;
				stage.addActor( img );

				if( snowstormPool == null ) {
					snowstormPool = createParticlePool( "snowstorm" );
				}

				ParticleEffect pfx = snowstormPool.obtain();
				peff = new ParticleEffectActor( pfx );
				// The actor sits at mid-height. The Flurry emitter's y offset range spans half the
				// stage plus 0.5 above and below that point, so flakes spawn over the whole
				// height.
				float stageHalf = stage.getHeight() / 2;
				peff.setPosition( 0, stageHalf );
				ParticleEmitter pe = pfx.findEmitter( "Flurry" );
				ParticleEmitter.RangedNumericValue peRange = pe.getYOffsetValue();
				peRange.setLow( -(stageHalf + 0.5f), stageHalf + 0.5f );
				stage.addActor( peff );

				game.sounds.freezeBonus.play();

				// lockInput records whether this effect disabled input, so onEffectFinished
				// re-enables input only in that case.
				lockInput = true;
				if( game.diamonds.isUsable( GLOVES ) ) {
					lockInput = false;
				}
				if( lockInput ) {
					game.gameScreen.setPlayerInputEnabled( false );
				}
				game.gameScreen.timer.setPaused( true );
				// Floats already on screen are raised above the frost image just added.
				moveFloatingTextToFront();
			}

			private boolean lockInput;

			@Override
			protected void onEffectFinished() {
				// peff also serves as a flag: it is set to null after cleanup, so a second call
				// does nothing.
				if( peff != null ) {
					game.gameScreen.setShader( null );
					peff.remove();
					((ParticleEffectPool.PooledEffect) peff.getEffect()).free();
					img.remove();
					img.clearActions();
					peff = null;
					img = null;
					game.gameScreen.tray.removeAction( trayAction );
					// Resetting the tray color to white undoes the dimming even if trayAction was
					// cut short.
					game.gameScreen.tray.setColor( Color.WHITE );

					if( lockInput ) {
						game.gameScreen.setPlayerInputEnabled( true );
					}
					game.gameScreen.timer.setPaused( false );
				}
			}
			private Action trayAction;

			@Override
			public String toString() {
				return "freeze";
			}
		};
		eff.start();

	}

	/**
	 * Region codes passed to createFlyToScoreTray: 1 for the timer, 0 for gems, -1 for the trophy
	 * and 10 for off the board.
	 */
	public void flyToTimer( TextureRegion tr, int col, int row ) {
		createFlyToScoreTray( tr, col, row, 1 ).start();
	}

	public void flyToGems( TextureRegion tr, int col, int row ) {
		createFlyToScoreTray( tr, col, row, 0 ).start();
	}

	public void flyToTrophy( TextureRegion tr, int col, int row ) {
		createFlyToScoreTray( tr, col, row, -1 ).start();
	}

	public void flyOffBoard( TextureRegion tr, int col, int row ) {
		createFlyToScoreTray( tr, col, row, 10 ).start();
	}

	/**
	 * Pops an image at stage centre: it grows to 1.5 times its size with a swing, turns half a
	 * circle, then shrinks back to nearly nothing.
	 */
	public void bounceAndSpin( final TextureRegion tr ) {
		new Effect() {
			private Image im;

			@Override
			protected void createEffect() {
				Stage stage = game.gameScreen.stage;
				im = new Image( tr );
				im.setSize( 1, 1 );
				im.setPosition( stage.getWidth() / 2, stage.getHeight() / 2, Align.center );
				im.setOrigin( Align.center );
				im.setScale( 0.001f );
				im.getColor().a = 0;
				stage.addActor( im );

				im.addAction( wrapAction( sequence( delay( 0.1f ),
					parallel(
						scaleTo( 1.5f, 1.5f, 0.25f, Interpolation.swingOut ),
						fadeIn( 0.25f ) ),
					rotateBy( 180, 0.25f, Interpolation.pow2 ),
					parallel(
						scaleTo( 0.001f, 0.001f, 0.25f, Interpolation.swingIn ),
						fadeIn( 0.25f ) ) ) ) );

			}

			@Override
			protected void onEffectFinished() {
				super.onEffectFinished();
				im.remove();
				im.clearActions();
			}
		}.start();

	}

	/**
	 * The row is clamped to 0..49 and the column to 0..8 before positions are computed, so
	 * out-of-range cells start from the nearest edge cell.
	 */
	private Effect createFlyToScoreTray( TextureRegion tr, int col, int row, int region ) {
		row = MathUtils.clamp( row, 0, 49 );
		col = MathUtils.clamp( col, 0, 8 );
		FlyToScoreTrayEffect eff = new FlyToScoreTrayEffect();
		eff.init( tr, col, row, region );
		return eff;
	}

	/**
	 * Flies a texture from a board cell, or from near the bonus screen centre, to a point at the
	 * top of the stage while shrinking and fading.
	 */
	private class FlyToScoreTrayEffect extends Effect {

		private float time;
		private float targetX;
		private Image image;

		public FlyToScoreTrayEffect() {
			image = new Image();
			image.setSize( 1, 1 );
		}

		public void init( TextureRegion tr, int col, int row, int region ) {
			float x0, y0;
			// On the main game screen the image starts at the cell. On any other screen it starts
			// near the centre of the bonus screen.
			if( game.getScreen() == game.gameScreen ) {
				GameScreen screen = game.gameScreen;
				x0 = screen.columnToX( col );
				y0 = screen.boardRowToY( row );
			} else {
				BonusRoundScreen screen = game.bonusScreen;
				x0 = screen.stage.getWidth() / 2 - 0.26171875f;
				y0 = screen.stage.getHeight() / 2 - 1.5f;
			}

			image.setDrawable( new TextureRegionDrawable( tr ) );
			image.setPosition( x0, y0 );
			image.setColor( 1, 1, 1, 0.9f );

			// Region picks the target x and the flight time: 10 or more goes to x 10 in 1.2 s,
			// positive to x 8 in 1 s, negative to x 3 in 1 s, and zero to x 5.5 in 0.75 s.
			if( region >= 10 ) {
				targetX = 10;
				time = 1.2f;
			} else if( region > 0 ) {
				targetX = 8;
				time = 1;
			} else if( region < 0 ) {
				targetX = 3;
				time = 1;
			} else {
				targetX = 5.5f;
				time = 0.75f;
			}
		}

		@Override
		protected void createEffect() {
			Stage stage;
			// The stage is chosen again at start time from the current screen, matching the
			// start-position choice made in init.
			if( game.getScreen() == game.gameScreen ) {
				stage = game.gameScreen.stage;
			} else {
				stage = game.bonusScreen.stage;
			}
			// Alpha holds at 0.9 for the first half of the flight, then fades to 0.3. Scale drops
			// to a quarter with the same swing-in as the move, which ends 0.5 below the top.
			image.addAction( wrapAction(
				parallel(
					sequence(
						delay( time / 2 ),
						alpha( 0.3f, time / 2 )
					),
					moveTo( targetX, stage.getHeight() - 0.5f, time, Interpolation.swingIn ),
					scaleTo( 0.25f, 0.25f, time, Interpolation.swingIn )
				)
			) );
			stage.addActor( image );
		}

		@Override
		protected void onEffectFinished() {
			image.remove();
			image.clearActions();
		}

		@Override
		public String toString() {
			return "FlyToTimerEffect";
		}

	}

	/**
	 * An AlphaAction that, at each step, also copies the actor's current alpha into the frosted
	 * shader's amount when that shader exists.
	 */
	private class FreezeAlphaAction extends AlphaAction {

		public FreezeAlphaAction( float amount, float duration ) {
			setAlpha( amount );
			setDuration( duration );
		}

		@Override
		protected void update( float percent ) {
			super.update( percent );
			final Shaders.Shader sh = game.shaders.frosted();
			if( sh != null ) {
				sh.setAmount( getColor().a );
			}
		}

	}

	/**
	 * The burst is centred on the cell: the column's x plus half a unit, and the row's current y
	 * plus half a unit.
	 */
	public void starBurstParticlesOnBoard( int col, int row ) {
		GameScreen screen = game.gameScreen;
		GameBoard board = screen.board;
		float x = screen.columnToX( col ) + 0.5f;
		float y = board.getRow( row ).getY() + 0.5f;
		createStarBurstParticles( game.gameScreen.board, x, y ).start();
	}

	public void starBurstParticles( Group parent, float x, float y ) {
		createStarBurstParticles( parent, x, y ).start();
	}

	private Effect createStarBurstParticles( Group parent, float x, float y ) {
		if( starburst == null ) {
			starburst = createParticlePool( "starburst" );
		}

		ParticleEffectEffect eff = new ParticleEffectEffect();
		eff.init( starburst, parent, x, y );
		return eff;
	}
	private ParticleEffectPool ringPool;

	public void starRingParticles( int col, int row ) {
		createStarRingParticles( col, row ).start();
	}

	/**
	 * The ring is centred on the column, 0.2 above the row's bottom. Its parent defaults to the
	 * board.
	 */
	public Effect createStarRingParticles( int col, int row ) {
		if( ringPool == null ) {
			ringPool = createParticlePool( "circle" );
		}
		GameScreen screen = game.gameScreen;
		GameBoard board = screen.board;

		ParticleEffectEffect eff = new ParticleEffectEffect();
		eff.init( ringPool, screen.columnToX( col ) + 0.5f, board.getRow( row ).getY() + 0.2f );
		return eff;
	}

	public void treasureParticles( int col, int row ) {
		if( treasure == null ) {
			treasure = createParticlePool( "treasure" );
		}

		GameScreen screen = game.gameScreen;
		GameBoard board = screen.board;

		ParticleEffectEffect eff = new ParticleEffectEffect();
		eff.init( treasure, screen.columnToX( col ), board.getRow( row ).getY() + 0.2f );
		eff.start();
	}

	/**
	 * Fills the active row with a word the robot solver picks for the given row, then plays
	 * whisper particles and returns true. It returns false with a float message when no word fits.
	 */
	public boolean whisperParticles( int row ) {
		Level level = game.session.getCurrentLevel();
		final int activeSoln = game.gameScreen.getCurrentRow();
		String previousSolution = game.gameScreen.getPreviousSolution();
		String wordToWhisper;
		// These settings stay on the shared ROBOT_SOLVER instance after this call.
		RowSolver.ROBOT_SOLVER.setSolutionQuality( 1 );
		RowSolver.ROBOT_SOLVER.setPrioritizeBonuses( true );
		wordToWhisper = RowSolver.ROBOT_SOLVER.solveRow( game, level, row, null, previousSolution, null );
		if( wordToWhisper == null ) {
			floatText( "No words will fit" );
			return false;
		} else {
			wordToWhisper = RowSolver.ROBOT_SOLVER.mapStickySolutionToPuzzleWord( wordToWhisper );

			game.gameScreen.clearCurrentWord();
			BoardRow bRow = game.gameScreen.board.getRow( activeSoln );
			bRow.setWordColor( BoardRow.COLOR_REFEREE_WORD );
			// The current word is cleared and the row recolored first. The letters then go through
			// onLetterTyped one by one, as if the player typed them.
			for( int i = 0; i < wordToWhisper.length(); ++i ) {
				game.gameScreen.onLetterTyped( wordToWhisper.charAt( i ) );
			}

			if( whisper == null ) {
				whisper = createParticlePool( "whisper" );
			}

			GameScreen screen = game.gameScreen;
			GameBoard board = screen.board;

			ParticleEffectEffect eff = new ParticleEffectEffect();
			eff.init( whisper, 0, board.getRow( row ).getY() );
			eff.start();

			game.sounds.whisper.play( 1, 0.7f, 0 );
			return true;
		}
	}

	/**
	 * Dust plays only while the rock actor is attached to a parent, and it is centred on the rock
	 * within that parent.
	 */
	public void rockDustParticles( Rock rock ) {
		Actor aRock = rock.getActor();
		if( aRock.getParent() != null ) {
			if( rockDust == null ) {
				rockDust = createParticlePool( "rock" );
			}

			ParticleEffectEffect eff = new ParticleEffectEffect();
			eff.init( rockDust, aRock.getParent(), aRock.getX( Align.center ), aRock.getY( Align.center ) );
			eff.start();
		}
	}

	/**
	 * Plays surge particles and, after a 1.3 s lead, clears bonuses across one row outward from a
	 * column.
	 */
	public void powerSurgeParticles( final int col, final int row ) {
		// Only columns 1..7 and rows below the level's last two are accepted; any other call
		// returns without an effect.
		if( col < 1 || col > 7 || row < 0 || row >= game.session.getCurrentLevel().getRowCount() - 2 ) {
			return;
		}

		if( surgePool == null ) {
			surgePool = createParticlePool( "surge" );
		}

		final GameScreen screen = game.gameScreen;
		GameBoard board = screen.board;

		ParticleEffectEffect eff = new ParticleEffectEffect() {
			// Seven slots are enough because columns 1..7 are each cleared at most once.
			private Action[] cellActions = new Action[7];

			@Override
			protected void createEffect() {
				super.createEffect();
				// Resetting this flag lets the surge protector sound play at most once per surge,
				// across all of its cell actions.
				ClearCellAction.playedSurgeSoundThisEffect = false;

				// clear cells outward from the surge column, one step further every 0.1 seconds
				int p = 0;
				float delay = 1.3f;
				// Step 0 clears the surge column itself; step i clears col - i and col + i when
				// they lie in 1..7. For col 3 the order is: 1.3 s col 3, 1.4 s cols 2 and 4, 1.5 s
				// cols 1 and 5, 1.6 s col 6, 1.7 s col 7.
				for( int i = 0; i < 7; ++i ) {
					if( col - i >= 1 ) {
						cellActions[p] = delay(
							delay,
							new ClearCellAction( game, row, col - i )
						);
						screen.board.addAction( cellActions[p++] );
					}
					if( i > 0 && col + i <= 7 ) {
						cellActions[p] = delay(
							delay,
							new ClearCellAction( game, row, col + i )
						);
						screen.board.addAction( cellActions[p++] );
					}
					delay += 0.1f;
				}
			}

			@Override
			protected void onEffectFinished() {
				super.onEffectFinished();
				// Runs any clear-cell actions still attached to an actor with a huge delta so
				// their delays elapse at once, meaning every scheduled cell is cleared even if the
				// effect ends early; each is then removed so it does not run again next frame.
				for( int i = 0; i < cellActions.length; ++i ) {
					if( cellActions[i] != null && cellActions[i].getActor() != null ) {
						cellActions[i].act( 10000 );
						cellActions[i].getActor().removeAction( cellActions[i] );
					}
				}
			}
		};
		eff.init( surgePool, screen.columnToX( col ) + 0.5f, board.getRow( row ).getY() + 0.5f );
		eff.start();

		game.sounds.surgeBonus.play();
	}

	/**
	 * Runs once on a single cell. It converts the cell's bonus, keeps it, or clears it to a blank.
	 */
	private static class ClearCellAction extends Action {

		static boolean playedSurgeSoundThisEffect;
		private Orthografiend game;
		private int row, col;

		public ClearCellAction( Orthografiend game, int row, int col ) {
			this.game = game;
			this.row = row;
			this.col = col;
		}

		@Override
		public boolean act( float delta ) {
			BoardRow boardRow = game.gameScreen.board.getRow( row );
			char bonus = boardRow.getBonus( col );
			char newBonus = ' ';
			// These bonuses become '$' and count toward an achievement. '#' does so only when
			// mpRandom rolls below 0.1, a 10 percent chance.
			if( bonus == '=' || bonus == '8' || bonus == '+' || (bonus == '#' && game.mpRandom.nextFloat() < 0.1f) ) {
				newBonus = '$';
				game.cloud.incrementAchievement( CloudServices.ACH_CARBONADO, 1 );
			} else if( bonus == '0' ) {
				newBonus = 123;
				game.effects.floatText( "Agent turned!" );
				game.cloud.incrementAchievement( CloudServices.ACH_SUBROSA, 1 );
			}
			// While SURGE_PROTECTOR is usable, bonuses in this list are kept as they are instead
			// of being cleared.
			if( newBonus == ' ' && game.diamonds.isUsable( SURGE_PROTECTOR ) ) {
				switch( bonus ) {
					case '!':
					case '"':
					case '$':
					case '%':
					case '\'':
					case '*':
					case '.':
					case '2':
					case '3':
					case '5':
					case '?':
					case '@':
					case '{':
					case '~':
						newBonus = bonus;
						if( !playedSurgeSoundThisEffect ) {
							playedSurgeSoundThisEffect = true;
							game.sounds.surgeProtector.play( 1 );
						}
						break;
				}
			}
			// The crush sound plays whenever the cell ends with a non-blank bonus, whether it was
			// converted or kept.
			if( newBonus != ' ' ) {
				variablePlayback( game.sounds.moveWallCrushBonus );
			}
			boardRow.setBonus( col, newBonus );
			return true;
		}
	}

	/**
	 * Loads effects/<name>.particles using images from the texture atlas. The pool starts with
	 * room for 4 effects and keeps at most 4 freed ones.
	 */
	private ParticleEffectPool createParticlePool( String name ) {
		ParticleEffect eff = new ParticleEffect();
		eff.load( Gdx.files.internal( "effects/" + name + ".particles" ), game.textures.atlas );
		return new ParticleEffectPool( eff, 4, 4 );
	}

	/**
	 * Places one pooled particle effect under a parent group. init must be called before start.
	 */
	private class ParticleEffectEffect extends Effect {

		private ParticleEffectActor actor;
		private Group parent;

		public ParticleEffectEffect() {
		}

		/**
		 * The default parent is the game board, so x and y are board coordinates.
		 */
		public void init( ParticleEffectPool pool, float x, float y ) {
			init( pool, game.gameScreen.board, x, y );
		}

		public void init( final ParticleEffectPool pool, Group par, float x, float y ) {
			parent = par;
			actor = new ParticleEffectActor( pool.obtain() ) {

				@Override
				public void onParticleEffectCompleted() {
					((ParticleEffectPool.PooledEffect) getEffect()).free();
					cancel();
				}
			};
			actor.setPosition( x, y );
		}

		@Override
		protected void createEffect() {
			parent.addActor( actor );
		}

		@Override
		protected void onEffectFinished() {
			actor.remove();
		}

		@Override
		public String toString() {
			// Labels the effect by the name of its first emitter.
			return "ParticleEffectEffect: " + actor.getEffect().getEmitters().get( 0 ).getName();
		}

	}

	public void smokeParticles( int col, int row ) {
		createSmokeParticles( col, row ).start();
	}

	public Effect createSmokeParticles( int col, int row ) {
		if( smoke == null ) {
			smoke = createParticlePool( "smoke" );
		}
		GameScreen screen = game.gameScreen;
		GameBoard board = screen.board;

		ParticleEffectEffect smokeEffect = new ParticleEffectEffect();
		smokeEffect.init( smoke, screen.columnToX( col ) + 0.5f, board.getRow( row ).getY() + 0.5f );
		return smokeEffect;
	}

	public void featherParticles() {
		if( feathers == null ) {
			feathers = createParticlePool( "feathers" );
		}

		ParticleEffectEffect featherEffect = new ParticleEffectEffect();
		// Feathers are placed on the stage root at (5.5, 2).
		featherEffect.init( feathers, game.gameScreen.stage.getRoot(), 5.5f, 2f );
		featherEffect.start();
	}

	public void generatorParticles() {
		if( genny == null ) {
			genny = createParticlePool( "genny" );
		}

		// The particles play at stage centre. When they finish, the timer resumes, the current
		// word is cleared and the level switches puzzle at the current row.
		ParticleEffectEffect generator = new ParticleEffectEffect() {
			@Override
			protected void onEffectFinished() {
				super.onEffectFinished();
				game.gameScreen.timer.setPaused( false );
				GameScreen screen = game.gameScreen;

				screen.clearCurrentWord();
				screen.changeToPuzzle( game.session.getCurrentLevel().switchPuzzle(), screen.getCurrentRow(), true );
			}

		};

		Stage stage = game.gameScreen.stage;
		generator.init( genny, stage.getRoot(), stage.getWidth() / 2, stage.getHeight() / 2 );
		generator.start();
		game.sounds.generator.play();
		GameTimer t = game.gameScreen.timer;
		t.setPaused( true );
		// If time has run out, the timer is set to 0 and given just under 15 s of bonus time.
		if( t.getTime() <= 0 ) {
			t.setTime( 0 );
			t.addBonusTime( 15 - 0.000001f );
		}
	}

	/**
	 * Steps a row through each match 0.333 s apart, setting the score and, unless the word is in
	 * noRobots, the word. For example, three matches finish after about 1 s.
	 */
	public void showMultimatches( final int row, final int multiplier, final Array<MultimatchInfo> matches ) {
		new Effect() {
			private Action act;

			@Override
			protected void createEffect() {
				final BoardRow theRow = game.gameScreen.board.getRow( row );
				SequenceAction s = sequence();
				for( final MultimatchInfo mmi : matches ) {
					s.addAction( delay( 0.333f ) );
					s.addAction( new Action() {

						@Override
						public boolean act( float delta ) {
							if( !noRobots.contains( mmi.word ) ) {
								theRow.setWord( mmi.word );
							}
							theRow.setScore( mmi.lenScore, mmi.novScore, multiplier );
							return true;
						}
					} );
				}
				act = wrapAction( s );
				theRow.addAction( act );
			}

			// On cancel, the pending steps are dropped and the last match's score is applied, so
			// the row ends on the final score either way.
			@Override
			protected void onEffectCancelled() {
				final BoardRow theRow = game.gameScreen.board.getRow( row );
				theRow.removeAction( act );
				final MultimatchInfo mmi = matches.peek();
				theRow.setScore( mmi.lenScore, mmi.novScore, multiplier );
			}

			@Override
			public String toString() {
				return "multimatch";
			}
		}.start();
	}

	/**
	 * Shows 3, 2, 1 and Go! one second apart from startDelay, each with a tick sound.
	 */
	public void threeTwoOneGo( final Stage world, final float startDelay ) {
		new Effect() {

			@Override
			protected void createEffect() {
				if( label3 == null ) {
					label3 = create( "3" );
					label2 = create( "2" );
					label1 = create( "1" );
					labelGo = create( "Go!" );
					tickLeft = new PlaySoundAction( game.sounds.levelStartTick, 1, 1, -0.75f );
					tickRight = new PlaySoundAction( game.sounds.levelStartTick, 1, 1, 0.75f );
					tickHigh = new PlaySoundAction( game.sounds.levelStartTick, 1, 2, 0 );
				}
				// Each label shows for 0.75 s and fades for 0.25 s, exactly filling its one-second
				// slot, so the labels never overlap.
				update( label3, startDelay, tickLeft );
				update( label2, startDelay + 1, tickRight );
				update( label1, startDelay + 2, tickLeft );
				update( labelGo, startDelay + 3, tickHigh );
			}

			@Override
			protected void onEffectFinished() {
				reset( label3 );
				reset( label2 );
				reset( label1 );
				reset( labelGo );
			}

			private Label create( String text ) {
				final float fontScale = game.headFont.computeLogicalSize( 12, 40 );
				final Label label = new Label( text, game.headLabelStyle );
				label.setFontScale( fontScale );
				label.setAlignment( Align.center );
				label.setTouchable( Touchable.disabled );
				return label;
			}

			private void update( Label label, float delay, PlaySoundAction sound ) {
				// Each label covers the whole world stage above y 0.25 and stays hidden until its
				// delay has passed.
				label.setBounds( 0, 0.25f, world.getWidth(), world.getHeight() - 0.25f );
				label.setVisible( false );
				world.addActor( label );
				Action actions = sequence(
					delay( delay ),
					show(),
					sound,
					delay( 0.75f ),
					fadeOut( 0.25f ),
					hide()
				);
				// Only the Go label's sequence passes through wrapAction, and that label starts
				// last and ends last.
				if( label == labelGo ) {
					actions = wrapAction( actions );
				}
				label.addAction( actions );
			}

			private void reset( Label label ) {
				// The color is restored because fadeOut left alpha at 0 and the labels are reused
				// by the next countdown.
				label.setColor( Color.WHITE );
				label.remove();
				label.clearActions();
			}

			@Override
			public String toString() {
				return "3 2 1 Go";
			}
		}.start();
	}

	/**
	 * Fades a whole stage by animating its root alpha from startAlpha to endAlpha after
	 * startDelay.
	 */
	public void fadeStage( final Stage stage, final float startAlpha, final float endAlpha, final float startDelay, final float fadeDuration ) {
		// With no delay and no duration, endAlpha is set directly and no effect is created.
		if( fadeDuration <= 0 && startDelay <= 0 ) {
			stage.getRoot().getColor().a = endAlpha;
		} else {
			new Effect() {
				private SequenceAction act;

				@Override
				protected void createEffect() {
					act = wrapAction( sequence( alpha( startAlpha ),
						delay( startDelay ),
						new AlphaAction() {
							{
								setAlpha( endAlpha );
								setDuration( fadeDuration );
							}

							@Override
							protected void update( float percent ) {
								stage.getRoot().toFront();
								super.update( percent );
							}

						}
					) );
					stage.getRoot().addAction( act );
				}

				@Override
				protected void onEffectFinished() {
					stage.getRoot().removeAction( act );
					// Setting endAlpha after removing the action makes a fade that was cut short
					// still land on its final value.
					stage.getRoot().getColor().a = endAlpha;
				}

				@Override
				public String toString() {
					return "fadeStage";
				}
			}.start();
		}
	}
}
