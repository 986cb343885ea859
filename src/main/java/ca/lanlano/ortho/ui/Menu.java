/*
 * Lays menu rows out in a four-column table over a nine-patch background, while a parallel array
 * keeps one Item wrapper per row in insertion order for lookup by index or text. Text, heading and
 * button rows all go through addItem and slider rows through addMenuSlider, and both end with
 * row() so the next addition starts a new row. Each button's press action is wrapped so that
 * getEventItem returns the row pressed most recently, already set when the original action runs.
 * Item supplies do-nothing defaults that the button and slider wrappers override.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/**
 * A custom menu control. Generally speaking, the use pattern for a menu is to
 * add menu items (text, buttons, and/or sliders), then attach the entire menu
 * to some form of top level UI container, positioning it like any other actor.
 * <p>
 * Menus come with their own nine patch background. Be aware that each line of
 * text added to a {@code Menu} is a separate {@code Label}, so these can be
 * animated individually. To access items, the menu can be used like a list of
 * display information with each line represented by a {@code Menu.Item}.
 */
public class Menu extends Table {

    /**
     * Create a new menu. The menu will be populated with items one at a time.
     * Each item is one row.
     *
     * @param game the game instance
     */
    public Menu(Orthografiend game) {
        // Starts the first row with left alignment as the table default.
        this.game = game;
        background(new NinePatchDrawable(game.textures.menuBackground));
        row().left();
    }

    public int getItemCount() {
        return items.size;
    }

    public Item getItem(int index) {
        return items.get(index);
    }

    /**
     * Linear search returning the first item whose text equals label; slider items return null
     * text and never match.
     */
    public Item findItem(String label) {
        for (int i = 0; i < items.size; ++i) {
            Item it = items.get(i);
            if (label.equals(it.getText())) {
                return it;
            }
        }
        return null;
    }

    public Item addMenuHeading(String headerText) {
        return addItem(null, headerText, true);
    }

    public Item addMenuText(String text) {
        return addItem(null, text, false);
    }

    public Item addMenuItem(final PushButton button, String labelText) {
        return addItem(button, labelText, false);
    }

