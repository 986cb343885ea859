package ca.lanlano.ortho;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the daily Word of the Day reminder with the {@link AlarmManager}: {@link NotifyService}
 * is started once a day, from the next puzzle launch (see {@link WotDTime}). The alarm is an
 * {@link AlarmManager#RTC} one, so it does not wake a sleeping device; the reminder then comes when
 * the device wakes.
 */
public class AndroidNotificationManager extends WotDNotificationManager {

	private final Context context;

	/**
	 * @param context a context of the app; its application context is kept
	 */
	public AndroidNotificationManager(Context context) {
		// Keeping the application context lets this manager outlive the screen that created it
		// without holding on to that screen.
		this.context = context.getApplicationContext();
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	/**
	 * Returns true if the reminder's alarm intent exists.
	 */
	@Override
	public boolean isSet() {
		return notifyIntent(PendingIntent.FLAG_NO_CREATE) != null;
	}

	/**
	 * Starts the notification service every day from the next puzzle launch; a reminder already
	 * set is replaced.
	 */
	@Override
	public void set() {
		// The launch time is the one already past, so adding a day gives the next one: at 13:00
		// UTC on day N the first alarm is 00:00 UTC on day N+1.
		long nextLaunch = WotDTime.getCurrentPuzzleLaunchTime().getTimeInMillis() + AlarmManager.INTERVAL_DAY;
		alarmManager().setRepeating(AlarmManager.RTC, nextLaunch, AlarmManager.INTERVAL_DAY, notifyIntent(0));
	}

	/**
	 * Cancels the alarm and its intent.
	 */
	@Override
	public void clear() {
		PendingIntent intent = notifyIntent(0);
		alarmManager().cancel(intent);
		// Cancelling the PendingIntent as well as the alarm makes the FLAG_NO_CREATE lookup return
		// null, so isSet() then reports false.
		intent.cancel();
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The intent that starts the notification service.
	 */
	private PendingIntent notifyIntent(int flags) {
		// The same request code and intent give the same PendingIntent on every call, so set,
		// isSet and clear all address one alarm.
		return PendingIntent.getService(context, 0, new Intent(context, NotifyService.class), flags);
	}
}
