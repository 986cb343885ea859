/*
 * Runs one word-puzzle round on a libGDX stage. prepareForNewRound stores the level and sets a
 * flag, and the next render call builds the board, tray, timer and intro animation. During play,
 * taps, typed keys, shakes, robot typing and remote multiplayer messages all feed one touch stack
 * of tray tiles that mirrors the letters placed on the active board row. onSubmit checks that word
 * against the puzzle and the row's bonus tiles, scores it, and moves activeSoln on through
 * startNextPuzzleRow, while applyBonus runs each bonus that is covered or bought. Input is gated
 * by a counter of outstanding disables, and once the level leaves PLAYING, render calls
 * finishRound and waits for effects to wind down before it reports the round ended.
 */
package ca.lanlano.ortho;

import ca.lanlano.gdx.FPS;
import ca.lanlano.gdx.ShakeDetector;
import ca.lanlano.gdx.music.OnTrackResume;
import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.actions.Effect;
import ca.lanlano.gdx.stage2d.actions.EffectManager;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.math.RandomUtils;
import ca.lanlano.ortho.gameplay.Difficulty;
import ca.lanlano.ortho.gameplay.Level;
import ca.lanlano.ortho.gameplay.PlayerState;
import ca.lanlano.ortho.gameplay.Progress;
import ca.lanlano.ortho.gameplay.RowLayout;
import ca.lanlano.ortho.gameplay.RowSolver;
import ca.lanlano.ortho.gameplay.StorePrices;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.gameplay.arcade.ArcadeLevel;
import ca.lanlano.ortho.gameplay.arcade.ArcadeSession;
import ca.lanlano.ortho.gameplay.bonus.AbstractEndOfLevelBonus;
import ca.lanlano.ortho.gameplay.bonus.AbstractWordBonus;
import ca.lanlano.ortho.gameplay.bonus.BonusShop;
import ca.lanlano.ortho.gameplay.bonus.TreasureFactory;
import ca.lanlano.ortho.gameplay.multiplayer.MessageFactory;
import ca.lanlano.ortho.gameplay.multiplayer.MultiplayerLevel;
import ca.lanlano.ortho.gameplay.multiplayer.MultiplayerLink;
import ca.lanlano.ortho.gameplay.words.FiendLines;
import ca.lanlano.ortho.gameplay.words.Puzzle;
import ca.lanlano.ortho.gameplay.words.Words;
import ca.lanlano.ortho.ui.Effects;
import ca.lanlano.ortho.ui.TutorialBox;
import ca.lanlano.ortho.ui.UIScreenBase;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.util.Collections;
import java.util.Random;
import java.util.Set;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

/**
 * The core gameplay screen. This screen (probably) does everything from dealing
 * with the board; to interpreting player input; to scoring; to advancing the
 * levels. It's bigger on the inside.
 */
public final class GameScreen implements Screen, ShakeDetector.ShakeListener {

  /**
   * Converts the difficulty's stuck time, which is given in seconds, to the millisecond clock that
   * rowStartTime and TimeUtils.millis use.
   */
  private static final long MILLIS_PER_SECOND = 1000L;
  private final static String TAG = "GameScreen";

  /**
   * Shared game object; the player, session, assets, sounds and multiplayer link are all reached
   * through it.
   */
  final Orthografiend game;

  /**
   * World units are tiles: resize sets the viewport to ROW_WIDTH tiles wide and scales the height
   * to keep tiles square, so the 1x1 world given here holds only until the first resize.
   */
  public final Stage stage;
  /**
   * Full-screen overlay that is added only when a round ends in SUCCESS or FINISHED_ROUND, and is
   * detached again when the next round is built.
   */
  private Image vignette;
  public final Effects effects;
  public final GameBoard board;
  public final LetterTray tray;
  public final GameTimer timer;
  private BonusShop shop;
  private Image winTrophy;
  public final BatteryMeter batteryMeter;
  private FPS fps;

  /**
   * Read and written only through the synchronized accessors; it can be false only in multiplayer,
   * while the remote player is acting.
   */
  private boolean isLocalPlayersTurn;
  /**
   * Set by the last intro action and cleared in prepareForNewRound and finishRound; it is volatile
   * because it is read outside the render thread's own sequence, and onDeviceShaken ignores shakes
   * while it is false.
   */
  private volatile boolean isRoundStarted;

  private SizedImage typingArm;
  private TextureRegionDrawable txRobotArm;
  private TextureRegionDrawable txFiendArm;
  /**
   * Drives both the pitch of the autofill sound and the typing speed in robotypeSolution;
   * applyBonus sets it from battery charge, 1 at 25% charge or more.
   */
  private float robotPitch;

  /**
   * Compared by reference, so only entering a different Level object shows its welcome message
   * again.
   */
  private Level lastWelcomedTo;
  private Level level;
  /**
   * nextPuzzle is captured from the level in prepareForNewRound and becomes puzzle only when the
   * round is built on the next frame.
   */
  private Puzzle puzzle, nextPuzzle;
  /**
   * Index of the board row being filled; startNextPuzzleRow increments it, and it equals the
   * level's row count once the last row is done.
   */
  private int activeSoln;
  /**
   * Bit 0x01 marks the word on the row as typed by robotypeSolution; onSubmit passes it to the
   * stats with 0x02 added for multimatch words and resets it to 0, and onLetterTouch sends no
   * multiplayer edits while it is set.
   */
  private int wordSourceBitmap;
  /**
   * Solution of the row above the active one, used for novelty scoring and passed to the robot
   * solver; it is "" on row 0.
   */
  private String previousSolution;

  /**
   * Set by prepareForNewRound and consumed by render, so the heavy round setup runs on the render
   * thread one frame later.
   */
  private boolean initPuzzleOnNextRender;

  /**
   * Wind-down state: effectWindDownMonitor holds the millis when waiting began (0 means not yet
   * stamped), effects still running past effectWindDownTime are killed, and the round ends once
   * none are active and effectWaitTime has passed since the stamp.
   */
  private boolean waitingForEffectsToWindDown;
  private long effectWindDownMonitor;
  private long effectWindDownTime;
  private long effectWaitTime;

  /**
   * Tray tiles in the order they were placed on the active row; entries below touchStackIndex are
   * live, and since order matches row columns, a tile's stack position is its column.
   */
  private int touchStackIndex;
  private LetterTile[] touchStack = new LetterTile[10];
  /**
   * Arm target per tray slot 0 to 8: x is the slot centre, y rises toward the middle slot, and the
   * tilt changes by 5 degrees per slot, with slot 4 upright at x 5.5.
   */
  private float[] typingArmX = new float[]{1.5f, 2.5f, 3.5f, 4.5f, 5.5f, 6.5f, 7.5f, 8.5f, 9.5f};
  private float[] typingArmY = new float[]{0.4f, 0.45f, 0.5f, 0.55f, 0.6f, 0.55f, 0.5f, 0.45f, 0.4f};
  private float[] typingArmAngle = new float[]{20f, 15f, 10f, 5f, 0f, -5f, -10f, -15f, -20f};

  /**
   * The last time the row was reset.
   */
  private long rowStartTime;
  /**
   * The last row that was declared stuck.
   */
  private int lastStuckPlayerRow;
  /**
   * The player's stuck time for this level (depending on difficulty and
   * upgrades).
   */
  private long timeBeforeConsideredStuck;

  /**
   * The shader in use before the store was opened.
   */
  private ShaderProgram oldShader;

  /**
   * Set if the level is a tutorial and gem usage has been enabled.
   */
  private boolean tutorialGemSpendFlag = false;

