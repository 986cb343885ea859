package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.Animations;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.TextureKit;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

import java.util.LinkedList;

/**
 * A button that, when pressed by a touch or mouse event, changes to a pressed
 * appearance and invokes a callback method.
 */
public class PushButton extends com.badlogic.gdx.scenes.scene2d.Group {

    /**
     * The scale of the face image relative to the button size.
     */
    private static final float FACE_SCALE = 0.5f;

    private Orthografiend game;

    /**
     * True if the button is in the enabled state. Disabled buttons are
     * displayed greyed-out.
     */
    private boolean enabled = true;

    /**
     * The button background image.
     */
    private Image button;

    /**
     * The current button type.
     */
    private boolean red;

    /**
     * The icon displayed on the button.
     */
    private Image face;

    /**
     * The icon that is currently displayed on the button.
     */
    private TextureRegion currentIcon;

    /**
     * The action invoked when the button is pushed.
     */
    private Runnable pushAction;

    /**
     * Whether the button is a standard push button (default state) or toggle
     * button.
     */
    private boolean isToggleType;

    /**
     * Whether the button is selected as a toggle button.
     */
    private boolean isSelected;

    /**
     * The group to which this button belongs, or <code>null</code>.
     */
    private Group group;

    /**
     * The textures used in the button background for the various button states.
     */
    private TextureRegionDrawable up, down;

    /**
     * The button press sound.
     */
    private Sound clickSound;

