package ca.lanlano.ortho;

import ca.lanlano.gdx.Font;
import ca.lanlano.gdx.Preferences;
import ca.lanlano.gdx.RoundingBatch;
import ca.lanlano.gdx.Shaders;
import ca.lanlano.gdx.ShakeDetector;
import ca.lanlano.gdx.ads.AdServer;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.ForeignPlayerState;
import ca.lanlano.ortho.gameplay.GameSession;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.Variant;
import ca.lanlano.ortho.gameplay.multiplayer.MultiplayerLink;
import ca.lanlano.ortho.gameplay.words.PuzzleFactory;
import ca.lanlano.ortho.gameplay.wotd.WotDLoader;
import ca.lanlano.ortho.ui.Advertisements;
import ca.lanlano.ortho.ui.Effects;
import ca.lanlano.ortho.ui.InterstitialScreen;
import ca.lanlano.ortho.ui.MultiplayerConnectionScreen;
import ca.lanlano.ortho.ui.NetworkActivityScreen;
import ca.lanlano.ortho.ui.PauseScreen;
import ca.lanlano.ortho.ui.SaveScreen;
import ca.lanlano.ortho.ui.StoryScreen;
import ca.lanlano.ortho.ui.TitleScreen;
import ca.lanlano.ortho.ui.UIScreenBase;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Scaling;

import java.nio.IntBuffer;
import java.nio.charset.Charset;

/**
 * The main class; stores variables and methods relevant to the game as a
 * whole.
 */
public final class Orthografiend extends Game {

	/**
	 * Global game version.
	 */
	public static final int VERSION = 1;
	
	/**
	 * The number of rows on the game board.
	 */
	public static final int GAME_BOARD_ROWS = 50;
	/**
	 * The number of columns on each row of the game board.
	 */
	public static final int ROW_WIDTH = 11;
	/**
	 * The required length of a word to be valid in the game.
	 */
	public static final int WORD_LENGTH = 9;
	
	/**
	 * Turn state: nobody's turn.
	 */
	public static int WT_NOBODY = -1;
	/**
	 * Turn state: waiting for local player to act.
	 */
	public static int WT_LOCAL = 1;
	/**
	 * Turn state: waiting for remote player to act.
	 */
	public static int WT_REMOTE = 2;
	
	/**
	 * UTF-8 charset, for convenience.
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	/**
	 * Preference key for game difficulty.
	 */
	public static final String KEY_DIFFICULTY = "difficulty";
	/**
	 * Preference key for notifications.
	 */
	public static final String KEY_NOTIFICATION = "wotd-notification";
	/**
	 * Preference key for auto sign in to cloud services.
	 */
	public static final String KEY_AUTO_SIGN_IN = "sign-in-on-start";
	/**
	 * Preference key that determines if the hard difficulty option should be shown.
	 */
	public static final String KEY_HARD_DIFFICULTY_UNLOCKED = "hard-unlocked";	
	/**
	 * Preference key that determines if the first challenge is unlocked.
	 */	
	public static final String KEY_CHALLENGE_EIDETIC_MEMORY_UNLOCKED = "ch1-unlocked";
	/**
	 * Preference key that determines if the second challenge is unlocked.
	 */
	public static final String KEY_CHALLENGE_COMPLETIST_UNLOCKED = "ch2-unlocked";
	/**
	 * Preference key that determines if the third challenge is unlocked.
	 */
	public static final String KEY_CHALLENGE_MONARCHY_UNLOCKED = "ch3-unlocked";
	
	/** Time to fade out the loading screen */
	private static final float LOADING_FADE_TIME = 0.33f;	
	
	/** Should the FPS be shown in the corner? */
	public static boolean SHOW_FPS = false;
	
	/** Preferences. */
	public Preferences prefs;	
	/** Diamonds manager. */
	public Diamonds diamonds;
	/** Notification manager. */
	public WotDNotificationManager notificationManager;	
	/** Cloud services. */
	public CloudServices cloud;
	/** Save screen. */
	public SaveScreen saveScreen;
	/** Advertisement manager. */
	public Advertisements ads;
	/** Game audio. */
	public Music music;
	/** Sound effects. */
	public SoundEffectKit sounds;
	/** Resources (e.g., textures). */
	public TextureKit textures;
	/** Used to generate game puzzles. */
	public PuzzleFactory puzzles;
	/** Used to allocate letters during games. */
	LetterPool letterPool;
	/** Motion detection to support shaking. */
	public ShakeDetector shakeDetector;
	/** Analytics. */
	public Analytics analytics;
	