    /**
     * Button rows use four cells: an expanding empty cell on each side centres the button and its
     * label together, with no gap between them. Rows without a button put the label alone in one
     * centred cell spanning all four columns.
     */
    private Item addItem(final PushButton button, String labelText, boolean asHeading) {
        // Label style L_HEADING is used for headings and L_MENU_ITEM for plain items.
        final int type = asHeading ? UIScreenBase.L_HEADING : UIScreenBase.L_MENU_ITEM;
        Label labelInner = InterstitialScreen.createLabel(labelText, type, game);
        labelInner.setFontScale(labelInner.getFontScaleX() * FONT_SCALE_ADJUST);

        final HorizontalGroup label = new HorizontalGroup();
        // A button with non-null text, even empty, indents its label by 16; otherwise null or
        // empty text gets a bottom padding of -16, shrinking that row's height.
        if (button != null && labelText != null) {
            label.padLeft(16f);
        } else if (labelText == null || labelText.isEmpty()) {
            label.padBottom(-16f);
        }
        label.addActor(labelInner);
        if (button != null) {
            button.setSize(BUTTON_SIZE, BUTTON_SIZE);
            label.setTouchable(Touchable.enabled);
            // A left mouse button press or a touch on the label presses the row's button;
            // returning true claims the touch.
            label.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int mouseButton) {
                    if (mouseButton == Input.Buttons.LEFT) {
                        button.press();
                        return true;
                    }
                    return false;
                }
            });

            add().expandX();
            add(button).pad(PAD_ROWS, PAD_SIDES, PAD_ROWS, PAD_BUTTON_GAP);
            add(label).align(Align.left).pad(PAD_ROWS, PAD_BUTTON_GAP, PAD_ROWS, PAD_SIDES);
            add().expandX();
        } else {
            add(label).align(Align.center).pad(PAD_ROWS, PAD_SIDES, PAD_ROWS, PAD_SIDES).colspan(4);
        }
        row().left();

        // The button is the representative actor for button rows, used by getX and getY; text rows
        // use the label.
        final ButtonItem it = new ButtonItem(button != null ? button : labelInner, button, labelInner);
        if (button != null) {
            // The wrapper records this item in lastItem before running the button's original
            // action, so that action can call getEventItem to learn which row fired it.
            Runnable toWrap = button.getPressAction();
            Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    lastItem = it;
                    toWrap.run();
                }
            };
            button.setPressAction(wrapper);
        }
        return appendItem(it);
    }

    /**
     * Adds an icon and a slider of the given range and step between expanding cells, as button
     * rows do; listener, when not null, receives the slider's change events.
     */
    public Item addMenuSlider(TextureRegion icon, float min, float max, float step, float val, ChangeListener listener) {
        add().expandX();
        Image im = new Image(icon);
        add(im).pad(PAD_ROWS, PAD_SIDES, PAD_ROWS, PAD_BUTTON_GAP).center();
        Slider.SliderStyle sliderStyle = new Slider.SliderStyle(
                new NinePatchDrawable(game.textures.sliderBackground),
                new TextureRegionDrawable(game.textures.sliderButton)
        );
        // Scaled sizes: background bottom height 8, knob at least 60 high and 40 wide, and
        // preferred slider width 800 * 0.625 = 500.
        sliderStyle.background.setBottomHeight(10 * 0.8f);
        sliderStyle.knob.setMinHeight(75 * 0.8f);
        sliderStyle.knob.setMinWidth(50 * 0.8f);

        Slider slider = new Slider(min, max, step, false, sliderStyle) {
            @Override
            public float getPrefWidth() {
                return 800 * 0.625f;
            }
        };
        slider.setValue(val);
        if (listener != null) {
            slider.addListener(listener);
        }
        add(slider).align(Align.left).pad(PAD_ROWS, 16f, PAD_ROWS, PAD_SIDES);
        add().expandX();
        row().left();

        return appendItem(new SliderItem(im, slider));
    }

    private Item appendItem(Item it) {
        items.add(it);
        return it;
    }

    /**
     * Wraps a button or text row; setIcon, setEnabled and press act only when a button is present,
     * and a text row always reports itself enabled.
     */
    private static class ButtonItem extends Item {

        private PushButton pb;
        private Label label;

        public ButtonItem(Actor core, PushButton pb, Label label) {
            super(core);
            this.pb = pb;
            this.label = label;
        }

        @Override
        public void setText(String t) {
            label.setText(t);
        }

        @Override
        public String getText() {
            return label.getText().toString();
        }

        @Override
        public void setIcon(TextureRegion icon) {
            if (pb != null) {
                pb.setButtonImage(icon);
            }
        }

        @Override
        public void setEnabled(boolean enable) {
            if (pb != null) {
                pb.setEnabled(enable);
                // Disabling greys the inner label and makes it untouchable; enabling restores
                // white.
                label.setColor(enable ? Color.WHITE : Color.GRAY);
                label.setTouchable(enable ? Touchable.enabled : Touchable.disabled);
            }
        }

        @Override
        public boolean isEnabled() {
            return pb != null ? pb.isEnabled() : true;
        }

        @Override
        public void press() {
            // A text row has no button, so pressing it does nothing.
            if (pb != null) {
                pb.press();
            }
        }
    }

    private static class SliderItem extends Item {

        private Slider slider;

        public SliderItem(Actor core, Slider s) {
            super(core);
            this.slider = s;
        }

        @Override
        public float getValue() {
            return slider.getValue();
        }

        @Override
        public void setValue(float v) {
            slider.setValue(v);
        }
    }

    /**
     * Base wrapper for one menu row whose defaults report no text (null), enabled, and value -1;
     * user is a public slot that Menu itself never reads.
     */
    public static abstract class Item {

        public Object user;
        private Actor core;

        protected Item(Actor core) {
            this.core = core;
        }

        public void setText(String text) {
        }

        public String getText() {
            return null;
        }

        public void setIcon(TextureRegion icon) {
        }

        public void setEnabled(boolean enable) {
        }

        public boolean isEnabled() {
            return true;
        }

        public float getValue() {
            return -1;
        }

        public void setValue(float v) {
        }

        /**
         * Centre of the representative actor, in its parent's coordinates.
         */
        public float getX() {
            return core.getX() + core.getWidth() / 2f;
        }

        public float getY() {
            return core.getY() + core.getHeight() / 2f;
        }

        public Actor getRepresentativeActor() {
            return core;
        }

        public void press() {
        }
    }

    /**
     * Uses the current size, so it only centres correctly after the menu has been packed or sized.
     */
    public void setCenterPosition(float cx, float cy) {
        setPosition(cx - getWidth() / 2f, cy - getHeight() / 2f);
    }

    /**
     * Item whose button was pressed most recently, or null before any press.
     */
    public Item getEventItem() {
        return lastItem;
    }

    private Item lastItem;
    private Array<Item> items = new Array<Item>(10);
    private Orthografiend game;
    private static final float BUTTON_SIZE = 88;
    private static final float PAD_ROWS = 8f;
    private static final float PAD_SIDES = 12f;
    private static final float PAD_BUTTON_GAP = 0f;
    /**
     * Every item label's font is enlarged by 20 percent over its style's scale.
     */
    private static final float FONT_SCALE_ADJUST = 1.2f;
}
