/*
 * Draws a tutorial panel on the game stage, with an icon, a title, a body text and an optional tap
 * prompt. Each call to show attaches the box to the stage root and picks one of two paths. A box
 * that is not fully opaque fades in as a whole. A visible box cross-fades its children and swaps
 * their content halfway through. The swap is done by a Runnable from createUpdater. In
 * wait-for-touch mode that Runnable greys the game screen, blocks player input, pauses the timer
 * and stores a callback. The touch listener undoes those three changes, fades the box out and runs
 * the stored callback once.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.actions.PlaySoundAction;
import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

/**
 * A box that shows a tutorial hint with an icon, a title and a short text.
 */
public final class TutorialBox extends Group {
    private static final float W = 4.5f;
    private static final float H = 2f;
    private static final float TAP_HEIGHT = 0.3f;
    private static final float TITLE_HEIGHT = 0.25f;
    private static final float ICON_SIZE = 0.7f;

    private static final float TITLE_TEXT_SIZE = 16;
    /**
     * Works out to 11.5, smaller than the title's 16.
     */
    private static final float MAIN_TEXT_SIZE = 14 - 2.5f;
    private static final float TAP_TEXT_SIZE = 13;

    private static final float INSET = 0.15f;
    private static final float SCREEN_INSET = 0.25f;

    private static final float CONTENT_ALPHA = 0.75f;
    private static final float ALPHA = 1f;

    private Orthografiend game;
    /**
     * Set only by the updater in wait-for-touch mode, and taken and cleared by the touch listener.
     */
    private Runnable touchAction;

