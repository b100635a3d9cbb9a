/*
 * Robolectric tests of main's top list and its just-in list, both opened through main's menu
 * against FeedServerRule's canned answers keyed by endpoint. top() builds fetchtop.php pages, and
 * startMain presets the region and a feed answer before main starts. The tests wait for rows to
 * appear in the lists and check the query parameters of the recorded requests. They also check
 * that paging stops after a short page and that the just-in list is blocked until a premium flag
 * is set.
 */
package com.teldatec.gamesfeed;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import okhttp3.HttpUrl;

import static com.teldatec.gamesfeed.FeedTest.page;
import static com.teldatec.gamesfeed.FeedTest.rows;
import static com.teldatec.gamesfeed.FeedTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The top list, paged, and the just-in list behind premium, opened from main's menu. */
@RunWith(RobolectricTestRunner.class)
public class TopAndJustinTest {
    /** main's menu entries for the top list and the just-in list. */
    private static final int MENU_TOP = 3, MENU_JUSTIN = 4;

    /**
     * Answers each endpoint from the answers map and records requests for requestsTo.
     */
    @Rule
    public FeedServerRule server = new FeedServerRule();

    /** A page of n top games as fetchtop.php sends them, titles "Top <id>". */
    private static String top(int first, int n) {
        // Example: top(21, 4) gives ids 21 to 24, titles "Top 21" to "Top 24" and viewAmount 979
        // down to 976; a comma goes before every item but the first.
        StringBuilder sb = new StringBuilder("[");
        for (int i = first; i < first + n; i++) {
            sb.append(i > first ? "," : "").append("{\"gameId\":").append(i).append(",\"title\":\"Top ").append(i)
                    .append("\",\"youtubeVideoId\":\"\",\"youtubeCredit\":\"\",\"youtubeChannelId\":\"\",\"g2aLink\":\"\",")
                    .append("\"viewAmount\":").append(1000 - i).append(",\"officialLink\":\"\",\"steamappid\":\"\"}");
        }
        return sb.append("]").toString();
    }

    private main startMain() {
        // Region 1 set here is what the just-in request sends as regionId.
        FeedTest.setPrefs("pref_region", "1");
        // Answers main's feed request with a page of Star releases.
        server.answers.put("fetchshow.php", page("Star", 1, 3));
        return FeedServerRule.startMain();
    }

    @Test
    public void topListLoadsPageByPageUntilAShortPage() throws Exception {
        // A full first page of 20.
        server.answers.put("fetchtop.php", top(1, 20));
        main activity = startMain();
        shadowOf(activity).clickMenuItem(MENU_TOP);
        FeedServerRule.waitUntil(() -> activity.findViewById(R.id.lvTop) != null && rows((ListView) activity.findViewById(R.id.lvTop)) == 20);
        ListView lv = (ListView) activity.findViewById(R.id.lvTop);
        assertEquals(activity.getString(R.string.title_fragment_top), activity.getTitle().toString());
        // "from" counts pages, not rows: the first request asks for 0 and the next, after 20 rows,
        // for 1.
        assertEquals("0", server.requestsTo("fetchtop.php").get(0).getRequestUrl().queryParameter("from"));
        assertEquals("Top 1", title(lv, 0));

        // Only 4 rows, fewer than a full 20, so this page is the last; the list grows to 24.
        server.answers.put("fetchtop.php", top(21, 4));
        FeedTest.scrollToEnd(lv);
        FeedServerRule.waitUntil(() -> rows(lv) == 24);
        assertEquals("1", server.requestsTo("fetchtop.php").get(1).getRequestUrl().queryParameter("from"));
        assertEquals("Top 24", title(lv, 23));

        // The short page was the last: scrolling to the end again asks for nothing more.
        FeedTest.scrollToEnd(lv);
        // Gives a late page request time to be made before the request count is checked.
        Thread.sleep(300);
        FeedServerRule.waitUntil(() -> true);
        assertEquals(2, server.requestsTo("fetchtop.php").size());
    }

    @Test
    public void justInShowsThePremiumNoticeUnlessPremium() throws Exception {
        server.answers.put("fetchjustin.php", page("Fresh", 1, 2));
        main activity = startMain();
        shadowOf(activity).clickMenuItem(MENU_JUSTIN);
        FeedServerRule.waitUntil(() -> activity.findViewById(R.id.rlJustinNoReleases) != null);
        // Without a premium flag the notice panel shows and fetchjustin.php is never asked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlJustinNoReleases).getVisibility());
        assertEquals(activity.getString(R.string.justin_premium_block1),
                ((TextView) activity.findViewById(R.id.tvNoReleasesLine1)).getText().toString());
        assertTrue(server.requestsTo("fetchjustin.php").isEmpty());

        // With a premium flag the list of the last three days loads.
        FeedTest.setPrefs(activity.getString(R.string.pref_iap_lifetimepremium), true);
        // Selecting the menu entry again makes the list check the flag anew.
        shadowOf(activity).clickMenuItem(MENU_JUSTIN);
        FeedServerRule.waitUntil(() -> !server.requestsTo("fetchjustin.php").isEmpty()
                && rows((ListView) activity.findViewById(R.id.lvJustin)) == 2);
        HttpUrl url = server.requestsTo("fetchjustin.php").get(0).getRequestUrl();
        assertEquals("0", url.queryParameter("from"));
        // platformIds is 0 and regionId is 1 from startMain; the dates span today back to three
        // days ago.
        assertEquals("0", url.queryParameter("platformIds"));
        assertEquals("1", url.queryParameter("regionId"));
        assertEquals(LocalDate.now().toString(), url.queryParameter("limitdate"));
        assertEquals(LocalDate.now().minusDays(3).toString(), url.queryParameter("intervaldate"));
        assertEquals("Fresh 1", title((ListView) activity.findViewById(R.id.lvJustin), 0));
        assertEquals(View.GONE, activity.findViewById(R.id.rlJustinNoReleases).getVisibility());

        // Left for the top list while its page loads, the just-in list drops the late answer (it used to throw).
        server.answers.put("fetchjustin.php", "");
        server.answers.put("fetchtop.php", top(1, 2));
        shadowOf(activity).clickMenuItem(MENU_JUSTIN);
        // Waits until the second just-in request is out, then leaves for the top list before that
        // answer is handled.
        FeedServerRule.waitUntil(() -> server.requestsTo("fetchjustin.php").size() == 2);
        shadowOf(activity).clickMenuItem(MENU_TOP);
        FeedServerRule.waitUntil(() -> activity.findViewById(R.id.lvTop) != null && rows((ListView) activity.findViewById(R.id.lvTop)) == 2);
        // Lets the late just-in answer arrive and run; the test fails only if handling it throws.
        Thread.sleep(500);
        FeedServerRule.waitUntil(() -> true);
    }
}
