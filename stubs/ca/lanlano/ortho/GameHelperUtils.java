// Stand-in for the utilities of the Play games services sign-in helper: describes the games
// service's status codes.
package ca.lanlano.ortho;

import com.google.android.gms.games.GamesStatusCodes;

/**
 * Describes the status codes the stand-in games service defines.
 */
final class GameHelperUtils {
	private GameHelperUtils() {
	}

	/**
	 * Returns the name of a known status code, or null for a code without a description.
	 */
	static String errorCodeToString( int errorCode ) {
		switch( errorCode ) {
			case GamesStatusCodes.STATUS_OK:
				return "STATUS_OK";
			case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
				return "STATUS_SNAPSHOT_CONFLICT";
			// The library's helper names an unknown code here instead of giving null.
			default:
				return null;
		}
	}
}
