package com.teldatec.gamesfeed;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.teldatec.gamesfeed.FeedServerRule.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A release link opens its details; on large screens details open beside the list. */
@RunWith(RobolectricTestRunner.class)
public class TwoPaneTest {
    private static final String LARGE = "sw600dp-w1024dp-h768dp-land";
    private static final String R42 = "https://releases.example/release/?r=42", R43 = "https://releases.example/release/?r=43";
    @Rule
    public FeedServerRule server = new FeedServerRule();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        prefs.edit().putString("pref_region", "1").commit();
        // Releases on platform 1 only, which is not among the server's platforms (3 and 7): their
        // platform text needs no lookup while main's platform update swaps the platform tables.
        server.answers.put("fetchspecificshowblock.php", "[" + FeedServerRule.release(42, 12, "Starfall", 10, "1", "", "") + "]");
    }

    /** The link as a browser sends it; the manifest must route it to gamedetails. */
    private static Intent link(int releaseId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://releases.example/release/?r=" + releaseId));
        assertEquals(gamedetails.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    private static String title(android.app.Activity a) {
        View v = a.findViewById(R.id.tvGameDetailsTitle);
        return v == null ? null : GameDetailsTest.text(v);
    }

    /** The release link shared from the details on screen, and the calendar entry's link. */
    private static String links(android.app.Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        shadowOf(a).clickMenuItem(R.id.action_addtocalendar);
        return text.substring(text.lastIndexOf(' ') + 1) + " "
                + shadowOf(a).getNextStartedActivity().getStringExtra(CalendarContract.Events.DESCRIPTION);
    }

    @Test
    public void releaseLinkOpensItsDetails() {
        gamedetails a = Robolectric.buildActivity(gamedetails.class, link(42)).setup().get();
        waitUntil(() -> "Starfall".equals(title(a)));
        assertEquals("/fetchspecificshowblock.php?releaseId=42&regionId=1&limitdate=" + java.time.LocalDate.now(),
                server.requestsTo("fetchspecificshowblock.php").get(0).getPath());
        // Opened from outside the app, Back leads to the app's home and leaves the details (they used to stay
        // beneath it).
        a.onBackPressed();
        assertEquals(main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Turned while the linked release loads, the screen still shows it (it stayed blank; the old screen's answer threw). */
    @Test
    public void releaseLinkTurnedWhileLoadingStillOpens() {
        ActivityController<gamedetails> c = Robolectric.buildActivity(gamedetails.class, link(42)).setup();
        c.recreate();
        waitUntil(() -> "Starfall".equals(title(c.get())));
    }

    /** A link to a release the server does not know shows the error panel with its message; Up leads home. */
    @Test
    public void unknownReleaseLinkShowsNotFound() {
        server.answers.put("fetchspecificshowblock.php", "null");
        gamedetails a = Robolectric.buildActivity(gamedetails.class, link(99)).setup().get();
        waitUntil(() -> a.findViewById(R.id.llGamedetailsFragmentError) != null
                && a.findViewById(R.id.llGamedetailsFragmentError).getVisibility() == View.VISIBLE);
        android.view.ViewGroup panel = (android.view.ViewGroup) a.findViewById(R.id.llGamedetailsFragmentError);
        assertEquals(a.getString(R.string.gamedetails_notfound2), GameDetailsTest.text(panel.getChildAt(1)));
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = LARGE)
    public void onLargeScreensTheLinkOpensBesideTheList() {
        prefs.edit().putBoolean("pref_iap_lifetimepremium", true).commit();
        gamedetails a = Robolectric.buildActivity(gamedetails.class, link(42)).setup().get();
        waitUntil(a::isFinishing);
        main m = Robolectric.buildActivity(main.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(m.getFragmentManager().findFragmentById(R.id.main_left) instanceof MainFragment);
        assertEquals("Starfall", title(m));
        assertEquals(R42 + " " + R42, links(m));
    }

    @Test
    @Config(qualifiers = LARGE)
    public void listScreensOpenDetailsBesideTheListAndTheWatchlistFallsBackToWelcome() {
        prefs.edit().putBoolean("pref_iap_lifetimepremium", true).putString("preferences_key_favorites", "7").commit();
        server.answers.put("fetchshow.php", "[" + FeedServerRule.release(42, 12, "Starfall", 10, "1", "", "") + "]");
        server.answers.put("fetchspecific.php", "[" + FeedServerRule.release(43, 7, "Lumen", 5, "1", "", "") + "]");
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        main m = controller.get();
        assertTrue(m.getFragmentManager().findFragmentById(R.id.main_container) instanceof WelcomeFragment);

        // The feed.
        waitUntil(() -> ((ListView) m.findViewById(R.id.lvReleases)).getCount() == 1);
        ((ListView) m.findViewById(R.id.lvReleases)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Starfall", title(m));
        assertEquals(R42 + " " + R42, links(m));

        // The watchlist.
        shadowOf(m).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m.getFragmentManager().findFragmentById(R.id.main_container) instanceof WelcomeFragment);
        waitUntil(() -> ((ListView) m.findViewById(R.id.lvFavorites)).getCount() == 1);
        ((ListView) m.findViewById(R.id.lvFavorites)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lumen", title(m));
        assertEquals(R43 + " " + R43, links(m));

        // Back on screen after the watchlist was emptied elsewhere (as a sync may leave it): the
        // details pane gives way to the welcome pane.
        prefs.edit().putString("preferences_key_favorites", "0").commit();
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pane = m.getFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(pane instanceof WelcomeFragment);
        assertEquals(WelcomeFragment.WELCOME_FAVORITES, pane.getArguments().getInt(WelcomeFragment.WELCOME_REFERENCE));
    }
}
