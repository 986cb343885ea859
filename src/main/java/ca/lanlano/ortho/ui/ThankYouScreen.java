/*
 * Builds a closing interstitial screen: it sets background art, pauses all music, shows thank-you
 * text read from an internal asset, and adds two clickable emphasis-coloured lines, one that opens
 * the game's store page and then exits and one that opens a feedback screen. The main button is
 * restyled as a red Exit button with the back icon, and both it and the back key log an exit
 * analytics event and quit the application.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Present a "thank you" screen with options to rate the game, send feedback,
 * or exit.
 */
public class ThankYouScreen extends InterstitialScreen {

    public ThankYouScreen(Orthografiend g) {
        super(g);
        setBackgroundArt(11);

        game.music.pauseAll();

        addLevelContent(Gdx.files.internal("text/thank-you.txt").readString("UTF-8"));

        addSpace(12);

        Label rating = addCenteredLine("Rate in the Play Store");
        rating.setColor(EMPHASIS_COLOR);
        rating.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.cloud.trackAnalyticsEvent("TY: rate", null);
                String uri;
                // On Android the market: scheme opens the store app directly; other platforms get
                // the web page address instead.
                if (Gdx.app.getType() == Application.ApplicationType.Android) {
                    uri = "market://details?id=APP_ID_PLACEHOLDER";
                } else {
                    uri = "https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER";
                }
                Gdx.net.openURI(uri);
                // The application exits right after asking the platform to open the address, so
                // the rating path ends the session.
                Gdx.app.exit();
            }
        });
        rating.setTouchable(Touchable.enabled);
        addContent(rating);

        Label feedback = addCenteredLine("Send feedback");
        feedback.setColor(EMPHASIS_COLOR);
        feedback.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.cloud.trackAnalyticsEvent("TY: feed", null);
                game.setScreen(new FeedbackScreen(game, "Send feedback", true));
            }
        });
        feedback.setTouchable(Touchable.enabled);
        addContent(feedback);

        addSpace(12);
        addCenteredLine("Have fun and stay \u2019Fiendish!");

        setButtonText("Exit");
        nextButton.setButtonImage(game.textures.back);
        nextButton.setRed(true);
    }
    
    /**
     * Routing the button through overrideBackKey keeps one exit path, so the button and the back
     * key log the same event.
     */
    @Override
    public void handleButtonPress() {
        overrideBackKey();
    }

    @Override
    public boolean overrideBackKey() {
        game.cloud.trackAnalyticsEvent("TY: exit", null);
        Gdx.app.exit();
        return true;
    }

}
