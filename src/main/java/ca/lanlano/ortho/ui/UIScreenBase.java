package ca.lanlano.ortho.ui;

import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Base class for UI screens.
 */
public class UIScreenBase extends ScreenAdapter {

    /**
     * The logical width in pixels for all screens is 1920, but the height varies
     * based on the aspect ratio of the physical display.
     */
    public static final float WIDTH = 1920;
    /**
     * Recomputed on every resize from the display aspect ratio, so it only holds 1080 until the
     * first viewport is created.
     */
    protected float HEIGHT = 1080;

    /**
     * The width of the main content area in logical pixels.
     */
    static final float CONTENT_WIDTH = WIDTH * 0.8f;
    static final Color ALPHA0 = new Color(1, 1, 1, 0);

    public static final Color TITLE_COLOR = new Color(0xe1ad54ff);
    public static final Color HEAD_COLOR = TITLE_COLOR;
    public static final Color EMPHASIS_COLOR = new Color(0x7ac0e1ff);
    public static final Color DIAMOND_COLOR = new Color(0xd1b9edff);
    public static final Color SUBTLE_COLOR = new Color(0xa4a19bff);

    /**
     * Typical button size for next/continue buttons.
     */
    protected static final float NEXT_BUTTON_SIZE = 100f;

    protected static final float ILLUS_TEXT_WIDTH = CONTENT_WIDTH * 0.8125f;

    protected Orthografiend game;
    protected Stage stage;
    protected Group root;

    public static final int L_TITLE = 0;
    public static final int L_HEADING = 1;
    public static final int L_SMALL_RUNNING = 2;
    public static final int L_ILLUS_LABEL = 3;
    public static final int L_ILLUS_SMALL = 4;
    public static final int L_FOOTER = 5;
    public static final int L_MENU_ITEM = 6;
    public static final int L_ILLUS_TITLE = 7;
    public static final int L_FINAL_SCORE = 8;
    public static final int L_CENTERED = 9;

    /**
     * Creates a new label using one of the standard types. The label will have
     * touch set to {@code disabled} to allow input to flow to other elements.
     */
    public static Label createLabel(CharSequence text, int labelType, Orthografiend game) {
        Label l = null;
        Color c = Color.WHITE;
        int align = Align.center;
        float size = 14;
        Label.LabelStyle style = game.headLabelStyle;

        // Types not listed here, including L_ILLUS_SMALL's size, keep the defaults: size 14,
        // white, centred, head style.
        switch (labelType) {
            case L_TITLE -> {
                size = 28;
                c = TITLE_COLOR;
            }
            case L_HEADING -> {
                size = 25;
                c = HEAD_COLOR;
            }
            case L_SMALL_RUNNING -> {
                size = 14;
                style = game.bodyLabelStyle;
                align = Align.left;
                // Running-label types build their own label subclass and width first; the common
                // style, colour and scale are applied after the switch.
                l = new InterstitialScreen.RunningLabel(text, game);
                l.setWidth(CONTENT_WIDTH);
                l.setWrap(true);
            }
            case L_ILLUS_LABEL -> {
                style = game.bodyLabelStyle;
                size = 17;
                align = Align.left;
                l = new InterstitialScreen.RunningLabel(text, game);
                l.setWidth(ILLUS_TEXT_WIDTH);
                l.setWrap(true);
            }
            case L_ILLUS_SMALL -> {
                style = game.bodyLabelStyle;
                align = Align.left;
                l = new InterstitialScreen.RunningLabel(text, game);
                l.setWidth(ILLUS_TEXT_WIDTH * 0.67f);
                l.setWrap(true);
            }
            case L_FOOTER -> {
                style = game.bodyLabelStyle;
            }
            case L_MENU_ITEM -> {
                style = game.bodyLabelStyle;
                size = 18;
            }
            case L_ILLUS_TITLE -> {
                size = 20;
                align = Align.left;
                l = new InterstitialScreen.RunningLabel(text, game);
                l.setWidth(ILLUS_TEXT_WIDTH);
                c = HEAD_COLOR;
            }
            case L_FINAL_SCORE -> {
                size = 48;
                l = new InterstitialScreen.RunningLabel(text, game);
                l.setWidth(CONTENT_WIDTH);
            }
            case L_CENTERED -> {
                style = game.bodyLabelStyle;
                size = 17;
            }
        }

        // Labels made in the switch only get their style here, so every type ends up with the
        // chosen style either way.
        if (l == null) {
            l = new Label(text, style);
        } else {
            l.setStyle(style);
        }
        l.setColor(c);
        // Font size is scaled against the fixed 1920 logical width, so text keeps its proportion
        // whatever the physical resolution.
        l.setFontScale(game.headFont.computeLogicalSize(WIDTH, size));
        l.setAlignment(align);
        l.setTouchable(Touchable.disabled);

        return l;
    }

    public UIScreenBase(Orthografiend game) {
        this.game = game;

        stage = new Stage(createOrUpdateViewport(null, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()), game.batch);
        if (game.pauseScreen != null) {
            game.pauseScreen.attachListener(stage);
        }

        root = new Group();
        root.setSize(WIDTH, HEIGHT);
        stage.addActor(root);
    }

    protected Viewport createOrUpdateViewport(Viewport v, float screenWidth, float screenHeight) {
        // Keeps the width at 1920 and derives the height from the aspect ratio, e.g. a 1280x800
        // display gives 800 * 1920 / 1280 = 1200.
        HEIGHT = (screenHeight * WIDTH) / screenWidth;
        // Reuses an existing StretchViewport, changing only its world size; anything else,
        // including null, gets a new one.
        if (!(v instanceof StretchViewport)) {
            v = new StretchViewport(WIDTH, HEIGHT);
        } else {
            ((StretchViewport) v).setWorldSize(WIDTH, HEIGHT);
        }
        return v;
    }

    @Override
    public void render(float delta) {
        // Caps a frame step at 1/20 second so a long stall cannot jump animations and music
        // forward in one step.
        delta = Math.min(delta, 1f / 20f);
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(delta);
        stage.draw();

        game.music.update(delta);
    }

    @Override
    public void show() {
        game.batch.setPixelCeilingAdjustment(0f);
        // ensure input goes to this screen
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void resize(int width, int height) {
        // The old logical height is saved before the viewport update overwrites HEIGHT, so
        // subclasses can compare old and new layouts.
        float oHeight = HEIGHT;

        final Viewport v = stage.getViewport();
        createOrUpdateViewport(v, width, height);
        // The true argument recentres the camera on the new world size.
        v.update(width, height, true);

        root.setBounds(0, 0, WIDTH, HEIGHT);

        updateLayout(oHeight, height);
    }

    /**
     * Called when the screen is resized. Subclasses can override this to
     * update positions that depend on the height.
     *
     * @param oldHeight the old logical height
     * @param newHeight the new screen height
     */
    protected void updateLayout(float oldHeight, float newHeight) {
    }

    @Override
    public void dispose() {
        stage.dispose();
    }

    /**
     * Called if a back key is pressed. Returns true if the screen handled
     * the key.
     */
    public boolean overrideBackKey() {
        return false;
    }

    /**
     * Called if a next key is pressed. Returns true if the screen handled
     * the key.
     */
    public boolean overrideNextKey() {
        return false;
    }
}
