/*
 * Builds an interstitial screen that records an analytics event when constructed, shows sign-in
 * information text read from an internal asset, and offers two ways out: the standard button
 * returns to the title screen, and a sign-in image switches to the title screen and then asks it
 * to start signing in.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.stage2d.SizedImage;
import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Explain the benefits of signing in and allow players to do so.
 */
public class SignInInformationScreen extends InterstitialScreen {

    public SignInInformationScreen(Orthografiend g) {
        super(g);

        game.analytics.showingSignInInfo();

        setButtonText("To Title Screen");
        setButtonAction(new Runnable() {
            @Override
            public void run() {
                game.setScreen(game.titleScreen);
            }
        });

        addLevelContent(Gdx.files.internal("text/sign-in-info.txt").readString("UTF-8"));

        SizedImage si = new SizedImage(game.textures.byName("play-sign-in"), 460.8f, 103.5f);
        si.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(game.titleScreen);
                // The sign-in request is posted to run after the screen switch, and the signed-in
                // state is checked again at that point before the title screen's sign-in button is
                // pressed.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (!game.cloud.isSignedIn()) {
                            game.titleScreen.pressSignInButton(false);
                        }
                    }
                });
            }
        });
        // Sign-in state is read only once, while the screen is built, to decide whether the image
        // is added.
        if (!game.cloud.isSignedIn()) {
            addContent(si);
        }
    }

    
}
