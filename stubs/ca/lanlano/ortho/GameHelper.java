// Stand-in for the Play games services sign-in helper (the helper class that sample games copy
// into their own package): the sign-in service is not rebuilt; the helper signs in one local
// player when the player asks.
package ca.lanlano.ortho;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;

/**
 * Signs in only on {@link #beginUserInitiatedSignIn()}, as the one local player of the stand-in
 * games service ("Player"), and reports success to its listener on the main thread; the sign-in
 * cannot fail, so {@code onSignInFailed} is never called. It stays signed in until
 * {@link #signOut()}, across the activity's stops and starts. The activity is taken in
 * {@link #onStart(Activity)}; every client asked for in the constructor (11: games, plus and
 * saved games) is served, so that value is not kept. The helper starts no activity of its own, so
 * it has no activity result to handle, and no game is launched from an invitation, so it holds
 * none.
 */
public class GameHelper {

	/**
	 * Told on the main thread how a sign-in ended.
	 */
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/** The started activity, or null before {@link #onStart(Activity)}. */
	Activity mActivity;

	private final GoogleApiClient mGoogleApiClient = new GoogleApiClient();
	private final Handler mHandler = new Handler( Looper.getMainLooper() );
	private GameHelperListener mListener;
	private volatile boolean mConnecting;

	public GameHelper( Activity activity, int clientsToUse ) {
	}

	/**
	 * The library's helper throws when setup is called a second time; this one just replaces the
	 * listener.
	 */
	public void setup( GameHelperListener listener ) {
		mListener = listener;
	}

	public void onStart( Activity act ) {
		mActivity = act;
	}

	public void onStop() {
	}

	public void onActivityResult( int requestCode, int responseCode, Intent data ) {
	}

	public boolean isSignedIn() {
		return mGoogleApiClient.isConnected();
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	public void beginUserInitiatedSignIn() {
		mConnecting = true;
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				mGoogleApiClient.connect();
				mConnecting = false;
				mListener.onSignInSucceeded();
			}
		} );
	}

	public void signOut() {
		mGoogleApiClient.disconnect();
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public Invitation getInvitation() {
		return null;
	}

	public void clearInvitation() {
	}

	/**
	 * Shows a dialog that describes the error code (see
	 * {@link GameHelperUtils#errorCodeToString(int)}; the bare code when it has no description).
	 * The activity response code is not needed for that.
	 */
	public static void showFailureDialog( Activity activity, int actResp, int errorCode ) {
		String description = GameHelperUtils.errorCodeToString( errorCode );
		new AlertDialog.Builder( activity )
				.setMessage( description != null ? description : "Error " + errorCode )
				.setNeutralButton( android.R.string.ok, null )
				.create()
				.show();
	}
}