	/** The current game session, if applicable. */
	public GameSession session;
	/** Current/preferred difficulty level. */
	private Difficulty current;
	
	/** Multiplayer data link. */
	public MultiplayerLink mpLink;
	/** Random number generator for use in multiplayer games. */
	public RandomXS128 mpRandom = new RandomXS128();
	/**
	 * Current turn; only used in multiplayer. One of {@link #WT_LOCAL},
	 * {@link #WT_REMOTE}, or {@link #WT_NOBODY}.
	 */
	public int whoseTurn;
	
	/** Current player. */
	public PlayerState player;
	/** Local player. */
	public PlayerState localPlayer;
	/** Remote player state, used in multiplayer. */
	public ForeignPlayerState fiendPlayer;
	
	/** Shared shader cache. */
	public Shaders shaders;
	/** Background image. */
	public BackgroundArt backgroundArt;
	/** Visual effects. */
	public Effects effects;
	/** Headline font. */
	public Font headFont;
	/** Headline label style. */
	public Label.LabelStyle headLabelStyle;
	/** Body font. */
	public Font bodyFont;
	/** Body label style. */
	public Label.LabelStyle bodyLabelStyle;
	/** Input font. */
	public Font inputFont;
	/** Input label style. */
	public Label.LabelStyle inputLabelStyle;
	/** Rounding sprite batch. */
	public RoundingBatch batch;
	
	/** Pause screen. */
	public PauseScreen pauseScreen;
	/** Title screen. */
	public TitleScreen titleScreen;
	/** Main game screen. */
	public GameScreen gameScreen;
	/** Bonus round screen. */
	public BonusRoundScreen bonusScreen;
	/** Game info screens. */
	public InterstitialScreen interstitialScreen;
	/** Network connection/sign on, etc. */
	public NetworkActivityScreen networkScreen;
	/** Multiplayer invitation screen. */
	public MultiplayerConnectionScreen mpConnectScreen;
	/** Initial story (aka "intro") screen. */
	public StoryScreen storyScreen;
	
	private Screen loadingScreen;

	/**
	 * Main setup for the game.
	 */
	@Override
	public void create() {
		prefs = new Preferences("ca.lanlano.ortho");
		diamonds = new Diamonds(this);
		// Fields that may already be set before create runs are kept, and defaults are made only
		// when they are null.
		if (notificationManager == null) {
			notificationManager = new WotDNotificationManager();
		}
		ads = new Advertisements(this);
		if (cloud == null) {
			cloud = new CloudServices();
		}
		// This is set even for a service supplied from outside, because it needs a reference back
		// to the game.
		cloud.game = this;
		analytics = new Analytics(this);
		
		Gdx.input.setCatchBackKey(true);
		Gdx.input.setCatchMenuKey(true);
		
		AdServer.getPlatformAdServer().onStartup();
		
		batch = new RoundingBatch();
		
		// Show the loading screen first; assets are loaded in a later frame
		// while it is displayed.
		loadingScreen = createLoadingScreen();
		setScreen(loadingScreen);
	}
	
	/**
	 * Call this when it is time to start a new game based on the specified game
	 * session.
	 * @param gs the session to start next
	 */
	public void startNewGame(GameSession gs) {
		session = gs;
		// A challenge icon, when present, takes priority; otherwise the difficulty icon is used.
		// Both timers show the same icon.
		TextureRegion icon = gs.getVariant().getChallengeIcon(this);
		if (icon == null) {
			icon = gs.getDifficulty().getUITexture(this);
		}
		gameScreen.timer.actor.setVariantIcon(icon);
		bonusScreen.timer.actor.setVariantIcon(icon);
		
		analytics.gameStarting();
		session.startNewGame();
	}
	
	/**
	 * State variable used to keep track of if local player was signed in.
	 */
	private boolean wasSignedInToCloudBeforePause;
	
	@Override
	public void pause() {
		// A pause during a multiplayer link is recorded as paused by the local player.
		if (mpLink != null) {
			pauseScreen.setPausedByLocalPlayer();
		}
		if (music != null) music.finishAllTransitions();
		prefs.flush();
		// Sign in state is saved here so resume can tell a session lost while paused from one that
		// never existed.
		wasSignedInToCloudBeforePause = cloud.isSignedIn();
		super.pause();
	}
	
	@Override
	public void resume() {
		// If the player was signed in before pausing but no longer is,
		// start signing in again.
		if (wasSignedInToCloudBeforePause && !cloud.isSignedIn()) {
			cloud.startSignIn();
		}
		super.resume();
	}
	
