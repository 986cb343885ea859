// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): every call is written to
// android.util.Log under the tag "FlurryAgent" instead of being sent to an analytics service.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Analytics calls made by the game. Each one is logged, with its arguments, under {@link #TAG}.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "setLogEnabled(" + enabled + ")");
	}

	public static void setLogEvents(boolean enabled) {
		Log.i(TAG, "setLogEvents(" + enabled + ")");
	}

	public static void init(Context context, String apiKey) {
		Log.i(TAG, "init(" + apiKey + ")");
	}

	public static void onStartSession(Context context) {
		Log.i(TAG, "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent(\"" + eventId + "\")");
	}

	/**
	 * Logs the event name and its parameters, e.g. {@code logEvent("NF: touched", {MESSAGE=More})}.
	 */
	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent(\"" + eventId + "\", " + parameters + ")");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "onError(\"" + errorId + "\", \"" + message + "\", \"" + errorClass + "\")");
	}

	public static void onError(String errorId, String message, Throwable exception) {
		Log.i(TAG, "onError(\"" + errorId + "\", \"" + message + "\", " + exception + ")", exception);
	}
}
