package ca.lanlano.gdx.ads;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * An {@code AdServer} can be used to display advertisements in order to generate
 * revenue. Separate ad servers should be implemented for each platform you
 * intend to ship a game for.
 */
public abstract class AdServer {

	private static AdServer shared;

	private boolean rejectNewAdIfPending = false;
	/**
	 * MIN_VALUE marks that no ad start has been recorded yet.
	 */
	private long lastAdTimestamp = Long.MIN_VALUE;
	private AdRoleMap roleMap;

	public AdServer() {
		roleMap = new AdRoleMap();
	}

	public AdServer( AdRoleMap adRoleMap ) {
		if (adRoleMap == null) {
			throw new NullPointerException( "translator" );
		}
		this.roleMap = adRoleMap;
	}

	/**
	 * Called by the client after creating this class, but before any other
	 * ad-related calls are accepted by the server. The server should do any
	 * necessary initialization during this time.
	 */
	public void onStartup() {
	}

	/**
	 * Called when the app is terminating. After this call, the server should
	 * not accept any more ad-related calls, except for {@code onStartup}.
	 */
	public void onShutdown() {
	}

	/**
	 * Indicate that the player is about to see an ad spot (now or in the near
	 * future). The role label is translated to a platform ID using the role
	 * map before being passed on to the implementation.
	 *
	 * @param adRole the role label to get ready for
	 * @param onFinished listener notified with ad results
	 */
	public final void prepareToShowAd( String adRole, AdFinishedListener onFinished ) {
		String id;
		// The constructors always set a map, so this branch passes the role through unchanged only
		// if a subclass clears it.
		if (roleMap == null) {
			id = adRole;
		} else {
			id = roleMap.map( adRole );
			if (id == null) {
				// The null id is still passed on; implementations must accept a null platform id.
				log( "null id for role: " + adRole );
			}
		}
		prepareToShowAdImpl( id, onFinished );
	}

	protected abstract void prepareToShowAdImpl( String platformId, AdFinishedListener onFinished );

	/**
	 * If an ad is ready to be played immediately, shows the ad immediately and
	 * returns {@code true}. Otherwise, returns {@code false}. If {@code true}
	 * is returned, the {@link AdFinishedListener#onAdFinished} method of any
	 * listener passed to {@link #prepareToShowAd} is still called, even if the
	 * result is a failure to show. This method must be called on the main thread.
	 *
	 * @return {@code true} if the ad started or {@code false} if no ad was
	 * ready
	 */
	public abstract boolean showAd();

	/**
	 * Returns {@code true} if an ad is currently ready to be shown.
	 *
	 * @return {@code true} if a subsequent call to {@code showAd()} may
	 * succeed
	 */
	public abstract boolean isReady();

	/**
	 * Set to {@code true} if a new ad should be rejected when one is currently
	 * playing. Set to {@code false} if the new ad should take precedence.
	 *
	 * @param reject {@code true} to reject a new ad while another is playing,
	 * default is {@code false}.
	 */
	public void setNewAdRejectedWhenAdPending( boolean reject ) {
		rejectNewAdIfPending = reject;
	}

	/**
	 * Returns {@code true} if this ad server should reject new ad requests when
	 * the server is currently showing another ad. By default, this returns
	 * {@code false}.
	 *
	 * @return {@code true} if this ad server should reject new ad requests when
	 * playing another ad
	 */
	public boolean isNewAdRejectedWhenAdPending() {
		return rejectNewAdIfPending;
	}

	/**
	 * Returns the ad ID translator used to map neutral ad IDs to the native IDs
	 * used by the ad server (for client code that supports the neutral
	 * identifiers).
	 *
	 * @return the ad ID translator
	 */
	public AdRoleMap getRoleTranslator() {
		return roleMap;
	}

	/**
	 * Request that the ad server enter test mode. Not all servers may support
	 * test mode in some or all configurations.
	 */
	public void enterTestMode() {
	}

	/**
	 * Returns the number of seconds since the last recorded ad time or
	 * {@code Integer.MAX_VALUE} if no ad has ever been shown.
	 *
	 * @return number of elapsed seconds or MAX_VALUE
	 */
	public final int getSecondsSinceLastAd() {
		int secs;
		if (lastAdTimestamp == Long.MIN_VALUE) {
			secs = Integer.MAX_VALUE;
		} else {
			// Millisecond difference in whole seconds, e.g. 125900 ms gives 125; the int cast
			// wraps after about 68 years.
			long timeDelta = (TimeUtils.millis() - lastAdTimestamp) / 1000;
			secs = (int) timeDelta;
		}
		return secs;
	}

	/**
	 * Called by implementing classes to record the start of an ad. The last ad
	 * timestamp is stored and can be retrieved with
	 * {@link #getSecondsSinceLastAd()}.
	 */
	protected void updateAdTime() {
		lastAdTimestamp = TimeUtils.millis();
	}

	/**
	 * Set the ad server class to use on this platform.
	 *
	 * @param platformServer the ad server (capable of working on this platform)
	 */
	public static void setPlatformAdServer( AdServer platformServer ) {
		// Passing null makes the next getPlatformAdServer call create a fresh NoOpAdServer.
		shared = platformServer;
	}

	/**
	 * Return the ad server to use on this platform. If one has not been set,
	 * then a no-op ad server that performs service completion callbacks but
	 * does not actually display ads is returned. The ad server is shared.
	 *
	 * @return the native ad server class
	 */
	public static AdServer getPlatformAdServer() {
		// Lazy and unsynchronized, so the first call should come from one thread.
		if (shared == null) {
			shared = new NoOpAdServer();
		}
		return shared;
	}

	/**
	 * Returns {@code true} if the platform server has been set.
	 *
	 * @return {@code true} if {@code getPlatformAdServer} does not create
	 * a dummy server
	 */
	public static boolean isPlatformServerSet() {
		// Also true once getPlatformAdServer has created the no-op server.
		return shared != null;
	}

	protected static void log( String message ) {
		Gdx.app.log( "AdServer", message );
	}
}
