/*
 * Runs the pause overlay and the global key handling that leads to it. The stage listener turns
 * Back, Escape or F2 into enterPauseState, which stores the screen being left in oldScreen, picks
 * one of four menus by session type, multiplayer turn and that screen, and switches here with
 * on-demand rendering. Each menu button is a Runnable that waits BUTTON_PRESS_DELAY_TIME. It then
 * resumes, gives up or quits by acting on the timers, session and screens tied to oldScreen,
 * before switching away and clearing it. In multiplayer the link keeps processing messages while
 * paused and is told when pausing starts and ends.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.arcade.GameOver;
import ca.lanlano.ortho.gameplay.multiplayer.MultiplayerLink;
import ca.lanlano.ortho.gameplay.wotd.ProgrammedSession;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class PauseScreen extends UIScreenBase {

	/**
	 * The screen that was paused; set in enterPauseState and cleared by each button action once it
	 * switches away.
	 */
	private Screen oldScreen;
	private static final float BUTTON_PRESS_DELAY_TIME = 0.33f;
	private Menu inPlay, outPlay, mpPlay, wotdPlay;
	/**
	 * Who paused, for the label; set by setPausedByLocalPlayer before pausing, otherwise filled
	 * with the remote player's name, and reset in hide so each pause starts over.
	 */
	private String multiplayerName;
	private Label pausedByLabel;
	private static final String PAUSED_BY_PREFIX = "Paused by ";

	/**
	 * Called by the key listener just before enterPauseState so a local pause shows the local
	 * name; stays null when there is no link or no local info.
	 */
	public void setPausedByLocalPlayer() {
		multiplayerName = null;
		if (game.mpLink != null && game.mpLink.localInfo != null) {
			multiplayerName = game.mpLink.localInfo.name;
		}
	}
	
	public PauseScreen(Orthografiend game) {
		super(game);
		// The key listener is attached to this stage too, so keys are still handled while paused.
		attachListener(stage);
		inPlay = new Menu(game);
		mpPlay = new Menu(game);
		outPlay = new Menu(game);
		wotdPlay = new Menu(game);
		inPlay.addMenuHeading("Paused");
		addButton(inPlay, "Keep going", false, game.textures.play, resumeGame);
		addButton(inPlay, "Give up on level", false, game.textures.giveUp, giveUp);
		addButton(inPlay, "Quit game", true, null, exitGame);
		mpPlay.addMenuHeading("Paused");
		addButton(mpPlay, "Keep going", false, game.textures.play, resumeGame);
		addButton(mpPlay, "New word (-50 points)", false, game.textures.byName("skip-word"), mpNewWord);
		addButton(mpPlay, "Quit game", true, null, exitGame);
		outPlay.addMenuHeading("Paused");
		addButton(outPlay, "Keep going", false, game.textures.play, resumeGame);
		addButton(outPlay, "Quit game", true, null, exitGame);
		wotdPlay.addMenuHeading("Paused");
		addButton(wotdPlay, "Keep going", false, game.textures.play, resumeGame);
		addButton(wotdPlay, "Give up", true, game.textures.giveUp, giveUp);
		
		pausedByLabel = createLabel(PAUSED_BY_PREFIX, L_CENTERED, game);
		pausedByLabel.setWidth(WIDTH);
		pausedByLabel.setEllipsis(true);
		pausedByLabel.setHeight(pausedByLabel.getPrefHeight());
		pausedByLabel.setColor(UIScreenBase.SUBTLE_COLOR);

		root.addActor(inPlay);
		root.addActor(mpPlay);
		root.addActor(outPlay);
		root.addActor(wotdPlay);
		root.addActor(pausedByLabel);
		inPlay.pack();
		mpPlay.pack();
		outPlay.pack();
		wotdPlay.pack();
	}
	
	private void addButton(Menu menu, String label, boolean red, TextureRegion icon, Runnable r) {
		PushButton button = new PushButton(game, red, icon, r);
		menu.addMenuItem(button, label);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(delta);
		stage.draw();
		// Rendering is on demand while paused, so another frame is requested as long as music is
		// changing, a link exists or any actor still has actions, such as a fade or a delayed
		// button action.
		if (game.music.update(delta) ||
			game.mpLink != null ||
			Animations.hasPendingActions(stage.getRoot()))
		{
			Gdx.graphics.requestRendering();
		}
		// Link messages keep being processed every frame while paused.
		if (game.mpLink != null) {
			game.mpLink.processMessage(delta);
		}
	}

	@Override
	protected void updateLayout(float oHeight, float nHeight) {
		inPlay.setCenterPosition(960f, HEIGHT / 2);
		mpPlay.setCenterPosition(960f, HEIGHT / 2);
		outPlay.setCenterPosition(960f, HEIGHT / 2);
		wotdPlay.setCenterPosition(960f, HEIGHT / 2);
	}

	@Override
	public void show() {
		Gdx.input.setInputProcessor(stage);
		game.backgroundArt.addBackgroundToStage(stage, 0.15f);
	}

	@Override
	public void hide() {
		multiplayerName = null;
	}

	@Override
	public void dispose() {
		stage.dispose();
	}

	/**
	 * Word-of-the-day sessions always get the Give up menu. In multiplayer, the new-word option is
	 * offered only on the local player's turn. Otherwise Give up needs the game or bonus screen to
	 * be the one paused, and any other screen gets only Keep going and Quit.
	 */
	private Menu pickMenuToShow() {
		if (game.session instanceof ProgrammedSession) {
			return wotdPlay;
		} else if (game.isMultiplayer()) {
			return (game.gameScreen.isLocalPlayersTurn()) ? mpPlay : outPlay;
		}
		return (oldScreen == game.gameScreen || oldScreen == game.bonusScreen) ? inPlay : outPlay;
	}

	public void enterPauseState() {
		// Already paused: nothing happens, and oldScreen keeps the screen to return to.
		if (game.getScreen() == this) {
			return;
		}
		oldScreen = game.getScreen();
		// A screen that handles the back key itself is not paused; NetworkActivityScreen, for
		// example, always returns true here.
		if (oldScreen instanceof UIScreenBase && ((UIScreenBase) oldScreen).overrideBackKey()) {
			return;
		}

		// An interstitial that leads to the title screen is not paused; the game is saved and the
		// title screen shown instead.
		if (oldScreen == game.interstitialScreen) {
			ContentProvider cp = game.interstitialScreen.getContentProvider();
			if (cp != null) {
				if (cp.getNextScreen() == game.titleScreen) {
					game.saveScreen.beginSave(true, game.titleScreen, true);
					return;
				}
			}
		}

		Menu toShow = pickMenuToShow();
		// Exactly one menu is visible at a time.
		inPlay.setVisible(toShow == inPlay);
		outPlay.setVisible(toShow == outPlay);
		mpPlay.setVisible(toShow == mpPlay);
		wotdPlay.setVisible(toShow == wotdPlay);

		pausedByLabel.setVisible(false);
		if (game.isMultiplayer()) {
			// When no local name was set, the pause is credited to the remote player.
			if (multiplayerName == null && game.mpLink.remoteInfo != null) {
				multiplayerName = game.mpLink.remoteInfo.name;
			}
			if (multiplayerName != null) {
				pausedByLabel.setText(PAUSED_BY_PREFIX + multiplayerName);
				pausedByLabel.clearActions();
				pausedByLabel.getColor().a = 0;
				pausedByLabel.addAction(Actions.fadeIn(1f, Interpolation.pow2));
				// Placed 42 units below the top edge of the stage.
				pausedByLabel.setY(stage.getHeight() - (pausedByLabel.getHeight() + 42));
				game.mpLink.onEnteringPauseState();
				pausedByLabel.setVisible(true);
			}
		}

		game.setScreen(PauseScreen.this);
		// Rendering switches to on demand here, and render keeps requesting frames while anything
		// animates.
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
	}

	/**
	 * Does nothing unless paused; when paused, it acts as the Keep going button.
	 */
	public void leavePauseState() {
		if (game.getScreen() == this) {
			resumeGame.run();
		}
	}

	/**
	 * Quits once the button delay has passed, fading the music out over the same time. With no
	 * session it goes to the title screen. From the bonus screen it zeroes the timer, ends the
	 * round and shows the game-over interstitial. Otherwise it unpauses the game timer, marks the
	 * level as quit and finishes the round, then returns to the paused screen.
	 */
	private final Runnable exitGame = new Runnable() {
		@Override
		public void run() {
			game.analytics.playerQuitting();
			game.player.useEmergencyBoost();
			Gdx.graphics.setContinuousRendering(true);
			game.music.stop(BUTTON_PRESS_DELAY_TIME);
			stage.addAction(Actions.sequence(
				Actions.delay(BUTTON_PRESS_DELAY_TIME),
				new Action() {
					@Override
					public boolean act(float delta) {
						if (game.session == null) {
							game.setScreen(game.titleScreen);
							oldScreen = null;
						} else {
							if (oldScreen != game.bonusScreen) {
								game.gameScreen.timer.setPaused(false);
								game.session.getCurrentLevel().onPlayerQuit();
								game.gameScreen.finishRound();
								game.setScreen(oldScreen);
							} else {
								game.bonusScreen.setQuitFlag();
								game.bonusScreen.timer.setPaused(false);
								game.bonusScreen.timer.setTime(0f);
								game.session.onRoundEnded();
								game.session.getCurrentLevel().onPlayerQuit();
								game.sounds.clockFinalTick.play();
								game.interstitialScreen.setContentProvider(new GameOver(game));
								game.setScreen(game.interstitialScreen);
							}
							oldScreen = null;
						}
						return true;
					}
				}
			));
		}
	};
	/**
	 * Tells the link that a new word was requested, then resumes exactly as Keep going does.
	 */
	private final Runnable mpNewWord = new Runnable() {

		@Override
		public void run() {
			MultiplayerLink mpLink = game.mpLink;
			if (mpLink != null) {
				mpLink.onLocalPlayerRequestedNewWord();
			}
			resumeGame.run();
		}
	};
	/**
	 * From the bonus screen, giving up zeroes and unpauses its timer; otherwise the level is
	 * marked as given up and the round finished. Both cases then return to oldScreen.
	 */
	private final Runnable giveUp = new Runnable() {
		@Override
		public void run() {
			Gdx.graphics.setContinuousRendering(true);
			stage.addAction(Actions.sequence(
				Actions.delay(BUTTON_PRESS_DELAY_TIME),
				new Action() {
					@Override
					public boolean act(float delta) {
						if (oldScreen == game.bonusScreen) {
							game.bonusScreen.timer.setPaused(false);
							game.bonusScreen.timer.setTime(0f);
						} else {
							game.gameScreen.timer.setPaused(false);
							game.session.getCurrentLevel().onPlayerGaveUp();
							game.gameScreen.finishRound();
						}
						game.setScreen(oldScreen);
						oldScreen = null;
						return true;
					}
				}
			));
		}
	};
	/**
	 * Unpauses only the timer of the screen that was paused, tells the level about the resume only
	 * for the game screen, and lets the link know pausing has ended.
	 */
	private final Runnable resumeGame = new Runnable() {
		@Override
		public void run() {
			Gdx.graphics.setContinuousRendering(true);
			stage.addAction(Actions.sequence(
				Actions.delay(BUTTON_PRESS_DELAY_TIME),
				new Action() {
					@Override
					public boolean act(float delta) {
						if (oldScreen == game.gameScreen) {
							game.gameScreen.timer.setPaused(false);
							game.session.getCurrentLevel().onPlayerResumed();
						} else if (oldScreen == game.bonusScreen) {
							game.bonusScreen.timer.setPaused(false);
						}
						if (game.mpLink != null) {
							game.mpLink.onLeavingPauseState();
						}
						game.setScreen(oldScreen);
						oldScreen = null;
						return true;
					}
				}
			));
		}
	};
	
	private InputListener listener = new InputListener() {
		@Override
		public boolean keyDown(InputEvent event, int keycode) {
			// Keys are consumed unless a branch below clears this; unconsumed keys are left for
			// other handlers.
			boolean consumed = true;
			// Back, Escape and F2 pause any screen that is not already paused; on the pause screen
			// they are consumed and do nothing.
			if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE || keycode == Input.Keys.F2) {
				if (game.getScreen() != PauseScreen.this) {
					setPausedByLocalPlayer();
					enterPauseState();
				}
			} else if (keycode == Input.Keys.ENTER || keycode == Input.Keys.SPACE || keycode == Input.Keys.PAGE_UP) {
				// Enter, Space and Page Up are offered to the current screen's overrideNextKey,
				// and stay unconsumed if it declines or the screen is not a UIScreenBase.
				if (game.getScreen() instanceof UIScreenBase && ((UIScreenBase) game.getScreen()).overrideNextKey()) {
					// the current screen handled the key
				} else {
					consumed = false;
				}
			} else if (keycode == Input.Keys.F5 || (keycode == Input.Keys.ENTER && ((Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT))))) {
				// F5 toggles fullscreen on desktops that allow display mode changes, using the
				// current display mode's size for windowed mode; elsewhere the key is not
				// consumed.
				if (Gdx.app.getType() == Application.ApplicationType.Desktop && Gdx.graphics.supportsDisplayModeChange()) {
					Graphics.DisplayMode dm = Gdx.graphics.getDisplayMode();
					if (Gdx.graphics.isFullscreen()) Gdx.graphics.setWindowedMode(dm.width, dm.height); else Gdx.graphics.setFullscreenMode(dm);
				} else {
					consumed = false;
				}
			} else {
				consumed = false;
			}
			return consumed;
		}
	};
	
	/**
	 * Adds the shared key listener to the given stage; the constructor does this for the pause
	 * screen's own stage.
	 */
	public void attachListener(Stage stage) {
		stage.addListener(listener);
	}
}
