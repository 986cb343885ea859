/*
 * Runs the timed bonus round, in which the player drags scrambled letter tiles along a row until
 * they spell a dictionary word. Touch events on the tiles move the dragged tile, re-sort the tile
 * array by x and slide the other tiles into their slots; on release the row is checked against the
 * dictionary and, on a match, points, battery charge and a harder next word follow. New scrambles
 * come from a background daemon thread fed through a blocking queue, and each result is posted
 * back to the render thread. The `alreadyPicking`, `dragLetter` and `winddown` fields gate input
 * and the skip button, and `render` drives the timer, the idle blink, the two-second wind-down and
 * the screen change at the end.
 */
package ca.lanlano.ortho;

import ca.lanlano.gdx.FPS;
import ca.lanlano.gdx.stage2d.ParticleEffectActor;
import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.actions.EffectManager;
import ca.lanlano.gdx.stage2d.actions.ScaleTextToAction;
import ca.lanlano.ortho.gameplay.BonusWordProducer;
import ca.lanlano.ortho.gameplay.TimerMode;
import ca.lanlano.ortho.gameplay.arcade.GameOver;
import ca.lanlano.ortho.gameplay.words.Words;
import ca.lanlano.ortho.ui.ContentProvider;
import ca.lanlano.ortho.ui.PushButton;
import ca.lanlano.ortho.ui.UIScreenBase;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Background and activity for the bonus anagram round.
 */
@SuppressWarnings("PackageVisibleField")
public class BonusRoundScreen extends ScreenAdapter {

    /**
     * Minimum word length.
     */
    public static final int MIN_WORD_LEN = 3;
    /**
     * Maximum word length.
     */
    public static final int MAX_WORD_LEN = 8;

    /**
     * Points for the first word of a round; each solved word adds 4 up to the maximum, and a skip
     * halves the value down to the minimum.
     */
    private static final int STARTING_WORD_VALUE = 10;
    private static final int MIN_WORD_VALUE = 2;
    private static final int MAX_WORD_VALUE = 30;
    /**
     * Seconds without a touch, while a word is in play, before the skip button blinks once.
     */
    private static final float SWAP_HIGHLIGHT_TIME = 5f;
    /**
     * Seconds taken off the clock per skip; skipping is turned off below the minimum time left, so
     * the penalty cannot run past zero.
     */
    private static final int SKIP_WORD_PENALTY_SECONDS = 4;
    private static final float SKIP_WORD_MIN_TIME_LEFT = 8;
    /**
     * The margin by which the drop shadow exceeds the size of a tile.
     */
    private static final float SHADOW_MARGIN = 0.30f;
    // reused buffer for checking the arranged letters against the dictionary
    private StringBuilder wordBuffer = new StringBuilder(MAX_WORD_LEN+1);

    // Time since the last touch; used to blink the skip word button if the
    // player is idle for a while.
    private float timeSinceLastTouch;

    private ContentProvider cp;

    /**
     * The current set of letter tiles.
     */
    private LetterTile[] letters;