    public TutorialBox(Orthografiend game) {
        this.game = game;
        setSize(W, H);

        // Space right of the icon with three insets removed: 4.5 - 0.45 - 0.7 = 3.35.
        float topRightColWidth = W - INSET - ICON_SIZE - INSET - INSET;

        // place icon at top left
        iconImage = new SizedImage();
        // The x offset is 0.15 * 0.67 ≈ 0.10, pulled left of the normal inset. The y is 2 - 0.15 -
        // 0.7 = 1.15, so the icon's top sits one inset below the box top.
        iconImage.setBounds(
                INSET * 0.67f,
                H - INSET - ICON_SIZE,
                ICON_SIZE,
                ICON_SIZE
        );
        addActor(iconImage);

        title = createLabel("", TITLE_TEXT_SIZE, false);
        title.setColor(UIScreenBase.TITLE_COLOR);
        // Starts at x = 0.15 + 0.7 + 0.15 = 1.0 and y = 2 - 0.15 - 0.25 = 1.6, a 0.25-high strip
        // under the top inset.
        title.setBounds(
                INSET + ICON_SIZE + INSET,
                H - INSET - TITLE_HEIGHT,
                topRightColWidth,
                TITLE_HEIGHT
        );
        title.setAlignment(Align.bottomLeft);
        addActor(title);

        content = createLabel("", MAIN_TEXT_SIZE, true);
        content.setColor(0f, 0f, 0f, CONTENT_ALPHA);
        // Fills from y = 0.15 up to 0.15 + 1.45 = 1.6, ending where the title begins, with the
        // title's width.
        content.setBounds(
                INSET + ICON_SIZE + INSET,
                INSET,
                title.getWidth(),
                H - INSET - INSET - TITLE_HEIGHT
        );
        content.setAlignment(Align.topLeft);
        addActor(content);

        tapLabel = createLabel(null, TAP_TEXT_SIZE, true);
        tapLabel.setColor(UIScreenBase.TITLE_COLOR);
        // Overlaps the bottom 0.15 of the content area and is drawn above it because it is added
        // later.
        tapLabel.setBounds(INSET + ICON_SIZE + INSET, INSET, title.getWidth(), INSET);
        tapLabel.setAlignment(Align.bottomLeft);
        // Fills in the default prompt, and must follow the assignment of tapLabel.
        setTapText(null);
        addActor(tapLabel);

        // With the 4.5 width this puts the box at x = 11 - 4.5 - 0.25 = 6.25.
        setPosition(11f - getWidth() - SCREEN_INSET, 1.35f);

        addListener(new ClickListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                game.gameScreen.setShader(null);
                game.gameScreen.setPlayerInputEnabled(true);
                game.gameScreen.timer.setPaused(false);
                // Touch is turned off so the box ignores touches until a later wait-for-touch show
                // turns it on again.
                setTouchable(Touchable.disabled);
                // Drops any pending fade-in sequence so it cannot override the fade-out.
                clearActions();
                addAction(Actions.fadeOut(0.3f));
                // The callback is cleared before it runs so a later touch cannot fire it again,
                // while a hint that it chains keeps its own callback and showing state.
                showing = false;
                if (touchAction != null) {
                    Runnable action = touchAction;
                    touchAction = null;
                    action.run();
                }
                return true;
            }
        });

        // Starts fully transparent, so the first show takes the fade-in path.
        setColor(1, 1, 1, 0);
    }

    private Image iconImage;
    private Label title;
    private Label content;
    private Label tapLabel;

    /**
     * True from show until hide or a touch, even while a fade-out is still running.
     */
    private boolean showing;

    public boolean isShowing() {
        return showing;
    }

    public void show(final TextureRegion icon, final String title, final String content) {
        show(icon, title, content, false, null);
    }

    public void show(
            final TextureRegion icon,
            final String title,
            final String content,
            final boolean waitForTouch,
            final Runnable onTouch) {
        final TextureRegion shownIcon = icon == null ? game.textures.helpIcon : icon;
        showing = true;
        game.gameScreen.stage.getRoot().addActor(this);
        final Runnable updater = createUpdater(shownIcon, title, content, waitForTouch, onTouch);
        // Alpha below 1 means the box is hidden or mid-fade. It is reset to transparent, and the
        // updater fills the labels at once while nothing is visible. The box then waits 0.25 s,
        // plays the sound and fades in over 0.3 s.
        if (getColor().a != 1f) {
            clearActions();
            setColor(1, 1, 1, 0);
            this.title.setText("");
            this.content.setText("");
            addAction(Actions.sequence(
                    Actions.delay(0.25f),
                    new PlaySoundAction(game.sounds.menuSwitch, 1f, 1.25f, 0.75f),
                    Actions.alpha(1, 0.3f)
            ));
            updater.run();
        } else {
            // Already visible, so the swap runs between the icon's 0.25 s fade-out and fade-in.
            // The labels fade in parallel on the same timing, which hides the text change.
            iconImage.addAction(
                    Actions.sequence(
                            Actions.fadeOut(0.25f),
                            Actions.run(updater),
                            Actions.fadeIn(0.25f)
                    )
            );
            this.title.addAction(Actions.sequence(Actions.fadeOut(0.25f), Actions.fadeIn(0.25f)));
            // Returns to CONTENT_ALPHA instead of 1 to keep the body's dimmer tint.
            this.content.addAction(Actions.sequence(Actions.fadeOut(0.25f), Actions.alpha(CONTENT_ALPHA, 0.25f)));
            tapLabel.addAction(Actions.sequence(Actions.fadeOut(0.25f), Actions.fadeIn(0.25f)));
            game.sounds.menuSwitch.play(1f, 1.25f, 0.75f);
        }
    }

    /**
     * Only fades the box out, leaving the shader, input and timer as they are, unlike the touch
     * listener.
     */
    public void hide() {
        showing = false;
        clearActions();
        addAction(Actions.fadeOut(0.25f));
    }

    private Runnable createUpdater(
            final TextureRegion icon,
            final String title,
            final String content,
            final boolean waitForTouch,
            final Runnable onTouch) {
        return new Runnable() {
            @Override
            public void run() {
                iconImage.setDrawable(new TextureRegionDrawable(icon));
                TutorialBox.this.title.setText(title);
                TutorialBox.this.content.setText(content);
                if (waitForTouch) {
                    game.gameScreen.setShader(game.shaders.greyscale());
                    game.gameScreen.setPlayerInputEnabled(false);
                    game.gameScreen.timer.setPaused(true);
                    setTouchable(Touchable.enabled);
                    tapLabel.setVisible(true);
                    touchAction = onTouch;
                } else {
                    setTouchable(Touchable.disabled);
                    tapLabel.setVisible(false);
                }
            }
        };

    }

    /**
     * A null argument falls back to the default prompt.
     */
    public void setTapText(String text) {
        if (text == null) {
            text = "Touch to continue";
        }
        tapLabel.setText(text);
    }

    private Label createLabel(final String text, final float size, final boolean body) {
        final Label l = new Label(text, body ? game.bodyLabelStyle : game.headLabelStyle);
        // Scales by the head font for both styles.
        l.setFontScale(game.headFont.computeLogicalSize(11, size));
        return l;
    }

    @Override
    protected void drawChildren(final Batch batch, final float parentAlpha) {
        final Color c = getColor();
        // Tints the background by the box alpha times the parent alpha, so it fades together with
        // the children.
        batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
        final float W = getWidth();
        final float H = getHeight();
        // Extends 0.1 past every edge, so a 4.5 × 2 box gets a 4.7 × 2.2 background from (-0.1,
        // -0.1).
        game.textures.tutorialBackground.draw(batch, -0.1f, -0.1f, W + 0.2f, 0.2f + H);
        // Null restores the batch's default shader before the children draw.
        batch.setShader(null);
        super.drawChildren(batch, parentAlpha);
    }

    public void dispose() {
        // clear drops the children, actions and listeners, and remove detaches the box from its
        // parent.
        clear();
        remove();
    }
}
