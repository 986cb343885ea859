/*
 * Shows the matchup screen before a multiplayer game: two player boxes, a "VS" label, a spinning
 * busy image, a status line, an optional AI battery bar and one button whose meaning changes.
 * Background tasks get an ID from nextSessionID and pass it to the public update methods; calls
 * with an older ID are dropped, and accepted ones are queued through postToRender so every actor
 * change runs on the render thread. The usual order is startSettingUpNewGame, then
 * setStatusMessage as needed, then showReadyToCreateGame or cancelGame. A button press reads
 * buttonAction, set by the ready or cancel step, to start the game over the link or return to the
 * title screen.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.gdx.stage2d.Spacer;
import ca.lanlano.gdx.stage2d.actions.ScaleTextToAction;
import ca.lanlano.ortho.Music;
import ca.lanlano.ortho.Orthografiend;
import ca.lanlano.ortho.gameplay.multiplayer.AIMultiplayerLink;
import ca.lanlano.ortho.gameplay.multiplayer.MultiplayerLink;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.utils.Align;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

/**
 * A loading screen that displays information about the opposing player.
 */
public class MultiplayerConnectionScreen extends UIScreenBase {

    /**
     * Log tag for the moxie values reported when an AI opponent is shown.
     */
    private static final String TAG = "MPConnect";

    private PlayerInfoTable local;
    private PlayerInfoTable remote;
    private Actor aiMoxieBar, aiMoxieBkg;
    private Label versus;
    private float versusScale;
    private Label status;
    private Image busy;
    private VerticalGroup buttonGroup;
    private PushButton nextButton;
    private Label buttonText;

    /**
     * Distance down from the top of the remote box to the bottom of the battery background, used
     * in updateLayout.
     */
    private static final float aiBatteryOffset = 208f;
    private static final float aiBatteryBarWidth = 178f;
    /**
     * The background is 4 units wider than the full bar, leaving the 2-unit margin on each side
     * that updateLayout applies with its +2 offset.
     */
    private static final float aiBatteryWidth = aiBatteryBarWidth + 4;

    /**
     * Last value given to setAIMoxie; a negative value means the battery is hidden, which is what
     * triggers the fade-in on the next non-negative call.
     */
    private float aiMoxie;

    /**
     * Sets the AI moxie level to display, a value in the range 0 to 1. A
     * negative value hides the battery icon.
     */
    public void setAIMoxie(float moxie) {
        if (moxie < 0) {
            aiMoxieBar.setVisible(false);
            aiMoxieBkg.setVisible(false);
        } else {
            aiMoxieBar.setVisible(true);
            aiMoxieBkg.setVisible(true);
            // The bar width scales linearly, so a moxie of 0.5 gives 178 * 0.5 = 89.
            aiMoxieBar.setWidth(aiBatteryBarWidth * moxie);
            // The fade is restarted only when the battery goes from hidden to shown: alpha is set
            // to 0, then it waits 2 seconds and fades in over 1 second. Later non-negative calls
            // only change the width.
            if (aiMoxie < 0) {
                aiMoxieBar.clearActions();
                aiMoxieBkg.clearActions();
                aiMoxieBar.getColor().a = 0f;
                aiMoxieBkg.getColor().a = 0f;
                aiMoxieBar.addAction(delay(2f, fadeIn(1f)));
                aiMoxieBkg.addAction(delay(2f, fadeIn(1f)));
            }
        }
        aiMoxie = moxie;
    }