    private Orthografiend game;
    private int pointsEarned;
    private int nextPointValue;
    private BonusWordProducer wordProducer;
    /**
     * The core stage actors are placed into.
     */
    public Stage stage;
    private Image shadow;
    /**
     * Shared by every letter tile; touchDown starts a drag, touchDragged moves the tile and
     * reflows the others, and touchUp settles the row and checks it as a word.
     */
    private InputListener listener = new InputListener() {
        private float minY;
        private float maxY;
        private Vector2 v2 = new Vector2();

        // Only the first pointer and primary button start a drag, and only while no drag is in
        // progress, the timer runs and the round is not winding down.
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Returning false leaves the event unhandled during the wind-down or for extra fingers
            // and buttons.
            if (pointer > 0 || button != 0 || winddown > 0) {
                return false;
            }
            // The event is taken but no new drag starts, so a second tile can't be grabbed while
            // one is still held or settling.
            if (dragLetter != null || timer.isPaused()) {
                return true;
            }

            // hide the info label
            if (infoLabel.getColor().a == 1) {
                infoLabel.addAction(Actions.fadeOut(0.5f));
            }

            // Resets the idle count that drives the skip button blink in render.
            timeSinceLastTouch = 0;

            // The touch point is in tile-local coordinates; converting it to the parent (stage)
            // space gives a point comparable with tile positions.
            dragLetter = (LetterTile) event.getListenerActor();
            v2.set(x, y);
            dragLetter.localToParentCoordinates(v2);
            // set difference between actor (x,y) which is based on the bottom-left corner and the click
            dx = dragLetter.getX() - v2.x;
            // With dx and dy held, the tile keeps the same grab point under the finger during the
            // drag instead of jumping its corner to the touch.
            dy = dragLetter.getY() - v2.y;
            // the tile is constrained to stay within 1.5 units above or below the starting y
            minY = v2.y - 1.5f;
            maxY = v2.y + 1.5f;

            // lastX gives the drag direction, which xSorter uses to bias the held tile's position.
            lastX = v2.x;
            horizontalDirection = 0;

            // The shadow fades in from zero each time, even if a fade-out from the last drag was
            // still running.
            shadow.getColor().a = 0;
            shadow.clearActions();
            shadow.setVisible(true);
            shadow.addAction(Actions.alpha(0.8f, 0.2f));

            // The shadow is raised first and the tile after it, so the tile draws above its shadow
            // and both draw above the other tiles.
            shadow.toFront();
            dragLetter.toFront();

            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            // Final sort and snap: the held tile also moves into its slot here, since no tile is
            // passed to be ignored.
            if (dragLetter != null && pointer <= 0 && button == 0) {
                Arrays.sort(letters, xSorter);
                moveToStandardPosition(0.2f, null);

                // The tiles are already sorted by x, so reading them in array order gives the word
                // as shown on screen.
                wordBuffer.setLength(0);
                for (int i = 0; i < letters.length; ++i) {
                    wordBuffer.append(letters[i].getLetter());
                }
                // A match makes later words harder before the next pick, so the queued request
                // carries the new length and count.
                if (Words.dict.contains(wordBuffer)) {
                    makeWordsHarder();

                    pickNewWord();

                    stage.addActor(bonusParticles);
                    bonusParticles.setPosition(stage.getWidth() / 2, stage.getHeight() / 2, Align.center);
                    game.sounds.menuSwitch.play(0.8f, 0.5f, 0);
                    game.sounds.substituteBonus.play(1, 1.5f, 0);
                    // Scores the current value; nextPointValue is raised only after the points
                    // label is updated below.
                    game.player.scorePoints(nextPointValue);

                    // if crossing 100 point barrier, charge the battery
                    final int GRANULARITY = 100;
                    // Battery charges whenever the running total crosses a multiple of 100; e.g.
                    // 90 earned plus a 14-point word gives 104, level 0 becomes 1, so the battery
                    // charges.
                    final int batteryBonusLevel = pointsEarned / GRANULARITY;
                    boolean firstBonusBatteryCharge = pointsEarned < 3 * GRANULARITY;
                    // The 300-point check keeps the state from before this word, so the
                    // achievement fires only on the word that first crosses 300.
                    pointsEarned += nextPointValue;
                    if (batteryBonusLevel != pointsEarned / GRANULARITY) {
                        float batteryChargeAmount = 0.2f;
                        // Without a session the charge is a fixed 0.2; with one it is half the
                        // session's usual charge amount.
                        if (game.session != null) {
                            batteryChargeAmount = game.session.getBatteryChargeAmount() * 0.5f;
                        }
                        game.player.chargeBattery(batteryChargeAmount, true);
                        game.sounds.batteryCharge.play();
                    }
                    if (firstBonusBatteryCharge && pointsEarned >= 3 * GRANULARITY) {
                        game.cloud.awardAchievement(CloudServices.ACH_KINEMATICIST);
                    }

                    pointsLabel.setText("+" + pointsEarned + " points");

                    // Values run 10, 14, 18, 22, 26, 30 and then stay at 30.
                    nextPointValue = Math.min(nextPointValue + 4, MAX_WORD_VALUE);
                    pointsLabel.addAction(Actions.sequence(Actions.color(UIScreenBase.EMPHASIS_COLOR, 0.1f), Actions.color(Color.WHITE, 0.1f)));
                    updatePointsLabelPosition();
                    float fs = pointsLabel.getFontScaleX();
                    // Pulses the label to 1.8 times its current font scale and back, 0.1 seconds
                    // each way.
                    pointsLabel.addAction(Actions.sequence(new ScaleTextToAction(fs, fs * 1.8f, 0.1f), new ScaleTextToAction(fs, fs, 0.1f)));
                }

                // dragLetter is cleared only after the shadow's fade, so new drags and skips stay
                // blocked for that 0.22 seconds while the tile slides home.
                shadow.addAction(Actions.sequence(Actions.fadeOut(0.22f), Actions.hide(), clearDragLetter));
            }
        }

