/*
 * These tests drive the daily alarm and NotifyService through shared preferences and the feed
 * server rule. fireAlarm arms the alarm with AlarmTask, then starts NotifyService with the intent
 * saved in the alarm's PendingIntent, as the system would when the alarm goes off.
 * awaitNotification waits for the service's background requests to end in exactly one posted
 * notification. assertAlarmAt checks that there is a single alarm at the chosen time within the
 * next day, and that it starts NotifyService with its notify flag. Each scenario sets preferences
 * and server answers first, then fires the alarm and reads the notification's title, pending
 * intent and vibration.
 */
package com.teldatec.gamesfeed;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.Auth;
import com.teldatec.gamesfeed.util.AlarmTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily alarm and the notifications that NotifyService posts when it fires. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();

    /**
     * JUnit makes a new instance for each test, so these are fetched again for each one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void alarmIsSetForTheChosenTimeAndRearmedAfterBoot() {
        // The region and time are in place before main is created, since main arms the alarm from
        // them.
        prefs().putString("pref_region", "1").putString("pref_notifications_time", "07:30").commit();
        Robolectric.buildActivity(main.class).setup();
        assertAlarmAt(7, 30);

        prefs().putString("pref_notifications_time", "21:15").commit();
        // The boot broadcast is only delivered once the main looper idles. The receiver answers it
        // by starting RebootService, which is captured but not run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RebootService.class.getName(), started.getComponent().getClassName());
        // The captured service is created and given one start command (flags 0, start id 1), as
        // the system would.
        Robolectric.buildService(RebootService.class, started).create().startCommand(0, 1);
        // A single alarm at 21:15 shows that the re-arm replaced the 07:30 alarm.
        assertAlarmAt(21, 15);
    }

    @Test
    public void watchlistReleasesTodayGiveTheirNotification() {
        // The watchlist "12:7" is sent as is in the notifIds parameter, together with region 2.
        prefs().putString(app.getString(R.string.preferences_key_favorites), "12:7").putString("pref_region", "2").commit();
        // Release 55 of game 12, which the single notification must open.
        server.answers.put("fetchnotifs.php", "[" + FeedServerRule.release(55, 12, "Alpha", 0, "3", "", "") + "]");
        fireAlarm();
        Notification n = awaitNotification();
        assertEquals("Alpha", shadowOf(n).getContentTitle().toString());
        // A single release opens its own details screen, carrying its release id.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(gamedetails.class.getName(), open.getComponent().getClassName());
        assertEquals(55, open.getIntExtra("releaseId", 0));
        // pref_notifications_vibrate is left unset here, and a vibration pattern is set. The
        // announced test turns the preference off and sees null.
        assertNotNull(n.vibrate);
        // The date is today's ISO date, as LocalDate.toString gives it.
        assertTrue(server.requestsTo("fetchnotifs.php").get(0).getPath()
                .endsWith("?notifIds=12:7&dateString=" + LocalDate.now() + "&regionId=2"));
        // the service arms the next day's alarm
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // several releases give one notification that opens main
        notifications.cancelAll();
        server.answers.put("fetchnotifs.php", "[" + FeedServerRule.release(55, 12, "Alpha", 0, "3", "", "") + ","
                + FeedServerRule.release(56, 7, "Beta", 0, "7", "", "") + "]");
        fireAlarm();
        n = awaitNotification();
        // Two releases give the shared title, and the notification opens main instead of one
        // details screen.
        assertEquals(app.getString(R.string.notification_multiple_title), shadowOf(n).getContentTitle().toString());
        assertEquals(main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // a stored sign-in that no longer holds syncs nothing and still notifies (the service used to crash)
        notifications.cancelAll();
        // The stored flag claims a sign-in that the sign-in API no longer has. The service must
        // still post the notification.
        prefs().putBoolean("isGoogleSignedIn", true).commit();
        Auth.GoogleSignInApi.signOut(null);
        fireAlarm();
        assertEquals(app.getString(R.string.notification_multiple_title), shadowOf(awaitNotification()).getContentTitle().toString());
    }

    @Test
    public void newlyAnnouncedGamesGiveTheAnnouncedNotification() {
        // The time is in Unix seconds, to match the int stored under the announced-timestamp key.
        int now = (int) (System.currentTimeMillis() / 1000);
        // The stored time is 100 seconds ago. Vibration is turned off for the null check below.
        prefs().putInt(app.getString(R.string.preferences_key_announced_timestamp), now - 100)
                .putBoolean("pref_notifications_vibrate", false).commit();
        // two announced since the stored time, one before it
        server.answers.put("fetchannounced.php", "[" + FeedServerRule.release(1, 1, "A", 30, "3", "", "") + ","
                + FeedServerRule.release(2, 2, "B", 40, "7", "", "") + ","
                + FeedServerRule.release(3, 3, "C", 50, "3", "", "").replaceAll("\"creationTimestamp\":\\d+", "\"creationTimestamp\":1") + "]");
        fireAlarm();
        Notification n = awaitNotification();
        assertEquals("2 " + app.getString(R.string.notification_announced_title), shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(main.class.getName(), open.getComponent().getClassName());
        // The flag is what makes main mark the announced games as seen, which the end of this test
        // checks.
        assertTrue(open.getBooleanExtra("fromNotificationAnnounced", false));
        assertNull(n.vibrate);

        // a watchlist game out today with only a fake date falls back to the announced notification
        notifications.cancelAll();
        prefs().putString(app.getString(R.string.preferences_key_favorites), "12").commit();
        server.answers.put("fetchnotifs.php", "[" + FeedServerRule.release(55, 12, "Alpha", 0, "3", "", "")
                .replace("\"fakeDate\":\"\"", "\"fakeDate\":\"Q3\"") + "]");
        fireAlarm();
        assertEquals("2 " + app.getString(R.string.notification_announced_title), shadowOf(awaitNotification()).getContentTitle().toString());

        // ... but not when announced notifications are off
        notifications.cancelAll();
        prefs().putBoolean("pref_notifications_announced", false).commit();
        // This is the count before the run, so any new request would show.
        int announcedAsked = server.requestsTo("fetchannounced.php").size();
        fireAlarm();
        // This run's fetchnotifs request is the second in this test. The extra 1.5 seconds give a
        // late fetchannounced request or notification time to show up.
        FeedServerRule.waitUntil(() -> server.requestsTo("fetchnotifs.php").size() == 2);
        long settled = System.currentTimeMillis() + 1500;
        FeedServerRule.waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(announcedAsked, server.requestsTo("fetchannounced.php").size());
        assertEquals(0, shadowOf(notifications).size());

        // main opened from the announced notification marks those games as seen
        prefs().putString("pref_region", "1").commit();
        // main is opened with the announced notification's intent, with a region stored first.
        Robolectric.buildActivity(main.class, open).setup();
        // The stored timestamp was now minus 100, so a value of at least now shows it was raised.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.preferences_key_announced_timestamp), 0) >= now);
    }

    @Test
    public void watchlistNotificationsOffPostNoWatchlistNotification() {
        // With watchlist notifications off, only the announced answer can give a notification.
        prefs().putString(app.getString(R.string.preferences_key_favorites), "12").putBoolean("pref_notifications", false).commit();
        server.answers.put("fetchnotifs.php", "[" + FeedServerRule.release(55, 12, "Alpha", 0, "3", "", "") + "]");
        server.answers.put("fetchannounced.php", "[" + FeedServerRule.release(1, 1, "A", 30, "3", "", "") + "]");
        fireAlarm();
        assertEquals("1 " + app.getString(R.string.notification_announced_title), shadowOf(awaitNotification()).getContentTitle().toString());
        // The watchlist script is not asked at all.
        assertEquals(0, server.requestsTo("fetchnotifs.php").size());
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /** Arms the alarm and starts NotifyService with its PendingIntent's intent, as the system does when it goes off. */
    private void fireAlarm() {
        new AlarmTask(app).run();
        // getNextScheduledAlarm takes the alarm out of the scheduled list, and its PendingIntent
        // still holds the service intent.
        Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
    }

    private Notification awaitNotification() {
        // The service posts only after the server answers on a background thread, so this waits.
        // Exactly one notification may be present.
        FeedServerRule.waitUntil(() -> shadowOf(notifications).size() > 0);
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** One alarm (a re-arm replaces the old one), at hour:minute within the next day, starting NotifyService. */
    private void assertAlarmAt(int hour, int minute) {
        // Exactly one alarm must be scheduled, so a second arming must replace the first.
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm must fall on the exact minute, with seconds at 0.
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        long now = System.currentTimeMillis();
        // The window runs from a minute ago up to 24 hours ahead. A time earlier today must
        // already have moved to tomorrow.
        assertTrue(alarm.triggerAtTime > now - 60000 && alarm.triggerAtTime <= now + 24 * 3600 * 1000L);
        // The PendingIntent must start a service, not an activity or a broadcast.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotifyService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(NotifyService.INTENT_NOTIFY, false));
    }
}