	@Override
	public void dispose() {
		// errors are handled individually so the remaining cleanup still runs
		try {
			WotDLoader.setNotificationIfNotSet(this);
		} catch (Throwable t) {
			Gdx.app.log("Exit", "notification set failed", t);
		}
		if (mpLink != null) {
			try { mpLink.dispose(); } catch (Throwable t) {
				Gdx.app.log("Exit", "multiplayer link disposal", t);
			}
		}
		
		super.dispose();
		AdServer.getPlatformAdServer().onShutdown();
		
		// The title screen stands for the whole group built in loadAssets; if the game exits
		// before assets load, none of these exist and all are skipped.
		if (titleScreen != null) {
			titleScreen.dispose();
			gameScreen.dispose();
			bonusScreen.dispose();
			interstitialScreen.dispose();
			networkScreen.dispose();
			mpConnectScreen.dispose();
			pauseScreen.dispose();
			storyScreen.dispose();
			saveScreen.dispose();
			
			backgroundArt.dispose();
			shaders.dispose();
			
			headFont.dispose();
			bodyFont.dispose();
			inputFont.dispose();
			textures.dispose();
			music.dispose();
			sounds.dispose();
		}
		
		// The batch is made in create, so it is always disposed; preferences are flushed last so
		// any changes made during shutdown are saved.
		batch.dispose();
		prefs.flush();
	}
	
	/**
	 * Sets the current difficulty and saves it in the user preferences.
	 * @param diff the new difficulty
	 */
	public void setPreferredDifficulty(Difficulty diff) {
		// A null difficulty is rejected before anything is written, so the stored preference and
		// the cached value are never cleared.
		if (diff == null) throw new NullPointerException();
		prefs.putString(KEY_DIFFICULTY, diff.name());
		current = diff;
	}
	
	/**
	 * Returns the player's current preferred difficulty.
	 * @return the current preferred difficulty
	 */
	public Difficulty getPreferredDifficulty() {
		// The stored name is read only once; a missing key gives EASY, and a name that no longer
		// matches any Difficulty also falls back to EASY.
		if (current == null) {
			try {
				current = Difficulty.valueOf(prefs.getString(KEY_DIFFICULTY, Difficulty.EASY.name()));
			} catch (IllegalArgumentException ex) {
				current = Difficulty.EASY;
			}
		}
		return current;
	}
	
	/**
	 * Creates the startup loading screen. The loading screen allows the game to
	 * draw a splash screen while loading assets in a later frame.
	 */
	private Screen createLoadingScreen() {
		return new UIScreenBase(this) {
			private Image im;
			private int loadingStage;
			private Texture texture;
			private float fadeTime = LOADING_FADE_TIME;
			
			@Override
			public void show() {
				if (texture == null) {
					texture = new Texture(Gdx.files.internal("gfx/brand.png"));
					texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					im = new Image(new TextureRegionDrawable(new TextureRegion(texture)), Scaling.none);
					im.setFillParent(true);
					stage.addActor(im);
				}
				// Rendering is event driven while the splash is up, so every branch of render must
				// call requestRendering or no further frame would be drawn and loading would
				// stall.
				Gdx.graphics.setContinuousRendering(false);
				Gdx.graphics.requestRendering();
				super.show();
			}

			@Override
			public void hide() {
				// Continuous rendering is restored when this screen is replaced, so later screens
				// animate normally.
				Gdx.graphics.setContinuousRendering(true);
			}
			
			@Override
			public void render(float delta) {
				Gdx.gl.glClearColor(0, 0, 0, 1);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				stage.draw();
				stage.act(delta);
				
				// Frame 0 only draws the splash; assets load on frame 1, after the splash has been
				// drawn once, so the blocking load never runs before anything is on screen. Frames
				// 2 to 10 keep requesting redraws before the fade starts on frame 11.
				switch (loadingStage++) {
					case 0 : 
					case 2 : case 3 : case 4:
					case 5 : case 6 : case 7:
					case 8 : case 9 : case 10:
						// [kludge] keep requesting frames since continuous rendering is off
						Gdx.graphics.requestRendering(); 
						break;
					case 1 :
						// This runs exactly once; everything built here is null until then, which
						// is why pause, resize and dispose check for null before using these
						// objects.
						loadAssets();
						Gdx.graphics.requestRendering(); // see kludge above
						break;
					default :
						fadeTime -= delta;
						if (fadeTime <= 0f) {
							// The title screen is shown first and this screen is then disposed,
							// which clears loadingScreen so the splash texture is released once.
							setScreen(titleScreen);
							dispose();
						} else {
							// Alpha falls linearly from 1 to 0 over LOADING_FADE_TIME; with 0.33
							// seconds, a remaining fadeTime of 0.11 gives an alpha of about 0.33.
							im.getColor().a = fadeTime / LOADING_FADE_TIME;
							Gdx.graphics.requestRendering();
						}
				}
			}

			@Override
			public void dispose() {
				if (texture != null) texture.dispose();
				loadingScreen = null;
			}
		};
	}
	
