package com.teldatec.gamesfeed;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.teldatec.gamesfeed.forTV.IconHeaderItem;
import com.teldatec.gamesfeed.forTV.MainTVFragment;
import com.teldatec.gamesfeed.forTV.SpinnerFragment;
import com.teldatec.gamesfeed.forTV.TVErrorFragment;
import com.teldatec.gamesfeed.forTV.TVSettingsItem.TVSettingsItemType;
import com.teldatec.gamesfeed.forTV.TVSettingsItem;
import com.teldatec.gamesfeed.util.ShowBlock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.teldatec.gamesfeed.FeedServerRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV app: the main screen's rows, their paging, error screens and refreshes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TVMainTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** n releases of the games firstId, firstId + 1, ..., on platforms 3 and 7. */
    static String page(int firstId, int n) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = firstId; i < firstId + n; i++) {
            sb.append(i > firstId ? "," : "").append(FeedServerRule.release(i, i, "Game " + i, i - firstId, "3,7", "", ""));
        }
        return sb.append(']').toString();
    }

    static <T> T fragment(Activity a, Class<T> type) {
        for (Fragment f : a.getFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The cards of row 0 feed, 1 watchlist, 2 announced, 3 last 3 days, 4 settings. */
    static ArrayObjectAdapter row(Activity a, int row) {
        return (ArrayObjectAdapter) ((ListRow) fragment(a, MainTVFragment.class).getAdapter().get(row)).getAdapter();
    }

    /** Moves the selection to a card as the remote does, and presses it when click is set. */
    static void select(Activity a, int row, int item, boolean click) {
        ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(item);
        if (click) task.setItemTask(new Presenter.ViewHolderTask() {
            @Override
            public void run(Presenter.ViewHolder holder) {
                holder.view.performClick();
            }
        });
        fragment(a, MainTVFragment.class).setSelectedPosition(row, false, task);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen of a user who has chosen a region, and waits until the feed has loaded. */
    static ActivityController<TVActivity> start(FeedServerRule server) {
        server.answers.putIfAbsent("fetchshow.php", page(100, 3));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_region", "1").commit();
        ActivityController<TVActivity> c = Robolectric.buildActivity(TVActivity.class).setup();
        waitUntil(() -> row(c.get(), 0).size() > 0 && fragment(c.get(), SpinnerFragment.class) == null);
        return c;
    }

    private String lastPath(String endpoint) {
        List<okhttp3.mockwebserver.RecordedRequest> list = server.requestsTo(endpoint);
        return list.get(list.size() - 1).getPath();
    }

    /**
     * The rows with the spinner while they load, the premium card of a user without premium, the background and
     * the next pages. A page of the watchlist row used to leave the loading block set, so the feed row loaded no
     * further page.
     */
    @Test
    public void rowsLoadAndPage() {
        prefs.edit().putString("pref_region", "1").putString(app.getString(R.string.preferences_key_favorites), "200").commit();
        server.answers.put("fetchshow.php", page(100, 20));
        server.answers.put("fetchspecific.php", page(200, 20));
        server.answers.put("fetchannounced.php", page(300, 2));
        ActivityController<TVActivity> c = Robolectric.buildActivity(TVActivity.class);
        TVActivity a = c.get();
        List<Fragment> shown = new ArrayList<>();
        a.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                shown.add(f);
            }
        }, false);
        c.setup();
        assertTrue(shown.stream().anyMatch(f -> f instanceof SpinnerFragment));
        waitUntil(() -> row(a, 0).size() == 20 && row(a, 1).size() == 20 && row(a, 2).size() == 2);
        waitUntil(() -> fragment(a, SpinnerFragment.class) == null);

        int[] titles = {R.string.title_fragment_main, R.string.title_fragment_watchlist, R.string.title_fragment_announced,
                R.string.title_fragment_justin, R.string.title_fragment_preferences};
        TVSettingsItemType[] settings = {TVSettingsItemType.PREMIUM, TVSettingsItemType.FILTER, TVSettingsItemType.REGION,
                TVSettingsItemType.SIGNIN, TVSettingsItemType.ABOUT};
        for (int i = 0; i < 5; i++) {
            ListRow listRow = (ListRow) fragment(a, MainTVFragment.class).getAdapter().get(i);
            assertEquals(app.getString(titles[i]), ((IconHeaderItem) listRow.getHeaderItem()).getName());
            assertEquals(settings[i], ((TVSettingsItem) row(a, 4).get(i)).getTVSettingsItemType());
        }
        assertEquals("Game 100", ((ShowBlock) row(a, 0).get(0)).getTitle());
        assertEquals("/fetchspecific.php?from=0&gameIds=200&regionId=1&limitdate=" + java.time.LocalDate.now(), lastPath("fetchspecific.php"));
        assertEquals("Game 301", ((ShowBlock) row(a, 2).get(1)).getTitle());

        // Without premium the last-3-days row is one card that explains the feature.
        assertTrue(server.requestsTo("fetchjustin.php").isEmpty());
        assertEquals(1, row(a, 3).size());
        select(a, 3, 0, true);
        assertEquals(app.getString(R.string.TV_main_premiumfeature), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The first game's art is the background, then the selected game's.
        assertEquals("/fetchgameart.php?gameId=100", server.requestsTo("fetchgameart.php").get(0).getPath());
        server.answers.put("fetchspecific.php", page(220, 20));
        select(a, 1, 17, false);
        waitUntil(() -> row(a, 1).size() == 40);
        waitUntil(() -> lastPath("fetchgameart.php").equals("/fetchgameart.php?gameId=217"));
        assertTrue(lastPath("fetchspecific.php").startsWith("/fetchspecific.php?from=1&"));

        server.answers.put("fetchshow.php", page(120, 20));
        select(a, 0, 16, false);
        waitUntil(() -> row(a, 0).size() == 40);
        assertTrue(lastPath("fetchshow.php").startsWith("/fetchshow.php?from=1&platformIds=3:7&regionId=1&"));
        assertEquals("Game 139", ((ShowBlock) row(a, 0).get(39)).getTitle());

        // Offline, a card near the end loads nothing; back online, the next one pages on (the guard used to stay set).
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        select(a, 0, 36, false);
        shadowOf(cm).setActiveNetworkInfo(network);
        server.answers.put("fetchshow.php", page(140, 20));
        select(a, 0, 37, false);
        waitUntil(() -> row(a, 0).size() == 60);
    }

    /**
     * Offline, the no-connection screen; back online, the return reloads (after an offline start this used to throw
     * NullPointerException), and a server that needs a newer app gives the requires-update screen.
     */
    @Test
    public void errorScreens() {
        prefs.edit().putString("pref_region", "1").commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<TVActivity> c = Robolectric.buildActivity(TVActivity.class).setup();
        assertEquals(app.getString(R.string.noconnection), fragment(c.get(), TVErrorFragment.class).getMessage().toString());
        assertTrue(server.requestsTo("fetchshow.php").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        server.answers.put("minvers.php", "2");
        c.pause().resume();
        String update = app.getString(R.string.requiresupdate1) + " " + app.getString(R.string.requiresupdate2);
        waitUntil(() -> c.get().getFragmentManager().getFragments().stream().anyMatch(f ->
                f instanceof TVErrorFragment && ((TVErrorFragment) f).getMessage().toString().equals(update)));
        assertEquals(1, server.requestsTo("fetchshow.php").size());
        assertEquals(0, row(c.get(), 0).size());
    }

    /**
     * On return, a changed watchlist reloads only its row, a changed filter all rows. A premium user sees the last
     * 3 days, which a refresh used to append again instead of replacing.
     */
    @Test
    public void returnRefreshesWhatChanged() {
        String favorites = app.getString(R.string.preferences_key_favorites);
        prefs.edit().putBoolean(app.getString(R.string.pref_iap_lifetimepremium), true).putString(favorites, "200").commit();
        server.answers.put("fetchspecific.php", page(200, 1));
        server.answers.put("fetchjustin.php", page(400, 3));
        ActivityController<TVActivity> c = start(server);
        TVActivity a = c.get();
        waitUntil(() -> row(a, 1).size() == 1 && row(a, 3).size() == 3);
        assertTrue(lastPath("fetchjustin.php").startsWith("/fetchjustin.php?from=0&"));
        assertEquals("Game 400", ((ShowBlock) row(a, 3).get(0)).getTitle());

        prefs.edit().putString(favorites, "200:201").commit();
        server.answers.put("fetchspecific.php", page(200, 2));
        c.pause().resume();
        waitUntil(() -> row(a, 1).size() == 2);
        assertTrue(lastPath("fetchspecific.php").startsWith("/fetchspecific.php?from=0&gameIds=200:201&"));
        assertEquals(1, server.requestsTo("fetchshow.php").size());

        prefs.edit().putString(app.getString(R.string.preferences_key_filter_platforms), "7").commit();
        server.answers.put("fetchjustin.php", page(410, 3));
        c.pause().resume();
        waitUntil(() -> ((ShowBlock) row(a, 3).get(row(a, 3).size() - 1)).getGameId() == 412);
        assertTrue(lastPath("fetchshow.php").startsWith("/fetchshow.php?from=0&platformIds=7&"));
        assertTrue(lastPath("fetchjustin.php").startsWith("/fetchjustin.php?from=0&platformIds=7&"));
        assertEquals(3, row(a, 3).size());
    }

    /** Waits until the app's background tasks have finished and their results have been applied. */
    private static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A background picked just before the main screen goes arrives after it; setting it used to throw. */
    @Test
    public void artArrivingAfterTheScreenIsGoneIsDropped() {
        ActivityController<TVActivity> c = start(server);
        select(c.get(), 0, 1, false);
        c.pause().stop().destroy();
        waitUntil(() -> lastPath("fetchgameart.php").equals("/fetchgameart.php?gameId=101"));
        settle();
    }

    /** Premium set while a main screen built without it lives: a refresh keeps the premium card (it used to throw). */
    @Test
    public void refreshKeepsTheLast3DaysRowAsBuilt() {
        server.answers.put("fetchjustin.php", page(400, 3));
        ActivityController<TVActivity> c = start(server);
        prefs.edit().putBoolean(app.getString(R.string.pref_iap_lifetimepremium), true)
                .putString(app.getString(R.string.preferences_key_filter_platforms), "7").commit();
        c.pause().resume();
        waitUntil(() -> server.requestsTo("fetchshow.php").size() == 2);
        settle();
        assertEquals(1, row(c.get(), 3).size());
        assertTrue(row(c.get(), 3).get(0) instanceof TVSettingsItem);
        assertTrue(server.requestsTo("fetchjustin.php").isEmpty());
    }
}