  /**
   * Builds every actor once; the per-round state is set later in prepareForNewRoundImpl, and the
   * stage draws through the game's shared batch.
   */
  public GameScreen(final Orthografiend game) {
    this.game = game;
    stage = new Stage(new FitViewport(1f, 1f), game.batch);
    game.pauseScreen.attachListener(stage);

    // Scaling.fill with fill-parent keeps the vignette covering the whole stage whatever its
    // aspect ratio.
    vignette = new Image(new TextureRegionDrawable(game.textures.vignette), Scaling.fill);
    vignette.setFillParent(true);

    effects = game.effects;

    board = new GameBoard(game);
    stage.addActor(board);
    // Scroll events go to the board so wheel input scrolls the rows.
    stage.setScrollFocus(board);

    tray = new LetterTray(game);
    stage.addActor(tray);

    // keyboard input: letters type, enter submits, delete keys remove a letter
    stage.getRoot().addListener(new InputListener() {
      // Letter keycodes are contiguous in libGDX, so the offset from Input.Keys.A maps to an
      // uppercase char; the C key gives 'A' + 2 = 'C'.
      @Override
      public boolean keyDown(InputEvent event, int keycode) {
        boolean handled = false;
        // Keys are consumed only while input is enabled on the local turn; otherwise false is
        // returned and the event propagates.
        if (isPlayerInputEnabled() && isLocalPlayersTurn()) {
          if (keycode >= Input.Keys.A && keycode <= Input.Keys.Z) {
            onLetterTyped((char) (keycode - Input.Keys.A + 'A'));
            handled = true;
          } else if (keycode == Input.Keys.ENTER) {
            onSubmit();
            handled = true;
          } else if (keycode == Input.Keys.DEL || keycode == Input.Keys.FORWARD_DEL) {
            // Both delete keys pop the last placed letter with sound, the same as tapping that
            // tile again.
            onDelete(true);
            handled = true;
          }
        }
        return handled;
      }
    });

    timer = new GameTimer(game);
    stage.addActor(timer.actor);

    // Created once and added to the stage only while a purchase is open; startBonusPurchase adds
    // it and endBonusPurchase fades and removes it.
    shop = new BonusShop(game);

    // Tapping the gem stash opens the store. A tutorial can allow this while input is otherwise
    // disabled through tutorialGemSpendFlag, but never on the remote player's turn.
    timer.actor.addGemListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        if ((!isPlayerInputEnabled() && !tutorialGemSpendFlag) || !isLocalPlayersTurn()) {
          game.sounds.badInput.play();
        } else {
          if (game.player.getGemCount() > 0) {
            game.sounds.gemBonus.play();
            startBonusPurchase();
          } else {
            game.sounds.badInput.play();
            effects.floatText("Not enough gems");
          }
          // The gem tap demo is hidden after any accepted tap, whether or not the player had gems
          // to spend.
          timer.actor.setGemTouchDemoVisible(false);
        }
      }
    });

    winTrophy = new Image(game.textures.winTrophyIcon);
    winTrophy.setBounds(4.875f, 0f, 1.0858586f, 1.25f);
    // The origin is half the width and height, so the scale animations in finishRound grow and
    // pulse about the trophy's centre.
    winTrophy.setOrigin(0.5429293f, 0.625f);
    winTrophy.setTouchable(Touchable.disabled);
    winTrophy.setVisible(false);
    stage.addActor(winTrophy);

    batteryMeter = new BatteryMeter(game);
    stage.addActor(batteryMeter);

    // Shakes are delivered to onDeviceShaken; show and hide turn the detector on and off with the
    // screen.
    game.shakeDetector.addListener(this);

    txRobotArm = new TextureRegionDrawable(game.textures.byName("typing-arm"));
    txFiendArm = new TextureRegionDrawable(game.textures.byName("typing-fiend"));
    typingArm = new SizedImage(txRobotArm, 0.78125f, 1.5234375f);
    // The pivot sits 0.3125 units below the top edge, so rotateTo in robotypeSolution turns the
    // arm about that point rather than its centre.
    typingArm.setOrigin(typingArm.getWidth() / 2f, typingArm.getHeight() - 0.3125f);
    typingArm.setVisible(false);
    stage.addActor(typingArm);
  }
  
  /**
   * Sets whether gem usage is enabled in tutorial levels.
   */
  public void tutorialSetGemFlag(boolean canSpend) {
    tutorialGemSpendFlag = canSpend;
  }

  /**
   * Called on the first frame rendered after a new round has been prepared.
   */
  private void prepareForNewRoundImpl() {
    // Any store left from the previous round is stopped, made fully transparent and detached
    // before the new round's actors are laid out.
    shop.clearActions();
    shop.getColor().a = 0f;
    shop.remove();

    timer.actor.setStoneOfLogiaVisible(game.player.isStoneOfLogiaAvailable());

    // level is reloaded from the session, replacing what prepareForNewRound stored; a null level
    // here is treated as a broken invariant and throws.
    level = game.session.getCurrentLevel();
    if (level == null) {
      throw new AssertionError();
    }

    rowStartTime = TimeUtils.millis();

    // The tray word set a few lines below comes from this same puzzle, so the board and tray start
    // the round in step.
    puzzle = nextPuzzle;
    waitingForEffectsToWindDown = false;
    // -1 is below every row index, so the low-time gem reminder in render can fire again from the
    // round's first row.
    shoppingReminderUsedOnRow = -1;

    winTrophy.setVisible(false);
    winTrophy.clearActions();
    vignette.remove();

    tray.setWord(puzzle.getWord());
    board.onStartRound();
    level.applyTileMosaic(board);

    // The level may start below row 0; the wordSourceBitmap reset clears any robot mark left from
    // the last round.
    activeSoln = level.getStartingRow();
    wordSourceBitmap = 0;

    clearTouchStack();

    timer.actor.setLevelName(level.getName());
    timer.actor.setTrophyVisible(level.getTrophyPointGoal() >= 0);

    timer.setTimerMode(level.getTimerMode());
    timer.setTime(level.getTimerStartTime());
    // forceUnpaused followed by setPaused(true) leaves the timer paused from a known state; only
    // the last intro action unpauses it.
    timer.forceUnpaused();
    timer.setPaused(true);

    batteryMeter.resetForRound(game);

    // Prevent input until the round start animation completes.
    playerInputDisables = 0;
    setPlayerInputEnabled(false);

    effects.threeTwoOneGo(stage, 0.5f);

    // Animate the whole scene into view.
    board.scrollToSolutionInTime(50f, 0f);

    board.scrollToSolutionInTime(activeSoln, 4.17f);
    // The tray starts slid away with all nine tiles face down; the intro sequence slides it in and
    // turns them face up.
    effects.slideLetterTray(false, 0);
    for (int i = 0; i < 9; ++i) {
      tray.getLetterTile(i).setFlippedOver(true);
    }
    tray.fixLetterTilePositions();

    // Intro timeline: wait 0.5 s, slide the tray in over 0.5 s, wait 2.5 s, flip every tile still
    // face down, wait 0.2 s, then set all tiles face up and start play.
    board.addAction(sequence(
        delay(0.5f),
        new Action() {
      private float time = 0;

      @Override
      public boolean act(float delta) {
        // time is zero only on the first act call, so the slide starts once; the action ends after
        // 0.5 s of accumulated delta.
        if (time == 0.0f) {
          effects.slideLetterTray(true, 0.5f);
        }
        time += delta;
        return time >= 0.5f;
      }
    },
        delay(2.5f),
        new Action() {
      @Override
      public boolean act(float delta) {
        for (int i = 0; i < 9; ++i) {
          if (tray.getLetterTile(i).isFlippedOver()) {
            tray.getLetterTile(i).flipOver();
          }
        }
        return true;
      }
    }
    ,
        delay(0.2f),
        new Action() {
      @Override
      public boolean act(float delta) {
        for (int i = 0; i < 9; ++i) {
          tray.getLetterTile(i).setFlippedOver(false);
        }
        // rowStartTime is stamped again so the intro animation does not count toward the stuck
        // time of the first row.
        rowStartTime = TimeUtils.millis();
        setPlayerInputEnabled(true);
        timer.setPaused(false);
        level.onRoundStarted();
        level.onRowStarted(activeSoln);
        if (level.getRow(activeSoln).hint != null) {
          showHint(level.getRow(activeSoln).hint);
        }
        // Set last, after input, the timer and the level's round and row callbacks are live, so
        // shakes cannot act during the intro.
        isRoundStarted = true;
        return true;
      }
    }
    ));

    if (level.getTitle() != null) {
      effects.floatText(level.getTitle());
    }
    welcomePlayerToLevel();
    // In multiplayer the coin toss shows who goes first and both player badges are shown; single
    // player clears the badges and always marks the local player active.
    if (game.isMultiplayer()) {
      final MultiplayerLevel mpLevel = (MultiplayerLevel) level;
      game.effects.coinToss(mpLevel.localPlayerGoesFirst());
      timer.actor.setMultiplayerBadges(game.mpLink.localInfo.icon, game.mpLink.remoteInfo.icon);
      timer.actor.setActivePlayerIsLocal(mpLevel.localPlayerGoesFirst());
    } else {
      timer.actor.setMultiplayerBadges(null, null);
      timer.actor.setActivePlayerIsLocal(true);
    }
    // Keeps the timer pinned to the top edge of the stage at its current height.
    timer.actor.setY(stage.getHeight() - timer.actor.getHeight());
    int goal = level.getTrophyPointGoal();
    if (goal >= 0) {
      effects.floatText("Goal: " + goal + " points");
    }

    game.music.play(level.getMusicTrack());

    level.onRoundPrepared();
    // previousSolution is taken from the board row above the starting row, so a level that starts
    // partway down scores novelty against what that row already shows.
    if (activeSoln > 0) {
      previousSolution = board.getRow(activeSoln - 1).asCharSequence().toString();
    } else {
      previousSolution = "";
    }

    // Root alpha is set to 0 before the fade so the new scene does not flash at full strength on
    // its first frame.
    stage.getRoot().getColor().a = 0f;
    effects.fadeStage(stage, 0f, 1f, 0f, 0.2f);
  }
  /**
   * Counter of outstanding requests to disable player input. Input is enabled
   * only while this is zero.
   */
  private int playerInputDisables;
  /**
   * Buffer for submitting words. Should never exceed 9 characters (length of
   * word tray).
   */
  private StringBuffer submitBuffer = new StringBuffer(9);
  /**
   * Buffer for receiving word submissions from the remote player.
   */
  private LetterTile[] remoteSubmitBuff = new LetterTile[9];

  /**
   * Called from prepareForNewRound and show, so a change of difficulty or of ROPE availability
   * takes effect from the next round or the next time the screen is shown.
   */
  private void updateStuckTime() {
    timeBeforeConsideredStuck = game.session.getDifficulty().getStuckTimeInSeconds() * MILLIS_PER_SECOND;
    // if Rope is in use, give the player 2/3 of normal stuck time
    if (game.diamonds.isUsable(Upgrade.ROPE)) {
      // The compound assignment multiplies as float and narrows back to long: a 30-second
      // difficulty gives 30000 ms, which becomes 20001 ms.
      timeBeforeConsideredStuck *= 0.6667f;
    }
  }

  /**
   * Prepare for the player viewing the next round. The round itself is set up
   * on the next frame that is rendered.
   */
  public void prepareForNewRound(Level level) {
    // Only light resets happen here; the board, tray and intro wait for render to see
    // initPuzzleOnNextRender and call prepareForNewRoundImpl.
    isRoundStarted = false;
    showHint(null);
    this.level = level;
    
    // Any 'Fiend takeover that is pending or under way is dropped for the new round.
    fiendPlayingFlag = false;
    fiendWillBePlayingFlag = false;
    
    // -1 matches no row, so the stuck check in render can fire on the first eligible row.
    lastStuckPlayerRow = -1;
    nextPuzzle = level.getPuzzle();
    initPuzzleOnNextRender = true;
    waitingForEffectsToWindDown = false;
    // Clearing the shader stops a greyscale store shader from the last round being drawn in the
    // new one.
    shader = null;

    // Single player always starts on the local turn; multiplayer then takes the level's choice of
    // who goes first, and setLocalPlayersTurn(false) outside multiplayer would throw.
    setLocalPlayersTurn(true);
    if (game.isMultiplayer()) {
      setLocalPlayersTurn(((MultiplayerLevel) level).localPlayerGoesFirst());
    }
    level.resetMultiplayerSeed();

    updateStuckTime();
    // The tutorial box is disposed for each round and created again on demand by getTutorialBox.
    if (tbox != null) {
      tbox.dispose();
      tbox = null;
    }

    // A negative starting gem count in the session hides the gem stash for the whole round.
    if (game.session.getStartingGems() < 0) {
      timer.actor.setGemStashVisible(false);
    } else {
      timer.actor.setGemStashVisible(true);
    }

    // clean up any memory before we kick off this round
    System.gc();

    // Robot solutions queued in the last round are dropped and running effects cancelled, so none
    // of them play into the new board.
    clearQueues();

    EffectManager.shared.cancelAll();

    // Root actions are cleared and alpha set to 0, so the old scene stays hidden until
    // prepareForNewRoundImpl fades the stage back in.
    stage.getRoot().clearActions();
    stage.getRoot().getColor().a = 0f;

    // Only arcade levels report reaching a level to analytics.
    if (level instanceof ArcadeLevel) {
      game.analytics.reachedLevel();
    }
  }
  private Label hintLabel;
  private Image hintSparkle;

  /**
   * Shows the level's welcome message only the first time this Level object is entered; restarting
   * the same object stays quiet because lastWelcomedTo already matches.
   */
  private void welcomePlayerToLevel() {
    if (lastWelcomedTo != level) {
      lastWelcomedTo = level;
      final String message = lastWelcomedTo.getWelcomeMessage();
      if (message != null) {
        game.effects.floatText(message);
      }
    }
  }

  /**
   * Sets the shader to use when rendering this screen. If shader is
   * <code>null</code>, no shader is used.
   */
  public void setShader(ShaderProgram sh) {
    shader = sh;
  }

  /**
   * Get the shader that will be used when rendering this screen.
   */
  public ShaderProgram getShader() {
    return shader;
  }

  /**
   * Set on game.batch only around stage.draw in render and reset to the default afterward, so the
   * FPS overlay is drawn without it.
   */
  private ShaderProgram shader;

  @Override
  public void show() {
    // The level's background art is changed and attached to this stage each time the screen is
    // shown.
    game.backgroundArt.changeBackground(level.getBackgroundArt());
    game.backgroundArt.addBackgroundToStage(stage);

    Gdx.input.setInputProcessor(stage);
    // Keyboard focus on the root is what lets the keyDown listener installed on the root in the
    // constructor receive key presses.
    stage.setKeyboardFocus(stage.getRoot());

    game.shakeDetector.setEnabled(true);

    // Stuck time is recomputed because ROPE availability may have changed while the screen was
    // hidden.
    updateStuckTime();
  }

  @Override
  public void hide() {
    // Running effects are cancelled and shakes stopped so nothing acts while another screen is
    // shown.
    EffectManager.shared.cancelAll();
    game.shakeDetector.setEnabled(false);
    // this is a good time to groom garbage
    System.gc();
  }

  @Override
  public void pause() {
    // Pausing stops the clock and enters the pause screen; resume only restarts the clock and
    // leaves leaving the pause state to the pause screen.
    timer.setPaused(true);
    game.pauseScreen.enterPauseState();
  }

  @Override
  public void resume() {
    timer.setPaused(false);
  }

  /**
   * Called once per frame; hands at most one queued robot solution to robotypeSolution, and only
   * while input is enabled, so it is not queued again at once.
   */
  private void pumpQueues() {
    if (robotypeQueue.size > 0 && isPlayerInputEnabled()) {
      robotypeSolution(robotypeQueue.removeIndex(0));
    }
  }

  private void clearQueues() {
    robotypeQueue.clear();
  }

  /**
   * Last row on which the "spend your gems" reminder fired, which limits it to once per row.
   */
  private int shoppingReminderUsedOnRow;

  /**
   * Per-frame order: build a pending round, process multiplayer messages, advance the clock, draw,
   * then pump queues, shakes, music and actors, and last run the reminder, stuck and round-end
   * checks.
   */
  @Override
  public void render(float delta) {
    // Cap the delta to about 1/6th of a second so that long frames
    // don't cause large jumps.
    delta = Math.min(delta, 0.1667f);

    // The flag is cleared before the call, so the setup runs exactly once per prepareForNewRound.
    if (initPuzzleOnNextRender) {
      initPuzzleOnNextRender = false;
      prepareForNewRoundImpl();
    }

    // Remote messages are handled before the timer update and draw, so remote edits and
    // submissions show in the same frame.
    if (game.isMultiplayer()) {
      game.mpLink.processMessage(delta);
    }

    // The clock uses the raw delta, so the 0.1667 s cap above slows only animation and music after
    // a long frame, never the game clock.
    timer.update(Gdx.graphics.getRawDeltaTime());

    Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

    if (shader != null) {
      game.batch.setShader(shader);
    }
    stage.draw();
    if (shader != null) {
      game.batch.setShader(null);
    }

    // Queues and input-dependent work run after the draw, so the frame shows the state as it was
    // before this frame's actions.
    pumpQueues();
    game.shakeDetector.update();
    game.music.update(delta);
    stage.act(delta);

    // Fires once per row when a countdown falls to 6.5 s or less while the stash is visible, the
    // player holds at least one gem and play is still running.
    if (shoppingReminderUsedOnRow < activeSoln
        && timer.getTime() <= 6.5f
        && timer.getTimerMode() == TimerMode.COUNTDOWN
        && timer.actor.isGemStashVisible()
        && game.player.getGemCount() > 0
        && level.getProgress() == Progress.PLAYING) {
      shoppingReminderUsedOnRow = activeSoln;
      effects.floatText("Better spend your gems!");
      game.sounds.pointBonus.play(1f, 0.5f, 0f);
      timer.actor.highlightGems();
    }

    // if the player appears to be stuck, notify the level
    if (activeSoln > 0 && lastStuckPlayerRow != activeSoln) {
      if (touchStackIndex == 0
          && level.getProgress() == Progress.PLAYING
          && isPlayerInputEnabled()) {
        long now = TimeUtils.millis();
        if (now - rowStartTime >= timeBeforeConsideredStuck) {
          lastStuckPlayerRow = activeSoln;
          level.onStuckOnRow(activeSoln);
        }
      }
    }

    // The first frame after finishRound only stamps the start time. After that, effects still
    // active past effectWindDownTime are killed each frame; once none are active and
    // effectWaitTime has passed, the level and then the session are told the round ended. After
    // SUCCESS, effects that stop at 5 s wait until 7 s, and effects still running at 8 s are
    // killed.
    if (waitingForEffectsToWindDown) {
      final long now = TimeUtils.millis();
      if (effectWindDownMonitor == 0L) {
        effectWindDownMonitor = now;
      } else {
        if (EffectManager.shared.hasActiveEffects()) {
          if (now - effectWindDownMonitor >= effectWindDownTime) {
            EffectManager.shared.killAll();
          }
        } else {
          if (now - effectWindDownMonitor >= effectWaitTime) {
            effectWindDownMonitor = 0L;
            waitingForEffectsToWindDown = false;
            level.onRoundEnded();
            game.session.onRoundEnded();
          }
        }
      }
    } else {
      // finishRound sets waitingForEffectsToWindDown, so the frames after it take the wait branch
      // instead of calling finishRound again.
      if (level.getProgress() != Progress.PLAYING) {
        finishRound();
      }
    }

    // The FPS counter is created on first use and drawn in its own batch pass after the stage.
    if (Orthografiend.SHOW_FPS) {
      if (fps == null) {
        fps = new FPS(game.headFont, 1f / 256f, 0.25f, 0.33f);
      }
      game.batch.begin();
      fps.draw(game.batch);
      game.batch.end();
    }
  }

  @Override
  public void resize(int width, int height) {
    // The batch is told the pixel width and row width so it can adjust for the pixel grid at this
    // screen size.
    game.batch.setPixelCeilingAdjustment(width, Orthografiend.ROW_WIDTH);

    final float w = width;
    final float h = height;
    // tileSize is width / ROW_WIDTH pixels and the world height is h / tileSize, so a screen twice
    // as tall as it is wide gets a world 2 * ROW_WIDTH tiles high.
    final float tileSize = w / Orthografiend.ROW_WIDTH;

    FitViewport vp = (FitViewport) stage.getViewport();
    vp.setWorldSize(Orthografiend.ROW_WIDTH, h / tileSize);
    vp.update(width, height, true);

    // Re-scale all children
    board.updateRowPadding(tileSize, h);
    // Row padding depends on the new size, so the current scroll position is applied again with
    // zero duration to snap the board into place.
    board.scrollToSolutionInTime(board.getScrollPosition(), 0f);

    float stageH = stage.getHeight();

    timer.actor.setY(stageH - timer.actor.getHeight());
    // The trophy is centred vertically, the battery meter sits one tile below the top, and the
    // hint label stays 0.66 below the timer.
    winTrophy.setY((stageH - winTrophy.getHeight()) / 2);
    batteryMeter.setY(stageH - 1);

    if (hintLabel != null) {
      hintLabel.setY(stage.getHeight() - timer.actor.getHeight() - 0.66f);
    }
  }

  @Override
  public void dispose() {
    stage.dispose();
  }

  @Override
  public void onDeviceShaken(float magnitude) {
    // A shake throws every placed letter off the active row; it is ignored unless it is the local
    // player's active turn in a started, playing round on a valid row index.
    if (!isPlayerInputEnabled() || !isLocalPlayersTurn()
        || !isRoundStarted() || level.getProgress() != Progress.PLAYING
        || activeSoln < 0 || activeSoln >= level.getRowCount()) {
      return;
    }

    // Letters with no texture are dropped from the buffer so every flyout image has one; if
    // nothing remains, the error sound plays and the row is left alone.
    updateSubmitBufferWithCurrentWord();
    for (int i = submitBuffer.length() - 1; i >= 0; --i) {
      if (game.textures.letter(submitBuffer.charAt(i)) == null) {
        submitBuffer.deleteCharAt(i);
      }
    }
    if (submitBuffer.length() <= 0) {
      game.sounds.badInput.play();
      return;
    }
    
    // Each letter starts on its column of the active row, grows to 1.5x over 0.33 s, jumps by a
    // random offset for 0.198 s, then moves by -3*dx and +2*dy for 0.132 s while fading out over
    // the same 0.132 s, and removes itself.
    Image[] flyout = new Image[submitBuffer.length()];

    float y0 = boardRowToY(activeSoln);
    for (int i = 0; i < submitBuffer.length(); ++i) {
      final float x0 = columnToX(i);
      float dx1 = MathUtils.random(-1f, 1f);
      float dy1 = MathUtils.random(0.2f, 0.5f);
      float dt1 = MathUtils.random(-90f, 90f);
      float dt2 = MathUtils.random(-90f, 90f);
      // Even indices jump downward and odd ones upward, so neighbouring letters scatter apart.
      if ((i & 1) == 0) {
        dy1 = -dy1;
      }
      flyout[i] = new Image(game.textures.letter(submitBuffer.charAt(i)));
      flyout[i].setBounds(x0, y0, 1, 1);
      flyout[i].addAction(sequence(
          parallel(
          scaleTo(1.5f, 1.5f, 0.33f),
          sequence(
          parallel(moveBy(dx1, dy1, 0.09f * 2.2f, Interpolation.linear),
          rotateBy(dt1, 0.09f * 2.2f, Interpolation.linear)),
          parallel(moveBy(-3 * dx1, 2 * dy1, 0.06f * 2.2f, Interpolation.linear),
          rotateBy(dt2, 0.06f * 2.2f, Interpolation.linear))),
          sequence(
          delay(0.09f * 2.2f),
          fadeOut(0.06f * 2.2f))),
          removeActor()));
      stage.addActor(flyout[i]);
    }
    // The tiles are returned silently after the flyouts are built from the buffer, so the images
    // show the letters as they were.
    clearCurrentWord();
    game.sounds.shakeClear.play();
  }

  /**
   * Move all of the letter tiles on the current row back into the tray.
   */
  public void clearCurrentWord() {
    // Pops the touch stack one tile at a time without sound; on the local multiplayer turn each
    // onDelete also sends the shorter word as an edit.
    while (touchStackIndex > 0) {
      onDelete(false);
    }
  }

  /**
   * Solutions waiting for input to be enabled; pumpQueues drains them one per frame in arrival
   * order.
   */
  private Array<String> robotypeQueue = new Array<String>();
  
  /**
   * The '^' bonus sets fiendWillBePlayingFlag before calling robotypeSolution; the typing effect
   * moves it into fiendPlayingFlag, which stays set until the effect finishes and turns the '8',
   * '!', '$', '[' and ']' bonuses into a plain tile clear.
   */
  private boolean fiendPlayingFlag;
  private boolean fiendWillBePlayingFlag;
  
  /**
   * Has the robot (or the 'Fiend) type in the specified solution and submit
   * it. If player input is currently disabled, the solution is queued until
   * input is enabled again.
   */
  public void robotypeSolution(final String solution) {
    // A solution that arrives while input is blocked is queued and retried by pumpQueues once
    // input is enabled.
    if (!isPlayerInputEnabled()) {
      robotypeQueue.add(solution);
    } else {
      final int len = solution.length();
      // Per-keystroke delay: 0.25 s for the 'Fiend, otherwise lerp(0.5, 0.15, robotPitch), so 0.15
      // s at pitch 1 and 0.29 s at pitch 0.6.
      float timeDelay = fiendWillBePlayingFlag ? 0.25f : MathUtils.lerp(0.5f,0.15f,robotPitch);
      Effect eff = new Effect() {

        private SequenceAction action;
        private int startRow;

        @Override
        protected void createEffect() {
          // Input and the timer are held for the whole typing sequence and released in
          // onEffectFinished, which pairs with this disable.
          setPlayerInputEnabled(false);
          timer.setPaused(true);

          startRow = activeSoln;
          // Marks the word as robot-typed, so onLetterTouch sends no edits for it and onSubmit
          // records the source in the stats.
          wordSourceBitmap = 0x01;

          fiendPlayingFlag = fiendWillBePlayingFlag;
          if (fiendWillBePlayingFlag) {
            fiendWillBePlayingFlag = false;
          }
          // For a 'Fiend takeover the fiend player is reset through all three prepare calls so it
          // starts the row with fresh state, and the arm shows the fiend texture.
          if (fiendPlayingFlag) {
            game.fiendPlayer.prepareForNewGame();
            game.fiendPlayer.prepareForContinuedGame();
            game.fiendPlayer.prepareForRound();
            typingArm.setDrawable(txFiendArm);
          } else {
            typingArm.setDrawable(txRobotArm);
          }

          final float armHeight = typingArm.getHeight();
          final float armXCentreOff = typingArm.getWidth() / 2f;
          typingArm.setVisible(true);
          // The arm starts centred at x 5.5, just below the bottom edge of the stage.
          typingArm.setPosition(5.5f - armXCentreOff, -typingArm.getHeight());
          action = sequence();

          // The first step holds the sequence until the touch stack is empty, so typing never
          // mixes with letters already on the row.
          action.addAction(new Action() {

            @Override
            public boolean act(float delta) {
              return touchStackIndex == 0;
            }
          });

          // Each letter adds a delay and one step that moves the arm and types it; only the first
          // letter of a robot solution plays the autofill sound.
          for (int i = 0; i < len; ++i) {
            final boolean lastLetter = i == len - 1;

            final char ch = solution.charAt(i);

            action.addAction(delay(timeDelay));
            if (i == 0 && !fiendPlayingFlag) {
              action.addAction(new PlaySoundAction(game.sounds.autofillSolution, 1f, robotPitch, 0f));
            }
            action.addAction(new Action() {

              public boolean act(float delta) {
                // The tile is looked up when the step runs rather than when the sequence is built,
                // because earlier letters have used tiles by then; a letter with no free tile is
                // skipped and the arm does not move.
                final int index = tray.findAvailableLetterTile(ch);

                if (index >= 0) {
                  // The arm moves over the tile with up to 0.25 of random extra height and tilts
                  // to that slot's angle; halfway through it shrinks to 0.6, types the letter,
                  // then grows back.
                  typingArm.addAction(moveTo(typingArmX[index] - armXCentreOff,
                      typingArmY[index] - armHeight + 0.25f + MathUtils.random(0.25f), timeDelay, Interpolation.sine));
                  typingArm.addAction(rotateTo(typingArmAngle[index], timeDelay));
                  typingArm.addAction(delay(timeDelay / 2f, sequence(
                      scaleTo(0.6f, 0.6f, timeDelay / 2f),
                      new Action() {

                        @Override
                        public boolean act(float delta) {
                          onLetterTyped(ch);
                          return true;
                        }
                      },
                      scaleTo(1f, 1f, timeDelay / 2f))
                  ));
                  // After the last letter the arm swings to x 10.5 with the slot-8 tilt and
                  // presses there, then drops back below the stage upright.
                  if (lastLetter) {
                    typingArm.addAction(sequence(
                        delay(timeDelay),
                        parallel(
                        moveTo(10.5f - armXCentreOff, typingArmY[8] - armHeight + 0.5f, timeDelay),
                        rotateTo(typingArmAngle[8], timeDelay),
                        delay(timeDelay / 2f, scaleTo(0.6f, 0.6f, timeDelay / 2f))
                        ),
                        parallel(
                        moveTo(5.5f - armXCentreOff, -armHeight, timeDelay),
                        rotateTo(0f, timeDelay),
                        scaleTo(1f, 1f, timeDelay / 2f)
                        )));
                  }
                }
                return true;
              }
            });
          }

          // A pause of two delays separates the last keystroke from the submit.
          action.addAction(delay(timeDelay * 2));

          action.addAction(new Action() {

            @Override
            public boolean act(float delta) {
              // During a takeover game.player points at the fiend, so onSubmit scores the word to
              // it; onEffectFinished points it back at the local player.
              if (fiendPlayingFlag) {
                game.player = game.fiendPlayer;
              }
              tray.animateSubmit();
              onSubmit();
              return true;
            }
          });
          action.addAction(delay(timeDelay));

          action = wrapAction(action);
          stage.addAction(action);
        }

        @Override
        protected void onEffectFinished() {
          // stage.addAction put the sequence on the root, so it is removed from there in case the
          // effect ends before the sequence does.
          stage.getRoot().removeAction(action);

          timer.setPaused(false);
          setPlayerInputEnabled(true);
          typingArm.clearActions();
          typingArm.setVisible(false);

          if (fiendPlayingFlag) {
            fiendPlayingFlag = false;
            game.player = game.localPlayer;
            // The local player's isWordUsed is called for each word the 'Fiend used, its result
            // discarded; the fiend's score is then discounted from the local player's round score
            // and announced with a quip.
            for (String s : game.fiendPlayer.getUsedWords()) {
              game.player.isWordUsed(s);
            }
            int trophyPointsToLose = game.fiendPlayer.getScore();
            game.player.discountFromScoreThisRound(trophyPointsToLose);
            effects.floatText("The \u2019Fiend steals "+ trophyPointsToLose+" points!");
            showHint(FiendLines.getQuip());
          }


          typingArm.setVisible(false);
          typingArm.clearActions();
        }
      };
      eff.start();
    }
  }

  /**
   * Add a touch to the touch stack.
   */
  public void onLetterTouch(LetterTile source, boolean sound) {
    // Toggles a tray tile. An unused tile is placed in the next free slot of the active row and
    // pushed onto the stack; a used tile is taken out of the stack wherever it sits and its row
    // letter deleted, so later letters shift left.
    boolean state = !source.isLetterUsed();
    BoardRow row = board.getRow(activeSoln);
    char letter = source.getLetter();

    if (state) {
      int col = row.getNextLetterSlot(letter);
      if (col < 0) {
        // Blocked-slot sounds play only while the stack is short of 9 letters. -1 means a blocked
        // slot; any other negative value means a locked one.
        if (sound && touchStackIndex < 9) {

          if (col == -1) {
            game.sounds.blockedBonus.play();
          } else {
            game.sounds.lockedBonus.play();
          }
        }
        return;
      }

      row.setLetter(col, letter);
      // Pushing in placement order keeps stack index equal to row column, which the removal branch
      // relies on.
      touchStack[touchStackIndex++] = source;

      if (sound) {
        game.sounds.tileTouch.play();
        // A lowercase bonus under the new letter is a substitution tile, which gets its own sound
        // and animation.
        char bonus = row.getBonus(col);
        if (bonus >= 'a' && bonus <= 'z') {
          game.sounds.substituteBonus.play();
          row.animateSubstitution(col);
        }
      }
    } else {
      int p, col;
      // A used tile that is not on the stack breaks the stack and row invariant and throws
      // AssertionError.
      for (p = 0; p < touchStackIndex; ++p) {
        if (touchStack[p] == source) {
          break;
        }
      }
      if (p >= touchStackIndex) {
        throw new AssertionError();
      }
      col = p;
      // Shifts later entries down by one; with nine entries p + 1 reaches the tenth array slot.
      for (; p < touchStackIndex; ++p) {
        touchStack[p] = touchStack[p + 1];
      }
      --touchStackIndex;
      row.deleteLetterAt(col);
      if (sound) {
        game.sounds.tileUntouch.play();
      }
    }
    // The tile's used flag is set only after the row and stack have been updated, and every
    // accepted toggle bounces the tile.
    source.setLetterUsed(state);
    Animations.bounceButton(source);

    // Edits go to the remote only for local, human placements; robot-typed words are sent only as
    // the final submit.
    if (game.isMultiplayer() && isLocalPlayersTurn()
        && (wordSourceBitmap & 0x01) == 0) {
      updateSubmitBufferWithCurrentWord();
      game.mpLink.sendEditMessage(submitBuffer);
    }
    // On EASIEST the row turns COLOR_VALID_WORD for a dictionary word not in noRobots that is at
    // least 3 letters long or whose last letter is not on a '_' tile; an empty row is drawn white.
    if (game.session.getDifficulty() == Difficulty.EASIEST
        && isPlayerInputEnabled() && isLocalPlayersTurn()) {
      Color rowColor = BoardRow.COLOR_DEFAULT_WORD;
      if (touchStackIndex > 0) {
        CharSequence wordInRow = row.asCharSequence();
        rowColor = BoardRow.COLOR_DEFAULT_WORD;

        if (Words.dict.contains(wordInRow) && !Words.noRobots.contains(wordInRow)) {
          int wlen = wordInRow.length();
          if (wlen >= 3 || row.getBonus(wlen - 1) != '_') {
            rowColor = BoardRow.COLOR_VALID_WORD;
          }
        }
      } else {
        rowColor = Color.WHITE;
      }
      row.setWordColor(rowColor);
    }
  }

  /**
   * Returns the tray index of the tile used, or -1 after the error sound when
   * findAvailableLetterTile finds no tile for the letter.
   */
  public int onLetterTyped(char letter) {
    int i = tray.findAvailableLetterTile(letter);
    if (i >= 0) {
      onLetterTouch(tray.getLetterTile(i), true);
    } else {
      game.sounds.badInput.play();
    }
    return i;
  }

  /**
   * Toggling the top of the stack removes the last placed letter; on the local multiplayer turn
   * the shorter word is sent as an edit even for robot-typed words, which onLetterTouch alone
   * would not send.
   */
  public void onDelete(boolean sound) {
    if (touchStackIndex > 0) {
      onLetterTouch(touchStack[touchStackIndex - 1], sound);
      if (game.isMultiplayer() && isLocalPlayersTurn()) {
        updateSubmitBufferWithCurrentWord();
        game.mpLink.sendEditMessage(submitBuffer);
      }
    } else {
      game.sounds.badInput.play();
    }
  }

  /**
   * Rebuilds submitBuffer from the stacked tiles in placement order; letters outside A–Z are
   * skipped and reported to the cloud service.
   */
  private void updateSubmitBufferWithCurrentWord() {
    submitBuffer.setLength(0);
    for (int i = 0; i < touchStackIndex; ++i) {
      char ch = touchStack[i].getLetter();
      if (ch >= 'A' && ch <= 'Z') {
        submitBuffer.append(ch);
      } else {
        game.cloud.trackErrorEvent("Skipped invalid letter: '" + ch + "'", null);
      }
    }
    // Anything past the nine tray slots is reported and cut to the first nine letters.
    if (submitBuffer.length() > 9) {
      game.cloud.trackErrorEvent("Submit buffer too long: '" + submitBuffer + "'", null);
      submitBuffer.setLength(9);
    }
  }

  /**
   * The remote's new puzzle takes effect from the current row, and used words may be purged.
   */
  public void onMultiplayerGiveUp(Puzzle newPuzzle) {
    level.setPuzzle(newPuzzle);
    changeToPuzzle(newPuzzle, activeSoln, true);
  }

  /**
   * On a turn timeout the referee word fills the row: the local player loses 20 points and sends a
   * give-up message if it was their turn, the level records the word, and the row advances.
   */
  public void onMultiplayerTimeout(String refWord) {
    clearTouchStack();
    tray.resetLetterTiles();

    // row is read before startNextPuzzleRow increments activeSoln, so the referee word and colours
    // land on the row just finished.
    BoardRow row = board.getRow(activeSoln);

    game.localPlayer.isWordUsed(refWord);
    game.sounds.clockFinalTick.play();
    if (isLocalPlayersTurn()) {
      game.localPlayer.scorePoints(-20);
      game.effects.floatText("Out of time: -20 points");
      MultiplayerLink mpl = game.mpLink;
      if (mpl != null) {
        mpl.sendMessage(MessageFactory.getGiveUpMessage(refWord, 0));
      }
    } else {
      game.effects.floatText("Opponent timed out");
    }
    level.onWordSubmitted(activeSoln, refWord);
    startNextPuzzleRow(refWord);

    row.setWord(refWord);
    row.setRowColor(BoardRow.COLOR_REFEREE_ROW);
    row.setWordColor(BoardRow.COLOR_REFEREE_WORD);
  }

  /**
   * Rebuilds the touch stack from the remote word by taking, for each letter, the first unclaimed
   * tray tile showing it; letters with no free tile are skipped, and the throw guards against
   * calls outside multiplayer.
   */
  public void onRemoteWordSubmitted(String word) {
    if (!game.isMultiplayer()) {
      throw new IllegalStateException();
    }

    // Only words with no positive noRobots rarity are accepted; otherwise the stack is cleared and
    // the row blanked through an empty edit.
    if (Words.noRobots.getWordRarity(word) <= 0) {

      // Select the tiles from the tray that the remote player submitted
      int puzzLen = puzzle.getWord().length();
      for (int i = 0; i < puzzLen; ++i) {
        remoteSubmitBuff[i] = tray.getLetterTile(i);
      }
      clearTouchStack();

      // The labelled block lets break next leave the tile search after the first match, so each
      // tray tile is claimed at most once.
      for (int i = 0; i < word.length(); ++i) {
        char ch = word.charAt(i);
        next:
        {
          for (int t = 0; t < puzzLen; ++t) {
            if (remoteSubmitBuff[t] != null && remoteSubmitBuff[t].getLetter() == ch) {
              touchStack[touchStackIndex++] = remoteSubmitBuff[t];
              remoteSubmitBuff[t] = null;
              break next;
            }
          }
        }
      }

      // Send the words to the row and submit
      BoardRow row = board.getRow(activeSoln);
      // The row shows the remote word, and onSubmit then rebuilds the buffer from the stack and
      // scores it on the remote player's turn.
      row.setWord(word);
      onSubmit();
    } else {
      clearTouchStack();
      onRemoteEditReceived("");
    }
  }

  public void onSubmit() {
    // Validates and scores the row's word: substitute, check treasure locks, resolve '.'
    // multimatches, check the solution set and minimum length, score with bonuses, then advance
    // the row or return the letters.
    updateSubmitBufferWithCurrentWord();
    // The submit is sent before any check, so the remote sees rejected attempts too and runs the
    // same checks itself.
    if (game.isMultiplayer() && isLocalPlayersTurn()) {
      game.mpLink.sendMessage(MessageFactory.getSubmitMessage(submitBuffer, activeSoln));
    }

    BoardRow row = board.getRow(activeSoln);

    // apply substitution tiles, then check letters locked by treasure
    boolean coversSubstitutionTile = false;
    {
      int col;
      for (col = 0; col < submitBuffer.length(); ++col) {
        char letter = row.getBonus(col);
        // A lowercase bonus is a substitution tile: the covered letter becomes that letter
        // uppercased in both buffer and row, so typing CAT over an 'r' at column 0 submits RAT.
        if (letter >= 'a' && letter <= 'z') {
          coversSubstitutionTile = true;
          letter = Character.toUpperCase(letter);
          submitBuffer.setCharAt(col, letter);
          row.setLetter(col, letter);
        }
      }

      // The word is taken after substitution, so the lock and solution checks see the substituted
      // letters.
      String word = submitBuffer.toString();
      boolean badChest = false;
      for (col = 0; col < word.length(); ++col) {
        char letter = row.getBonus(col);
        // An uppercase bonus locks its column to that letter. Only the first mismatch plays a
        // sound, every mismatching column animates, and the submit stops with the letters left on
        // the row.
        if (letter >= 'A' && letter <= 'Z') {
          if (letter != word.charAt(col)) {
            if (!badChest) {
              game.sounds.blockedBonus.play();
            }
            badChest = true;
            row.animateBlockedColumn(col);
          }
        }
      }

      if (badChest) {
        return;
      }

      // The source is taken and reset here, so a rejected robot word does not mark the next human
      // word.
      int wordSource = wordSourceBitmap;
      wordSourceBitmap = 0;
      Set<String> multiMatches = null;
      boolean deleteWord = true;
      // Each '.' tile under the word asks the puzzle for metasolutions at that column; when
      // several are covered the last one decides, and an empty result there resets multiMatches to
      // null.
      for (int i = 0; i < word.length(); ++i) {
        if (row.getBonus(i) == '.') {
          multiMatches = puzzle.getMetasolutions(word, i);
          if (multiMatches.isEmpty()) {
            multiMatches = null;
          } else {
            effects.starRingParticles(i, activeSoln);
            game.sounds.multiletterBonus.play();
            row.setBonus(i, ' ');
          }
        }
      }

      // A word that covers a substitution tile is accepted if it is any dictionary word, not only
      // one in the puzzle's solution set.
      boolean isInSolutionSet = puzzle.isInSolutionSet(word)
          || (coversSubstitutionTile && Words.dict.contains(word));

      // Words with positive noRobots rarity are refused in multiplayer even if the puzzle accepts
      // them.
      if (game.isMultiplayer() && Words.noRobots.getWordRarity(word) > 0) {
        isInSolutionSet = false;
        effects.floatText("Not allowed in multiplayer");
      }

      // The rightmost '_' column sets the minimum length to its index plus 2, so the word must run
      // at least one letter past it: a '_' at column 3 gives a minimum of 5.
      int minLength = 1;
      for (int i = 0; i < 9; ++i) {
        if (row.getBonus(i) == '_') {
          minLength = i + 2;
        }
      }

      // The length check runs first, so a short word that is in the solution set is still rejected
      // as too short.
      if (word.length() < minLength) {
        effects.floatText("Too short");
        game.sounds.rejectSolution.play();
      } else if (!isInSolutionSet && multiMatches == null) {
        game.player.stats.invalidWord();
        game.sounds.rejectSolution.play();
      } else {
        int lenScore = 0, novScore = 0;
        Array<MultimatchInfo> scoredMatches = null;

        // lenScore and novScore are running totals, so each MultimatchInfo holds the cumulative
        // score up to that word, and words already used add nothing.
        if (multiMatches != null) {
          scoredMatches = new Array<MultimatchInfo>(multiMatches.size());
          for (String w : multiMatches) {
            if (!game.player.isWordUsed(w)) {
              int wLen = game.player.getLengthScore(w);
              int wNov = game.player.getNoveltyScore(previousSolution, w);
              lenScore += wLen;
              novScore += wNov;
              scoredMatches.add(new MultimatchInfo(w, lenScore, novScore));
            }
          }

          // count the submitted word itself only if it is also a solution
          if (isInSolutionSet) {
            game.player.stats.countWord(1, word.length(), wordSource);
            game.player.stats.countWord(scoredMatches.size - 1, 0, wordSource | 0x02);
          } else {
            game.player.stats.countWord(scoredMatches.size, 0, wordSource | 0x02);
          }

          // A zero total means every match was already used, so nothing is scored and the letters
          // go back to the tray.
          if (lenScore + novScore == 0) {
            effects.floatText("All matches already used");
          } else {
            effects.floatText("Matched " + scoredMatches.size + " word"
                + (scoredMatches.size > 1 ? "s" : ""));
            game.cloud.incrementAchievement(CloudServices.ACH_REIFICATION, scoredMatches.size);

          }
        } else if (game.player.isWordUsed(word)) {
          effects.floatText("Already used");
          game.sounds.rejectDuplicateSolution.play();
        } else {
          lenScore = game.player.getLengthScore(word);
          novScore = game.player.getNoveltyScore(previousSolution, word);
          game.player.stats.countWord(1, word.length(), wordSource);
        }

        // Multipliers from bonuses under the placed letters multiply together, so a 2X and a 3X
        // tile give 6; only the first touchStackIndex columns are read.
        if (lenScore + novScore > 0) {
          int scoreMultiplier = 1;
          for (int c = 0; c < touchStackIndex; ++c) {
            char bonus = row.getBonus(c);
            // apply the bonus under each letter
            if (bonus != ' ') {
              scoreMultiplier *= applyBonus(activeSoln, c, bonus, word);
            }
          }

          if (scoredMatches == null) {
            row.setScore(lenScore, novScore, scoreMultiplier);
          } else {
            effects.showMultimatches(activeSoln, scoreMultiplier, scoredMatches);
          }

          game.player.applyWordBonuses(puzzle, word, previousSolution, wordSource);
          game.player.scoreWords(lenScore, novScore, scoreMultiplier);

          if (scoreMultiplier > 1) {
            // Pitch rises 1/16 per multiplier step above 1 and is clamped: x6 gives 1 + 5/16 =
            // 1.3125, and x13 or more reaches the 1.75 cap.
            float pitch = MathUtils.clamp(1 + (scoreMultiplier - 1) / 16f, 0.5f, 1.75f);
            game.sounds.multiplyBonus.play(1.0f, pitch, 0f);
          }

          // Only multipliers of 4 or more count toward the ACH_AVARICIOUS achievement.
          if (scoreMultiplier > 3) {
            game.cloud.incrementAchievement(CloudServices.ACH_AVARICIOUS, 1);
          }
          level.onWordSubmitted(activeSoln, word);
          startNextPuzzleRow(word);

          game.sounds.acceptSolution.play();
          deleteWord = false;

          // Every rock on the board takes one move per accepted word.
          if (board.rocks.size > 0) {
            for (int i = 0; i < board.rocks.size; ++i) {
              board.rocks.get(i).nextMove();
            }
          }
        }
      }

      // On rejection, a remote turn clears the stack and blanks the row with an empty edit;
      // locally each letter is popped silently, with len captured first because onDelete lowers
      // touchStackIndex.
      if (deleteWord) {
        if (game.isMultiplayer() && !isLocalPlayersTurn()) {
          clearTouchStack();
          onRemoteEditReceived("");
        } else {
          int len = touchStackIndex;
          for (int i = 0; i < len; ++i) {
            onDelete(false);
          }
        }
      } else {
        // On acceptance the word stays on its finished row, while the stack and tray tiles are
        // reset for the next row.
        clearTouchStack();
        tray.resetLetterTiles();
      }

      // The stats row count is updated after every submit that gets past the treasure check,
      // accepted or not.
      game.player.stats.rowCount = activeSoln;
    }
  }

  /**
   * Called when an incremental edit is received from the remote player.
   *
   * @param word the edit that was received
   */
  public void onRemoteEditReceived(String word) {
    // Shows the remote player's word in the opponent colour; words found in noRobots are not
    // shown.
    if (!Words.noRobots.contains(word)) {
      BoardRow row = board.getRow(activeSoln);
      row.setWordColor(BoardRow.COLOR_OPPONENT_WORD);
      row.setWord(word);
    }
  }

  /**
   * Advances to the next row: scrolls unless rocks are on the board, dulls the finished row's
   * valid colour, shows the new row's hint and may swap the puzzle word or solution. Past the last
   * row it reports the board finished if play is still running.
   */
  public void startNextPuzzleRow(String prevSolution) {
    ++activeSoln;
    previousSolution = prevSolution;
    rowStartTime = TimeUtils.millis();

    if (activeSoln > 0) {
      BoardRow row = board.getRow(activeSoln - 1);

      // Don't scroll while there are rocks on the board.
      if (board.getRockList().size == 0) {
        board.scrollToSolutionInTime(activeSoln, 0.2f);
      }

      // If player got it right, dull the color
      if (row.getWordColor().equals(BoardRow.COLOR_VALID_WORD)) {
        row.setWordColor(BoardRow.COLOR_DEFAULT_WORD);
      }
    }

    if (activeSoln < level.getRowCount()) {
      RowLayout rl = level.getRow(activeSoln);
      showHint(rl.hint);

      Puzzle newPuzzle = null;

      String newSolution = rl.solution;
      String newWord = null;
      boolean purgeUsedWords = false;

      // RANDOM takes a new word from the level and allows a used-word purge; PREVIOUS_SOLUTION
      // reuses the last solution and falls back to RANDOM when there is none; SPECIFIED_WORD uses
      // the layout's word.
      if (rl.swapType != null) {
        switch (rl.swapType) {
          case RANDOM:
            newWord = level.switchPuzzle().getWord();
            purgeUsedWords = true;
            break;
          case PREVIOUS_SOLUTION:
            if (prevSolution == null || prevSolution.isEmpty()) {
              newWord = level.switchPuzzle().getWord();
              purgeUsedWords = true;
            } else {
              newWord = prevSolution;
            }
            break;
          case SPECIFIED_WORD:
            newWord = rl.swapWord;
            break;
        }
      }

      // A new word with a fixed row solution becomes a one-solution puzzle; otherwise the puzzle
      // is built from the level's minimum word length.
      if (newWord != null) {
        if (rl.solution != null) {
          newPuzzle = new Puzzle(newWord, Collections.singleton(newSolution));
        } else {
          newPuzzle = new Puzzle(newWord, level.getMinimumWordLength());
        }
      } else if (newSolution != null) {
        // Only the solution changes here: the current puzzle word is kept.
        newPuzzle = new Puzzle(puzzle.getWord(), Collections.singleton(newSolution));
        level.setPuzzle(newPuzzle);
        board.onPuzzleChange(activeSoln);
      }

      // Any new puzzle goes through changeToPuzzle from the new row, which flips the tray to its
      // word.
      if (newPuzzle != null) {
        changeToPuzzle(newPuzzle, activeSoln, purgeUsedWords);
      }
      // The level hears of the new row only after any puzzle change is in place.
      level.onRowStarted(activeSoln);
    } else {
      // The progress check keeps onBoardFinished from overriding a round that has already ended
      // another way.
      if (level.getProgress() == Progress.PLAYING) {
        level.onBoardFinished();
      }
    }
  }

  /**
   * Returns the number of the row the players are currently on.
   *
   * @return the active row number
   */
  public int getCurrentRow() {
    return activeSoln;
  }

  /**
   * Returns the solution of the previous row, or an empty string if the player
   * is currently on the first row.
   *
   * @return the previous solution, or the empty string
   */
  public String getPreviousSolution() {
    return previousSolution;
  }

  public void changeToPuzzle(Puzzle p, final int startingAtRow, final boolean allowUsedWordPurge) {
    // Installs p for the level and player from startingAtRow and animates the tray: after 0.16 s
    // every tile flips, 0.2 s later the new word is written and the tiles flip back, and 0.3 s
    // after that tile positions are fixed; a null p throws.
    if (p == null) {
      throw new NullPointerException();
    }
    puzzle = p;
    level.setPuzzle(puzzle);
    game.player.startNewWordInRound(p, allowUsedWordPurge);
    board.onPuzzleChange(startingAtRow);

    // This disable is matched by the enable in the second tray action, so input returns once the
    // new letters are shown.
    setPlayerInputEnabled(false);

    tray.addAction(sequence(
        delay(0.16f),
        new Action() {
      @Override
      public boolean act(float delta) {
        for (int i = 0; i < 9; ++i) {
          tray.getLetterTile(i).flipOver();
        }
        return true;
      }
    },
        delay(0.2f),
        new Action() {
      @Override
      public boolean act(float delta) {
        tray.setWord(puzzle.getWord());
        for (int i = 0; i < 9; ++i) {
          tray.getLetterTile(i).flipOver();
        }
        setPlayerInputEnabled(true);
        return true;
      }
    },
        delay(0.3f),
        new Action() {
      @Override
      public boolean act(float delta) {
        tray.fixLetterTilePositions();
        return true;
      }
    }));
    game.sounds.shakeClear.play();
  }

  /**
   * Applies the special effects of the specified bonus code. If
   * <code>row</code> is negative, the bonus is being applied directly (for
   * example, when purchased) rather than by covering a tile; it then acts on the
   * active row and the tile is not cleared.
   *
   * @param row the row that the bonus code applies to
   * @param col the column that the bonus code applies to
   * @param bonusCode the bonus code to apply
   * @param prevWord the word the bonus is applied for
   * @return the score multiplier, if any, from the bonus
   */
  public int applyBonus(int row, int col, char bonusCode, String prevWord) {
    // clearTile decides whether the tile is blanked at the end. When applyRandomTreasureBoon calls
    // back in with the chest's cell, the tile still holds its letter, so isTreasure is true and
    // the duplicate star-ring bursts below are skipped.
    boolean clearTile = true;
    boolean isTreasure = false;

    // A direct bonus acts at column 4 of the active row and never clears a tile. '/' and '%' work
    // on row + 1, so the decrement makes them hit the active row; '@' and '^' first empty the row,
    // then solve row + 1, which is the active row.
    if (row < 0) {
      row = activeSoln;
      col = 4;
      clearTile = false;

      // special case for self-cast always acting on next solution
      if (bonusCode == '/' || bonusCode == '%') {
        --row;
      } else if (bonusCode == '@' || bonusCode == '^') {
        while (touchStackIndex > 0) {
          onDelete(false);
        }
        --row;
      }
    } else {
      char bonus = board.getRow(row).getBonus(col);
      isTreasure = bonus >= 'A' && bonus <= 'Z';
    }

    // Only the '2', '3' and '5' cases change this from 1.
    int scoreMultiplier = 1;

    switch (bonusCode) {

      // Time bonuses give 20 s, the apostrophe 15 s and '~' 25 s; '%' also swaps the puzzle word
      // from row + 1 on.
      case '%':
      case '"':
      case '\'':
      case '~':
        int bonusTime = 20;
        if (bonusCode == '\'') {
          bonusTime -= 5;
        } else if (bonusCode == '~') {
          bonusTime += 5;
        }

        timer.addBonusTime(bonusTime);
        game.player.stats.totalTime += bonusTime;
        effects.flyToTimer(
            BoardRow.bonusToTexture(game, bonusCode), col, row);

        if (clearTile && !isTreasure) {
          effects.starRingParticles(col, row);
        }
        // For a purchase, row + 1 is the active row, so the new word applies to the row being
        // played.
        if (bonusCode == '%') {
          effects.floatText("New Puzzle Word");
          changeToPuzzle(level.switchPuzzle(), row + 1, true);
        }

        game.sounds.clockBonus.play();
        if (timer.getTimerMode() != TimerMode.STOPPED) {
          effects.floatText("+" + (bonusTime) + " Seconds");
        }

        break;

      // These tile kinds stay on the board after being covered.
      case '.':
      case '_':
        clearTile = false;
        break;

      case '-':
        clearTile = false;
        break;

      case '(':
        game.effects.powerSurgeParticles(col, row);
        clearTile = false;
        break;

      case ')':
        game.effects.whisperParticles(row);
        clearTile = false;
        break;

      // Moves the walls on the row after the active one; on the last row the tile is spent with no
      // effect.
      case '<': {
        int targetRow = activeSoln + 1;
        if (targetRow >= game.session.getCurrentLevel().getRowCount()) {
          game.effects.floatText("Well that was a waste");
        } else {
          BoardRow target = board.getRow(targetRow);
          target.moveWalls();
        }
        game.effects.flyOffBoard(game.textures.boardMovingWall, col, row);
        break;
      }

      // With rocks on the board and the tile on the active row, the bonus rescues a robot for
      // points instead of solving a row.
      case '@': {
        if (row == activeSoln && board.getRockList().size > 0) {
          game.effects.flyToGems(game.textures.boardRobotBonus, col, row);
          game.effects.floatText("Robot rescued: +" + Rock.RESCUE_POINT_VALUE + " points",
              0, null, Rock.RESCUE_POINT_VALUE);
          game.sounds.batteryCharge.play(1.0f, 1.4f, SoundEffectKit.columnToPan(col));
          break;
        }

        // Solver quality is 1.5 times the battery level, capped at 1, so 40% charge gives 0.6;
        // bonuses are prioritised from 25% charge upward.
        float batt = game.player.getRobotBatteryLevel();

        float qual = Math.min(1.5f * batt, 1f);
        RowSolver.ROBOT_SOLVER.setSolutionQuality(qual);
        RowSolver.ROBOT_SOLVER.setPrioritizeBonuses(batt >= 0.25f);

        String autoSolve = RowSolver.ROBOT_SOLVER.solveRow(game, level, row + 1, null, prevWord, null);
        
        if (autoSolve != null) {
          autoSolve = RowSolver.ROBOT_SOLVER.mapStickySolutionToPuzzleWord(autoSolve);
          // add a bit of pitch variation below 25% charge
          robotPitch = 1f;
          // Below 25% the pitch scales with charge: 10% gives lerp(0.6, 0.9, 0.4) = 0.72, which
          // also slows the typing.
          if (batt < 0.25f) {
            robotPitch = MathUtils.lerp(0.6f, 0.9f, batt / 0.25f);
          }
          // The battery is charged for a use only when the solver returns a solution.
          game.player.chargeBattery(-game.session.getBatteryCostPerUse(), true);
          if (game.player.getRobotBatteryLevel() < 0.25f) {
            game.effects.floatText("Robot battery is low");
          }
          if (clearTile && !isTreasure) {
            effects.starRingParticles(col, row);
          }
          robotypeSolution(autoSolve);
        } else {
          effects.floatText("Robot couldn\u2019t think of anything");
        }
        break;
      }

      // Freezes the board through the effects object and announces it.
      case '*':
        effects.freeze();
        effects.floatText("The board is frozen");
        effects.floatText("Relish this rare respite!");
        break;

      // On the local turn the remote player's jewelThiefVictim is called with the local player,
      // and the reverse otherwise; gems fly toward the stash only when the call returns true.
      // Outside multiplayer nothing happens.
      case '+':
        if (game.mpLink != null) {
          if (isLocalPlayersTurn()) {
            boolean fly = game.mpLink.remotePlayer.jewelThiefVictim(game.localPlayer);
            if (fly) {
              effects.flyToGems(game.textures.gemFilled, col, row);
            }
          } else {
            boolean fly = game.localPlayer.jewelThiefVictim(game.mpLink.remotePlayer);
            if (fly) {
              effects.flyToGems(game.textures.mpGemFilled, col, row);
            }
          }
        }
        break;

      // Only in multiplayer. A bought pass (clearTile false) empties the row and reports the turn
      // passed; a covered tile reports that the same player goes again; either way the swap runs
      // next frame through POST_PLAYER_SWAP.
      case ';':
        if (game.mpLink != null) {
          // Swap the players on the next frame rather than immediately.
          Gdx.app.postRunnable(POST_PLAYER_SWAP);
          if (!clearTile) {
            clearTouchStack();
            tray.resetLetterTiles();
            BoardRow curRow = board.getRow(activeSoln);
            curRow.setWord("");
            effects.floatText("Turn passed");
          } else {
            if (isLocalPlayersTurn()) {
              effects.floatText("Go again");
            } else {
              effects.floatText("Opponent goes again");
            }
          }
          // The pass sound pans left on the local turn and right on the remote one.
          float f = isLocalPlayersTurn() ? -0.5f : 0.5f;
          game.sounds.passBonus.play(1, 1, f);
          effects.bounceAndSpin(game.textures.boardPassBonus);
        }
        break;

      // Nothing happens beyond the tile being cleared below.
      case '#':
        break;

      // Demolition hits up to three rows below row, capped at the level's row count; effectRow and
      // limit are effectively final so the anonymous Effect can read them.
      case '/':
        int effectRow = row + 1;
        final int limit = Math.min(effectRow + 3, level.getRowCount());

        effects.flyOffBoard(game.textures.boardDemolitionBonus, col, row);
        if (clearTile && !isTreasure) {
          effects.starRingParticles(col, effectRow);
        }

        // knock the centre of up to three rows, narrowing with each row
        new Effect() {

          Action act;
          private Effect[] knockers = new Effect[3];

          @Override
          protected void createEffect() {
            act = wrapAction(delay(1.5f));
            board.addAction(act);

            float knockDelay = 0.1f;
            // Blast row k of 0 to 2 knocks columns 2 + k through 6 - k, that is 2–6, then 3–5,
            // then 4 alone, with knocks starting 0.1, 0.6 and 1.1 s in.
            for (int effIndex = 0, j0 = 2, jMax = 6, i = effectRow; i < limit; ++i, ++effIndex, ++j0, --jMax) {
              knockers[effIndex] = effects.createRowKnock(i, knockDelay, j0, jMax - j0 + 1);
              knockers[effIndex].start();
              knockDelay += 0.5f;
            }
          }

          @Override
          protected void onEffectFinished() {
            board.removeAction(act);
            for (int i = 0; i < knockers.length; ++i) {
              if (knockers[i] != null && knockers[i].isRunning()) {
                knockers[i].cancel();
              }
              knockers[i] = null;
            }
            clearRows();
          }

          private void clearRows() {
            int numWalls = 0;
            // Uses the same column ranges as the knock loop: '#' walls are counted for the
            // achievement, a '_' also clears every '_' to its right in the row, '-' tiles survive,
            // and any rock in a knocked cell splits.
            for (int i = effectRow, j0 = 2, jMax = 6, r, j, k; i < limit; ++i, ++j0, --jMax) {
              BoardRow demoRow = board.getRow(i);

              // clear the knocked columns of this row
              for (j = j0; j <= jMax; ++j) {
                char oldBonus = demoRow.getBonus(j);
                if (oldBonus == '#') {
                  ++numWalls;
                } else if (oldBonus == '_') {
                  for (k = j + 1; k < 9; ++k) {
                    if (demoRow.getBonus(k) == '_') {
                      demoRow.setBonus(k, ' ');
                    }
                  }
                }

                if (oldBonus != '-') {
                  demoRow.setBonus(j, ' ');
                }
                if (board.getRockList().size > 0) {
                  Array<Rock> rocks = board.getRockList();
                  for (r = rocks.size - 1; r >= 0; --r) {
                    if (rocks.get(r).isAt(i, j)) {
                      rocks.get(r).split();
                    }
                  }
                }
              }
            }
            game.cloud.incrementAchievement(CloudServices.ACH_HOME_RENOVATION, numWalls);

          }
        }.start();
        // The sound and smoke start at once, while the board changes wait for the effect to
        // finish.
        game.sounds.demolitionBonus.play();
        effects.smokeParticles(col, effectRow);
        break;

      // The saboteur hits the current player unless the 'Fiend is typing, in which case the tile
      // is only cleared.
      case '8':
        if (fiendPlayingFlag) {
          clearTile = true;
          break;
        }
        game.player.saboteurVictim();
        effects.treasureParticles(col, row);
        effects.flyToGems(game.textures.boardSaboteurBonus, col, row);
        break;

      // The digit's value is the multiplier: '5' - '0' = 5.
      case '2': // 2X
      case '3': // 3X
      case '5': // 5X
        effects.starRingParticles(col, row);
        scoreMultiplier = bonusCode - '0';
        break;

      // If covering the cart changes the trophy goal the new goal is announced; otherwise the
      // player gets a 10-point "Ore cart" bonus.
      case '=':
        SoundEffectKit.variablePlayback(game.sounds.oreSound);
        int oldGoal = level.getTrophyPointGoal();
        game.player.coverOreCart();
        effects.starRingParticles(col, row);
        effects.flyToTrophy(game.textures.boardOreBonus, col, row);
        int newGoal = level.getTrophyPointGoal();
        if (oldGoal != newGoal) {
          effects.floatText("New goal: " + newGoal + " points");
        } else {
          game.player.scoreWordBonus("Ore cart", 10);
        }
        break;

      // The 'Fiend solves the next row at full quality and types it through robotypeSolution; if
      // it finds nothing, the tile stays and the level counts its trophy as covered.
      case '^':
        RowSolver.ROBOT_SOLVER.setSolutionQuality(1f);
        RowSolver.ROBOT_SOLVER.setPrioritizeBonuses(false);
        String autoSolve = RowSolver.ROBOT_SOLVER.solveRow(game, level, row + 1, null, prevWord, null);
        if (autoSolve != null) {
          fiendWillBePlayingFlag = true;
          board.getRow(row+1).setWordColor(BoardRow.COLOR_OPPONENT_WORD);
        
          autoSolve = RowSolver.ROBOT_SOLVER.mapStickySolutionToPuzzleWord(autoSolve);
          robotypeSolution(autoSolve);
          
          game.sounds.thiefBonus.play(1.f, 1.2f, 0);
          // row is -1 when the bonus is bought on row 0, so the particle row is clamped to 0.
          effects.starRingParticles(col, Math.max(0, row));
        } else {
          effects.floatText("The \u2019Fiend couldn\u2019t think of anything!");
          clearTile = false;
          level.onTrophyCovered();
        }
        break;
        
        
      // Reached from the '$' case through a direct call; the diamond tile is never cleared.
      case '?':
        game.effects.flyToGems(game.textures.byName("diamond"), col, row);
        game.sounds.diamond.play();
        clearTile = false;
        break;

      // A treasure chest is counted and opened: a random boon is applied at the same cell, then
      // the chest tile is cleared.
      case 'A':
      case 'B':
      case 'C':
      case 'D':
      case 'E':
      case 'F':
      case 'G':
      case 'H':
      case 'I':
      case 'J':
      case 'K':
      case 'L':
      case 'M':
      case 'N':
      case 'O':
      case 'P':
      case 'Q':
      case 'R':
      case 'S':
      case 'T':
      case 'U':
      case 'V':
      case 'W':
      case 'X':
      case 'Y':
      case 'Z':
        game.player.stats.openedTreasure++;
        game.effects.treasureParticles(col, row);
        applyRandomTreasureBoon(row, col);
        clearTile = true;
        break;

      // Substitution tiles stay on the board and award a 5-point "Sticky wicket" bonus each time
      // they are covered.
      case 'a':
      case 'b':
      case 'c':
      case 'd':
      case 'e':
      case 'f':
      case 'g':
      case 'h':
      case 'i':
      case 'j':
      case 'k':
      case 'l':
      case 'm':
      case 'n':
      case 'o':
      case 'p':
      case 'q':
      case 'r':
      case 's':
      case 't':
      case 'u':
      case 'v':
      case 'w':
      case 'x':
      case 'y':
      case 'z':
        clearTile = false;
        game.effects.treasureParticles(col, row);
        game.player.scoreWordBonus("Sticky wicket", 5);
        break;

      // Covering the trophy tells the level and leaves the tile, unless the 'Fiend is typing, in
      // which case the tile is only cleared.
      case '!':
        if (fiendPlayingFlag) {
          clearTile = true;
          break;
        }
        
        clearTile = false;
        effects.floatText("Level Trophy!");
        level.onTrophyCovered();
        break;

      // At the gem cap in an arcade session a diamond award takes the gem's place: the '?' bonus
      // is applied directly and the method returns at once with multiplier 1.
      case '$':
        if (fiendPlayingFlag) {
          clearTile = true;
          break;
        }
        
        if (game.player.getGemCount() == PlayerState.MAX_GEMS
            && game.session instanceof ArcadeSession) {
          if (game.diamonds.award(1)) {
            game.effects.floatText("You unearthed a diamond!");
            game.gameScreen.applyBonus(-1, -1, '?', null);
            return scoreMultiplier;
          }
        }

        game.player.scoreGemBonus();
        effects.flyToGems(game.textures.gemFilled, col, row);
        if (clearTile && !isTreasure) {
          effects.starRingParticles(col, row);
        }

        game.sounds.gemBonus.play();
        break;

      // Drains the battery. Without DEBUGGER the charge falls to 0; with it the charge falls to a
      // floor by band, so 80% goes to 50% and 30% to 15%, and at or below 5% it is unchanged.
      case '[':
        if (fiendPlayingFlag) {
          clearTile = true;
          break;
        }
        
        float curCharge = game.player.getRobotBatteryLevel();
        float targetCharge = 0f;
        if (game.diamonds.isUsable(Upgrade.DEBUGGER)) {
          if (curCharge >= .9f) {
            targetCharge = 0.65f;
          } else if (curCharge >= 0.75f) {
            targetCharge = 0.50f;
          } else if (curCharge >= 0.25f) {
            targetCharge = 0.15f;
          } else if (curCharge > 0.05f) {
            targetCharge = 0.05f;
          } else {
            targetCharge = curCharge;
          }
          game.sounds.surgeProtector.play();
        }
        game.player.chargeBattery(-(curCharge - targetCharge), true);
        game.sounds.infiniteLoop.play();
        effects.flyToGems(game.textures.boardInfLoopBonus, col, row);
        break;

      // The overcharge message shows only when the battery is already full, a later row exists and
      // the level's minimum word length is below 3; otherwise the charge sound plays, and the
      // battery is charged either way.
      case ']':
        if (fiendPlayingFlag) {
          clearTile = true;
          break;
        }
        
        if (row < level.getRowCount() - 1
            && game.player.getRobotBatteryLevel() >= 1f
            && game.session.getCurrentLevel().getMinimumWordLength() < 3) {
          game.effects.floatText("Overcharged battery!");
          game.effects.powerSurgeParticles(col, row + 1);
        } else {
          game.sounds.batteryCharge.play();
        }
        game.player.chargeBattery(
            game.session.getBatteryChargeAmount(), true);
        if (game.player.getRobotBatteryLevel() >= 1f) {
          game.cloud.awardAchievement(CloudServices.ACH_CHARGE);
        }
        effects.flyToGems(game.textures.boardBatteryBonus, col, row);

        break;

      // The spy takes 3 hint words, or 2 with ROTORS; they burn at x 6, 3 and 9 in that order, and
      // nothing shows if no hints are available.
      case '0':
        int numberToSteal = 3;
        if (game.diamonds.isUsable(Upgrade.ROTORS)) {
          stage.addAction(Upgrade.ROTORS.getPurchaseSound(game));
          numberToSteal = 2;
        }
        String[] stolen = game.player.selectHints(numberToSteal);
        if (stolen.length > 0) {
          SoundEffectKit.variablePlayback(game.sounds.thiefBonus);
          SoundEffectKit.variablePlayback(game.sounds.spyBonus);

          effects.burnText(stolen[0], 6, 0);
          if (stolen.length > 1) {
            effects.burnText(stolen[1], 3, 0.3f);
            if (stolen.length > 2) {
              effects.burnText(stolen[2], 9, 0.3f);
            }
          }
          for (String h : stolen) {
            game.player.isWordUsed(h);
          }
          game.effects.floatText("The spy steals " + stolen.length + " words!");

          effects.treasureParticles(col, row);
          effects.flyToGems(game.textures.boardSpyBonus, col, row);
        }
        break;

      // Each hint drops at an x drawn from a normal curve around 5.5 with spread 3, clamped to
      // 2–9, 0.35 to 0.6 s after the one before, with an extra 2 s pause after the third; hints
      // after the third get the last flag set.
      case '{':
        Random rng = RandomUtils.getRandom();
        float delay = 0f;
        int nHints = game.session.getDecryptHintCount();
        String[] hints = game.player.selectHints(nHints);
        if ((nHints = hints.length) > 0) {
          for (int h = 0; h < nHints; ++h) {
            float x = 5.5f + (float) rng.nextGaussian() * 3;
            x = MathUtils.clamp(x, 2, 9);
            effects.dropDecryptText(hints[h], x, delay, h > 2);
            delay += (0.35f + rng.nextFloat() * 0.25f);
            if (h == 2) {
              delay += 2.0f;
            }
          }
          if (clearTile && !isTreasure) {
            effects.treasureParticles(col, row);
          }

          if (game.mpLink != null) {
            game.mpLink.onHintsRevealed(hints);
          }

          // to determine the trinity bonus, we have to
          // notify the bonus once the hints are known
          AbstractWordBonus[] bonuses = game.session.getWordBonuses();
          // A trinity bonus needs at least three hints, so it gets prevWord and the first three.
          if (bonuses != null && nHints >= 3) {
            for (int i = 0; i < bonuses.length; ++i) {
              if (bonuses[i] instanceof AbstractWordBonus.TrinityBonus) {
                ((AbstractWordBonus.TrinityBonus) bonuses[i]).setHints(
                    prevWord, hints[0], hints[1], hints[2]);
              }
            }
          }
        }
        break;

      // Unknown codes are logged with both the character and its numeric value and leave the tile
      // in place unless clearTile is still set.
      default:
        Gdx.app.log("applyBonus", "bad bonus: " + bonusCode + " ("
            + (bonusCode + 0) + ")");
    }

    // Direct bonuses set clearTile false at the start, so only a case that sets it back to true
    // blanks a tile for them.
    if (clearTile) {
      board.getRow(row).setBonus(col, ' ');
    }

    return scoreMultiplier;
  }

  private void applyRandomTreasureBoon(int row, int col) {
    // TreasureFactory picks a bonus for this cell; ' ' means none fits, and a random boon is
    // scored instead. A picked bonus runs through applyBonus at the same cell, and the chest
    // sounds play in both cases.
    char bonusToApply = TreasureFactory.pickTreasure(game, board.getRow(row), row, col);

    if (bonusToApply != ' ') {
      // apply the treasure's bonus in its place
      applyBonus(row, col, bonusToApply, previousSolution);
    } else {
      // consolation prize when no useful magic can be found
      game.player.scoreRandomBoon();
    }
    game.sounds.magicWordBonus.play(0.8f);
    SoundEffectKit.variablePlayback(game.sounds.treasureChestBonus);
  }
  /**
   * Callback for swapping players. Should not be called directly; use
   * Gdx.app.postRunnable() and pass this in.
   */
  private final Runnable POST_PLAYER_SWAP = new Runnable() {
    // Resets the clock to 30 s and flips the turn; setLocalPlayersTurn then sets 30 s again along
    // with the timer mode for the new side.
    @Override
    public void run() {
      timer.setTime(30);
      setLocalPlayersTurn(!isLocalPlayersTurn());
    }
  };

  /**
   * Empties the stack without touching tile used-flags or the row; callers reset the tray or row
   * themselves.
   */
  private void clearTouchStack() {
    for (int i = 0; i < 9; ++i) {
      touchStack[i] = null;
    }
    touchStackIndex = 0;
  }

  /**
   * Called when a round has been completed, failed, or skipped, and should
   * fade the player out of the scene.
   */
  public void finishRound() {
    // Ends play for the current progress state and sets the wind-down timings render uses: SUCCESS
    // 8000/7000 ms, FAILURE 6000/1000, SKIPPED 2000/1000 and FINISHED_ROUND 4000/3000.
    isRoundStarted = false;
    showHint(null);

    // The score is recorded before endRound below runs.
    game.player.stats.pointsBeforeLevelEnd =
        game.player.getScoreThisRound();

    switch (level.getProgress()) {
      case SUCCESS:
        vignette.setColor(Color.CLEAR);
        stage.addActor(vignette);

        vignette.addAction(fadeIn(0.3f));
        vignette.setBounds(0, 0, stage.getWidth(), stage.getHeight());
        timer.actor.toFront();

        effects.starBurstParticles(stage.getRoot(), 5.5f, stage.getHeight() / 2f + 0.5f);

        winTrophy.setVisible(true);
        winTrophy.toFront();
        winTrophy.setColor(1, 1, 1, 0f);
        // The trophy starts squeezed to 1/172 of its width and fades to 0.9 while growing back
        // over 0.33 s, then pulses between 0.95 and 1 until prepareForNewRoundImpl clears its
        // actions.
        winTrophy.setScaleX(1 / 172f);
        winTrophy.addAction(sequence(
            parallel(
            alpha(0.9f, 6 / 30f),
            scaleTo(1f, 1f, 0.33f, Interpolation.pow2Out)),
            forever(sequence(
            scaleTo(0.95f, 0.95f, 12 / 30f, Interpolation.pow2In),
            scaleTo(1f, 1f, 12 / 30f, Interpolation.pow2Out)))));

        game.sounds.trophySound.play();
        game.music.play(Music.SUCCESS, 1f, 1f, -0.5f, 1f, OnTrackResume.RESUME);
        // End-of-level bonuses are numbered in order among those whose test passes, so skipped
        // ones leave no gap.
        int bonusIndex = 0;
        for (AbstractEndOfLevelBonus b : game.session.getEndOfLevelBonuses()) {
          if (b.test()) {
            b.apply(bonusIndex++);
          }
        }

        effects.fadeStage(stage, 1f, 0f, 6.5f, 0.5f);

        effectWindDownTime = 8000L;
        effectWaitTime = 7000L;
        break;

      // Failure and skip both count an attempt and cancel effects at once; they differ only in how
      // long leftover effects may run.
      case FAILURE:
        ++game.player.stats.levelAttempts;
        EffectManager.shared.cancelAll();
        game.sounds.clockFinalTick.play();
        effects.fadeStage(stage, 1f, 0f, 0f, 1f);
        effectWindDownTime = 6000L;
        effectWaitTime = 1000L;
        break;

      case SKIPPED:
        ++game.player.stats.levelAttempts;
        EffectManager.shared.cancelAll();
        game.sounds.clockFinalTick.play();
        effects.fadeStage(stage, 1f, 0f, 0f, 1f);
        effectWindDownTime = 2000L;
        effectWaitTime = 1000L;
        break;

      case FINISHED_ROUND:
        vignette.setColor(Color.CLEAR);
        stage.addActor(vignette);

        vignette.addAction(fadeIn(1f));
        vignette.setBounds(0, 0, stage.getWidth(), stage.getHeight());
        timer.actor.toFront();

        game.effects.createFloatText("Round complete", 0.75f,
            null, 0, UIScreenBase.HEAD_COLOR).start();
        effects.fadeStage(stage, 1f, 0f, 3.5f, 0.5f);
        effectWindDownTime = 4000L;
        effectWaitTime = 3000L;
        game.sounds.mpEndOfRound.play();
        game.music.play(-1, 0.5f);
        break;

      // Any other progress value, including PLAYING, breaks the caller's contract and throws.
      default:
        throw new AssertionError(level.getProgress().toString());
    }
    effects.slideLetterTray(false, 0.25f);
    effects.moveFloatingTextToFront();

    // This disable is undone only when prepareForNewRoundImpl zeroes the counter for the next
    // round.
    waitingForEffectsToWindDown = true;
    setPlayerInputEnabled(false);
    timer.setPaused(true);

    // The player's round is closed before the level is told the round is ending.
    game.player.endRound();
    level.onRoundEnding();
  }

  /**
   * Return the x-coordinate of the specified column.
   *
   * @return x-coordinate of the column
   */
  public final float columnToX(int col) {
    // Column c sits at x = 1 + c in tile units, so column 4 is at x 5.
    return 1 + col;
  }

  /**
   * Return the stage y-coordinate of the specified board row.
   *
   * @return y-coordinate of the row
   */
  public final float boardRowToY(int row) {
    // Sums getY up the parent chain to turn the row's local position into stage coordinates; only
    // translation is added, not parent scale or rotation.
    float y = 0;
    Actor actor = board.getRow(row);
    while (actor != null) {
      y += actor.getY();
      actor = actor.getParent();
    }
    return y;
  }

  /**
   * Enable (<code>true</code>) or disable (<code>false</code>) player input.
   * Player input should be enabled when the round begins and disabled whenever
   * any sequence of effects or animations move parts of the GUI that should not
   * be interactive.
   */
  public final void setPlayerInputEnabled(boolean enable) {
    // Input is only enabled once every disable has been matched by an enable.
    if (enable) {
      // Extra enables stop at zero, so an unmatched enable cannot pre-approve a later disable:
      // disable, disable, enable leaves 1 and input still blocked.
      --playerInputDisables;
      if (playerInputDisables < 0) {
        playerInputDisables = 0;
      }
    } else {
      ++playerInputDisables;
    }
  }

  /**
   * Return <code>true</code> if the player should be allowed to interact with
   * the game.
   *
   * @return <code>true</code> if player input is enabled
   */
  public boolean isPlayerInputEnabled() {
    return playerInputDisables == 0;
  }

  /**
   * Does nothing when the turn does not change. Each switch syncs the remote player, points
   * game.player at whoever acts, and sets the clock to 30 s, counting down for the local side and
   * stopped for the remote side.
   */
  public synchronized void setLocalPlayersTurn(boolean b) {
    if (b != isLocalPlayersTurn) {
      // Only multiplayer has a remote side, so handing the turn away in single player throws.
      if (b == false && !game.isMultiplayer()) {
        throw new IllegalStateException();
      }
      if (game.mpLink != null) {
        game.mpLink.remotePlayer.synchWithLocalPlayer();
      }
      isLocalPlayersTurn = b;
      timer.actor.setActivePlayerIsLocal(b);
      if (b) {
        game.player = game.localPlayer;
        timer.setTime(30);
        timer.setTimerMode(TimerMode.COUNTDOWN);
      } else {
        game.player = game.mpLink.remotePlayer;
        timer.setTime(30);
        timer.setTimerMode(TimerMode.STOPPED);
      }
    }
  }

  public synchronized boolean isLocalPlayersTurn() {
    return isLocalPlayersTurn;
  }

  /**
   * Returns <code>true</code> if the main gameplay is running. (Not the case
   * before the round starts or after the round ends. If a dialog window is
   * shown on top of the gameplay, the gameplay is still considered active.)
   *
   * @return <code>true</code> if gameplay is in progress
   */
  public boolean isRoundStarted() {
    return isRoundStarted;
  }

  /**
   * Start a store purchase.
   */
  public void startBonusPurchase() {
    // A level with no store prices has no store; the gem tap then only plays the error sound and a
    // message.
    StorePrices prices = level.getStorePrices();

    if (prices == null) {
      game.sounds.badInput.play();
      game.effects.floatText("Store not available");
      return;
    }

    // Input is held and a countdown paused until endBonusPurchase makes the matching calls.
    setPlayerInputEnabled(false);
    if (timer.getTimerMode() == TimerMode.COUNTDOWN) {
      timer.setPaused(true);
    }

    shop.updateInventory(prices);
    effects.slideLetterTray(false, 0.25f);

    stage.addActor(shop);
    shop.getColor().a = 0f;
    shop.addAction(sequence(alpha(0f), fadeIn(0.3f)));
    
    // The current shader is remembered so endBonusPurchase can restore it after greyscale.
    oldShader = shader;
    setShader(game.shaders.greyscale());
  }

  /**
   * Complete a store purchase
   */
  public void endBonusPurchase(char bonus, int cost) {
    // Undoes startBonusPurchase: the shop fades out and is removed, the tray returns, and input
    // and a countdown resume.
    shop.addAction(sequence(fadeOut(0.3f), removeActor()));
    effects.slideLetterTray(true, 0.25f);
    setPlayerInputEnabled(true);
    if (timer.getTimerMode() == TimerMode.COUNTDOWN) {
      timer.setPaused(false);
    }

    // cost is spent even when bonus is ' '; any other bonus is applied directly with row -1.
    game.player.spendGems(cost);
    if (bonus != ' ') {
      if (bonus == '%') {
        clearCurrentWord();
      }
      // In multiplayer the purchase and the active row are sent so the remote applies the same
      // bonus through onRemoteBonusPurchase.
      applyBonus(-1, -1, bonus, previousSolution);
      if (game.mpLink != null) {
        game.mpLink.sendMessage(MessageFactory.getPurchaseMessage(bonus, activeSoln));
      }
    }
    setShader(oldShader);
  }

  /**
   * Only five codes can be bought remotely; the price comes from this level's store prices, and
   * the bonus applies only if the remote player holds enough gems.
   */
  public void onRemoteBonusPurchase(char bonus) {
    if (game.mpLink != null) {
      StorePrices prices = level.getStorePrices();
      int cost;
      switch (bonus) {
        case '@':
          cost = prices.robot;
          break;
        case '<':
          cost = prices.movingWalls;
          break;
        case ';':
          cost = prices.swapPlayers;
          break;
        case '/':
          cost = prices.demolish;
          break;
        case '{':
          cost = prices.dictionary;
          break;
        default:
          Gdx.app.log("GameScreen", "invalid remote purchase " + bonus);
          return;
      }
      // A remote player short of gems gets no bonus and the attempt is only logged.
      if (game.mpLink.remotePlayer.getGemCount() >= cost) {
        game.effects.floatText("Bonus purchased");
        game.mpLink.remotePlayer.spendGems(cost);
        applyBonus(-1, -1, bonus, previousSolution);
      } else {
        Gdx.app.log("GameScreen", "remote didn't have enough gems for " + bonus);
      }
    }
  }
  private TutorialBox tbox;

  /**
   * Created on first use and disposed in prepareForNewRound, so each round gets a fresh box.
   */
  public TutorialBox getTutorialBox() {
    if (tbox == null) {
      tbox = new TutorialBox(game);
    }
    return tbox;
  }

  /**
   * A null hint hides the label: with no label nothing happens, on row 0 it is hidden at once,
   * otherwise it fades out and is removed. A text hint is swapped in after any fade-out of the old
   * one, then faded to 0.9 alpha and flashed through four colours while a sparkle crosses the top.
   */
  public void showHint(final String hintText) {
    if (hintText == null) {
      if (hintLabel == null) {
        return;
      }
      hintLabel.clearActions();
      if (activeSoln == 0) {
        hintLabel.setVisible(false);
        return;
      }
    }

    // The width is read once, so the centring inside the deferred action uses the stage width from
    // when the hint was asked for.
    final float stageWidth = stage.getWidth();
    SequenceAction sequence = new SequenceAction();
    if (hintLabel != null) {
      hintLabel.clearActions();
      if (!hintLabel.isVisible()) {
        hintLabel.setVisible(true);
      } else {
        // The old text fades out only if it is showing; an invisible label is just made visible.
        if (hintLabel.getColor().a != 0f) {
          sequence.addAction(fadeOut(0.5f));
          if (hintText == null) {
            sequence.addAction(removeActor());
          }
        }
      }
    } else {
      // The first call builds the label with its style and color and starts it at alpha 0, so it
      // fades in like later hints.
      hintLabel = new Label(hintText, game.headLabelStyle);
      hintLabel.setTouchable(Touchable.disabled);
      hintLabel.setAlignment(Align.center);
      hintLabel.setFontScale(game.headFont.computeLogicalSize(stageWidth, 22));
      hintLabel.setColor(Effects.DROP_TEXT_COLOR);
      hintSparkle = new SizedImage(game.textures.byName("highlight"));
      stage.addActor(hintLabel);
      sequence.addAction(Actions.alpha(0f));
    }

    // The label is added again because a previous null hint may have removed it from the stage.
    if (hintText != null) {
      stage.addActor(hintLabel);
      sequence.addAction(new Action() {

        @Override
        public boolean act(float delta) {
          // The text and width are set inside the action, so the old text finishes fading before
          // the label changes and is centred for the new width.
          hintLabel.setText(hintText);
          final float prefWidth = hintLabel.getPrefWidth();
          hintLabel.setBounds((stageWidth - prefWidth) / 2f, stage.getHeight() - timer.actor.getHeight() - 0.66f, prefWidth, 1);
          return true;
        }
      });

      // fade the label into existence
      sequence.addAction(Actions.alpha(0.9f, 0.5f));
      // After reaching 0.9 alpha the label flashes through title, drop, white and back to drop
      // colour over 0.8 s.
      sequence.addAction(color(UIScreenBase.TITLE_COLOR, 0.25f, Interpolation.pow2));
      sequence.addAction(color(Effects.DROP_TEXT_COLOR, 0.25f, Interpolation.pow2));
      sequence.addAction(color(Color.WHITE, 0.15f, Interpolation.pow2));
      sequence.addAction(color(Effects.DROP_TEXT_COLOR, 0.15f, Interpolation.pow2));
      SoundEffectKit.variablePlayback(game.sounds.hint);

      // The sparkle crosses one stage width in 0.5 s while spinning 11 turns over 0.75 s, and
      // removes itself after its 0.5 s fade-in, hold and fade-out.
      stage.addActor(hintSparkle);
      hintSparkle.setColor(1f, 1f, 1f, 0f);
      hintSparkle.setBounds(0f, stage.getHeight() - 0.9f, 0.15f, 0.3f);
      hintSparkle.setOrigin(0.075f, 0.15f);
      hintSparkle.addAction(moveBy(stage.getWidth(), 0f, 0.5f));
      hintSparkle.addAction(rotateBy(-360f * 11, 0.75f));
      hintSparkle.addAction(sequence(alpha(0.8f, 0.1f), delay(0.3f), fadeOut(0.1f), removeActor()));
      hintSparkle.toFront();
    }

    hintLabel.addAction(sequence);
    hintLabel.toFront();
  }
}
