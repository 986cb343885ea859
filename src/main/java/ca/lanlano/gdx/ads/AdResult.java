package ca.lanlano.gdx.ads;

/**
 * An ad server returns an {@code AdResult} to indicate the outcome of
 * attempting to show an ad. Only {@link #SUCCESS} indicates that the ad
 * was displayed.
 */
public enum AdResult {

	/**
	 * The user was shown the advertisement to the end. This is the only
	 * result that should usually result in an award being given to the user.
	 */
	SUCCESS,
	/**
	 * No ad could be shown because one was not ready to play. This result
	 * typically means that an ad was requested, but a network connection
	 * could not be established to the ad server at that time. If reporting to
	 * the player, it may be reasonable to try again in the future.
	 */
	NOT_READY,
	/**
	 * The ad ended due to a network error. This may mean that there
	 * was a loss of connectivity while the ad data was being downloaded, or
	 * that there was an error in receiving the data.
	 */
	ERROR_NETWORK,
	/**
	 * The ad server returned a response indicating that no ad could be shown.
	 */
	ERROR_NO_FILL,
	/**
	 * The ad ended because of some unspecified error (for example, the ad
	 * server returned an error message indicating a configuration problem).
	 */
	ERROR_UNKNOWN
}