        // Moves the held tile under the finger and reflows the other tiles around it as it crosses
        // them.
        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer) {
            if (dragLetter != null && !timer.isPaused() && pointer <= 0) {
                v2.set(x, y);
                dragLetter.localToParentCoordinates(v2);
                // X keeps the tile inside the 11-unit-wide stage; y is limited to 1.5 units either
                // side of where the touch began, shifted by the grab offset.
                float clampedX = MathUtils.clamp(v2.x + dx, 0.5f, 9.5f);
                float clampedY = MathUtils.clamp(v2.y + dy, minY + dy, maxY + dy);
                dragLetter.setPosition(clampedX, clampedY);

                // Any move that is not to the right, including none, counts as direction 0, which
                // xSorter treats as moving left.
                int direction = 0;
                if (v2.x > lastX) {
                    direction = 1;
                }

                lastX = v2.x;
                horizontalDirection = direction;

                // Re-sorting on each drag step lets the other tiles take the free slots at once;
                // the held tile is left where the finger put it.
                Arrays.sort(letters, xSorter);
                moveToStandardPosition(0.2f, dragLetter);
            }
        }
    };

    /**
     * Shared action that ends a drag; it is queued after the shadow fade both on release and when
     * time runs out.
     */
    private Action clearDragLetter = new Action() {
        @Override
        public boolean act(float delta) {
            dragLetter = null;
            return true;
        }
    };
    /**
     * 1 while the last drag step went right, 0 otherwise; read only by xSorter.
     */
    private int horizontalDirection;
    private float lastX;
    /**
     * Non-null from touchDown until clearDragLetter runs, and used as the lock that blocks new
     * drags, the skip button and the idle count.
     */
    private LetterTile dragLetter;
    /**
     * Offset from the touch point to the tile's bottom-left corner, set on touchDown.
     */
    private float dx;
    private float dy;
    public GameTimer timer;

    /**
     * Orders tiles by x so array order matches the on-screen order, biasing only the held tile.
     */
    private Comparator<LetterTile> xSorter = new Comparator<LetterTile>() {
        @Override
        public int compare(LetterTile a, LetterTile b) {
            // To permit snappy swaps, the position of the tile the user is
            // dragging is shifted by a fudge factor in the direction of
            // movement, so that an adjacent tile it moves over is sorted
            // to the other side of it and swaps under the moving tile.

            // The fudge factor of 0.5 is also useful to give an intended
            // position for the drag tile when over more than one tile.

            final float FUDGE = 0.5f;
            float ax = a.getX();
            float bx = b.getX();

            if (horizontalDirection == 1) {
                if (a == dragLetter) {
                    ax += FUDGE;
                } else if (b == dragLetter) {
                    bx += FUDGE;
                }
            } else if (horizontalDirection == 0) {
                if (a == dragLetter) {
                    ax -= FUDGE;
                } else if (b == dragLetter) {
                    bx -= FUDGE;
                }
            }
            // Example: moving right, the held tile at 3.6 and a neighbour at 4.0 compare as 4.1
            // against 4.0, so the neighbour sorts first and takes the held tile's slot.
            float d = ax - bx;
            return d < 0 ? -1 : (d > 0 ? 1 : 0);
        }
    };

    // The picker thread generates scrambled words off the rendering thread. The
    // main thread queues PickParams objects on the pickerQueue. When the picker
    // thread has a new scrambled word, it posts the result to the main thread
    // and waits again.
    private Thread pickerThread;

    /**
     * Snapshot of the word length and count for one pick, so the picker thread never reads the
     * screen's mutable fields.
     */
    private static class PickParams {

        int len;
        int lenAccum;

        public PickParams(int len, int lenAccum) {
            this.len = len;
            this.lenAccum = lenAccum;
        }
    }
    /**
     * Filled on the render thread by pickNewWord and drained by the picker thread; cleared at the
     * start of each round.
     */
    private BlockingQueue<PickParams> pickerQueue = new LinkedBlockingQueue<>();
    // the number of words picked since the word length was last increased,
    // and the word length to be picked next
    private int lenAccum;
    private int len;
    /**
     * True from a pick request until its word is flown in, and for the whole wind-down; blocks new
     * picks, skips and the idle blink.
     */
    private boolean alreadyPicking;
    /**
     * Zero during play; once time is up it holds the seconds spent winding down, starting from the
     * first frame's delta so it is positive at once.
     */
    private float winddown;
    private int background;
    private PushButton skipWordBtn;
    private Actor skipWordHighlight;
    /**
     * Set from outside to make the end of the round show the game-over content.
     */
    private boolean quitFlag;
    private Label bonusLabel;
    private Label infoLabel;
    private Label pointsLabel;
    private FPS fps;

    /**
     * The battery meter.
     */
    public final BatteryMeter batteryMeter;
    private ParticleEffectActor bonusParticles;

    /**
     * Creates a new bonus round screen.
     *
     * @param game the parent game object
     */
    public BonusRoundScreen(Orthografiend game) {
        // Builds the actors once; per-round state is set in startBonusRound and sizes in resize.
        this.game = game;

        wordProducer = new BonusWordProducer(game);

        // The 1x1 world size is replaced in resize by an 11-unit-wide world whose height follows
        // the window's aspect.
        stage = new Stage(new FitViewport(1, 1), game.batch);
        game.pauseScreen.attachListener(stage);

        shadow = new Image(game.textures.byName("tile-shadow"));
        // With a margin of 0.3 on each side, the shadow is 1.6 units square around a 1-unit tile.
        shadow.setSize(1 + SHADOW_MARGIN * 2, 1 + SHADOW_MARGIN * 2);
        shadow.setVisible(false);
        stage.addActor(shadow);

        timer = new GameTimer(game);
        stage.addActor(timer.actor);

        ParticleEffect eff = new ParticleEffect();
        eff.load(Gdx.files.internal("effects/bonus.particles"), game.textures.atlas);
        // After the effect finishes it takes itself off the stage and rewinds, so the same actor
        // can be added again for the next solved word.
        bonusParticles = new ParticleEffectActor(eff) {
            @Override
            protected void onParticleEffectCompleted() {
                remove();
                restart();
            }
        };

        // Two copies of one image, the second larger, rotated and at 60% alpha, spin together to
        // form the blinking ring behind the skip button.
        Group highlight = new Group();
        highlight.setSize(1.2f, 1.2f);

        Image h1 = new SizedImage(game.textures.byName("new-best"), 1.2f, 1.2f);
        h1.setOrigin(Align.center);
        Image h2 = new SizedImage((TextureRegionDrawable) h1.getDrawable(), 1.4f, 1.4f);
        h2.setPosition(-0.1f, -0.1f);

        h2.setOrigin(Align.center);
        h2.setRotation(157.5f);
        h2.getColor().a = 0.6f;
        highlight.addActor(h1);
        highlight.addActor(h2);
        skipWordHighlight = highlight;
        skipWordHighlight.setX(4.9f);
        skipWordHighlight.setOrigin(Align.center);
        stage.addActor(skipWordHighlight);
        // The skip button sits inside the ring: the ring spans 4.9 to 6.1 in x and the button 5.1
        // to 5.9.
        skipWordBtn = new PushButton(game, true, game.textures.byName("skip-word"), skipWordListener);
        skipWordBtn.setBounds(5.1f, 0.1f, 0.8f, 0.8f);
        stage.addActor(skipWordBtn);

        bonusLabel = new Label("BONUS", game.bodyLabelStyle);
        // Scales are computed for a width of MAX_WORD_LEN plus 3 characters.
        bonusLabel.setFontScale(game.bodyFont.computeLogicalSize(MAX_WORD_LEN + 3, 60));
        bonusLabel.setWrap(false);
        bonusLabel.setColor(UIScreenBase.HEAD_COLOR);
        bonusLabel.setAlignment(Align.bottom);
        stage.addActor(bonusLabel);

        infoLabel = new Label("Drag letters to unscramble words", game.bodyLabelStyle);
        infoLabel.setFontScale(game.bodyFont.computeLogicalSize(MAX_WORD_LEN + 3, 24));
        infoLabel.setWrap(false);
        stage.addActor(infoLabel);

        pointsLabel = new Label("+10 points", game.bodyLabelStyle);
        pointsLabel.setFontScale(game.bodyFont.computeLogicalSize(MAX_WORD_LEN + 3, 24));
        pointsLabel.setWrap(false);
        stage.addActor(pointsLabel);

        batteryMeter = new BatteryMeter(game);
        stage.addActor(batteryMeter);

        // Touching the gem on the timer plays the bad-input sound and does nothing else.
        timer.actor.addGemListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.sounds.badInput.play();
                return true;
            }
        });
    }

    /**
     * Start the bonus round at the given bonus level and set the
     * content provider to be used when it ends.
     *
     * @param afterRound the content to use when the round finishes
     */
    public void startBonusRound(int bonusLevel, ContentProvider afterRound) {
        // Sets up one round: resets the timer, labels, word length and queue state, shows the
        // screen, and requests the first word after the intro animation.
        this.cp = afterRound;
        this.quitFlag = false;

        // The picker thread is stopped at the end of each round and nulled, so a new one is
        // started here as needed.
        if (pickerThread == null) {
            startPickerThread();
        }

        // Clears the previous round's fade-out on the root before fading the whole stage back in.
        stage.getRoot().clearActions();
        stage.getRoot().getColor().a = 0;
        stage.getRoot().addAction(Actions.fadeIn(0.33f));

        batteryMeter.resetForRound(game);

        // Levels 0 to 7 map to backgrounds 13 to 20; any other level, negative ones included, uses
        // 21.
        switch (bonusLevel) {
            case 0:
                background = 13;
                break;
            case 1:
                background = 14;
                break;
            case 2:
                background = 15;
                break;
            case 3:
                background = 16;
                break;
            case 4:
                background = 17;
                break;
            case 5:
                background = 18;
                break;
            case 6:
                background = 19;
                break;
            case 7:
                background = 20;
                break;
            default:
                background = 21;
                break;
        }

        cleanUpTiles();

        timer.setTimerMode(TimerMode.COUNTDOWN);
        timer.actor.setClockTickSoundEnabled(true);
        timer.actor.clearActions();
        timer.actor.setLevelName("Bonus Round");
        timer.actor.setTrophyVisible(false);
        timer.actor.setMultiplayerBadges(null, null);
        // The timer stays paused with 50 seconds until the first tile of the first word flips face
        // up.
        timer.forceUnpaused();
        timer.setPaused(true);
        timer.setTime(50);
        timer.actor.setStoneOfLogiaVisible(game.player.isStoneOfLogiaAvailable());

        // Starting with a count of 2 means the first makeWordsHarder call moves to 4-letter words;
        // e.g. bonus level 2 starts at length 4 with a count of 1.
        len = MIN_WORD_LEN;
        lenAccum = 2;

        // higher bonus levels start with harder words
        for (int i = 0; i < bonusLevel; ++i) {
            makeWordsHarder();
        }

        // The ring spins for the whole round but is only shown during a blink.
        skipWordHighlight.clearActions();
        skipWordHighlight.addAction(Actions.forever(Actions.rotateBy(-360, 2, Interpolation.linear)));
        skipWordHighlight.setVisible(false);
        skipWordBtn.clearActions();
        skipWordBtn.setEnabled(true);
        skipWordBtn.getColor().a = 0;

        // setScreen triggers show, which sets the background and routes input to this stage.
        game.setScreen(this);

        // The title starts squashed flat and invisible, grows to full height and fades in, then
        // after 4 seconds fades out while drifting up.
        bonusLabel.setFontScaleY(0.01f);
        bonusLabel.getColor().a = 0;
        bonusLabel.clearActions();
        bonusLabel.addAction(new ScaleTextToAction(bonusLabel.getFontScaleX(),
                bonusLabel.getFontScaleX(), 0.15f));
        bonusLabel.addAction(Actions.fadeIn(0.1f));
        bonusLabel.addAction(Actions.delay(4,
                Actions.parallel(Actions.fadeOut(0.5f),
                        Actions.moveBy(0, 0.35f, 0.5f))));

        infoLabel.clearActions();
        infoLabel.getColor().a = 1;
        // After 4.5 seconds, as the intro text ends, the skip button appears, the first word is
        // requested and the puzzle music starts.
        infoLabel.addAction(Actions.delay(4.5f, new Action() {
            @Override
            public boolean act(float delta) {
                skipWordBtn.addAction(Actions.fadeIn(0.3f));
                pickNewWord();
                game.music.play(Music.PUZZLE_1);
                return true;
            }
        }));

        game.effects.threeTwoOneGo(stage, 1f);
        nextPointValue = STARTING_WORD_VALUE;
        pointsEarned = 0;
        pointsLabel.setText("");
        pointsLabel.clearActions();
        pointsLabel.setColor(Color.WHITE);
        pointsLabel.getColor().a = 0;

        winddown = 0;
        alreadyPicking = false;
        // Discards any request left from a previous round so the new picker thread starts empty.
        pickerQueue.clear();
        timeSinceLastTouch = 0;

        // The track is stopped now and restarted by the delayed action above.
        game.music.get(Music.PUZZLE_1).stop();
    }

    /**
     * Replaces `letters` with one tile per character of the scrambled word and animates them into
     * their slots; len is taken from the word so moveToStandardPosition lays out the same count.
     */
    public void flyInNextWord(String drow) {
        timeSinceLastTouch = 0;
        len = drow.length();
        letters = new LetterTile[len];
        for (int i = 0; i < len; ++i) {
            letters[i] = new LetterTile(game, false, 1);
            letters[i].setSize(1, 1);
            letters[i].setLetter(drow.charAt(i));
            letters[i].addListener(listener);
            letters[i].setTouchable(Touchable.disabled);
            stage.addActor(letters[i]);

            letters[i].setFlippedOver(true);
            // Tiles start face down just below the screen at a random x from 3.5 up to 7.5, then
            // rise into their slots over 0.5 seconds.
            letters[i].setPosition(5.5f + MathUtils.random() * 4 - 2, -1);
            // Each tile flips face up and becomes draggable shortly after its move ends.
            letters[i].addAction(Actions.delay(0.52f, new Action() {
                @Override
                public boolean act(float delta) {
                    LetterTile tile = (LetterTile) getTarget();
                    tile.flipOver();
                    tile.setTouchable(Touchable.enabled);

                    // The first tile's flip starts the clock; `letters` may already be null if the
                    // round ended before the delay fired.
                    if (letters != null && tile == letters[0]) {
                        timer.forceUnpaused();
                    }
                    return true;
                }
            }));
            letters[i].getColor().a = 0;
            letters[i].addAction(Actions.fadeIn(0.3f));
        }
        // Swing interpolation, since no tile is held.
        moveToStandardPosition(0.5f, null);
    }

    /**
     * Counts solved words at the current length and moves to the next length every third one, up
     * to MAX_WORD_LEN.
     */
    private void makeWordsHarder() {
        // Math.min against 8 leaves this the same as lenAccum reaching 3; at length 8 the count
        // keeps rising and never matches 3 again.
        if (Math.min(++lenAccum, MAX_WORD_LEN) == 3) {
            // after enough words, increase the word length and restart the count
            if (len < MAX_WORD_LEN) {
                lenAccum = 0;
                ++len;
            }
        }
    }

    @Override
    public void render(float delta) {
        // The timer runs on raw delta, while the stage and music below use the frame's delta.
        float rawDelta = Gdx.graphics.getRawDeltaTime();
        timer.update(rawDelta);

        // Idle time is counted only while a word is in play and nothing is held or being picked.
        if (dragLetter == null && !timer.isPaused() && !alreadyPicking) {
            timeSinceLastTouch += rawDelta;

            if (timeSinceLastTouch >= SWAP_HIGHLIGHT_TIME && winddown <= 0 && skipWordBtn.isEnabled()) {
                // At -100 the count needs 105 seconds to come back to the threshold, which no
                // touch or pick would allow, since both reset it to 0.
                timeSinceLastTouch = -100; // guarantee won't blink again until the next touch

                // blink the skip word button if the user doesn't play for a while
                skipWordHighlight.getColor().a = 0;
                skipWordHighlight.setVisible(true);
                skipWordHighlight.addAction(Actions.sequence(
                        Actions.alpha(0.8f, 0.15f),
                        Actions.delay(0.40f),
                        Actions.fadeOut(0.15f), Actions.visible(false)));
            }
        }

        // disable the skip word button when there isn't enough time left in the round
        if (timer.getTime() < SKIP_WORD_MIN_TIME_LEFT && skipWordBtn.isEnabled()) {
            // Below 8 seconds a 4-second penalty could no longer be afforded, so the button fades
            // out for the rest of the round.
            skipWordBtn.setEnabled(false);
            skipWordBtn.addAction(Actions.fadeOut(0.5f));
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.draw();
        stage.act(delta);

        timer.actor.setY(stage.getHeight() - timer.actor.getHeight());

        updateShadowPosition();

        game.music.update(delta);

        final float WIND_TIME = 2;

        // First frame with no time left: ends any drag, drops the tiles off the bottom, fades the
        // stage after 1.5 seconds and stops word picking.
        if (winddown == 0 && timer.getTime() <= 0) {
            // The delta makes winddown positive at once, so this branch runs only once per round.
            winddown = delta;
            if (dragLetter != null) {
                shadow.addAction(Actions.sequence(Actions.fadeOut(0.22f), Actions.hide(), clearDragLetter));
            }
            dragLetter = null;

            game.sounds.clockFinalTick.play();

            if (letters != null) {
                flyOut(letters, true);
                letters = null;
            }

            stage.getRoot().addAction(Actions.delay(1.5f, Actions.fadeOut(0.5f)));

            // Keeps alreadyPicking set so no pick, skip or idle blink can start during the
            // wind-down.
            alreadyPicking = true;
            stopPickerThread();
        } else if (winddown > 0) {
            winddown += delta;
            // After 2 seconds the round leaves this screen; stopPickerThread here does nothing
            // when the thread was already stopped above.
            if (winddown >= WIND_TIME) {
                stopPickerThread();

                EffectManager.shared.cancelAll();
                System.gc();

                // With quitFlag set, game-over content is installed first; a non-null cp then
                // takes its place on the interstitial screen.
                if (quitFlag) {
                    game.interstitialScreen.setContentProvider(new GameOver(game));
                }
                if (cp != null) {
                    game.interstitialScreen.setContentProvider(cp);
                    game.setScreen(game.interstitialScreen);
                } else {
                    game.saveScreen.beginSave(true, game.titleScreen, true);
                }
            }
        }

        if (Orthografiend.SHOW_FPS) {
            if (fps == null) {
                fps = new FPS(game.headFont, 1 / 256f, 0.25f, 0.33f);
            }
            game.batch.begin();
            fps.draw(game.batch);
            game.batch.end();
        }
    }

    /**
     * Fixes the world width at 11 units and derives the height from the window, then places tiles
     * and labels relative to it.
     */
    @Override
    public void resize(int width, int height) {
        game.batch.setPixelCeilingAdjustment(width, 11);

        final float SCREEN_WIDTH = 11;
        float w = width;
        float h = height;
        // Example: an 1100x1980 window gives a scale of 100 and a world of 11 by 19.8 units.
        final float scale = w / SCREEN_WIDTH;

        FitViewport vp = (FitViewport) stage.getViewport();
        vp.setWorldSize(SCREEN_WIDTH, h / scale);
        vp.update(width, height, true);

        final float stageWidth = stage.getWidth();
        final float stageHeight = stage.getHeight();
        // Centres the 1-unit tiles vertically; for a height of 19.8 this is 9.4.
        final float tileY = stageHeight / 2 - 0.5f;
        if (letters != null) {
            for (int i = 0; i < letters.length; ++i) {
                letters[i].setY(tileY);
            }
        }

        float lw = bonusLabel.getPrefWidth();
        bonusLabel.setBounds((stageWidth - lw) / 2, stageHeight - 2.5f, lw, 1);

        lw = infoLabel.getPrefWidth();
        infoLabel.setBounds((stageWidth - lw) / 2, stageHeight / 2 - 1.5f, lw, 1);
        // For a height of 19.8 this is 10.4 plus 4.45, or 14.85.
        batteryMeter.setY((stageHeight / 2 + 0.5f) + (stageHeight / 2 - 1) / 2);

        updatePointsLabelPosition();
        // The skip button sits 1.1 below the points label, but never lower than 0.1 from the
        // bottom.
        skipWordBtn.setY(Math.max(0.1f, pointsLabel.getY() - 1.1f));
        skipWordHighlight.setY(skipWordBtn.getY() - 0.2f);
    }

    /**
     * Sends each tile, in array order, to its slot along a centred row; the tile passed in is left
     * where it is.
     */
    private void moveToStandardPosition(float duration, LetterTile toIgnore) {
        Interpolation interpolator = toIgnore == null ? Interpolation.swing : Interpolation.linear;
        // Slots are 1 unit apart starting at (11 - len) / 2; e.g. len 5 gives slots at 3 through
        // 7.
        float x = (11f - len) / 2f;
        float y = stage.getHeight() / 2 - 0.5f;
        for (int i = 0; i < letters.length; i++) {
            LetterTile tile = letters[i];
            // Tiles already in place get no new action, so repeated calls during a drag don't
            // restart their moves.
            if (tile != toIgnore) {
                if (tile.getX() != x || tile.getY() != y) {
                    tile.addAction(Actions.moveTo(x, y, duration, interpolator));
                }
            }
            ++x;
        }
    }

    @Override
    public void show() {
        game.backgroundArt.changeBackground(background);
        game.backgroundArt.addBackgroundToStage(stage);

        // The stage receives all input, so tile drags and the buttons work only while this screen
        // is shown.
        Gdx.input.setInputProcessor(stage);
        shadow.setVisible(false);
        shadow.clearActions();
    }

    public void setQuitFlag() {
        this.quitFlag = true;
    }

    /**
     * Removes every tile actor left on the stage from an earlier round, with its pending actions.
     */
    private void cleanUpTiles() {
        // A copy of the children is walked, since removing a tile shifts the list.
        for (Actor a : stage.getRoot().getChildren().toArray(Actor.class)) {
            // The exact-class check matches LetterTile itself and not its subclasses.
            if (a.getClass() == LetterTile.class) {
                a.clear();
                a.remove();
            }
        }
    }

    /**
     * Animate the letter tiles out of the screen.
     *
     * @param tiles the actors representing tiles in a previous word set
     * @param fallAway true if the tiles should fall off the bottom of the
     * screen; false if they should fly off the top
     */
    private void flyOut(LetterTile[] tiles, boolean fallAway) {
        final float TIME = fallAway ? 0.8f : 0.30f;
        // Tiles spread 2 units apart as they leave; e.g. len 4 starts at 1.5 and ends at 7.5.
        float x = (11f - len * 2) / 2f;
        float y = fallAway ? -1 : (stage.getHeight() + 1);
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i].addAction(Actions.moveTo(x, y, TIME, Interpolation.sine));
            tiles[i].addAction(Actions.fadeOut(TIME, Interpolation.pow2In));
            tiles[i].addAction(Actions.delay(TIME, Actions.removeActor()));
            tiles[i].setTouchable(Touchable.disabled);
            // With listeners removed the outgoing tiles can no longer start drags, even while
            // still visible.
            tiles[i].clearListeners();
            x += 2;
        }
    }

    /**
     * Called each frame, so the shadow follows the held tile and also its slide home until
     * clearDragLetter runs.
     */
    private void updateShadowPosition() {
        if (dragLetter != null) {
            shadow.setPosition(dragLetter.getX() - SHADOW_MARGIN, dragLetter.getY() - SHADOW_MARGIN);
        }
    }

    private void updatePointsLabelPosition() {
        float lw = pointsLabel.getPrefWidth();
        pointsLabel.setBounds((stage.getWidth() - lw) / 2, stage.getHeight() / 2 - 1.5f, lw, 1);
    }

    /**
     * Sends the current word away, pauses the clock and queues a request for a new one; calls
     * during a pending pick are ignored.
     */
    private void pickNewWord() {
        if (alreadyPicking == false) {
            alreadyPicking = true;
            timeSinceLastTouch = 0;
            timer.setPaused(true);
            if (letters != null) {
                flyOut(letters, false);
            }
            // The picker thread's posted result clears alreadyPicking, flies the word in and
            // resumes the clock.
            pickerQueue.add(new PickParams(len, lenAccum));
        }
    }

    /**
     * Skip button action: charges time and points for skipping, makes words easier, then requests
     * a new word.
     */
    private final Runnable skipWordListener = new Runnable() {
        @Override
        public void run() {
            // Skips are ignored while a tile is held, the clock is paused, a word is on its way or
            // the round is ending.
            if (dragLetter != null || timer.isPaused() || alreadyPicking || winddown > 0) {
                return;
            }

            // deduct time and halve the value of the next word
            timer.actor.setClockTickSoundEnabled(false);
            // Deducts one second every 0.1 seconds, four times, with the regular tick muted
            // meanwhile so only the penalty ticks sound.
            timer.actor.addAction(Actions.sequence(
                    Actions.repeat(SKIP_WORD_PENALTY_SECONDS, Actions.delay(0.1f, timePenaltyAction)),
                    enableTickAction));
            // Halved values are made odd; e.g. 18 becomes 9, 22 becomes 11, 14 becomes 7 and 2
            // becomes 1, then 2, then 3.
            nextPointValue = Math.max(nextPointValue / 2, MIN_WORD_VALUE);
            // if still even, knock up by one point
            if ((nextPointValue & 1) == 0) {
                ++nextPointValue;
            }
            // lessen the accumulator; if it runs out, shorten the words
            lenAccum -= 2;
            // Example: a count of 1 at length 5 drops to -1, so the count resets to 0 and words go
            // back to length 4, never below 3.
            if (lenAccum < 0) {
                lenAccum = 0;
                len = Math.max(MIN_WORD_LEN, len - 1);
            }
            game.sounds.shakeClear.play(0.8f);
            pickNewWord();
        }
    };

    // Re-enables the clock tick sound once the time penalty has been deducted.
    private final Action enableTickAction = new Action() {
        @Override
        public boolean act(float delta) {
            timer.actor.setClockTickSoundEnabled(true);
            return true;
        }
    };

    // Action used in sequence above to deduct a time penalty.
    private final Action timePenaltyAction = new Action() {
        @Override
        public boolean act(float delta) {
            game.sounds.clockTick.play(0.4f, 1.2f, 0);
            timer.addBonusTime(-1);
            return true;
        }
    };

    /**
     * Creates and starts the daemon thread that turns queued requests into scrambled words; being
     * a daemon, it does not keep the application alive.
     */
    private void startPickerThread() {
        pickerThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    final PickParams pp;
                    try {
                        // Blocks for up to a thousand days, which in practice waits for a request
                        // or an interrupt; both an interrupt during the wait and one flagged after
                        // it end the thread.
                        pp = pickerQueue.poll(1000, TimeUnit.DAYS);
                        if (interrupted()) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }

                    // A null result means the wait timed out with nothing queued, and the loop
                    // waits again.
                    if (pp != null) {
                        final String word = pickNewWord(pp.len, pp.lenAccum);
                        // The result is handed to the render thread, since the screen's fields and
                        // actors are touched only there.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                alreadyPicking = false;
                                flyInNextWord(word);
                                timer.setPaused(false);
                            }
                        });
                    }
                }
            }

            // Draws words of the requested length until one scrambles into a string not found in
            // the dictionary; it does not return until it does.
            private String pickNewWord(int len, int lenAccum) {
                for (;;) {
                    String cleanWord = wordProducer.getBonusWordOfLength(len);
                    // Example: length 7 with a count of 2 gives 4 moves, each up to 4 places;
                    // words under 4 letters always get a single move.
                    int moves = (lenAccum + 1);
                    if (len < 4) {
                        moves = 1;
                    }
                    if (len > 5) {
                        ++moves;
                    }
                    int dist = lenAccum + 1;
                    if (len > 6) {
                        ++dist;
                    }

                    // Up to 10 scrambles per word; if every one is itself a word, another word is
                    // drawn.
                    for (int attempt = 0; attempt < 10; ++attempt) {
                        String drow = scramble(cleanWord, moves, dist);
                        if (Words.dict.contains(drow) == false) {
                            return drow;
                        }
                    }
                }

            }

            // Scramble the word by moving letters; moves and moveDist control
            // how many letters move and how far.
            private String scramble(String w, int moves, int moveDist) {
                // Needs at least two letters, since otherwise no j different from i exists and the
                // loop below cannot end.
                final int len = w.length();
                final int maxPos = len - 1;
                StringBuilder array = new StringBuilder(len + 1).append(w);
                for (int p = 0; p < moves; ++p) {
                    // move tile i to j
                    int i = game.mpRandom.nextInt(len);
                    // j is drawn within moveDist of i, clamped to the word, and redrawn until it
                    // differs from i.
                    int j;
                    // Example: "abcde" with i 1 and j 3 inserts b at 4 to give "abcdbe", then
                    // deletes at 1 to give "acdbe"; i 3 and j 1 gives "abce" then "adbce".
                    do {
                        j = MathUtils.random(Math.max(0, i - moveDist), Math.min(maxPos, i + moveDist));
                    } while (i == j);
                    char toMove = array.charAt(i);
                    // When moving right, the insert happens before the delete so that index i
                    // still points at the original letter; inserting after j leaves the copy at
                    // position j once the delete shifts it left. Moving left, deleting first keeps
                    // j correct.
                    if (i < j) {
                        array.insert(j + 1, toMove);
                        array.deleteCharAt(i);
                    } else {
                        array.deleteCharAt(i);
                        array.insert(j, toMove);
                    }
                }
                return array.toString();
            }
        };
        pickerThread.setDaemon(true);
        pickerThread.start();
    }

    /**
     * Nulling the field lets startBonusRound create a fresh thread for the next round.
     */
    private void stopPickerThread() {
        if (pickerThread != null) {
            pickerThread.interrupt();
            pickerThread = null;
        }
    }
}
