package com.teldatec.gamesfeed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatec.gamesfeed.uielements.FilterDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's feed (paging, refresh, icons, message panels) and its platform filter. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();

    /** A 1x1 BMP whose bytes are all ASCII, so it goes through the rule's String answers unchanged. */
    static final String ICON;

    static {
        char[] b = new char[58];
        b[0] = 'B'; b[1] = 'M'; b[2] = 58; b[10] = 54; b[14] = 40; b[18] = 1; b[22] = 1; b[26] = 1; b[28] = 24; b[34] = 4;
        b[54] = 0x40; b[55] = 0x20; b[56] = 0x10;
        ICON = new String(b);
    }

    /** A page of n releases with ids from first on, titles "<prefix> <id>". */
    static String page(String prefix, int first, int n) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = first; i < first + n; i++) {
            sb.append(i > first ? "," : "").append(FeedServerRule.release(i, i, prefix + " " + i, i % 30, "3,7", "", ""));
        }
        return sb.append("]").toString();
    }

    static void setPrefs(Object... keysAndValues) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Boolean) e.putBoolean((String) keysAndValues[i], (Boolean) keysAndValues[i + 1]);
            else e.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
        }
        e.commit();
    }

    static int rows(ListView lv) {
        return lv.getCount() - lv.getFooterViewsCount();
    }

    static String title(ListView lv, int position) {
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.tvName)).getText().toString();
    }

    /** Flings the list to its end as a finger would, so it reports scrolling and then rest. */
    static void scrollToEnd(ListView lv) {
        int x = lv.getWidth() / 2;
        for (int round = 0; round < 10 && lv.getLastVisiblePosition() < lv.getCount() - 1; round++) {
            long t = SystemClock.uptimeMillis();
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, lv.getHeight() - 10, 0));
            for (int i = 1; i <= 10; i++) {
                lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, lv.getHeight() - 10 - i * 30, 0));
            }
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, lv.getHeight() - 310, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    /**
     * Pulls the list down past the refresh distance of its SwipeRefreshLayout. Robolectric runs view
     * animations without the draw pass that tells a view its animation ended, so that call is made
     * on the spinner as drawing would make it.
     */
    static void pullDown(ViewGroup swipe) throws Exception {
        int x = swipe.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 610, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (!(swipe.getChildAt(i) instanceof ListView)) animationEnd.invoke(swipe.getChildAt(i));
        }
    }

    static String panelText(main activity) {
        return ((TextView) activity.findViewById(R.id.tvNoReleasesLine1)).getText().toString();
    }

    @Test
    public void feedLoadsForFilterAndRegionWithIconsRefreshAndNextPage() throws Exception {
        // A returning user: platforms seen before, filter on PC only, region US.
        setPrefs("pref_region", "2", "preferences_key_firsteverplatforms", false, "check_processed_platform_3", true,
                "check_processed_platform_7", true, "preferences_key_filter_platformactivated", true,
                "preferences_key_filter_platforms", "3");
        server.answers.put("fetchshow.php", page("Star", 1, 20));
        server.answers.put("fetchicon.php", "neon");
        server.answers.put("neon.png", ICON);
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ListView lv = (ListView) activity.findViewById(R.id.lvReleases);
        FeedServerRule.waitUntil(() -> rows(lv) == 20);
        HttpUrl url = server.requestsTo("fetchshow.php").get(0).getRequestUrl();
        assertEquals("0", url.queryParameter("from"));
        assertEquals("3", url.queryParameter("platformIds"));
        assertEquals("2", url.queryParameter("regionId"));
        assertEquals("Star 1", title(lv, 0));
        assertEquals(1, lv.getFooterViewsCount());

        // Icons: the name from fetchicon.php, the file from icon/<name>.png, shown in the row.
        ImageView icon = lv.getChildAt(0).findViewById(R.id.ivGameIcon);
        FeedServerRule.waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 1);
        assertTrue(server.requestsTo("neon.png").get(0).getPath().endsWith("/icon/neon.png"));

        // Pull to refresh reloads page 0 and replaces the list.
        server.answers.put("fetchshow.php", page("Comet", 101, 20));
        pullDown((ViewGroup) activity.findViewById(R.id.swiperefreshlayout));
        FeedServerRule.waitUntil(() -> server.requestsTo("fetchshow.php").size() == 2 && title(lv, 0).equals("Comet 101"));
        assertEquals("0", server.requestsTo("fetchshow.php").get(1).getRequestUrl().queryParameter("from"));
        assertEquals(20, rows(lv));

        // Scrolling to the end appends the next page; a short page ends paging.
        server.answers.put("fetchshow.php", page("Comet", 121, 3));
        scrollToEnd(lv);
        FeedServerRule.waitUntil(() -> rows(lv) == 23);
        assertEquals("1", server.requestsTo("fetchshow.php").get(2).getRequestUrl().queryParameter("from"));
        assertEquals("Comet 123", title(lv, 22));
        assertEquals(0, lv.getFooterViewsCount());
    }

    @Test
    public void panelsForNoConnectionRequiredUpdateAndNoGames() {
        setPrefs("pref_region", "1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main offline = Robolectric.buildActivity(main.class).setup().get();
        assertEquals(offline.getString(R.string.noconnection1), panelText(offline));
        shadowOf(cm).setActiveNetworkInfo(online);

        server.answers.put("minvers.php", "2");
        server.answers.put("fetchshow.php", page("Star", 1, 3));
        main outdated = Robolectric.buildActivity(main.class).setup().get();
        FeedServerRule.waitUntil(() -> outdated.getString(R.string.requiresupdate1).equals(panelText(outdated)));
        assertEquals(View.GONE, outdated.findViewById(R.id.swiperefreshlayout).getVisibility());

        server.answers.put("minvers.php", "1");
        server.answers.put("fetchshow.php", "[]");
        main empty = Robolectric.buildActivity(main.class).setup().get();
        FeedServerRule.waitUntil(() -> empty.getString(R.string.main_nogames1).equals(panelText(empty)));
    }

    /** The platform filter dialog from the action bar's menu, and the feed reloaded with its filter. */
    @Test
    public void filterDialogChangesThePlatformsOfTheNextLoad() {
        setPrefs("pref_region", "1");
        server.answers.put("fetchshow.php", page("Star", 1, 3));
        main activity = Robolectric.buildActivity(main.class).setup().get();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefreshlayout);
        // A first run puts the first platforms into the filter, which stays off: all platforms load.
        FeedServerRule.waitUntil(() -> !swipe.isRefreshing() && rows((ListView) activity.findViewById(R.id.lvReleases)) == 3);
        assertEquals("0", lastFilterSent());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("3:7", prefs.getString("preferences_key_filter_platforms", null));

        // A selection: drop PC, then add it back from the add dialog, which offers only what is missing.
        FilterDialog dialog = openFilter(activity);
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbFilterPlatformsAll)).isChecked());
        dialog.findViewById(R.id.rbFilterPlatformsSelection).performClick();
        dialog.findViewById(3).performClick();
        assertNull(dialog.findViewById(3));
        dialog.findViewById(R.id.ivAddFilterPlatform).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertEquals(1, ((LinearLayout) add.findViewById(R.id.llFilterPlatformAddList)).getChildCount());
        add.findViewById(3).performClick();
        assertNotNull(dialog.findViewById(3));
        dialog.findViewById(R.id.ivDoneFilterPlatform).performClick();
        FeedServerRule.waitUntil(() -> server.requestsTo("fetchshow.php").size() == 2 && !swipe.isRefreshing());
        assertEquals("7:3", lastFilterSent());

        // Closing the dialog unchanged does not reload.
        openFilter(activity).findViewById(R.id.ivDoneFilterPlatform).performClick();
        FeedServerRule.waitUntil(() -> true);
        assertFalse(swipe.isRefreshing());

        // All platforms again: the next load sends 0; the selection is kept for later.
        dialog = openFilter(activity);
        dialog.findViewById(R.id.rbFilterPlatformsAll).performClick();
        dialog.cancel();
        FeedServerRule.waitUntil(() -> server.requestsTo("fetchshow.php").size() == 3 && !swipe.isRefreshing());
        assertEquals("0", lastFilterSent());
        assertEquals("7:3", prefs.getString("preferences_key_filter_platforms", null));
    }

    /** The filter item sits in the action bar's overflow. */
    private FilterDialog openFilter(main activity) {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        return (FilterDialog) ShadowDialog.getLatestDialog();
    }

    private String lastFilterSent() {
        List<RecordedRequest> shows = server.requestsTo("fetchshow.php");
        return shows.get(shows.size() - 1).getRequestUrl().queryParameter("platformIds");
    }

    /**
     * Mended slips: on a first run, a platform list answered with an error status or with a body that
     * is not JSON leaves the first-run flag set, so the next start still builds the filter.
     */
    @Test
    public void failedFirstPlatformListIsRedoneOnTheNextStart() throws Exception {
        setPrefs("pref_region", "1");
        server.after(); // gives the port to a server whose platform answer the test sets
        MockResponse[] platforms = {new MockResponse().setResponseCode(500).setBody("[]")};
        MockWebServer failing = new MockWebServer();
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                return path.startsWith("/fetchplatforms.php") ? platforms[0] : new MockResponse().setBody(
                        path.startsWith("/minvers.php") ? "1" : path.startsWith("/fetchshow.php") ? page("Star", 1, 3) : "");
            }
        });
        failing.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("feed.port"));
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            FeedServerRule.startMain();
            assertTrue(prefs.getBoolean("preferences_key_firsteverplatforms", true));
            platforms[0] = new MockResponse().setBody("<html>Service unavailable</html>");
            FeedServerRule.startMain();
            assertTrue(prefs.getBoolean("preferences_key_firsteverplatforms", true));
            platforms[0] = new MockResponse().setBody(FeedServerRule.PLATFORMS);
            FeedServerRule.startMain();
            assertEquals("3:7", prefs.getString("preferences_key_filter_platforms", null));
        } finally {
            failing.shutdown();
        }
    }

    /**
     * Mended slip: the server answers minvers but drops each page's connection. The feed and the top
     * list show the connection error, not "no games" (their tasks used to keep minvers' success).
     */
    @Test
    public void pageFailingAfterMinversIsAConnectionError() throws Exception {
        setPrefs("pref_region", "1");
        server.after(); // gives the port to a server that answers only minvers
        MockWebServer dropping = new MockWebServer();
        dropping.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/minvers.php") ? new MockResponse().setBody("1")
                        : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        dropping.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("feed.port"));
        try {
            main activity = Robolectric.buildActivity(main.class).setup().get();
            String error = activity.getString(R.string.connectiontimeout1);
            FeedServerRule.waitUntil(() -> activity.findViewById(R.id.rlNoReleases).getVisibility() == View.VISIBLE);
            assertEquals(error, panelText(activity));

            shadowOf(activity).clickMenuItem(3); // main's entry for the top list
            FeedServerRule.waitUntil(() -> activity.findViewById(R.id.rlTopNoReleases) != null
                    && activity.findViewById(R.id.rlTopNoReleases).getVisibility() == View.VISIBLE);
            assertEquals(error, panelText(activity));
        } finally {
            dropping.shutdown();
        }
    }
}
