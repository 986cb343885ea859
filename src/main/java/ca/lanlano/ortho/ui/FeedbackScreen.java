package ca.lanlano.ortho.ui;

import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

/**
 * Provides a simple text entry field and send button that allows the player to
 * provide feedback or report a programming error.
 */
public class FeedbackScreen extends UIScreenBase {

    /**
     * Creates a new screen to send feedback.
     *
     * @param game the game instance
     * @param titleText the prompt text for the text entry field
     * @param exitWhenDone passed on to the issue reporter when sending; if
     * {@code true}, cancelling shows a thank you screen instead of returning to
     * the title screen
     */
    public FeedbackScreen(Orthografiend game, String titleText, boolean exitWhenDone) {
        super(game);
        this.exitWhenDone = exitWhenDone;
        final Label title = InterstitialScreen.createLabel(titleText, L_TITLE, game);
        
        TextField.TextFieldStyle tfs = new TextField.TextFieldStyle();
        tfs.font = game.inputFont;
        tfs.fontColor = Color.WHITE;
        tfs.background = new NinePatchDrawable(game.textures.menuBackground);
        tfs.background.setTopHeight(MARGIN*1.5f);
        tfs.background.setLeftWidth(MARGIN);
        tfs.background.setBottomHeight(MARGIN * 1.5f);
        tfs.background.setRightWidth(MARGIN * 2);
        tfs.cursor = new TextureRegionDrawable(game.textures.byName("text-cursor"));
        tfs.selection = new TextureRegionDrawable(game.textures.byName("trophy-fill"));
        
        // Starts with whatever was typed before leaving the screen, so text survives a cancel but
        // is dropped once it has been sent.
        field = new TextArea(rememberedText, tfs) {
            @Override
            public float getPrefWidth() {
                return stage.getWidth() - (MARGIN * 2);
            }
            
            @Override
            public float getPrefHeight() {
                // Fills half the stage minus the title and margins; with a 1080-high stage, a
                // 60-high title and MARGIN 24 this is 540 - 156 = 384.
                return (stage.getHeight() / 2) - (title.getPrefHeight() + MARGIN * 4);
            }
        };
        
        Label disclaimer = InterstitialScreen.createLabel("Include an email address if you would like a reply.\n\nBy sending feedback, you acknowledge that it is neither con\ufb01dential nor proprietary and you grant the game\u2019s developer any and all licenses needed to implement your feedback without further obligation to you.", L_SMALL_RUNNING, game);
        disclaimer.setWrap(true);
        disclaimer.setWidth(stage.getWidth() - (MARGIN * 8));
        disclaimer.setAlignment(Align.center);
        
        controlGroup = new VerticalGroup().pad(MARGIN).space(MARGIN);
        controlGroup.addActor(title);
        controlGroup.addActor(field);
        controlGroup.addActor(disclaimer);
        controlGroup.pack();
        
        stage.addActor(controlGroup);
        
        PushButton submit = new PushButton(game, false, game.textures.next, new Runnable() {
            @Override
            public void run() {
                // Whitespace-only input counts as empty, so pressing send then behaves exactly
                // like pressing back.
                String message = field.getText().trim();
                if (message.isEmpty()) {
                    cancel();
                } else {
                    game.networkScreen.reportAnIssue("GENERIC", message, exitWhenDone);
                    // Cleared only after a send; cancel() saves the text so it reappears next
                    // time.
                    rememberedText = "";
                }
            }
        });
        final PushButton cancel = new PushButton(game, true, game.textures.back, new Runnable() {
            @Override
            public void run() {
                cancel();
            }
        });
        
        submit.setSize(128, 128);
        cancel.setSize(128, 128);
        
        buttonGroup = new Table().pad(MARGIN);
        buttonGroup.row().pad(0).space(0);
        buttonGroup.add(cancel);
        buttonGroup.add().spaceRight(8*MARGIN);
        buttonGroup.add(submit);
        buttonGroup.row().pad(0).space(0);
        buttonGroup.add(InterstitialScreen.createLabel("Back", L_FOOTER, game));
        buttonGroup.add();
        buttonGroup.add(InterstitialScreen.createLabel("Send", L_FOOTER, game));
        buttonGroup.row();
        buttonGroup.pack();
        stage.addActor(buttonGroup);
    }
    
    /**
     * Both the back button and the device back key end up here, so the typed text is always kept
     * on leaving without sending.
     */
    private void cancel() {
        Screen backScreen = game.titleScreen;
        if (exitWhenDone) {
            backScreen = new ThankYouScreen(game);
        }
        rememberedText = field.getText();
        game.setScreen(backScreen);
    }
    
    @Override
    public boolean overrideBackKey() {
        cancel();
        return true;
    }

    /**
     * Renders the screen, showing the onscreen keyboard on the first frame
     * after the screen is shown.
     * @param delta the time elapsed from the last render
     */
    @Override
    public void render(float delta) {
        super.render(delta);
        // The flag is set in show() and handled one frame later, once the field holds keyboard
        // focus; it is cleared first so the keyboard is requested only once per show.
        if (forceKeyboardPopup) {
            forceKeyboardPopup = false;
            field.getOnscreenKeyboard().show(true);
        }
    }
    
    /**
     * Make the screen visible: this adds the background, focuses the text
     * field, starts the music, and requests the onscreen keyboard.
     */
    @Override
    public void show() {
        super.show();
        game.backgroundArt.addBackgroundToStage(stage, 0.5f);
        // Focus has to be on the field before render asks for the onscreen keyboard.
        stage.setKeyboardFocus(field);
        game.music.play(Music.PUZZLE_2);
        forceKeyboardPopup = true;
    }
    
    @Override
    protected void updateLayout(float oHeight, float nHeight) {
        super.updateLayout(oHeight, nHeight);
        // The field's preferred size depends on the stage size, so its cached layout must be
        // thrown away before the group is packed again.
        field.invalidateHierarchy();
        controlGroup.pack();
        // Keeps the control group pinned to the top edge of the stage.
        controlGroup.setY(stage.getHeight() - controlGroup.getHeight());
        buttonGroup.setX((stage.getWidth() - buttonGroup.getWidth())/ 2f);
    }
    
    private static final float MARGIN = 24f;
    
    // when this next opens, keep the text typed in
    private static String rememberedText = "";
    
    private boolean forceKeyboardPopup;
    private boolean exitWhenDone;
    private TextArea field;
    private VerticalGroup controlGroup;
    private Table buttonGroup;
}
