/*
 * Asks the platform ad server to prepare and show ads, then moves the game on to a chosen screen
 * once an ad finishes or cannot be shown. prepare records the ad role and registers the single
 * shared listener. setScreenAfterCommercialBreak stores the resume screen, then either shows an ad
 * or calls that listener at once with NOT_READY, so both paths end in the same code. The listener
 * switches screens, clears the pending role and resets the resume screen to the title screen.
 */
package ca.lanlano.ortho.ui;

import ca.lanlano.gdx.ads.AdFinishedListener;
import ca.lanlano.gdx.ads.AdResult;
import ca.lanlano.gdx.ads.AdServer;
import ca.lanlano.ortho.Orthografiend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

/**
 * Support for advertisement management.
 */
public final class Advertisements {
  /** Constant used by the {@link #prepare} method. */
  public static final String END_OF_ARCADE = "AG";
  /** Constant used by the {@link #prepare} method. */
  public static final String END_OF_MULTIPLAYER = "MP";
  /** Constant used by the {@link #prepare} method. */
  public static final String END_OF_WOTD = "WD";

  private Orthografiend game;
  
  private String pendingRole;
  private String lastRole;
  private Screen resumeScreen;

  
  public Advertisements(Orthografiend game) {
    this.game = game;
  }
    
  public void prepare(String adRole) {
    // Rejecting null here keeps a null pendingRole meaning only "no ad pending".
    if (adRole == null) throw new NullPointerException();
    pendingRole = adRole;
    // lastRole is never cleared, so it survives after the listener resets pendingRole.
    lastRole = adRole;

    AdServer.getPlatformAdServer().prepareToShowAd(adRole, adListener);
  }
  
  public String getPendingRole() {
    return pendingRole;
  }
  
  public String getLastRole() {
    return lastRole;
  }
  
  public boolean wouldShowAd() {
    boolean show;
    AdServer server = AdServer.getPlatformAdServer();
    float minutes = server.getSecondsSinceLastAd() / 60f;
    Gdx.app.log("Advertisments", "minutes: " + minutes);
    // Four minutes is 240 seconds, the same threshold that setScreenAfterCommercialBreak checks.
    if (minutes >= (4f)) {
      show = AdServer.getPlatformAdServer().isReady(); 
    } else {
      Gdx.app.log("Advertisments", "wouldShowAd returns false");
      show = false;
    }
    return show;
  }
  
  public boolean setScreenAfterCommercialBreak(Screen screenToResumeOn) {
    resumeScreen = screenToResumeOn;
    boolean adShown;
    
    AdServer server = AdServer.getPlatformAdServer();
    if (server.getSecondsSinceLastAd() >= 60 * 4 && AdServer.getPlatformAdServer().isReady()) {
      // Music is paused only on this path; the listener skips resumeAll for NOT_READY, so the
      // other path leaves music untouched.
      game.music.pauseAll();
      AdServer.getPlatformAdServer().showAd();
      adShown = true;
    } else {
      // The listener runs synchronously here, so the screen has already changed when this method
      // returns false.
      adListener.onAdFinished(AdResult.NOT_READY);
      adShown = false;
    }
    return adShown;
  }
  
  private AdFinishedListener adListener = new AdFinishedListener() {
    @Override
    public void onAdFinished(AdResult result) {
      if (result != AdResult.NOT_READY) {
        game.music.resumeAll();
      }
    
      Screen next = resumeScreen;
      // With no resume screen stored, the application exits instead of switching.
      if (next == null) {
        Gdx.app.exit();
      } else {
        game.setScreen(next);
      }

      pendingRole = null;
      resumeScreen = game.titleScreen;
    }
  };
}
