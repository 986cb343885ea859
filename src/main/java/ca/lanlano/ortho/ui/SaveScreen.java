package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.Spacer;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.bonus.TipFactory;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.utils.Align;

public class SaveScreen extends UIScreenBase {

    private static final float MAX_TIME = 15;
    /**
     * Chosen in show() from the save count: 1.2 seconds on the first save, 0.75 on the second,
     * 0.33 after that.
     */
    private float minTime;

    private float shownTime;
    private final Runnable SET_FINISHED_FLAG = new Runnable() {
        @Override
        public void run() {
            finished = true;
        }
    };
    private boolean finished;
    private Screen next;
    private boolean allowInterstitial;

    private Group group;
    private Label tipText;

    public SaveScreen(Orthografiend g) {
        super(g);

        VerticalGroup vGroup = new VerticalGroup().align(Align.center);

        vGroup.addActor(new SizedImage(game.textures.divider, WIDTH, 8));
        Label text = createLabel("Saving your progress\u2026", L_CENTERED, g);
        
        SizedImage gear = new SizedImage(g.textures.byName("new-best"), 128, 128);
        gear.setOrigin(Align.center);
        gear.addAction(Actions.forever(Actions.rotateBy(-360, 2)));
        vGroup.addActor(gear);
        vGroup.addActor(text);
        vGroup.addActor(new Spacer(1, 24));
        
        vGroup.addActor(new SizedImage(game.textures.divider, WIDTH, 8));
        
        vGroup.pack();

        Stack stack = new Stack();
        SizedImage bg = new SizedImage(game.textures.byName("purple"), WIDTH, vGroup.getHeight());
        bg.getColor().a = 0.5f;
        stack.addActor(bg);
        stack.addActor(vGroup);
        stack.pack();
        root.addActor(stack);
        group = stack;

        tipText = createLabel("", L_SMALL_RUNNING, g);
        tipText.setColor(SUBTLE_COLOR);
        tipText.setWidth(1286.4f);
        tipText.setAlignment(Align.center);
        root.addActor(tipText);
    }

    /**
     * Begins showing the screen and attempting to save updated information to
     * the cloud.
     *
     * @param allowInterstitial true if the next screen to appear is an
     * "interstitial," such as an advertisement; false if the screen should
     * change immediately once the save operation is complete
     * @param nextScreen the screen to follow this one once the save operation
     * is complete
     * @param switchToSaveScreenImmediately <code>true</code> if this method
     * should set the active screen to this screen, or <code>false</code> if the
     * caller will make this the active screen themselves
     */
    public void beginSave(boolean allowInterstitial, Screen nextScreen, boolean switchToSaveScreenImmediately) {
        game.prefs.flush(); // write local preferences first

        // The screen appears only when the cloud save is stale, or when an interstitial is allowed
        // and an ad would show.
        if (!game.cloud.isSaveOutOfDate() && (!allowInterstitial || !game.ads.wouldShowAd())) {
            // nothing new to save and no ad to show,
            // so we can proceed immediately to the next stage
            if (switchToSaveScreenImmediately) {
                game.setScreen(nextScreen == null ? game.titleScreen : nextScreen);
            } else {
                // the caller shows this screen later, and it moves on after one frame
                next = nextScreen;
                allowInterstitial = false;
                finished = true;
                shownTime = minTime;
            }
        } else {
            this.allowInterstitial = allowInterstitial;
            next = nextScreen;
            shownTime = 0f;
            finished = false;

            if (switchToSaveScreenImmediately) {
                switchToSaveScreen();
            }
            // Finished is cleared before the save starts, so a callback from this save is what
            // ends the wait.
            game.cloud.saveGameState(SET_FINISHED_FLAG);
        }
    }

    public void switchToSaveScreen() {
        game.setScreen(this);
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        // Each frame adds at most 0.05 seconds, so a long stall cannot skip past the minimum
        // display time in one step.
        shownTime += Math.min(delta, 0.05f);

        // Moves on after the save finishes and the minimum time has passed, or after 15 seconds
        // even without a finished save.
        if ((finished && shownTime > minTime) || shownTime > MAX_TIME) {
            if (next == null) {
                next = game.titleScreen;
            }
            if (allowInterstitial) {
                game.ads.setScreenAfterCommercialBreak(next);
            } else {
                game.setScreen(next);
            }
        }
    }

    @Override
    protected void updateLayout(float oHeight, float nHeight) {
        super.updateLayout(oHeight, nHeight);
        group.setPosition(stage.getWidth() / 2f, stage.getHeight() / 2f, Align.center);
    }

    @Override
    public void show() {
        // The count is raised as soon as the screen shows, so later saves show it for a shorter
        // time.
        int saves = game.prefs.getInteger("save-count");
        game.prefs.putInteger("save-count", saves + 1);

        if (saves == 0) {
            minTime = 1.2f;
        } else if (saves < 2) {
            minTime = 0.75f;
        } else {
            minTime = 0.33f;
        }

        // chose a tip that will fit within the tip text area
        String tip;
        // Retries until a tip of at most 252 characters comes up; this never ends if no tip is
        // that short.
        do {
            tip = TipFactory.randomFactoid();
        } while (tip.length() > 252);

        // skip over the first line of the tip
        int firstLine = tip.indexOf('\n');
        if (firstLine >= 0) {
            tip = tip.substring(firstLine + 1);
        }

        tipText.setText(tip);
        tipText.pack();
        tipText.setPosition(960f, 16, Align.bottom);

        game.backgroundArt.addBackgroundToStage(stage, 0.15f);

        super.show();
    }

    @Override
    public boolean overrideBackKey() {
        return true;
    }

}
