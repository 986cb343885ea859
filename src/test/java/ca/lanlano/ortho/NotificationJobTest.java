/*
 * Drives the daily Word of the Day notification from start to finish under Robolectric. Turning
 * the settings toggle off and on must schedule a repeating alarm aimed at NotifyService, and
 * turning it off again must cancel it. The alarm's saved intent then starts the service by hand,
 * which must post one notification. Tapping that notification must open MainActivity, log the
 * touch and clear the notification. Once today's puzzle number is cached in the game's
 * preferences, the service must post nothing more.
 */
package ca.lanlano.ortho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ca.lanlano.gdx.ads.AdServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** J26: the notifications toggle schedules the daily NotifyService alarm; its notification opens the game. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
	@Test
	public void toggleSchedulesTheDailyNotificationWhichOpensTheGame() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// The puzzle number is read before launch, so the alarm time and the notification text
		// below are checked against the same day.
		int day = WotDTime.getCurrentPuzzleNumber();

		GameDriver d = GameDriver.launch();
		d.tap("Settings & Help");
		d.tap("WotD noti\ufb01cations"); // off
		d.tap("WotD noti\ufb01cations"); // on
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The test expects the first firing at the start of the next puzzle day, in whole days of
		// INTERVAL_DAY (86,400,000 ms); for day 100 that is 101 × 86,400,000 ms.
		assertEquals((day + 1) * AlarmManager.INTERVAL_DAY, alarm.triggerAtTime);
		// The PendingIntent's saved intent is kept so the service can be started later exactly as
		// the alarm would start it.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotifyService.class.getName(), fired.getComponent().getClassName());
		d.tap("WotD noti\ufb01cations"); // off
		assertNull(alarms.peekNextScheduledAlarm());
		// The activity is torn down so that the service and the later activity run without it, as
		// they would after the app was closed.
		d.controller.pause().stop().destroy();

		// Creating the service and calling startCommand plays the role of the alarm firing.
		Robolectric.buildService(NotifyService.class, fired).create().startCommand(0, 1);
		List<Notification> shown = notifications.getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Word of the Day #" + day + " available", shown.get(0).tickerText.toString());
		Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();

		AdServer.setPlatformAdServer(null); // a tap on the notification starts the app in a new process
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		boolean touched = false;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FlurryAgent")) touched |= l.msg.contains("\"NF: touched\"");
		assertTrue(touched);
		// Opening the app from the notification is expected to clear it.
		assertEquals(0, notifications.size());

		// Today's puzzle played (J15 caches its number): the service posts nothing more today.
		opened.game.prefs.putInteger("wotd-cache-number", day);
		// A libGDX Preferences put is only written to storage on flush, so the service started
		// next reads the cached number only because of this call.
		opened.game.prefs.flush();
		Robolectric.buildService(NotifyService.class, fired).create().startCommand(0, 1);
		assertEquals(0, notifications.size());
	}
}
