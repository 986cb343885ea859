/*
 * Builds and runs the title screen: stacked menus that fade in and out, a strip at the bottom
 * right with a diamond counter and sign-in and share buttons, a dimming overlay with a spinning
 * gear, and pop-up boxes that announce newly unlocked content. All menus are created at
 * construction with zero alpha, and switchMenu keeps at most one of them visible and touchable
 * through the shared current field. Each menu item runs its Runnable 0.25 s after a press. Most
 * actions switch menus, start a session through game.startNewGame, or change screens. show() and
 * hide() bracket each visit, refreshing lock state, sign-in art, the gear and the music.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.Preferences;
import ca.lanlano.gdx.music.OnTrackResume;
import ca.lanlano.gdx.stage2d.ParticleEffectActor;
import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.actions.EffectManager;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.ortho.CloudServices;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.WotDTime;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.LevelProperties;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.gameplay.arcade.ArcadeSession;
import ca.lanlano.ortho.gameplay.arcade.SaveData;
import ca.lanlano.ortho.gameplay.multiplayer.AIMultiplayerLink;
import ca.lanlano.ortho.gameplay.wotd.ProgrammedContent;
import ca.lanlano.ortho.gameplay.wotd.ProgrammedSession;
import ca.lanlano.ortho.gameplay.wotd.WotDLoader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.Json;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The title screen appears when the application first starts and holds
 * all of the menus for starting new games and configuring settings.
 */
@SuppressWarnings("LeakingThisInConstructor")
public final class TitleScreen extends UIScreenBase {

	/**
	 * The main title text for the home screen.
	 */
	private static final String T_TITLE = "Orthogra\ufb01end";
	/**
	 * Menu item label used to indicate the default new game mode.
	 */
	private static final String T_NEW_GAME = "Play";
	private static final String T_NEW_WOTD = "Word of the Day";
	private static final String T_MULTIPLAYER = "Multiplayer";
	private static final String T_SETTINGS = "Settings & Help";
	public static final String T_HELP = "Help & Credits";
	private static final String T_DIFFICULTY = "Choose dif\ufb01culty";
	private static final String T_EXIT = "Exit";
	private static final String T_BACK = "Back";
	private static final String T_SAVED_TITLE = "Game in progress";
	private static final String T_SAVED_CONTINUE = "Continue from last time";
	private static final String T_SAVED_RESTART = "Start a new game";
	private static final String T_CHALLENGES = "Challenges";
	private static final String T_ACHIEVEMENTS = "Achievements";
	private static final String T_LEADERBOARDS = "Leaderboards";
	private static final String T_TOGGLE_NOTIFY = "WotD noti\ufb01cations";
	private static final String T_RESET_TUTORIALS = "Redo tutorials";
	/**
	 * Menu item label for sending feedback.
	 */
	static final String T_BUG = "Send feedback";
	private static final String T_MP_QUICK_MATCH = "Play Quick Match";
	private static final String T_MP_INVITE = "Invite a player";
	private static final String T_MP_SHOW_INVITES = "Show invitations";
	private static final String T_MP_PLAY_AI = "Play AI opponent";

	/**
	 * Used as the menus' left offset and bottom padding, and as the right padding of the social
	 * strip.
	 */
	private static final float MENU_MARGIN = 64f;
	private static final float MENU_FADE_TIME = 0.15f;
	/**
	 * The gear waits about 1.714 s, then each cycle spins for 0.25 s and rests about 0.607 s, so
	 * it steps once every 0.857 s or so.
	 */
	private static final float GEAR_ANIM_PRE_DELAY = 120f / 70f;
	private static final float GEAR_ANIM_SPIN_TIME = 0.25f;
	private static final float GEAR_ANIM_POST_DELAY = 42.5f / 70f;

	/**
	 * Read each time installBackground runs; when true it overrides the menu-based background
	 * choice with id 23.
	 */
	public static boolean USE_VICTORY_BACKGROUND;

