/*
 * Exercises the watchlist kept as colon-separated game ids under "preferences_key_favorites" in
 * the default SharedPreferences, with "0" standing for an empty list. The details screen's FAB
 * adds or removes a game there, the watchlist screen in main lists those ids through
 * fetchspecific.php, and the list is synced with watchlist.php. FeedServerRule serves each script
 * name from its answers map and records requests, which the tests then inspect. setUp stores
 * region "1" before any activity starts. tearDown signs out because GoogleSignInApi keeps its
 * account in a static field across tests.
 */
package com.teldatec.gamesfeed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.auth.api.Auth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.teldatec.gamesfeed.FeedServerRule.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The watchlist from the details screen, the watchlist screen, and its sync when signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyToastShadow.class)
public class WatchlistTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();
    /**
     * Robolectric's application context, so the tests read and seed the same preferences the
     * activities use.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // commit() is synchronous, so the region is stored before any screen reads it; it shows up
        // later as regionId=1 in the fetch URL.
        prefs.edit().putString("pref_region", "1").commit();
    }

    @After
    public void tearDown() {
        // The sign-in stand-in keeps its account for the process.
        Auth.GoogleSignInApi.signOut(null);
    }

    private String favorites() {
        // The "0" default matches what the app itself writes once the last game is removed.
        return prefs.getString("preferences_key_favorites", "0");
    }

    @Test
    public void addAndRemoveOnTheDetailsScreen() {
        GameDetailsTest.storePlatforms();
        // One other id is seeded so the test can see that only game 12 is appended and removed and
        // the rest is kept in order.
        prefs.edit().putString("preferences_key_favorites", "7").commit();
        gamedetails a = GameDetailsTest.open(GameDetailsTest.block(42, 10, "", 1));
        View fab = a.findViewById(R.id.fabWatchlist);
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        // Adding appends with a colon: "7" becomes "7" + ":" + "12".
        assertEquals("7:12", favorites());
        assertEquals("Starfall was added to your watchlist", ShadowToast.getTextOfLatestToast());
        // The timestamp is in seconds, so it is compared with currentTimeMillis() / 1000 and
        // allowed up to a minute of drift.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - prefs.getInt("preferences_key_favorites_timestamp", 0)) < 60);
        fab.performClick();
        // Removing drops the separator as well, giving "7" and not "7:".
        assertEquals("7", favorites());
        assertEquals("Starfall was removed from your watchlist", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Not signed in: nothing is sent to the server.
        assertEquals(0, server.requestsTo("watchlist.php").size());

        // Removing a game opened from the watchlist closes its details.
        prefs.edit().putString("preferences_key_favorites", "12").commit();
        // The openedFromWatchlist extra, not the list's content, is what makes removal close the
        // screen.
        Intent fromList = new Intent(a, gamedetails.class).putExtra("releaseId", 42)
                .putExtra("showBlock", GameDetailsTest.block(42, 10, "", 1)).putExtra("openedFromWatchlist", true);
        gamedetails b = Robolectric.buildActivity(gamedetails.class, fromList).setup().get();
        b.findViewById(R.id.fabWatchlist).performClick();
        // Removing the only id leaves the empty-list marker "0".
        assertEquals("0", favorites());
        assertTrue(b.isFinishing());
    }

    @Test
    public void watchlistScreenListsTheGamesFromFetchspecific() {
        main m = FeedServerRule.startMain();
        // Menu item 2 opens the watchlist screen; idling the main looper runs the fragment work it
        // posts.
        shadowOf(m).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your watchlist is empty", GameDetailsTest.text(m.findViewById(R.id.tvNoReleasesLine1)));

        // The answer lists the two releases in the same order as the stored ids.
        prefs.edit().putString("preferences_key_favorites", "12:7").commit();
        server.answers.put("fetchspecific.php", "[" + FeedServerRule.release(42, 12, "Starfall", 3, "1", "", "") + ","
                + FeedServerRule.release(43, 7, "Lumen", 5, "1", "", "") + "]");
        shadowOf(m).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) m.findViewById(R.id.lvFavorites);
        // Loading is asynchronous, so the count is polled instead of read once.
        waitUntil(() -> list.getCount() == 2);
        // from=0 is the first page, the ids go through with raw colons, regionId comes from setUp
        // and limitdate is today's ISO date.
        assertEquals("/fetchspecific.php?from=0&gameIds=12:7&regionId=1&limitdate=" + java.time.LocalDate.now(),
                server.requestsTo("fetchspecific.php").get(0).getPath());
        // The first page syncs the watchlist first, without an account.
        assertFalse(server.requestsTo("watchlist.php").get(0).getBody().readUtf8().contains("idtoken"));

        // Position 1 is Lumen, release 43.
        list.performItemClick(null, 1, 0);
        Intent details = shadowOf(m).getNextStartedActivity();
        assertEquals(gamedetails.class.getName(), details.getComponent().getClassName());
        assertEquals(43, details.getIntExtra("releaseId", 0));
        assertTrue(details.getBooleanExtra("openedFromWatchlist", false));
    }

    /** Mended slip: an empty array from watchlist.php keeps the stored watchlist and its time. */
    @Test
    public void emptyServerAnswerKeepsTheStoredWatchlist() {
        // The stored time of 100 lets the test show below that it is left untouched.
        prefs.edit().putString("preferences_key_favorites", "12:7").putInt("preferences_key_favorites_timestamp", 100).commit();
        server.answers.put("watchlist.php", "[]");
        main m = FeedServerRule.startMain();
        shadowOf(m).clickMenuItem(2);
        // Either outcome ends the wait, so a wiped list fails the asserts below and the test does
        // not stall.
        waitUntil(() -> server.requestsTo("fetchspecific.php").size() == 1 || favorites().equals("0"));
        assertEquals("12:7", favorites());
        assertEquals(100, prefs.getInt("preferences_key_favorites_timestamp", 0));
        assertEquals("12:7", server.requestsTo("fetchspecific.php").get(0).getRequestUrl().queryParameter("gameIds"));
    }

    /** Signs in on the settings screen, answering the sign-in Intent as Play services would. */
    static void signIn(SettingsActivity s, String account) {
        // The settings fragment is looked up by the container id it is placed in.
        SettingsFragment f = (SettingsFragment) s.getFragmentManager().findFragmentById(R.id.gamedetails_container);
        Preference signIn = f.findPreference("pref_other_googlesignin");
        signIn.getOnPreferenceClickListener().onPreferenceClick(signIn);
        // Answers the pending sign-in Intent as a successful result; its "authAccount" extra
        // becomes the account's id token.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
    }

    @Test
    public void signedInWatchlistSyncsWithTheServer() {
        GameDetailsTest.storePlatforms();
        prefs.edit().putString("preferences_key_favorites", "7").putInt("preferences_key_favorites_timestamp", 100).commit();
        // The server's copy is newer than the stored one and replaces it.
        server.answers.put("watchlist.php", "[{\"watchlist\":\"5:9\",\"timeztamp\":2000000000}]");
        signIn(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "token-7");
        waitUntil(() -> favorites().equals("5:9"));
        assertEquals(2000000000, prefs.getInt("preferences_key_favorites_timestamp", 0));
        // The stored list and time are sent first, form-encoded, with the time followed by an
        // encoded space.
        assertEquals("watchlist=7&timeztamp=100%20&idtoken=token-7&shouldclean=false",
                server.requestsTo("watchlist.php").get(0).getBody().readUtf8());

        // The newest list is this one: the server keeps it for the account and answers nothing.
        server.answers.put("watchlist.php", "");
        gamedetails a = GameDetailsTest.open(GameDetailsTest.block(42, 10, "", 1));
        a.findViewById(R.id.fabWatchlist).performClick();
        waitUntil(() -> server.requestsTo("watchlist.php").size() == 2);
        // Colons are encoded as %3A; the timestamp is the current time, so only its digits are
        // matched.
        assertTrue(server.requestsTo("watchlist.php").get(1).getBody().readUtf8().matches("watchlist=5%3A9%3A12&timeztamp=\\d+%20&idtoken=token-7&shouldclean=false"));
        // An empty answer leaves the local list as it stands.
        assertEquals("5:9:12", favorites());
    }
}
