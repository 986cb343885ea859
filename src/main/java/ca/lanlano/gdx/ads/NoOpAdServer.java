package ca.lanlano.gdx.ads;

/**
 * The {@code NoOpAdServer} is an {@code AdServer} implementation that does
 * not display ads at all. It can be used when an ad server is needed but
 * no actual ad display is required.
 */
final class NoOpAdServer extends AdServer {

	/**
	 * Creates a no-op server that uses the given role translator.
	 *
	 * @param roleMap the role translator for the server
	 */
	public NoOpAdServer( AdRoleMap roleMap ) {
		super( roleMap );
	}

	public NoOpAdServer() {
	}

	private AdFinishedListener lastListener;

	@Override
	protected void prepareToShowAdImpl( String platformId, AdFinishedListener onFinished ) {
		log( "prepareToShowAd" );
		// Only the latest listener is kept; an earlier unshown one is never notified.
		lastListener = onFinished;
	}

	@Override
	public boolean showAd() {
		log( "showAd" );
		// Reports SUCCESS at once, as if the prepared ad played; without a prepare call nothing is
		// shown.
		boolean started = lastListener != null;
		if (started) {
			lastListener.onAdFinished( AdResult.SUCCESS );
			lastListener = null;
		}
		return started;
	}

	@Override
	public boolean isReady() {
		return lastListener != null;
	}

}