    public MultiplayerConnectionScreen(Orthografiend game) {
        super(game);

        local = new PlayerInfoTable(game, true);
        remote = new PlayerInfoTable(game, false);

        root.addActor(local);
        root.addActor(remote);

        aiMoxieBkg = new SizedImage(game.textures.holderCenter, aiBatteryWidth, 20);
        aiMoxieBar = new SizedImage(game.textures.byName("trophy-fill"), aiBatteryBarWidth, 16);
        root.addActor(aiMoxieBkg);
        root.addActor(aiMoxieBar);

        versus = InterstitialScreen.createLabel("VS", L_TITLE, game);
        versus.setAlignment(Align.center);
        // Target font scale for the "VS" label, 1.6 times its base scale; setup shrinks the label
        // to 1/100 of this and the ready step bounces it back up.
        versusScale = versus.getFontScaleX() * 1.6f;

        root.addActor(versus);

        status = InterstitialScreen.createLabel(" ", L_TITLE, game);
        status.setAlignment(Align.bottom);
        // The status line spans the stage width at a fixed y of 200; updateLayout later resets
        // only its size.
        status.setBounds(0, 200, stage.getWidth(), status.getPrefHeight());
        status.setTouchable(Touchable.disabled);
        root.addActor(status);

        busy = new Image(game.textures.byName("new-best"));
        busy.setSize(200, 200);
        busy.setOrigin(Align.center);
        busy.setTouchable(Touchable.disabled);
        root.addActor(busy);

        // construct a grouped label/button display to show the next action
        buttonGroup = new VerticalGroup().pad(12).space(12).padBottom(4);
        nextButton = new PushButton(game, false, game.textures.play);
        // The press waits 0.3 seconds inside an action on the button, so handleButtonPress runs
        // from the stage's act step on the render thread.
        nextButton.setPressAction(new Runnable() {
            @Override
            public void run() {
                nextButton.addAction(sequence(delay(0.3f), new Action() {
                    @Override
                    public boolean act(float delta) {
                        handleButtonPress();
                        return true;
                    }
                }));
            }
        });
        nextButton.setSize(NEXT_BUTTON_SIZE, NEXT_BUTTON_SIZE);
        buttonGroup.addActor(nextButton);
        buttonText = InterstitialScreen.createLabel("Next", L_FOOTER, game);
        buttonGroup.addActor(new Spacer(-24));
        buttonGroup.addActor(buttonText);
        buttonGroup.padBottom(12);
        // Packing sizes the group to its children so updateLayout can center it from its width.
        buttonGroup.pack();

        root.addActor(buttonGroup);
    }

    /**
     * Latest session ID handed out; it starts at 0, so the first ID returned is 1.
     */
    private int session;

    /**
     * Obtains a session ID so that the state of the loading screen can be
     * updated by a background task. These tasks pass the ID back so that
     * updates will be ignored if the screen was reused by a different background
     * task. To update the screen, pass this ID into one of the "for-background-task"
     * methods.
     *
     * @return a new session ID
     */
    public synchronized int nextSessionID() {
        // Pre-increment makes each call return a new ID and makes every earlier ID stale. It is
        // synchronized because background tasks call it.
        return ++session;
    }

    /**
     * True for any ID other than the latest, so updates from an older task are ignored.
     */
    private synchronized boolean sessionMismatch(int id) {
        return id != session;
    }

    @Override
    protected void updateLayout(float oHeight, float nHeight) {
        status.setSize(stage.getWidth(), status.getPrefHeight());
        buttonGroup.setX((stage.getWidth() - buttonGroup.getWidth()) / 2);
        // The busy image is centered on the button group with its bottom on the group's bottom, so
        // it spins where the button later appears.
        busy.setPosition(buttonGroup.getX(Align.center),
                buttonGroup.getY(Align.bottom), Align.bottom);
        // The local box's left edge sits 300 units from the left, and the box is centered
        // vertically in the space between the top of the status line and the top of the stage.
        local.setPosition(local.getWidth() / 2 + 300,
                status.getY(Align.top) + (stage.getHeight() - status.getY(Align.top)) / 2,
                Align.center);
        // The remote box mirrors this 300 units from the right edge, on the same center line as
        // the local box.
        remote.setPosition(stage.getWidth() - 300 - remote.getWidth() / 2,
                local.getY(Align.center), Align.center);
        // The "VS" label fills the gap between the two boxes, starting a third of the way up the
        // local box and ending 100 units below the top of the remote box.
        versus.setPosition(local.getX(Align.right),
                local.getY() + local.getHeight() / 3);
        versus.setSize(remote.getX() - versus.getX(),
                remote.getY(Align.top) - versus.getY() - 100);

        // The battery is centered horizontally on the remote box.
        float cx = remote.getX(Align.center);
        float cy = remote.getTop() - aiBatteryOffset;
        aiMoxieBkg.setPosition(cx, cy, Align.bottom);
        aiMoxieBar.setPosition(aiMoxieBkg.getX() + 2, cy + 2);
    }

