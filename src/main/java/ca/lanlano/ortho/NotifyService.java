package ca.lanlano.ortho;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Calendar;

/**
 * Service that sets up a daily notification for today's word.
 */
public class NotifyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@TargetApi(11)
	@Override
	public int onStartCommand(Intent svcIntent, int flags, int startId) {
		// Returning the base result keeps its restart behaviour.
		int retval = super.onStartCommand(svcIntent, flags, startId);

		// what's the current word?
		int todaysPuzzleNumber = WotDTime.getCurrentPuzzleNumber();

		// was a previous word's notification cached?
		int cachedPuzzleNumber = -1;
		try {
			cachedPuzzleNumber = Integer.parseInt(
				getSharedPreferences("ca.lanlano.ortho", MODE_PRIVATE)
				.getString("wotd-cache-number", "-1")
			);
		} catch(Throwable t) {}
		
		// if an update is needed, create the notification
		if (todaysPuzzleNumber != cachedPuzzleNumber) {
			final Context context = getApplicationContext();
			final String notificationCallToAction = chooseCallToActionMessage(cachedPuzzleNumber);
			final PendingIntent appLaunchIntent = createAppLaunchIntent(context, notificationCallToAction);

			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.ic_notify)
					.setContentTitle("Orthografiend")
					.setContentText(notificationCallToAction)
					.setContentInfo("WotD #"+todaysPuzzleNumber)
					.setTicker("Word of the Day #"+todaysPuzzleNumber+" available")
					.setLights(0xFF5E438E, 500, 1000)
					.setOnlyAlertOnce(true)
					.setAutoCancel(true)
					.setContentIntent(appLaunchIntent);
			// Timer needs API 17; lock-screen visibility and accent colour need API 21.
			if (Build.VERSION.SDK_INT >= 17) {
				builderAddTimer(builder);
				if (Build.VERSION.SDK_INT >= 21) {
					builderMakePubliclyVisible(builder);
					builderAddAccentColor(builder);
				}
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancel all notifications, in case the last time this service was run the time and date changed
			notificationManager.cancelAll();
			
			// notify with the "puzzle number" as the unique ID in case of multiple notifications
			// (they shouldn't overlap though)
			notificationManager.notify(todaysPuzzleNumber, builder.getNotification());
		}
		return retval;
	}

	@TargetApi(17)
	private void builderAddTimer(Notification.Builder builder) {
		// The chronometer counts from this puzzle's launch time.
		Calendar when = WotDTime.getCurrentPuzzleLaunchTime();
		// dirty hack below, but there doesn't seem to be a clean way to do this
		builder
		.setWhen(when.getTimeInMillis())
		.setWhen(when.getTimeInMillis()) // not a mistake
		.setShowWhen(true)
		.setUsesChronometer(true);
	}
	
	@TargetApi(21)
	private void builderMakePubliclyVisible(Notification.Builder builder) {
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
	}
	
	@TargetApi(21)
	private void builderAddAccentColor(Notification.Builder builder) {
		builder.setColor(0xFFBE58B7);
	}

	private String chooseCallToActionMessage(int cachedPuzzleNumber) {
		final String message;
		int messageNumber;

		// if there is no cached message, use the introductory message,
		if (cachedPuzzleNumber < 0) messageNumber = 0;
		// else choose at random from the full range of 5 messages
		else messageNumber = random(5);

		switch(messageNumber) {
			case 0: message="More daily diamonds available!"; break;
			case 1: message="Learn something new today!"; break;
			case 2: message="Improve your vocabulary!"; break;
			case 3: message="Take a little time for yourself!"; break;
			default: message="Challenge yourself today!"; break;
		}
		return message;
	}
	
	/** Returns a random value from 0 to {@code N-1}. */
	private int random(int N) {
		// The two 0.4999 terms cancel, so this is the floor of Math.random() times N; for N = 5
		// the result is 0 to 4.
		int n = (int) (-0.4999 + (Math.random() * N) + 0.4999);
		return Math.max(0, Math.min(n, N - 1));
	}

	private PendingIntent createAppLaunchIntent(Context context, String notificationCallToAction) {
		// create an intent that will launch the main activity if tapped; the
		// message is passed along so the activity can tell it was launched from a notification
		Intent appStartIntent = new Intent(this, MainActivity.class);
		// MainActivity reads this extra and logs the text before the first space.
		appStartIntent.putExtra(MainActivity.KEY_NOTIFY_MESSAGE, notificationCallToAction);

		return PendingIntent.getActivity(context,
				0, appStartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