	private void loadAssets() {
		shakeDetector = new ShakeDetector();
		puzzles = new PuzzleFactory();
		music = new Music(this);
		
		// initialize asset kits
		String textureBase = chooseTextureBase();
		textures = new TextureKit(textureBase);
		
		headFont = new Font("Kameron");
		headLabelStyle = new Label.LabelStyle(headFont, Color.WHITE);
		bodyFont = new Font("FiraSans");
		bodyFont.getData().markupEnabled = true;
		bodyLabelStyle = new Label.LabelStyle(bodyFont, null);
		inputFont = new Font("FiraSansInput");
		inputLabelStyle = new Label.LabelStyle(inputFont, null);
		
		letterPool = new LetterPool(this);
		
		shaders = new Shaders();
		backgroundArt = new BackgroundArt(textureBase);
		effects = new Effects(this);
		
		player = new PlayerState(this);
		// Local and current player begin as the same object; the remote player is kept separately
		// for multiplayer.
		localPlayer = player;
		fiendPlayer = new ForeignPlayerState(this);
		pauseScreen = new PauseScreen(this);
		
		titleScreen = new TitleScreen(this);
		// Automatic sign in starts only after the title screen exists, and only when the
		// preference is on and the player is not already signed in.
		if (prefs.getBoolean(KEY_AUTO_SIGN_IN) && !cloud.isSignedIn()) cloud.startSignIn();
		
		sounds = new SoundEffectKit();
		
		gameScreen = new GameScreen(this);
		bonusScreen = new BonusRoundScreen(this);
		interstitialScreen = new InterstitialScreen(this);
		networkScreen = new NetworkActivityScreen(this);
		mpConnectScreen = new MultiplayerConnectionScreen(this);
		storyScreen = new StoryScreen(this);
		saveScreen = new SaveScreen(this);
		
		// Nine patches are scaled once here after all screens are built, since resize may have
		// been called before textures existed.
		textures.rescaleNinePatches(this);
	}
	
	public boolean isMultiplayer() {
		return session != null && session.getVariant() == Variant.MULTIPLAYER;
	}
	
	private String chooseTextureBase() {
		int cellSize;
		
		// The buffer holds 16 ints even though only the first value is read.
		IntBuffer buf = BufferUtils.newIntBuffer(16);
		Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, buf);
		int textureSize = buf.get();
		
		int displaySize;
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			// On desktop the full display mode is used rather than the window size, so the group
			// does not depend on the starting window size.
			Graphics.DisplayMode dm = Gdx.graphics.getDisplayMode();
			displaySize = Math.max(dm.width, dm.height);
		} else {
			displaySize = Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		}
		
		// use the larger texture group only for large textures and displays
		if (textureSize > 1024 && displaySize > 1024 + 384) {
			cellSize = 256;
		} else {
			cellSize = 128;
		}
		Gdx.app.log("TextureKit", "Display size: " + displaySize + "/max GL texture size: " + textureSize);
		Gdx.app.log("TextureKit", "Selecting texture group " + cellSize);
		
		return "gfx/" + cellSize + "/";
	}
	
	@Override
	public void resize(int width, int height) {
		// Nine patches are rescaled on every resize so they keep matching the new size; this is
		// skipped until assets exist.
		if (textures != null) textures.rescaleNinePatches(this);
		
		super.resize(width, height);
	}
	
	/**
	 * Override setScreen so that we can reconfigure the rounding batch.
	 * @param screen the screen to show
	 */
	@Override
	public void setScreen(Screen screen) {
		if (screen == gameScreen) {
			// The game screen gets ROW_WIDTH divided by the pixel width, while other screens are
			// measured against a 1280 wide layout; an 800 pixel wide screen gives 0.01375 and 1.6.
			batch.setPixelCeilingAdjustment(Orthografiend.ROW_WIDTH / (float) Gdx.graphics.getWidth());
		} else {
			batch.setPixelCeilingAdjustment(1280f / (float) Gdx.graphics.getWidth());
		}
		super.setScreen(screen);
	}
}