    /**
     * Selected button behaviour: -1 after setup, which matches neither constant, BA_START after
     * the ready step and BA_CANCEL after a cancel.
     */
    private int buttonAction;
    private static final int BA_START = 1,
            BA_CANCEL = 2;

    /**
     * Handles a press of the next button or the next key.
     */
    protected void handleButtonPress() {
        // A press counts only when an action is chosen and the button is touchable. Disabling
        // touch here makes repeated button presses or next-key presses do nothing until the ready
        // or cancel step enables it again.
        if ( (buttonAction == BA_CANCEL
                || buttonAction == BA_START) && nextButton.isTouchable()) {
            nextButton.setTouchable(Touchable.disabled);

            // set any immediate status messages
            switch (buttonAction) {
                case BA_START:
                    setStatusMessageImpl("Waiting for opponent\u2026");
                    break;
            }

            // The switch below reads buttonAction when the 0.25-second delay ends, not at press
            // time, so a value set in between decides the result.
            buttonGroup.addAction(sequence(delay(0.25f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    switch (buttonAction) {
                        case BA_START:
                            game.mpLink.startNewGame();
                            break;
                        // BA_CANCEL lands here and returns to the title screen.
                        default:
                            game.setScreen(game.titleScreen);
                    }
                }
            }
            )));
        }
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        MultiplayerLink mpLink = game.mpLink;
        // Link messages are pumped once per frame, and not at all after a cancel has been handled.
        if (mpLink != null && !gameCancelled) {
            mpLink.processMessage(delta);
        }
    }

    /**
     * Volatile because getStatusMessage may read it from a thread other than the render thread
     * that writes it.
     */
    private volatile String statusMessage;

    /**
     * Updates the status message. It is safe to call this from a background task
     * as rendering is performed in the UI thread.
     *
     * @param id the session ID
     * @param statusMessage the new status message
     */
    public void setStatusMessage(int id, final String statusMessage) {
        if (!sessionMismatch(id)) {
            postToRender(PR_SET_STATUS, statusMessage);
        }
    }

    /**
     * Codes that select the branch run by postToRender.
     */
    private static final int PR_SET_STATUS = 1,
            PR_SET_UP_NEW_GAME = 2,
            PR_READY = 3,
            PR_CANCEL_GAME = 4;

    /**
     * Updates the label and the cached copy together; it is called only from code that runs on the
     * render thread.
     */
    private void setStatusMessageImpl(String statusMessage) {
        status.setText(statusMessage);
        this.statusMessage = statusMessage;
    }

    /**
     * Prepares to start a new game.
     *
     * @param id the session ID
     */
    public void startSettingUpNewGame(int id) {
        if (!sessionMismatch(id)) {
            // Box sizes are set at once, before the posted reset runs; 300 is the height without
            // scores, and the cancel path uses 471 when scores are shown.
            local.setSize(640, 300);
            remote.setSize(640, 300);
            postToRender(PR_SET_UP_NEW_GAME, null);
        }
    }

    private void startSettingUpNewGameImpl() {
        // Clearing the flag lets render pump messages again and lets the next cancelGame take
        // effect.
        gameCancelled = false;

        // hide and clear the player boxes immediately
        local.getColor().a = 0;
        local.updateFromPlayerInfo(null);
        local.setScore(-1);
        local.clearActions();
        remote.getColor().a = 0;
        remote.updateFromPlayerInfo(null);
        remote.setScore(-1);
        remote.clearActions();

        versus.clearActions();
        versus.getColor().a = 0f;
        // Text starts at 1/100 of its target scale so the later ScaleTextToAction grows it from
        // almost nothing.
        versus.setFontScale(versusScale / 100f);

        buttonAction = -1;

        buttonGroup.clearActions();
        buttonGroup.setVisible(false);
        buttonGroup.getColor().a = 0f;

        busy.getColor().a = 1;
        busy.clearActions();
        // Each cycle turns -360 degrees over 3 seconds, then snaps back to 0, so the rotation
        // value never grows.
        busy.addAction(forever(sequence(rotateBy(-360, 3), rotateTo(0))));

        setStatusMessageImpl("");

        // Brings this screen to the front for the new session.
        game.setScreen(this);
    }

    /**
     * Cancels the game, showing the reason as the status message.
     *
     * @param id the session ID
     * @param reason the message to display
     */
    public void cancelGame(int id, final String reason) {
        if (!sessionMismatch(id)) {
            postToRender(PR_CANCEL_GAME, reason);
        }
    }

    /**
     * Set by the first cancel handled after a setup; it blocks repeat cancels and stops message
     * pumping in render.
     */
    private boolean gameCancelled;

    public void showReadyToCreateGame(int id) {
        if (!sessionMismatch(id)) {
            postToRender(PR_READY, null);
        }
    }

    private void hideProgressImpl() {
        // Only the alpha fades; the endless spin action stays until the next setup clears it.
        busy.addAction(fadeOut(0.3f));
    }

    /**
     * Returns the current display status message.
     *
     * @return the displayed status message
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void show() {
        game.backgroundArt.addNetworkBackground(stage);
        game.music.play(Music.ARCADE_5);

        // Hiding the battery also makes aiMoxie negative, so a later non-negative setAIMoxie fades
        // it in.
        setAIMoxie(-1);

        super.show();
        // Continuous rendering keeps animations and per-frame message pumping running without
        // input events.
        Gdx.graphics.setContinuousRendering(true);
    }

    @Override
    public boolean overrideBackKey() {
        game.setScreen(game.titleScreen);
        return true;
    }

    @Override
    public boolean overrideNextKey() {
        handleButtonPress();
        return true;
    }

    /**
     * Gdx.app.postRunnable runs the work on the render thread; id picks the branch and param
     * carries a String or null.
     */
    private void postToRender(final int id, final Object param) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                switch (id) {
                    case PR_SET_STATUS:
                        statusMessage = (String) param;
                        status.setText(statusMessage);
                        break;
                    case PR_SET_UP_NEW_GAME:
                        startSettingUpNewGameImpl();
                        break;
                    case PR_READY:
                        local.updateFromPlayerInfo(game.mpLink.localInfo);
                        remote.updateFromPlayerInfo(game.mpLink.remoteInfo);

                        // The battery is shown only for an AI link that is not emulating a human;
                        // in every other case it stays hidden from show().
                        if (game.mpLink instanceof AIMultiplayerLink) {
                            AIMultiplayerLink aiLink = (AIMultiplayerLink) game.mpLink;
                            if (aiLink.isEmulatingHuman()) {
                                // no battery bar for emulated AI links!
                            } else {
                                // we clamp the minimum so that at least one pixel of bar shows
                                float skill = aiLink.getUIMoxie();
                                Gdx.app.log(TAG, "moxie: " + skill + " base skill: " + aiLink.getSkillLevel());
                                // The lower bound 1/178 keeps at least one unit of bar: a moxie of
                                // 0 gives width 178 * (1/178) = 1, and a value above 1 gives the
                                // full 178.
                                skill = MathUtils.clamp(skill, 1f / aiBatteryBarWidth, 1f);
                                setAIMoxie(skill);
                            }
                        }

                        // Each box keeps its laid-out x, jumps off-screen (the local one 2.5
                        // widths left of 0), then bounces back over 2 seconds while fading in over
                        // 1 second.
                        float lx = local.getX();
                        local.setX(-2.5f * local.getWidth());
                        local.addAction(moveTo(lx, local.getY(), 2f, Interpolation.bounceOut));
                        local.addAction(fadeIn(1f));

                        float rx = remote.getX();
                        remote.setX(stage.getWidth() + 1.5f * remote.getWidth());
                        remote.addAction(moveTo(rx, local.getY(), 2f, Interpolation.bounceOut));
                        remote.addAction(fadeIn(1f));

                        // After 0.5 seconds the label fades in over 0.2 seconds while its text
                        // bounces up to full scale over 1.5 seconds.
                        versus.addAction(sequence(delay(0.5f),
                                parallel(fadeIn(0.2f),
                                        new ScaleTextToAction(versusScale, versusScale, 1.5f, Interpolation.bounceOut))));

                        hideProgressImpl();

                        buttonAction = BA_START;
                        setStatusMessageImpl("");

                        nextButton.setTouchable(Touchable.enabled);
                        nextButton.setButtonImage(game.textures.play);
                        nextButton.setRed(false);
                        buttonText.setText("Let\u2019s Play!");
                        buttonGroup.setVisible(true);
                        buttonGroup.addAction(fadeIn(0.25f));
                        break;
                    case PR_CANCEL_GAME:
                        // Only the first cancel after a setup does anything; later ones fall
                        // through to the break.
                        if (!gameCancelled) {
                            gameCancelled = true;
                            // If the title screen is already showing, the flag is still set but
                            // nothing is displayed.
                            if (game.getScreen() != game.titleScreen) {
                                boolean hidePlayerBoxes = true;
                                MultiplayerLink mpLink = game.mpLink;
                                // When a link exists and another screen is showing, the boxes stay
                                // visible with final scores and are made taller to fit them;
                                // otherwise they fade out.
                                if (mpLink != null
                                        && game.getScreen() != game.mpConnectScreen) {
                                    local.setScore(game.localPlayer.getScore());
                                    remote.setScore(game.mpLink.remotePlayer.getScore());
                                    // resize the player tables so they show their scores (more or less)
                                    local.setSize(640, 471);
                                    remote.setSize(640, 471);
                                    hidePlayerBoxes = false;
                                }
                                if (hidePlayerBoxes) {
                                    local.clearActions();
                                    local.addAction(fadeOut(0.2f));
                                    remote.clearActions();
                                    remote.addAction(fadeOut(0.2f));
                                }
                                versus.clearActions();
                                versus.getColor().a = 0;

                                hideProgressImpl();

                                buttonAction = BA_CANCEL;
                                setStatusMessageImpl((String) param);

                                nextButton.setTouchable(Touchable.enabled);
                                nextButton.setButtonImage(game.textures.next);
                                nextButton.setRed(true);
                                buttonText.setText("To Title Screen");
                                buttonGroup.setVisible(true);
                                // The fade-in restarts only if the group is not already fully
                                // opaque, so a visible button does not flicker.
                                if (buttonGroup.getColor().a != 1) {
                                    buttonGroup.clearActions();
                                    buttonGroup.getColor().a = 0f;
                                    buttonGroup.addAction(fadeIn(0.25f));
                                }

                                // Switches to the connection screen so the cancel reason and
                                // button are shown.
                                game.setScreen(game.mpConnectScreen);
                            }
                        }
                        break;
                    default:
                        // Reached only for a code other than the four PR_ constants.
                        throw new AssertionError();
                }
            }
        });
    }
}
