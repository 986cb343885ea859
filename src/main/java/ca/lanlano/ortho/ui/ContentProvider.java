package ca.lanlano.ortho.ui;

import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Screen;

/**
 * Used by {@link InterstitialScreen} for dynamic content management.
 */
public interface ContentProvider {
  /**
   * Installs this provider's content into an interstitial screen.
   * 
   * @param game the game object
   * @param bridge the interface for communicating with the screen
   */
  public void installContent(Orthografiend game, InterstitialScreen bridge);

  /**
   * Returns the screen to transition to after the interstitial.
   * 
   * @return the next screen to display after the interstitial
   */
  public Screen getNextScreen();
}
