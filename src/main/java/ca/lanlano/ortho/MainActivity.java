/*
 * Android launch activity that builds the game and its platform services. On creation it sets up
 * the analytics agent, logs a tap on a daily notification, registers an ad server, then creates
 * the game, attaches a notification manager and starts it. onStart clears posted notifications,
 * opens an analytics session and lazily creates the game helper and cloud services, attaching the
 * cloud services to the game built in onCreate. Activity results go to the helper, the cloud
 * services and any active room manager.
 */
package ca.lanlano.ortho;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ca.lanlano.gdx.ads.AdRoleMap;
import ca.lanlano.gdx.ads.AdServer;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.flurry.android.FlurryAgent;

import java.util.Collections;

/**
 * The launch class for the Android build of the game.
 */
public final class MainActivity extends AndroidApplication {
	static final String KEY_NOTIFY_MESSAGE = "ca.lanlano.ortho.NotifyType";
	
	private static final String API_KEY_FLURRY = "YOUR_FLURRY_API_KEY";
	private static final String TAG = "MainActivity";
	
	Orthografiend game;
	private GameHelper gameHelper;
	private AndroidCloudServices cloud;
	RoomManager activeRoomManager;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.useAccelerometer = true;
        cfg.useCompass = false;
        cfg.useImmersiveMode = true;

		AndroidAdServer ads = null;
		
		// The ad server registration is static, so when the activity is recreated in a process
		// that already has one, this whole block is skipped and ads stays null.
		if (!AdServer.isPlatformServerSet()) {
			try {
		        FlurryAgent.setLogEnabled(true);
		        FlurryAgent.setLogEvents(true);
				FlurryAgent.init(this, API_KEY_FLURRY);
				// This flag is set only when init returns without throwing.
				AndroidCloudServices.analyticsStartedOK = true;
			} catch (Throwable t) {
			}

			String notifyMessageText = null;
			// A fresh launch reads the message from the intent extras, which NotifyService fills
			// in; a recreated activity reads it from the saved state instead.
			if (savedInstanceState == null) {
				Bundle extras = getIntent().getExtras();
				if (extras != null) notifyMessageText = extras.getString(KEY_NOTIFY_MESSAGE);
			} else {
				notifyMessageText = (String) savedInstanceState.getSerializable(KEY_NOTIFY_MESSAGE);
			}
			if (notifyMessageText != null) {
				Log.i("WotDNotify", notifyMessageText);
				// need to normalize message since it is like an event ID, then
				// use a param to track the specific message
				int wordIndex = notifyMessageText.indexOf(' ');
				// Only the first word is kept, so "Learn something new today!" is logged with
				// MESSAGE set to "Learn".
				if (wordIndex >= 0) notifyMessageText = notifyMessageText.substring(0, wordIndex);
				FlurryAgent.logEvent("NF: touched", Collections.singletonMap("MESSAGE", notifyMessageText));
				// Removing the extra stops a later read of this intent from logging the same tap
				// again.
				getIntent().removeExtra(KEY_NOTIFY_MESSAGE);
			}

			// make sure the AsyncTask class is loaded early
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable t) {
			}
			
			final AdRoleMap adRoles = new AdRoleMap(
				"AG", "YOUR_AD_UNIT_ID_AG",
				"WD", "YOUR_AD_UNIT_ID_WD",
				"MP", "YOUR_AD_UNIT_ID_MP");
	    	// Any role without its own unit uses the "AG" unit.
	    	adRoles.setFallback(adRoles.map("AG"));
	    	
	    	try {
	    		ads = new AndroidAdServer(this, adRoles);
	    		AdServer.setPlatformAdServer(ads);
	    	} catch(Exception c) {
	    		handleStartupException(c);
	    	}
    	}
    	    	
    	game = new Orthografiend();
    	// The game gets the ad server only if one was created in this call.
    	if (ads != null) ads.setGame(game);
    	
    	// notification manager requires API level 11 (Android 3.0)
    	if (Build.VERSION.SDK_INT >= 11) {
    		try {
	    		game.notificationManager = new AndroidNotificationManager(this);
    		} catch(Exception c) {
    			handleStartupException(c);
    		}
    	}

    	try {
   			// A failure here, such as the GdxRuntimeException for a device without OpenGL ES 2.0,
   			// closes the activity with a message.
   			initialize(game, cfg);
    	} catch (RuntimeException c) {
    		handleStartupException(c);
    	}
    }

	/**
	 * Handle exceptions raised during startup by showing a toast and closing.
	 */
	private void handleStartupException(Throwable t) {
		Log.e(TAG, t.getLocalizedMessage(), t);
		String message = null;
		if (t instanceof GdxRuntimeException) {
			// Only this exact message gets the device-specific text; every other error falls
			// through to the generic "Couldn't start:" text.
			if ("Libgdx requires OpenGL ES 2.0".equals(t.getLocalizedMessage())) {
				message = "Device not supported: requires OpenGL ES 2.0";
			}
		}
		if (message == null) message = "Couldn't start: " + t.getLocalizedMessage();
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// clear any pending notifications
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// This also removes any notification posted by NotifyService, since the player has opened
		// the game.
		nm.cancelAll();

		FlurryAgent.onStartSession(this);
		
		// The helper must exist before its onStart call; it is created on the first start only,
		// after onCreate has built the game.
		initGameHelper();
		gameHelper.onStart(this);
	}


	/**
	 * Ensure a game helper is available for cloud services.
	 */
	private void initGameHelper() {
		if (gameHelper == null) {
			gameHelper = new GameHelper(this, 11);
			cloud = new AndroidCloudServices(this, gameHelper);
			game.cloud =  cloud;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if (gameHelper != null) gameHelper.onStop();
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		// Every result goes to each receiver that exists, in this order, before the superclass
		// handles it.
		if (gameHelper != null) gameHelper.onActivityResult(request, response, data);
		if (cloud != null) cloud.onActivityResult(request, response, data);
		if (activeRoomManager != null) activeRoomManager.onActivityResult(request, response, data);
		super.onActivityResult(request, response, data);
	}
}