    /**
     * Creates a new button call with the specified content and actions.
     *
     * @param game the game context
     * @param red if true, the button is red instead of blue
     * @param faceImage the face image to display, or <code>null</code> for no
     * face image
     * @param pushAction the action to perform when the button is pushed, or
     * <code>null</code> for none
     */
    public PushButton(Orthografiend game, boolean red, TextureRegion faceImage, Runnable pushAction) {
        this.game = game;
        this.pushAction = pushAction;

        TextureKit t = game.textures;
        // These two drawables are shared by the background image; setRed swaps their regions in
        // place, so colour changes need no call to setDrawable.
        up = new TextureRegionDrawable(t.blueUp);
        down = new TextureRegionDrawable(t.blueDown);

        // Must run after up and down exist, because setRed writes into them.
        if (red) {
            setRed(true);
        }

        button = new Image(up);
        button.setFillParent(true);
        // touches go to the parent group, not the background image
        button.setTouchable(Touchable.disabled);
        addActor(button);

        setButtonImage(faceImage);
        // The initial size of 1 by 1 triggers sizeChanged, which lays out the background and the
        // face; callers are expected to set the real size later.
        setSize(1, 1);
        setTouchable(Touchable.enabled);
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning true even when disabled or on another mouse button claims the touch,
                // so it never passes to actors underneath.
                if (button == Input.Buttons.LEFT && enabled) {
                    press();
                }
                return true;
            }
        });
    }

    public PushButton(Orthografiend game) {
        this(game, false, null, null);
    }

    public PushButton(Orthografiend game, boolean red) {
        this(game, red, null, null);
    }

    public PushButton(Orthografiend game, boolean red, TextureRegion faceImage) {
        this(game, red, faceImage, null);
    }

    /**
     * Sets the button to toggle type.
     *
     * @return this button
     */
    public PushButton toggleable() {
        this.isToggleType = true;
        return this;
    }

    /**
     * Sets the sound played when the button is clicked. If this is not called
     * explicitly, standard buttons use the default "button touch" sound.
     *
     * @param clickSound the button click sound
     * @return this button
     */
    public PushButton sound(Sound clickSound) {
        this.clickSound = clickSound;
        return this;
    }

    /**
     * For toggle-type buttons, this sets the selected state of the button. The
     * regular action function and the button appearance are both switched as
     * though the button was pressed. This method has no effect on non-toggle
     * buttons.
     *
     * @param select the new selected state for the button
     */
    public void setSelected(boolean select) {
        if (isToggleType) {
            // Goes through press(), so it plays the sound, runs the push action and is ignored
            // while the button is disabled.
            if (select != isSelected) {
                press();
            }
        }
    }

    /**
     * For toggle-type buttons, this sets the selected state of the button. The
     * button appearance is changed, but the callback function is <em>not</em>
     * called. This method has no effect on non-toggle buttons.
     *
     * @param select the new selected state for the button
     */
    public void select(boolean select) {
        // Unlike setSelected, this bypasses group rules, so selecting here does not unselect the
        // other group members.
        if (isToggleType) {
            if (select != isSelected) {
                isSelected = select;
                button.setDrawable(isSelected ? down : up);
            }
        }
    }

    /**
     * Returns <code>true</code> if this button is a toggle-type button that is
     * currently selected, otherwise <code>false</code>.
     *
     * @return <code>true</code> if this is a toggle button that is selected
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Draws this actor if it is {@link #isVisible() visible}. If the button is
     * not enabled, it is drawn in greyscale.
     *
     * @param batch the sprite batch
     * @param parentAlpha the parent alpha value
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The greyscale shader is always reset in the finally block, so one failed draw cannot
        // leave later sprites grey.
        if (enabled) {
            super.draw(batch, parentAlpha);
        } else {
            batch.setShader(game.shaders.greyscale());
            try {
                super.draw(batch, parentAlpha);
            } finally {
                batch.setShader(null);
            }
        }
    }

    @Override
    protected void sizeChanged() {
        final float width = getWidth(), height = getHeight();
        button.setSize(width, height);
        // centre the face icon if present
        if (face != null) {
            // For example, a 200 by 128 button gets a 64 by 64 face placed at (68, 32); the origin
            // is centred so the bounce scales it about its middle.
            float size = Math.min(width, height) * FACE_SCALE;
            face.setBounds((width - size) / 2, (height - size) / 2, size, size);
            face.setOrigin(size / 2, size / 2);
        }
    }

    /**
     * Sets the button face image.
     *
     * @param faceImage the face image to display, or <code>null</code> for no
     * face image
     */
    public void setButtonImage(TextureRegion faceImage) {
        // return quickly if no change is being made
        if (currentIcon == faceImage) {
            return;
        }

        // remove current face icon if present
        if (face != null) {
            removeActor(face);
            face = null;
        }

        // add new face icon if present
        if (faceImage != null) {
            face = new Image(faceImage);
            face.setTouchable(Touchable.disabled);
            face.setScaling(Scaling.fit);
            addActor(face);
            // Lays out the new face at once using the current button size.
            sizeChanged();
        }
        currentIcon = faceImage;
    }

    /**
     * Returns the image used as the button face, or <code>null</code> if there
     * is no face.
     *
     * @return the current button face image actor
     */
    public Actor getFace() {
        return face;
    }

    /**
     * Sets the button's enabled state. A disabled button is greyed-out; it
     * cannot be pressed.
     *
     * @param enable true if the button should be enabled (the default), false
     * if it should be disabled
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Returns the button's enabled state.
     *
     * @return true if the button is enabled, false if the button is disabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the current button type: red, if <code>true</code>, and blue if
     * <code>false</code>.
     *
     * @return the red/blue state of the button
     */
    public boolean isRed() {
        return red;
    }

    /**
     * Sets the current button type: red, if <code>true</code>, and blue if
     * <code>false</code>.
     *
     * @param red true to set the button to red, false to set it to blue
     */
    public void setRed(boolean red) {
        this.red = red;
        TextureKit t = game.textures;
        if (red) {
            up.setRegion(t.redUp);
            down.setRegion(t.redDown);
        } else {
            up.setRegion(t.blueUp);
            down.setRegion(t.blueDown);
        }
    }

    /**
     * Simulates a button press, triggering both the visual changes and callback
     * action associated with a button press. For a toggle button without a
     * group, the selected state is toggled; for a toggle button in a group,
     * the button is selected if it was not previously selected; it is not
     * unselected. For all other buttons, the specified press action is simply
     * called.
     */
    public void press() {
        if (enabled) {
            if (isToggleType) {
                pressToggleImpl();
            } else {
                pressStandardImpl();
            }
        }
    }

    private void pressStandardImpl() {
        // if no custom sound was set, use the default push button sound
        if (clickSound == null) {
            clickSound = game.sounds.buttonTouch;
        }
        // The pitch varies randomly between 0.8 and 1.2 so that repeated clicks sound different.
        clickSound.play(1f, MathUtils.random(0.8f, 1.2f), 0);

        button.setDrawable(down);
        // The pressed image shows for 0.1 seconds, then the up image returns; the action runs
        // after the visual feedback starts.
        addAction(Actions.delay(0.1f, new Action() {
            @Override
            public boolean act(float delta) {
                button.setDrawable(up);
                return true;
            }
        }));

        Animations.bounceButton(this);

        if (pushAction != null) {
            pushAction.run();
        }
    }

    private void pressToggleImpl() {
        // Toggle buttons never fall back to the default sound; they play only an explicitly set
        // one.
        if (clickSound != null) {
            clickSound.play(1f, MathUtils.random(0.9f, 1.1f), 0);
        }

        // In a group, pressing a selected button leaves it selected; the push action still runs
        // either way.
        if (group == null) {
            isSelected = !isSelected;
        } else if (!isSelected) {
            isSelected = true;
            group.unselectOther(this);
        }
        button.setDrawable(isSelected ? down : up);

        Animations.bounceButton(this, 0.9f, 0.05f);
        if (pushAction != null) {
            pushAction.run();
        }
    }

    /**
     * Returns the current press action.
     *
     * @return the current runnable that will be sent press() events, or
     * <code>null</code> if no push action is set
     */
    public Runnable getPressAction() {
        return pushAction;
    }

    /**
     * Sets the action to perform when the button is pressed.
     *
     * @param pushAction the action to perform, or <code>null</code> to clear
     * the current action
     */
    public void setPressAction(Runnable pushAction) {
        this.pushAction = pushAction;
    }

    /**
     * A toggle group; selecting one member unselects the others.
     */
    public static class Group {

        private LinkedList<PushButton> members = new LinkedList<>();

        /**
         * Adds a standard toggle button that will be in the "group" or
         * "tool palette" mode.
         *
         * @param b the button to add to this group as a member
         * @throws NullPointerException if {@code b} is <code>null</code>
         * @throws IllegalArgumentException if {@code b} is not a toggle button
         */
        public void add(PushButton b) {
            if (!b.isToggleType) {
                throw new IllegalArgumentException("not a toggle button");
            }
            // Adding to the same group twice does nothing; moving to a new group first leaves the
            // old one, so a button is in at most one group.
            if (b.group != this) {
                if (b.group != null) {
                    b.group.members.remove(b);
                }
                b.group = this;
                members.add(b);
            }
        }

        private void unselectOther(PushButton selected) {
            for (PushButton member : members) {
                if (member != selected) {
                    // Sets the fields directly, so other members' push actions are not run.
                    member.isSelected = false;
                    member.button.setDrawable(member.up);
                }
            }
        }
    }

}