	/**
	 * Create the "title" screen.
	 *
	 * @param g the game instance the screen will be part of
	 */
	public TitleScreen(final Orthografiend g) {
		super(g);
		fixBugs(g);
		initDebugSquares();
		// Menus are built before the dimmer and busy gear, so those two are added to the stage
		// after them.
		initMenus();
		initTitleDimmer();

		// Right-hand strip: the diamond box, then a vertical column holding the sign-in and share
		// icons.
		HorizontalGroup socialListHoriz = new HorizontalGroup().space(16f).top().padRight(MENU_MARGIN).align(Align.bottom);

		diamondBox = new DiamondBox(g);
		diamondBox.setCount(game.diamonds.getCount());
		diamondBox.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SHOW_DIAMOND_STORE.run();
			}
		});
		socialListHoriz.addActor(diamondBox);

		VerticalGroup socialListVert = new VerticalGroup().space(10f).padBottom(62f);

		// Stays null unless the provider is PROVIDER_GOOGLE_PLAY; updateSignInUI and updateLayout
		// check for null before using it.
		signInButton = null;
		if (game.cloud.getServiceProvider() == CloudServices.PROVIDER_GOOGLE_PLAY) {
			initSignInUI(socialListHoriz);
			socialListVert.addActor(signInButton);
		}

		appInviteButton = createSocialIcon("share");
		appInviteButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.cloud.tellAFriend();
			}
		});
		socialListVert.addActor(appInviteButton);

		socialListVert.pack();
		socialListHoriz.addActor(socialListVert);

		socialListHoriz.pack();
		// Pinned to the bottom-right corner, using the width that pack() just computed.
		socialListHoriz.setPosition(WIDTH - socialListHoriz.getWidth(), 0f);

		stage.addActor(socialListHoriz);

		// Must come after the strip is packed and positioned, because createDiamondSparkle reads
		// diamondBox's stage coordinates. Each sparkle cycle lasts 7 s, so the 3 s start offset
		// keeps the two flashes 3 s apart.
		createDiamondSparkle(0f, 0.6f, 0.72f);
		createDiamondSparkle(3f, 0.4f, 0.60f);
	}

	private Menu mainMenu;
	private Menu diffMenu;
	private Menu continueMenu;
	private Menu prefMenu;
	private Menu challengeMenu;
	private Menu multiplayerMenu;
	/**
	 * The one menu the user can interact with, or null while a TitleBox is open.
	 */
	private Menu current;
	/**
	 * Every menu made by createMenu, including the debug menu, so updateLayout can size them all.
	 */
	private Array<Menu> menus;
	/**
	 * Running maximum of the menus' preferred widths; updateLayout gives every menu this width so
	 * they line up.
	 */
	private float maxMenuWidth;
	/**
	 * Starts as mainMenu and is set to the current menu (or mainMenu if none) in hide().
	 */
	private Menu menuToOpenFirst;

	/**
	 * Switches the menu that is visible to the specified menu. If <code>swoosh</code>
	 * is <code>false</code>, the menu is displayed immediately. If <code>swoosh</code>
	 * is <code>true</code>, the transition is animated.
	 *
	 * @param m the new menu to switch to
	 * @param swoosh whether to animate the transition
	 */
	private void switchMenu(Menu m, boolean swoosh) {
		// Does nothing when the target is already current, so repeated presses don't replay the
		// fade or the sound.
		if (m != current) {
			if (current != null) {
				// Drops any fade still running, so an unfinished fade-in cannot end by making the
				// outgoing menu touchable again.
				if (current.hasActions()) {
					current.clearActions();
				}
				// Disabled right away so it cannot be pressed while it fades out.
				current.setTouchable(Touchable.disabled);
				if (swoosh) {
					current.addAction(Actions.fadeOut(MENU_FADE_TIME));
				} else {
					current.getColor().a = 0;
				}
				// Leaving the settings menu flushes the preferences, writing out changes made
				// there once rather than per change.
				if (current == prefMenu) {
					game.prefs.flush();
				}
			}
			current = m;
			// A null target is allowed: it hides the current menu and shows nothing, as TitleBox
			// does.
			if (m != null) {
				if (m.hasActions()) {
					m.clearActions();
				}

				if (swoosh) {
					// Touch is enabled again only after the fade-in finishes, through the
					// Actions.touchable step at the end of the sequence.
					m.setTouchable(Touchable.disabled);
					m.addAction(Actions.sequence(
							Actions.fadeIn(MENU_FADE_TIME),
							Actions.touchable(Touchable.enabled)
					));
				} else {
					m.setTouchable(Touchable.enabled);
					m.getColor().a = 1f;
				}
			}
			if (swoosh) {
				// The pitch varies randomly between 0.9 and 1.1, so repeated switches don't sound
				// identical.
				game.sounds.menuSwitch.play(1f, MathUtils.random(0.9f, 1.1f), 0f);
			}
		}
	}

	@Override
	public void resume() {
		// Clears any leftover dimming and refreshes the sign-in icon, since the sign-in status may
		// have changed while paused.
		setTitleBlockedUnsafe(false);
		updateSignInUI(false);
	}

	public void updateSignInUI(boolean animate) {
		setTitleBlockedUnsafe(false);
		if (signInButton != null) {
			final boolean isSignedIn = game.cloud.isSignedIn();
			// Shows the sign-out art while signed in and the sign-in art otherwise, by swapping
			// the region of the existing drawable.
			TextureRegion newImage = game.textures.byName(isSignedIn ? "play-sign-out" : "play-sign-in");
			((TextureRegionDrawable) signInButton.getDrawable()).setRegion(newImage);

			// Once signed in, the call-to-action bubble is faded out if it is still on the stage.
			if (isSignedIn && signInBubble != null && signInBubble.getParent() != null) {
				showHideBubble(signInBubble, 0f, false);
			}
		}
	}

	/**
	 * Sized to 90% of the region, e.g. an 80x80 region gives a 72x72 image.
	 */
	private SizedImage createSocialIcon(String textureName) {
		TextureRegion t = game.textures.byName(textureName);
		float w = t.getRegionWidth();
		float h = t.getRegionHeight();
		return new SizedImage(t, w * 0.90f, 0.90f * h);
	}

	private DiamondBox diamondBox;
	private SizedImage signInButton;
	private SizedImage appInviteButton;
	private Table signInBubble;

	private void initDebugSquares() {
		ClickListener li = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// sq ends as the index of the touched square, or 4 if the target is none of them;
				// 4 never matches, so such a touch resets the state.
				int sq = 0;
				while (sq < 4 && debugSquares[sq] != event.getTarget()) {
					++sq;
				}
				// Touching the corner squares in the right order advances debugState one step at a
				// time, and a wrong touch drops it back to 0. Reaching state 4 shows the debug
				// menu, which is built only once, on first use.
				switch (debugState) {
					case 0:
						debugState = sq != 0 ? 0 : 1;
						break;
					case 1:
						debugState = sq == 3 ? 2 : 0;
						break;
					case 2:
						debugState = sq == 1 ? 3 : 0;
						break;
					case 3:
						debugState = sq == 2 ? 4 : 0;
						// On the fourth correct touch this falls through into case 4; the state
						// then stays at 4, so any later touch on a square reopens the debug menu.
						if (debugState != 4) break;
					case 4:
						debugSquares[0].debug();
						if (debugMenu == null) {
							// Index -1 selects the debug items. Because this menu is created late,
							// it joins menus and maxMenuWidth only now, which is why updateLayout
							// runs again below.
							debugMenu = createMenu(-1);
							// The placeholder text is measured by pack() before the real time
							// string replaces it.
							debugWotD = createLabel("XXXX-XX-XX XX:XX:XX (#XX) XXX", L_MENU_ITEM, game);
							debugWotD.setAlignment(Align.right);
							debugWotD.setColor(0.12f, 0.12f, 0.12f, 1f);
							debugWotD.pack();
							Action updateWotDTime = new Action() {
								@Override
								public boolean act(float delta) {
									debugWotD.setText(WotDTime.toString(null));
									return true;
								}
							};
							updateWotDTime.act(0f); // first update immediately
							// After the immediate update, the label refreshes once per second
							// forever.
							debugWotD.addAction(Actions.forever(
									Actions.delay(1f, updateWotDTime)));
							root.addActor(debugWotD);
							updateLayout(stage.getWidth(), stage.getHeight());
						}
						switchMenu(debugMenu, true);
						break;
				}
			}
		};

		// Index is y*2+x: 0 bottom-right, 1 bottom-left, 2 top-right, 3 top-left. Each is a 64x64
		// actor that draws nothing but receives touches. Positions come from the stage size at
		// construction.
		debugSquares = new Actor[4];
		for (int y = 0; y < 2; ++y) {
			for (int x = 0; x < 2; ++x) {
				Actor sq = new Actor();
				sq.setSize(64, 64);
				if (y == 1) {
					sq.setY(stage.getHeight() - sq.getHeight());
				}
				if (x == 0) {
					sq.setX(stage.getWidth() - sq.getWidth());
				}
				sq.addListener(li);
				debugSquares[y * 2 + x] = sq;
				stage.addActor(sq);
			}
		}
	}

	private void createDiamondSparkle(float startDelay, float rx, float ry) {
		SizedImage sparkle = new SizedImage(game.textures.gemSparkle, 32f, 32f);
		// Centred at fractions rx and ry of the diamond box's width, measured from the box's
		// bottom-left corner in stage coordinates.
		sparkle.setPosition(xOnStage(diamondBox) + diamondBox.getWidth() * rx,
				yOnStage(diamondBox) + diamondBox.getWidth() * ry,
				Align.center);
		sparkle.setOrigin(Align.center);
		// Starts invisible, tinted, at 0.1 scale, with its origin centred so that rotation and
		// scaling pivot on the middle.
		sparkle.getColor().a = 0f;
		sparkle.getColor().r = 0.8f;
		sparkle.getColor().g = 0.9f;
		sparkle.setScale(0.1f);
		// After startDelay it loops: wait 6 s, then over 1 s rotate 36°, fade to 0.8 alpha in 0.2
		// s, hold 0.6 s and fade out in 0.2 s, while growing to full scale and shrinking back.
		sparkle.addAction(Actions.delay(startDelay, Actions.forever(Actions.delay(6f,
				Actions.parallel(Actions.rotateBy(36f, 1f),
						Actions.sequence(
								Actions.alpha(0.8f, 0.2f),
								Actions.delay(0.6f),
								Actions.fadeOut(0.2f)),
						Actions.sequence(
								Actions.scaleTo(1f, 1f, 0.5f),
								Actions.scaleTo(0.1f, 0.1f, 0.5f)))))));
		stage.addActor(sparkle);
	}

	private void initSignInUI(HorizontalGroup socialList) {
		signInButton = createSocialIcon("play-sign-in");

		// MathUtils.random(3) is inclusive, so it picks one of four messages; the number is sent
		// with the analytics event when the bubble is touched.
		callToActionNum = MathUtils.random(3);

		final String callToAction;
		switch (callToActionNum) {
			case 1:
				callToAction = "Earn achievements!\nPlay with friends!\nTouch to learn more";
				break;
			case 2:
				callToAction = "Google Play Games:\nClimb the leaderboards!\nPlay with friends!";
				break;
			case 3:
				callToAction = "Climb the leaderboards!\nPlay with friends!\nTouch to learn more";
				break;
			case 0:
			default:
				callToAction = "Google Play Games:\nEarn achievements!\nPlay with friends!";
				break;
		}

		signInBubble = createHelpBubble(callToAction);
		signInBubble.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.cloud.trackAnalyticsEvent("GPG Call to Action",
						Collections.singletonMap("Touched", "" + callToActionNum));
				game.setScreen(new SignInInformationScreen(game));
			}
		});

		// Cancelling the event stops the click from propagating past the button.
		ClickListener signInClick = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				pressSignInButton(true);
				event.cancel();
			}
		};
		signInButton.addListener(signInClick);

		signInButton.pack();

		// Refreshes the icon whenever the cloud layer reports a change; the flag is true only
		// while this screen is the active one.
		game.cloud.setSignInListener(new CloudServices.SignInListener() {
			@Override
			public void signInStatusChanged() {
				updateSignInUI(game.getScreen() == TitleScreen.this);
			}
		});

		updateSignInUI(false);
	}

	/**
	 * Invokes the same action as pressing the sign in/sign out button.
	 *
	 * @param fullDrama if <code>true</code>, also play a special effect
	 * regardless of whether we are signing in or out
	 */
	public void pressSignInButton(boolean fullDrama) {
		final boolean signedIn = game.cloud.isSignedIn();
		// Stores the state the user is moving toward, so after a sign-out the next first showing
		// displays the call-to-action bubble.
		game.prefs.putBoolean("sign-in-on-start", !signedIn);
		if (signedIn) {
			game.cloud.startSignOut();
		} else {
			game.cloud.startSignIn();
		}

		if (signInBubble != null && signInBubble.getParent() != null) {
			showHideBubble(signInBubble, 0f, false);
		}

		if (fullDrama) {
			uiParticleEffect(signInButton, 1f);
		}

		// refresh the sign in UI again after 20 seconds, in case no status change is reported
		signInButton.addAction(Actions.delay(20f, new Action() {
			@Override
			public boolean act(float delta) {
				updateSignInUI(false);
				return true;
			}
		}));

		// The working icon stays until updateSignInUI replaces it, either on a status change or
		// when the 20 s timer fires.
		TextureRegion newImage = game.textures.byName("play-working");
		((TextureRegionDrawable) signInButton.getDrawable()).setRegion(newImage);
	}

	private void initMenus() {
		menus = new Array<>();
		// Creation order fixes the order of menus; each createMenu call adds its menu to root.
		mainMenu = createMenu(0);
		diffMenu = createMenu(1);
		prefMenu = createMenu(2);
		continueMenu = createMenu(3);
		challengeMenu = createMenu(4);
		multiplayerMenu = createMenu(5);

		// Adding mainMenu again moves it to the end of root's children, so it is drawn above the
		// other menus.
		root.addActor(mainMenu);
		menuToOpenFirst = mainMenu;
		// Not animated, so the screen opens with the main menu already at full alpha.
		switchMenu(menuToOpenFirst, false);
	}

	private Actor dimmer;
	private SizedImage busyGear;

	private void initTitleDimmer() {
		// Covers the whole stage at 67% alpha; it stays hidden until setTitleBlockedUnsafe turns
		// it on.
		dimmer = new Image(game.textures.holderCenter);
		((Image) dimmer).setFillParent(true);
		dimmer.getColor().a = 0.67f;
		stage.addActor(dimmer);

		busyGear = new SizedImage(game.textures.byName("new-best"), 256f, 256f);
		busyGear.setPosition(WIDTH - busyGear.getWidth() - 16f, 32f);
		// One full turn every 2 s; setTitleBlockedUnsafe moves it to the stage centre when shown.
		busyGear.addAction(Actions.forever(Actions.rotateBy(-360f, 2f)));
		busyGear.setOrigin(Align.center);
		busyGear.setVisible(false);
		stage.addActor(busyGear);
	}

	@Override
	public boolean overrideBackKey() {
		// Back goes in this order: close an open TitleBox, else return from any submenu to main;
		// only on the main menu does it exit.
		if (visibleTitleBox != null) {
			visibleTitleBox.close();
			return true;
		} else if (current != null && current != mainMenu) {
			switchMenu(mainMenu, true);
			return true;
		}

		stage.addAction(Actions.fadeOut(0.25f));

		Preferences p = game.prefs;
		// exits is the value before the increment, so the block below runs on the third exit and
		// every later one.
		int exits = p.getInteger("backout-count", 0);
		p.putInteger("backout-count", exits + 1);
		if (exits >= 2) {
			WotDLoader.setNotificationIfNotSet(game);

			// A one-time thank-you screen replaces the exit once tutorial-level is at least 7 and
			// fed is not yet set.
			if (!p.getBoolean("fed", false) && p.getInteger("tutorial-level", -1) >= 7) {
				p.putBoolean("fed", true);
				game.setScreen(new ThankYouScreen(game));
				return true;
			}
		}
		Gdx.app.exit();
		return true;
	}

	/**
	 * Index must be -1 through 5; any other value throws AssertionError.
	 */
	private Menu createMenu(int index) {
		Menu m = new Menu(game);
		switch (index) {
			case -1:
				addDebugMenuItems(m);
				break;
			case 0:
				addMainMenuItems(m);
				break;
			case 1:
				addDiffMenuItems(m);
				break;
			case 2:
				addSettingMenuItems(m);
				break;
			case 3:
				addContinueMenuItems(m);
				break;
			case 4:
				addChallengeMenuItems(m);
				break;
			case 5:
				addMultiplayerMenuItems(m);
				break;
			default:
				throw new AssertionError();
		}
		// Measured before padding is applied; the debug menu, built later, can still widen the
		// shared value.
		maxMenuWidth = Math.max(maxMenuWidth, m.getPrefWidth());

		m.center();
		m.padTop(96f);
		m.padBottom(MENU_MARGIN);
		// Starts transparent and untouchable; only switchMenu reveals it.
		m.setColor(ALPHA0);
		m.setTouchable(Touchable.disabled);
		root.addActor(m);
		menus.add(m);
		return m;
	}

	private void addContinueMenuItems(Menu m) {
		m.addMenuHeading(T_SAVED_TITLE);
		item(m, T_SAVED_CONTINUE, false, null, CONTINUE_SAVED_GAME);
		item(m, T_SAVED_RESTART, false, null, IGNORE_SAVED_GAME);
		item(m, T_BACK, true, game.textures.back, SHOW_MAIN);
	}

	/**
	 * Kept for locking: 1 Eidetic, 2 Completist, 3 Monarchy, matching unlock indices 1 to 3. The
	 * TIMELESS item isn't stored, so it is never locked.
	 */
	private Menu.Item challenge1, challenge2, challenge3;

	private void addChallengeMenuItems(Menu m) {
		m.addMenuHeading(T_CHALLENGES);

		item(m, Variant.TIMELESS.getChallengeName(), false, game.textures.byName("untimed"), createVariantRunnable(Variant.TIMELESS));
		challenge1 = item(m, Variant.EIDETIC.getChallengeName(), false, game.textures.byName("eidetic"), createVariantRunnable(Variant.EIDETIC));
		challenge2 = item(m, Variant.COMPLETIST.getChallengeName(), false, game.textures.byName("completist"), createVariantRunnable(Variant.COMPLETIST));
		challenge3 = item(m, Variant.MONARCHY.getChallengeName(), false, game.textures.byName("monarch"), createVariantRunnable(Variant.MONARCHY));

		item(m, T_BACK, true, game.textures.back, SHOW_MAIN);
	}

	/**
	 * Adds the items of the menu used for selecting multiplayer options.
	 *
	 * @param m the menu to add the items to
	 */
	private void addMultiplayerMenuItems(Menu m) {
		m.addMenuHeading(T_MULTIPLAYER);
		// The three online items appear only with PROVIDER_GOOGLE_PLAY; the AI item is always
		// present.
		if (game.cloud.getServiceProvider() == CloudServices.PROVIDER_GOOGLE_PLAY) {
			item(m, T_MP_QUICK_MATCH, false, game.textures.playMultiplayer, START_QUICK_MATCH);
			item(m, T_MP_INVITE, false, game.textures.byName("send-invite"), SEND_INVITE);
			item(m, T_MP_SHOW_INVITES, false, game.textures.byName("show-invites"), SHOW_INVITES);
		}
		item(m, T_MP_PLAY_AI, false, game.textures.byName("play-ai"), START_AI_GAME);

		item(m, T_BACK, true, game.textures.back, SHOW_MAIN);
	}

	private Actor synchedGear;
	private Action synchedGearAction;

	private void addMainMenuItems(Menu m) {
		m.addMenuHeading(T_TITLE);
		item(m, T_NEW_GAME, false, game.textures.play, START_ARCADE_GAME);
		item(m, T_NEW_WOTD, false, game.textures.playWotD, START_WOTD);
		item(m, T_MULTIPLAYER, false, game.textures.playMultiplayer, SHOW_MULTIPLAYER);
		item(m, T_CHALLENGES, false, game.textures.byName("challenges"), SHOW_CHALLENGES);

		// Shown for any provider other than PROVIDER_NONE.
		if (game.cloud.getServiceProvider() != CloudServices.PROVIDER_NONE) {
			item(m, T_ACHIEVEMENTS, false, game.textures.byName("achievements"), SHOW_ACHIEVEMENTS);
			item(m, T_LEADERBOARDS, false, game.textures.byName("leaderboards"), SHOW_LEADERBOARDS);
		}

		Menu.Item prefItem = item(m, T_SETTINGS, false, game.textures.settings, SHOW_PREF);
		// The settings button's face becomes the gear animated below.
		PushButton prefBtn = (PushButton) prefItem.getRepresentativeActor();
		synchedGear = prefBtn.getFace();

		// Each step turns -22.5°, so eight steps make half a turn; swingOut overshoots slightly
		// and settles.
		synchedGearAction = Actions.sequence(
				Actions.delay(GEAR_ANIM_PRE_DELAY),
				Actions.forever(Actions.sequence(
						Actions.rotateBy(-180f / 8f, GEAR_ANIM_SPIN_TIME, Interpolation.swingOut),
						Actions.delay(GEAR_ANIM_POST_DELAY)
				))
		);
		synchedGear.addAction(synchedGearAction);

		item(m, T_EXIT, true, game.textures.back, QUIT);
	}

	private void addDiffMenuItems(Menu m) {
		m.addMenuHeading(T_DIFFICULTY);

		// The button for the preferred difficulty starts selected.
		final Difficulty toSelect = game.getPreferredDifficulty();

		PushButton.Group group = new PushButton.Group();
		for (Difficulty d : Difficulty.values()) {
			Menu.Item it = toggleItem(m, d.toString(), d.getUITexture(game), CHANGE_DIFFICULTY);
			// The Difficulty is stored on the item so CHANGE_DIFFICULTY can read it back from the
			// pressed item.
			it.user = d;
			if (toSelect == d) {
				((PushButton) it.getRepresentativeActor()).select(true);
			}
			if (d == Difficulty.HARD) {
				// Kept as the item locked and unlocked under index 0.
				hardestDifficulty = it;
			}
			group.add((PushButton) it.getRepresentativeActor());
		}

		item(m, T_BACK, true, game.textures.back, SHOW_MAIN);
	}

	private Menu.Item hardestDifficulty;
	/**
	 * Bit i is set by markNewlyUnlocked(i), where i is an unlock index from 0 to 4 as used in
	 * maybeDescribeNewUnlock.
	 */
	private int unlockedFlags = 0;

	/**
	 * Re-runs the patch-key check after data loads, then refreshes the locks and sets the diamond
	 * count without animation.
	 */
	public void onGameLoaded() {
		fixBugs(game);
		updateLockableContentUI();
		diamondBox.setCount(game.diamonds.getCount());
	}

	public void markNewlyUnlocked(int index) {
		// Java masks the shift to 0–31; e.g. index 4 sets the value 16.
		unlockedFlags |= 1 << index;
	}

	/**
	 * Announces only one unlock per call. E.g. flags 0b10110 gives lowestBit 2 and index 1
	 * (Eidetic), leaving 0b10100; the remaining bits wait for later show() calls.
	 */
	private void maybeDescribeNewUnlock() {
		if (unlockedFlags != 0) {
			int lowestBit = Integer.lowestOneBit(unlockedFlags);
			unlockedFlags &= ~lowestBit;
			final int index = Integer.numberOfTrailingZeros(lowestBit);

			TextureRegion icon = getLockedContentTexture(index);
			String title = null;
			String body = null;
			String type = null;
			String name = null;
			String info = null;
			String okText = null;
			Runnable okAction = null;

			switch (index) {
				case 0:
					type = "difficulty level";
					name = "Recondite";
					info = "the ultimate test of orthographic acumen!";
					break;
				case 1:
					type = "challenge";
					name = "Eidetic Memory";
					info = "played words are not forgotten between levels.";
					break;
				case 2:
					type = "challenge";
					name = "Completist";
					info = "enjoy complex board layouts right from Level 1.";
					break;
				case 3:
					type = "challenge";
					name = "Monarchy";
					info = "go head-to-head with the \u2019Fiend!";
					break;
				case 4:
					title = "Diamonds";
					body = "Congratulations! You found your first diamond! Collect diamonds "
							+ "to unlock permanent bonuses.";

					okText = "Ooh! Show me!";
					okAction = SHOW_DIAMOND_STORE;
					break;
				default:
					Gdx.app.log("TitleBox", "unknown unlock index");
					break;
			}

			// Indices 0–3 get an action that starts play now; index 4 keeps its store action.
			if (index <= 3) {
				okAction = new Runnable() {
					@Override
					public void run() {
						Difficulty d = null;
						Variant v = Variant.STANDARD;
						switch (index) {
							case 0:
								d = Difficulty.HARD;
								break;
							case 1:
								v = Variant.EIDETIC;
								break;
							case 2:
								v = Variant.COMPLETIST;
								break;
							case 3:
								v = Variant.MONARCHY;
								break;
						}

						// Index 0 sets HARD and goes to the difficulty menu, the others go to the
						// challenge menu, so that menu is current when the player comes back.
						if (d != null) {
							game.setPreferredDifficulty(Difficulty.HARD);
							switchMenu(diffMenu, false);
						} else {
							switchMenu(challengeMenu, false);
						}
						game.startNewGame(new ArcadeSession(game, v, null));
					}
				};

				// While a saved game exists, no play-now button is offered and only Dismiss
				// remains.
				if (ArcadeSession.readSaveData(game) != null) {
					okText = null;
					okAction = null;
				} else if (okAction != null && okText == null) {
					okText = "Try it now";
				}
			}

			// E.g. index 2 gives "New challenge!" and "You’ve unlocked the Completist challenge:
			// enjoy complex board layouts right from Level 1."
			if (title == null) {
				title = "New " + type + "!";
			}
			if (body == null) {
				body = "You\u2019ve unlocked the " + name + " " + type + ": " + info;
			}

			// The TitleBox adds itself to the stage and registers as visibleTitleBox in its
			// constructor.
			new TitleBox(title, icon, body, okText, okAction);
			game.sounds.hint.play();
		}
	}

	private void updateLockableContentUI() {
		updateLockedItem(hardestDifficulty, Orthografiend.KEY_HARD_DIFFICULTY_UNLOCKED, 0);
		updateLockedItem(challenge1, Orthografiend.KEY_CHALLENGE_EIDETIC_MEMORY_UNLOCKED, 1);
		updateLockedItem(challenge2, Orthografiend.KEY_CHALLENGE_COMPLETIST_UNLOCKED, 2);
		updateLockedItem(challenge3, Orthografiend.KEY_CHALLENGE_MONARCHY_UNLOCKED, 3);
	}

	/**
	 * Enables the item when the preference key is true; the icon changes only when the enabled
	 * state actually flips.
	 */
	private void updateLockedItem(Menu.Item item, String key, int index) {
		if (game.prefs.getBoolean(key, false)) {
			if (!item.isEnabled()) {
				item.setEnabled(true);
				item.setIcon(getLockedContentTexture(index));
			}
		} else if (item.isEnabled()) {
			item.setEnabled(false);
			item.setIcon(game.textures.lockedObject);
		}
	}

	/**
	 * Unknown indices return null, and TitleBox then shows no icon.
	 */
	private TextureRegion getLockedContentTexture(int index) {
		TextureRegion t;
		switch (index) {
			case 0:
				t = Difficulty.HARD.getUITexture(game);
				break;
			case 1:
				t = game.textures.byName("eidetic");
				break;
			case 2:
				t = game.textures.byName("completist");
				break;
			case 3:
				t = game.textures.byName("monarch");
				break;
			case 4:
				t = game.textures.byName("diamond");
				break;
			default:
				t = null;
				break;
		}
		return t;
	}

	private void addSettingMenuItems(Menu m) {
		m.addMenuHeading(T_SETTINGS);

		// add slider for volume control
		float vol = game.music.getVolumePreference();
		// Applies the saved volume at build time so the slider and the playback level agree.
		game.music.setMasterVolume(vol);
		ChangeListener li = new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// The slider is the first item whose getValue isn't -1; its value becomes the
				// stored volume.
				Menu.Item slider = null;
				for (int i = 0; i < prefMenu.getItemCount(); ++i) {
					slider = prefMenu.getItem(i);
					if (slider.getValue() != -1) {
						break;
					}
				}
				game.music.setVolumePreference(slider.getValue());
			}
		};
		// Range 0 to 1 in steps of 0.01, starting at the saved volume.
		m.addMenuSlider(game.textures.byName("volume"), 0f, 1f, 0.01f, vol, li);

		item(m, T_RESET_TUTORIALS, false, game.textures.byName("redo-tutorials"), RESET_TUTORIALS);
		if (game.notificationManager.isSupported()) {
			// The toggle's starting state mirrors KEY_NOTIFICATION, which defaults to true.
			Menu.Item ti = toggleItem(m, T_TOGGLE_NOTIFY, game.textures.byName("notifications"), TOGGLE_NOTIFICATIONS);
			((PushButton) ti.getRepresentativeActor()).select(game.prefs.getBoolean(Orthografiend.KEY_NOTIFICATION, true));
		}
		item(m, T_BUG, false, game.textures.byName("feedback"), BUG_REPORT);

		item(m, T_HELP, false, game.textures.byName("credits"), HELP);

		item(m, T_BACK, true, game.textures.back, SHOW_MAIN);
	}

	private void addDebugMenuItems(Menu m) {
		m.addMenuHeading("Debug menu");

		// Expects the clipboard to hold LevelProperties JSON; any failure, including a parse
		// error, is logged and plays the bad-input sound instead of starting a game.
		item(m, "Play from clipboard", false, null, new Runnable() {
			@Override
			public void run() {
				try {
					Clipboard cb = Gdx.app.getClipboard();
					String s = cb.getContents();
					LevelProperties p = new Json().fromJson(LevelProperties.class, s);
					game.startNewGame(new ProgrammedSession(game, p, false));
				} catch (Throwable t) {
					Gdx.app.log("Test Level", "Could not create level from clipboard", t);
					game.sounds.badInput.play();
				}
			}
		});

		item(m, "Bonus test", false, null, new Runnable() {
			@Override
			public void run() {
				// Prepares the player for a new and a continued game before starting bonus round
				// 0.
				game.player.prepareForNewGame();
				game.player.prepareForContinuedGame();
				game.bonusScreen.startBonusRound(0, null);
			}
		});

		toggleItem(m, "Show FPS", null, new Runnable() {
			@Override
			public void run() {
				Orthografiend.SHOW_FPS = !Orthografiend.SHOW_FPS;
			}
		});

		item(m, "Dump settings", false, null, new Runnable() {
			@Override
			public void run() {
				StringBuilder b = new StringBuilder("!Settings\n");
				Map<String, ?> map = game.prefs.get();
				String[] keys = map.keySet().toArray(new String[map.size()]);

				// Sorted so the dump lists settings alphabetically, one "key: value" per line.
				Arrays.sort(keys);

				for (String key : keys) {
					b.append(key).append(": ").append(map.get(key)).append('\n');
				}

				ProgrammedContent pc = new ProgrammedContent(game, b.toString(), false);
				game.interstitialScreen.setContentProvider(pc);
				game.setScreen(game.interstitialScreen);
			}
		});

		item(m, "Reset settings", false, null, new Runnable() {
			@Override
			public void run() {
				// After clearing, onGameLoaded re-runs the patch-key check, which writes patch 1
				// again, and refreshes the lock icons.
				game.prefs.clear();
				onGameLoaded();
			}
		});

		item(m, "(Un)lock all content", false, null, new Runnable() {
			@Override
			public void run() {
				boolean lock = true;
				String[] keys = {"hard-unlocked", "ch1-unlocked", "ch2-unlocked", "ch3-unlocked"};
				// Uses ch1's state as the switch: if it is unlocked, all four keys are locked;
				// otherwise all four are unlocked.
				if (game.prefs.getBoolean(keys[1])) {
					lock = false;
				}
				for (String k : keys) {
					game.prefs.putBoolean(k, lock);
				}
				updateLockableContentUI();
			}
		});

		item(m, "+10d", false, null, new Runnable() {
			@Override
			public void run() {
				// Adds 10 diamonds, then onGameLoaded refreshes the displayed count.
				game.diamonds.setCount(game.diamonds.getCount() + 10);
				onGameLoaded();
			}
		});

		item(m, T_BACK, true, game.textures.back, SHOW_MAIN);
	}

	private Menu.Item toggleItem(Menu m, String label, TextureRegion icon, Runnable action) {
		// Same as a plain item, except the button keeps a selected state between presses.
		Menu.Item it = item(m, label, false, icon, action);
		((PushButton) it.getRepresentativeActor()).toggleable();
		return it;
	}

	private Menu.Item item(Menu m, String label, boolean red, TextureRegion icon, final Runnable action) {
		// Scheduled on root rather than on the menu, so the clearActions calls in switchMenu
		// cannot cancel it; quick repeated presses each schedule their own run.
		Runnable wrappedAction = new Runnable() {
			@Override
			public void run() {
				// run the action after a short delay
				root.addAction(Actions.sequence(Actions.delay(0.25f), Actions.run(action)));
			}
		};
		return m.addMenuItem(new PushButton(game, red, icon, wrappedAction), label);
	}

	private final Runnable START_ARCADE_GAME = new Runnable() {
		@Override
		public void run() {
			// if saved game data exists, offer to continue that game
			if (ArcadeSession.readSaveData(game) != null) {
				// STANDARD makes IGNORE_SAVED_GAME go on to the difficulty menu.
				variantToContinue = Variant.STANDARD;
				switchMenu(continueMenu, true);
			} else {
				switchMenu(diffMenu, true);
			}
		}
	};

	private final Runnable SHOW_CHALLENGES = new Runnable() {
		@Override
		public void run() {
			// A continue offer appears only when a challenge is unlocked and a save exists; any
			// value other than STANDARD makes declining lead to the challenge menu.
			boolean hasChallenges = (challenge1.isEnabled() || challenge2.isEnabled() || challenge3.isEnabled());
			if (!hasChallenges || ArcadeSession.readSaveData(game) == null) {
				switchMenu(challengeMenu, true);
			} else {
				variantToContinue = Variant.WORD_OF_THE_DAY;
				switchMenu(continueMenu, true);
			}
		}
	};

	private final Runnable CHANGE_DIFFICULTY = new Runnable() {
		@Override
		public void run() {
			// getEventItem is the pressed item, whose user field was set in addDiffMenuItems; null
			// there throws AssertionError.
			Difficulty d = (Difficulty) diffMenu.getEventItem().user;
			if (d == null) {
				throw new AssertionError();
			}
			game.setPreferredDifficulty(d);
			game.startNewGame(new ArcadeSession(game, Variant.STANDARD, null));
		}
	};

	private final Runnable CONTINUE_SAVED_GAME = new Runnable() {
		@Override
		public void run() {
			// Switches to main without animation first, so main is current on return. The save is
			// read again; this menu is opened only after readSaveData returned non-null.
			switchMenu(mainMenu, false);
			SaveData save = ArcadeSession.readSaveData(game);
			game.startNewGame(new ArcadeSession(game, save.variant, save));
		}
	};

	/**
	 * Set by whichever action opened continueMenu and read by IGNORE_SAVED_GAME.
	 */
	private Variant variantToContinue;

	private final Runnable IGNORE_SAVED_GAME = new Runnable() {
		@Override
		public void run() {
			if (variantToContinue == Variant.STANDARD) {
				switchMenu(diffMenu, true);
			} else {
				switchMenu(challengeMenu, true);
			}
		}
	};

	private final Runnable START_WOTD = new Runnable() {
		@Override
		public void run() {
			new WotDLoader(game).start();
		}
	};

	private final Runnable QUIT = new Runnable() {
		@Override
		public void run() {
			// QUIT sits on the main menu, so overrideBackKey takes its exit path unless a TitleBox
			// is open.
			overrideBackKey();
		}
	};

	private final Runnable HELP = new Runnable() {
		@Override
		public void run() {
			game.setScreen(new HelpScreen(game));
		}
	};

	private final Runnable RESET_TUTORIALS = new Runnable() {
		@Override
		public void run() {
			ArcadeSession.resetTutorials(game);
			// Plays the particle burst over the item that was just pressed.
			uiParticleEffect(prefMenu.findItem(T_RESET_TUTORIALS));
		}
	};

	private final Runnable TOGGLE_NOTIFICATIONS = new Runnable() {
		@Override
		public void run() {
			// Flips the stored flag (default true), then schedules or clears notifications and
			// reports the new state.
			boolean notify = true;
			if (game.prefs.getBoolean(Orthografiend.KEY_NOTIFICATION, true)) {
				notify = false;
			}

			game.prefs.putBoolean(Orthografiend.KEY_NOTIFICATION, notify);
			if (notify) {
				game.notificationManager.set();
			} else {
				game.notificationManager.clear();
			}
			game.analytics.notifications(notify);
		}
	};

	private final Runnable SHOW_ACHIEVEMENTS = new Runnable() {
		@Override
		public void run() {
			game.cloud.showAchievements();
		}
	};

	private final Runnable SHOW_LEADERBOARDS = new Runnable() {
		@Override
		public void run() {
			game.cloud.showLeaderboard(CloudServices.LB_ALL);
		}
	};

	private final Runnable SHOW_MULTIPLAYER = new Runnable() {
		@Override
		public void run() {
			switchMenu(multiplayerMenu, true);
		}
	};

	private final Runnable START_QUICK_MATCH = new Runnable() {
		@Override
		public void run() {
			game.cloud.createQuickMultiplayerLink();
		}
	};

	private final Runnable SEND_INVITE = new Runnable() {
		@Override
		public void run() {
			game.cloud.createInvitedMultiplayerLink();
		}
	};

	private final Runnable SHOW_INVITES = new Runnable() {
		@Override
		public void run() {
			game.cloud.showMultiplayerInvitations();
		}
	};

	private final Runnable START_AI_GAME = new Runnable() {
		@Override
		public void run() {
			// The same session id goes to the AI link and to both connect-screen calls; the link
			// is created before setup starts.
			int id = game.mpConnectScreen.nextSessionID();
			game.mpLink = new AIMultiplayerLink(game, id, false, -1f);
			game.mpConnectScreen.startSettingUpNewGame(id);
			game.mpConnectScreen.showReadyToCreateGame(id);
		}
	};

	private final Runnable SHOW_DIAMOND_STORE = new Runnable() {
		@Override
		public void run() {
			game.sounds.buttonTouch.play();
			game.setScreen(new DiamondStoreScreen(game));
		}
	};

	private final Runnable SHOW_MAIN = new Runnable() {
		@Override
		public void run() {
			switchMenu(mainMenu, true);
			// Called after the switch because the background choice depends on current.
			installBackground();
		}
	};

	private final Runnable SHOW_PREF = new Runnable() {
		@Override
		public void run() {
			switchMenu(prefMenu, true);
			installBackground();
		}
	};

	private final Runnable BUG_REPORT = new Runnable() {
		@Override
		public void run() {
			game.setScreen(new FeedbackScreen(game, T_BUG, false));
		}
	};

	/**
	 * True only until the first show(), which does the one-time referrer check and shows the
	 * bubble.
	 */
	private boolean firstShowing = true;
	/**
	 * Set in show() and consumed by the next render(), which starts the title music.
	 */
	private boolean firstRendering;
	/**
	 * Progress through the corner-touch sequence, 0 to 4.
	 */
	private int debugState = 0;
	private Actor[] debugSquares;
	private Menu debugMenu;
	private Label debugWotD;

	@Override
	public void render(float delta) {
		// While dimmed, the dimmer and gear are raised above anything added since, such as bubbles
		// or particles, before each draw.
		if (isDimmed) {
			dimmer.toFront();
			busyGear.toFront();
		}

		super.render(delta);

		if (firstRendering) {
			firstRendering = false;
			// Finishes any pending music transitions, then plays the TITLE track, restarting it if
			// it resumes.
			game.music.finishAllTransitions();
			game.music.play(Music.TITLE, 0f, 1.8f, -1.8f, 1.8f, OnTrackResume.RESTART);
		}
	}

	private int callToActionNum = -1;

	@Override
	public void hide() {
		// Keeps the screen awake while other screens are showing; show() turns this off again.
		game.cloud.setPreventScreenSleep(true);
		menuToOpenFirst = current;
		if (menuToOpenFirst == null) {
			menuToOpenFirst = mainMenu;
		}
		EffectManager.shared.cancelAll();
		// The bubble is removed on leaving; show() only adds it back on the first showing.
		if (signInBubble != null) {
			signInBubble.setVisible(false);
			signInBubble.remove();
		}
		super.hide();
	}

	@Override
	public void show() {
		firstRendering = true;
		// The count animates toward its current value, so diamonds earned elsewhere are visible on
		// return.
		diamondBox.setCountAnimated(game.diamonds.getCount());
		dimmer.setVisible(false);
		busyGear.setVisible(false);
		isDimmed = false;
		// Any multiplayer link still held is disposed when returning to the title.
		if (game.mpLink != null) {
			game.mpLink.dispose();
		}
		game.cloud.setPreventScreenSleep(false);
		updateLockableContentUI();
		updateSignInUI(false);

		if (firstShowing) {
			firstShowing = false;
			game.cloud.checkForAppInviteReferrer();

			// The bubble appears after 4 s unless the user last chose to sign in, as stored by
			// pressSignInButton.
			if (!game.prefs.getBoolean("sign-in-on-start")) {
				showHideBubble(signInBubble, 4f, true);
			}
		} else {
			// Every showing after the first saves the game state to the cloud.
			game.cloud.saveGameState(null);
		}

		// The gear is reset to zero rotation and its timing restarted from the initial delay.
		synchedGear.setRotation(0f);
		synchedGearAction.restart();

		installBackground();

		// The whole stage fades in from transparent over 0.33 s.
		stage.getRoot().getColor().a = 0;
		stage.getRoot().addAction(Actions.fadeIn(0.33f));

		// At most one unlock box per showing.
		maybeDescribeNewUnlock();

		// Input goes to the stage last, after everything is set up.
		Gdx.input.setInputProcessor(stage);
	}

	@Override
	public void dispose() {
		stage.dispose();
	}

	private Table createHelpBubble(String text) {
		Table t = new Table() {
			@Override
			protected void drawBackground(Batch batch, float parentAlpha, float x, float y) {
				// Only the background is drawn at 80% of the parent alpha; the icon and text keep
				// full alpha.
				super.drawBackground(batch, 0.80f * parentAlpha, x, y);
			}
		};
		NinePatchDrawable back = new NinePatchDrawable(game.textures.helpBubble);
		t.setBackground(back);
		// Padding is 32 on the top, left and right and 64 on the bottom.
		t.pad(32f, 32f, 64f, 32f);

		Image icon = new SizedImage(game.textures.helpIcon);
		icon.setSize(96f, 96f);
		t.add(icon).padRight(32f).center();

		Label label = new Label(text, game.bodyLabelStyle);
		// Font scale comes from a logical size of 8 for this stage.
		label.setFontScale(game.bodyFont.computeLogicalSize(stage, 8f));
		label.setColor(0f, 0f, 0f, 0.75f);
		label.setWidth(200f);

		t.add(label);

		t.setSize(t.getPrefWidth(), t.getPrefHeight());

		return t;
	}

	private void showHideBubble(Table bubble, float delay, boolean show) {
		if (bubble != null) {
			if (show) {
				// The bubble starts fully transparent, then after delay plays the hint sound and
				// fades in over 0.25 s.
				bubble.setColor(1f, 1f, 1f, 0f);
				stage.addActor(bubble);
				bubble.addAction(Actions.sequence(
						Actions.delay(delay),
						new PlaySoundAction(game.sounds.hint, 0.33f, 1f, 1.5f),
						Actions.fadeIn(0.25f)
				));
			} else if (bubble.getParent() != null) {
				bubble.addAction(Actions.sequence(Actions.fadeOut(0.25f),
						Actions.removeActor()));
			}
		}
	}

	private void uiParticleEffect(Menu.Item item) {
		uiParticleEffect(item.getRepresentativeActor(), 0.2f);
	}

	private void uiParticleEffect(Actor target, float relativeY) {
		ParticleEffect eff = new ParticleEffect();
		// Loads a fresh effect from the internal file with the shared atlas on each call; the
		// actor disposes it when the effect completes.
		eff.load(Gdx.files.internal("effects/ui.particles"), game.textures.atlas);

		ParticleEffectActor actor = new ParticleEffectActor(eff) {
			@Override
			public void onParticleEffectCompleted() {
				this.remove();
				getEffect().dispose();
			}
		};

		final float stageX = xOnStage(target);
		final float stageY = yOnStage(target);
		stage.addActor(actor);
		// E.g. a 200x100 target at stage (50, 300) with relativeY 0.2 gives a centre at (150,
		// 320).
		actor.setPosition(target.getWidth() / 2f + stageX, target.getHeight() * relativeY + stageY, Align.center);

		game.sounds.pointBonus.play();
	}

	/**
	 * Sums x up the parent chain and ignores scale and rotation; e.g. a button at 20 in a menu at
	 * 64 inside a group at 0 gives 84.
	 */
	private float xOnStage(Actor a) {
		float x = 0;
		do {
			x += a.getX();
			a = a.getParent();
		} while (a != null);
		return x;
	}

	private float yOnStage(Actor a) {
		float y = 0;
		do {
			y += a.getY();
			a = a.getParent();
		} while (a != null);
		return y;
	}

	private Runnable createVariantRunnable(final Variant v) {
		return new Runnable() {
			@Override
			public void run() {
				game.startNewGame(new ArcadeSession(game, v, null));
			}
		};
	}

	private void installBackground() {
		// 23 when the victory flag is set, 22 on the settings menu, otherwise 10.
		int backgroundId = (USE_VICTORY_BACKGROUND ? 23
				: current == prefMenu ? 22 : 10);
		game.backgroundArt.changeBackground(backgroundId);
		game.backgroundArt.addBackgroundToStage(stage);
	}

	@Override
	protected void updateLayout(float oHeight, float nHeight) {
		final float height = stage.getHeight();
		for (Menu m : menus) {
			if (m != null) {
				// Menus are 128 taller than the stage and shifted down by the margin, all with the
				// shared width and left edge.
				m.setHeight(128f + height);
				m.setWidth(maxMenuWidth);
				m.setPosition(MENU_MARGIN, -MENU_MARGIN);
			}
		}
		if (debugWotD != null) {
			// Right-aligned, with its top 8 below the stage top.
			debugWotD.setPosition(1912f, height - 8f, Align.topRight);
		}
		if (signInBubble != null) {
			// Right edge sits one margin in from the stage edge, with its bottom 16 below the
			// sign-in button's top in that button's parent coordinates.
			signInBubble.setPosition(stage.getWidth() - signInBubble.getWidth() - MENU_MARGIN, signInButton.getTop() - 16f);
			signInBubble.toFront();
		}
		dimmer.setSize(stage.getWidth(), height);
	}

	private boolean isDimmed = false;

	/**
	 * Posts to the application thread so it can be called from any thread; setTitleBlockedUnsafe
	 * itself must run on that thread.
	 */
	public void setTitleBlocked(final boolean dim) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				setTitleBlockedUnsafe(dim);
			}
		});
	}

	private Action autoUndimmer;

	public void setTitleBlockedUnsafe(final boolean dim) {
		dimmer.setVisible(dim);
		busyGear.setVisible(dim);
		// The gear is re-centred on every call, so it follows a resized stage.
		busyGear.setPosition(stage.getWidth() / 2f, stage.getHeight() / 2f, Align.center);
		isDimmed = dim;

		// Removing the old timer means the latest dim request gets a full 8 s.
		if (autoUndimmer != null) {
			dimmer.removeAction(autoUndimmer);
			autoUndimmer = null;
		}
		if (dim) {
			// Undims after 8 s even if no caller clears the block.
			autoUndimmer = Actions.delay(8f, new Action() {
				@Override
				public boolean act(float delta) {
					setTitleBlockedUnsafe(false);
					return true;
				}
			});
			dimmer.addAction(autoUndimmer);
		}
	}

	private TitleBox visibleTitleBox;

	/**
	 * Centred pop-up that replaces the current menu until closed; only one is tracked at a time,
	 * through visibleTitleBox.
	 */
	private class TitleBox extends Table {

		private Menu oldMenu;

		public TitleBox(String title, TextureRegion icon, String bodyText, String okText, Runnable okAction) {
			// Remembers the menu being hidden, falling back to mainMenu, so close() can bring it
			// back.
			visibleTitleBox = this;
			oldMenu = current;
			if (oldMenu == null) {
				oldMenu = mainMenu;
			}
			switchMenu(null, false);

			pad(16f, 48f, 16f, 48f);
			setBackground(new NinePatchDrawable(game.textures.menuBackground));

			if (title != null) {
				row();
				Label head = createLabel(title, L_HEADING, game);
				add(head).padBottom(32f);
			}

			if (icon != null) {
				row();
				// Keeps the aspect ratio at 64 high, e.g. a 128x64 region is drawn 128 wide.
				float w = ((float) icon.getRegionWidth() / (float) icon.getRegionHeight()) * 64f;
				add(new SizedImage(icon, w, 64f));
			}

			if (bodyText != null) {
				row();
				Label body = createLabel(bodyText, L_ILLUS_LABEL, game);
				// Narrows the label to its preferred width when the text is shorter than the
				// default width.
				if (body.getPrefWidth() < body.getWidth()) {
					body.setWidth(body.getPrefWidth());
				}
				body.pack();
				add(body).padBottom(32f);
			}

			// The OK button appears only with both text and an action; Dismiss is always added
			// last.
			if (okText != null && okAction != null) {
				button(okText, okAction);
			}
			button("Dismiss", null);

			pack();

			// Undims first so the box is not covered by the overlay.
			setTitleBlockedUnsafe(false);
			stage.addActor(this);
		}

		@Override
		public void act(float delta) {
			// Each frame the box moves to the front and re-centres, following stage resizes.
			toFront();
			setPosition(stage.getWidth() / 2f, stage.getHeight() / 2f, Align.center);
			super.act(delta);
		}

		private void button(String text, final Runnable action) {
			Label label = UIScreenBase.createLabel(text, L_CENTERED, game);
			label.setColor(InterstitialScreen.EMPHASIS_COLOR);
			label.setTouchable(Touchable.enabled);
			label.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					game.sounds.buttonTouch.play();
					// Closing first restores the old menu, so any menu switch made by the action
					// comes last and stays in effect.
					close();
					if (action != null) {
						action.run();
					}
				}
			});
			row().spaceTop(12f).spaceBottom(12f);
			add(label);
		}

		public void close() {
			// The parent check makes a second close() do nothing.
			if (getParent() != null) {
				remove();
				clear();
				visibleTitleBox = null;
				switchMenu(oldMenu, false);
			}
		}
	}

	private void fixBugs(final Orthografiend game) {
		Preferences p = game.prefs;
		// Runs only while the stored patch level is below 1.
		if (p.getInteger("patch") < 1) {
			if (p.contains("cindex")) {
				// reset the diamond count when an unpatched cindex key is present
				game.diamonds.reset();
			}
		}
		// After this write, later checks see patch 1 and skip the reset.
		p.putInteger("patch", 1);
		p.flush();
	}
}
