/*
 * Robolectric tests open the settings screen, drive its preferences directly, and then check
 * effects outside it: stored values, the alarm manager, requests recorded by the feed server rule,
 * and toasts. The image test opens game details repeatedly and tells the server's art from the
 * placeholder by bitmap width. It counts art requests to see when the cache or the data settings
 * prevented a download. tearDown calls the sign-in API's signOut after each test.
 */
package com.teldatec.gamesfeed;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.google.android.gms.auth.api.Auth;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import static com.teldatec.gamesfeed.FeedServerRule.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        Auth.GoogleSignInApi.signOut(null);
    }

    /**
     * Builds and sets up a fresh SettingsActivity and returns the settings fragment in its
     * container; since each call makes a new activity, changes carry over only through shared
     * preferences.
     */
    private static SettingsFragment open() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) s.getFragmentManager().findFragmentById(R.id.gamedetails_container);
    }

    /**
     * Calls the preference's click listener directly instead of clicking its view; a preference
     * without a listener would throw NullPointerException here.
     */
    private static void click(SettingsFragment f, String key) {
        Preference p = f.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void regionAndNotificationTimeWhichReArmsTheAlarm() {
        SettingsFragment f = open();
        ListPreference region = (ListPreference) f.findPreference("pref_region");
        // With nothing stored the summary reads EU; after setValue("2") both the stored value and
        // the summary change to US, so the summary follows changes.
        assertEquals("EU", region.getSummary().toString());
        region.setValue("2");
        assertEquals("2", prefs.getString("pref_region", ""));
        assertEquals("US", region.getSummary().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ((EditTextPreference) f.findPreference("pref_notifications_time")).setText("18:30");
        ((EditTextPreference) f.findPreference("pref_notifications_time")).setText("07:05");
        // The earlier alarm is replaced, not added to.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The trigger is the next 07:05, after now and at most one day ahead; at 08:00, for
        // example, it is 07:05 the next day, 23 h 5 min away.
        assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L);
        // The alarm's pending intent targets NotifyService.
        assertEquals(NotifyService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private int artRequests() {
        return server.requestsTo("fetchgameart.php").size();
    }

    /** The width of the art the details show: 1 for the server's picture, more for the placeholder. */
    private static int artWidth(gamedetails a) {
        ImageView art = (ImageView) a.findViewById(R.id.ivGameArt);
        // The art loads in the background, so this polls until the image view has a drawable.
        waitUntil(() -> art.getDrawable() != null);
        return ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth();
    }

    private static gamedetails details() {
        return GameDetailsTest.open(GameDetailsTest.block(42, 10, "", 1));
    }

    @Test
    public void imagesFollowTheDataSettingsAndTheCacheCanBeCleared() {
        GameDetailsTest.storePlatforms();
        server.answers.put("fetchgameart.php", "art12");
        server.answers.put("art12.jpg", GameDetailsTest.BMP);
        // The first opening downloads the 1-pixel-wide art and caches it as gameart_12.jpg. The
        // second opening makes no new request, so the count stays at 1.
        assertEquals(1, artWidth(details()));
        File cached = new File(app.getCacheDir(), "gameart_12.jpg");
        assertTrue(cached.exists());
        assertEquals(1, artWidth(details()));
        assertEquals(1, artRequests());

        SettingsFragment f = open();
        click(f, "pref_other_clearcache");
        // The cache is cleared in the background, so the test waits for the file to disappear.
        waitUntil(() -> !cached.exists());

        ((CheckBoxPreference) f.findPreference("pref_data")).setChecked(false);
        // With data turned off the placeholder shows and no request is made, even though the cache
        // is now empty.
        assertTrue(artWidth(details()) > 1);
        assertEquals(1, artRequests());

        ((CheckBoxPreference) f.findPreference("pref_data")).setChecked(true);
        ((CheckBoxPreference) f.findPreference("pref_data_wifi")).setChecked(true);
        // With Wi-Fi-only set and the starting network, the placeholder still shows and no request
        // is made. Only after the active network becomes a connected Wi-Fi one does a second
        // request bring back the server's art.
        assertTrue(artWidth(details()) > 1);
        assertEquals(1, artRequests());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, artWidth(details()));
        assertEquals(2, artRequests());
    }

    @Test
    public void googleSignInAndSignOut() {
        SettingsFragment f = open();
        Preference google = f.findPreference("pref_other_googlesignin");
        assertEquals("Sign in with Google", google.getTitle().toString());

        // signIn completes sign-in with the given token; afterwards the stored flag, the
        // preference title and the toast all reflect it.
        WatchlistTest.signIn((SettingsActivity) f.getActivity(), "token-1");
        assertTrue(prefs.getBoolean("isGoogleSignedIn", false));
        assertEquals("Sign out", google.getTitle().toString());
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());

        click(f, "pref_other_googlesignin");
        assertFalse(prefs.getBoolean("isGoogleSignedIn", true));
        assertEquals("Sign in with Google", google.getTitle().toString());
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());

        // Sign-in given up: no account comes back.
        click(f, "pref_other_googlesignin");
        // Answers the sign-in activity that the click started with RESULT_CANCELED, which must
        // leave the user signed out and show the failure toast.
        shadowOf(f.getActivity()).receiveResult(shadowOf(f.getActivity()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, new Intent());
        assertFalse(prefs.getBoolean("isGoogleSignedIn", true));
        assertEquals("Google sign-in failed", ShadowToast.getTextOfLatestToast());
    }
}
