package ca.lanlano.ortho;

import android.app.Activity;

import ca.lanlano.gdx.ads.AdFinishedListener;
import ca.lanlano.gdx.ads.AdResult;
import ca.lanlano.gdx.ads.AdRoleMap;
import ca.lanlano.gdx.ads.AdServer;

import com.badlogic.gdx.Gdx;

/**
 * The Android ad server. This is a stand-in for an ad network: no ad SDK is named anywhere in the
 * game, so no ad is fetched or drawn. Preparing an ad marks it loaded at once; showing it records
 * the ad time and reports {@link AdResult#SUCCESS} to the prepared listener on the render thread,
 * as if the ad had played to the end. Only the latest prepared listener is kept.
 */
public class AndroidAdServer extends AdServer {

	private AdFinishedListener listener;
	private boolean loaded;

	/**
	 * Creates the server.
	 *
	 * @param activity the activity an ad would be shown over (the stand-in shows none)
	 * @param roles the map from the game's ad roles to ad unit ids
	 */
	public AndroidAdServer(Activity activity, AdRoleMap roles) {
		super(roles);
	}

	/**
	 * Gives the server the game it serves ads to. The stand-in needs nothing from it.
	 */
	public void setGame(Orthografiend game) {
	}

	@Override
	protected void prepareToShowAdImpl(String platformId, AdFinishedListener onFinished) {
		log("ad loaded for " + platformId);
		// This replaces any listener prepared earlier; only the latest one gets the result.
		listener = onFinished;
		loaded = true;
	}

	@Override
	public boolean isReady() {
		return loaded;
	}

	@Override
	public boolean showAd() {
		if (!loaded) {
			return false;
		}
		// loaded is cleared before posting, so a second showAd() before the runnable runs returns
		// false. The listener is never told twice.
		loaded = false;
		updateAdTime();
		// The listener is copied to a final local because the field is cleared next and the
		// runnable runs later.
		final AdFinishedListener finished = listener;
		listener = null;
		// The listener runs on the render thread, after showAd() has returned true.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				finished.onAdFinished(AdResult.SUCCESS);
			}
		});
		return true;
	}
}
