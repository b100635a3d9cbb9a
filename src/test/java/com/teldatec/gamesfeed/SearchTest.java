/*
 * A single Robolectric scenario runs the search flow against the feed server rule. Before each
 * step it changes the canned answer for fetchsearch.php, and it reads back the recorded request
 * URLs to check the query, page and region parameters. The steps depend on their order: the
 * action-bar search creates the SearchFragment whose list and box the later steps reuse, and
 * paging expects the 20 rows already loaded. The offline step comes last because it removes the
 * active network and nothing restores it.
 */
package com.teldatec.gamesfeed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import static com.teldatec.gamesfeed.FeedTest.page;
import static com.teldatec.gamesfeed.FeedTest.rows;
import static com.teldatec.gamesfeed.FeedTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching from the action bar and from the search box, with paging and clearing. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();

    @Test
    public void searchFromActionBarAndSearchBoxPagesAndClears() {
        // Region "2" must be stored before the activity starts; it comes back as the regionId
        // parameter checked below.
        FeedTest.setPrefs("pref_region", "2");
        server.answers.put("fetchshow.php", page("Star", 1, 3));
        server.answers.put("fetchsearch.php", page("Star Fall", 1, 20));
        main activity = FeedServerRule.startMain();

        // The action bar's search view opens the search screen with the query.
        activity.findViewById(R.id.action_search).performClick();
        TextView query = (TextView) activity.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        query.setText("star fall");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The switch to the search screen happens asynchronously, so the test polls until the left
        // pane holds a SearchFragment before looking up its views.
        FeedServerRule.waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.main_left) instanceof SearchFragment);
        assertEquals(activity.getString(R.string.title_fragment_search), activity.getTitle().toString());
        ListView lv = (ListView) activity.findViewById(R.id.lvSearch);
        EditText box = (EditText) activity.findViewById(R.id.etSearchBox);
        FeedServerRule.waitUntil(() -> rows(lv) == 20);
        assertEquals("star fall", box.getText().toString());
        HttpUrl url = lastSearch();
        assertEquals("star fall", url.queryParameter("q"));
        // from counts pages, not rows: the first request asks for page 0, and the scroll below
        // asks for page 1 even though 20 rows are already shown.
        assertEquals("0", url.queryParameter("from"));
        assertEquals("2", url.queryParameter("regionId"));

        // Scrolling to the end appends the next page.
        server.answers.put("fetchsearch.php", page("Star Fall", 21, 2));
        // The second answer starts at item 21, so after the append the list holds 22 rows and row
        // index 21 is expected to read "Star Fall 22".
        FeedTest.scrollToEnd(lv);
        FeedServerRule.waitUntil(() -> rows(lv) == 22);
        assertEquals("1", lastSearch().queryParameter("from"));
        assertEquals("Star Fall 22", title(lv, 21));

        // The search box's search key starts a new search from page 0, replacing the list.
        server.answers.put("fetchsearch.php", page("Comet", 50, 4));
        box.setText("comet");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Four rows rather than 26 shows that a new search replaces the list instead of appending
        // to it.
        FeedServerRule.waitUntil(() -> rows(lv) == 4);
        assertEquals("comet", lastSearch().queryParameter("q"));
        assertEquals("0", lastSearch().queryParameter("from"));
        assertEquals("Comet 50", title(lv, 0));

        // Clear empties the box and the list.
        activity.findViewById(R.id.ivSearchClear).performClick();
        assertEquals("", box.getText().toString());
        assertEquals(0, rows(lv));

        // A search with no result shows the no-games panel.
        server.answers.put("fetchsearch.php", "null");
        box.setText("nothing");
        // IME_ACTION_DONE starts a search just as IME_ACTION_SEARCH does.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        FeedServerRule.waitUntil(() -> activity.findViewById(R.id.rlSearchNoReleases).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.main_nogames1),
                ((TextView) activity.findViewById(R.id.tvNoReleasesLine1)).getText().toString());
        assertTrue(lv.getVisibility() == View.GONE);

        // Offline, the search key says so and leaves no wait dialog over the screen (it used to stay up).
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
        // The latest dialog must exist and be closed; if no dialog had been created,
        // getLatestDialog would give null and this line would throw.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns the URL of the most recent fetchsearch.php request; with none recorded, get(-1)
     * throws.
     */
    private HttpUrl lastSearch() {
        List<RecordedRequest> searches = server.requestsTo("fetchsearch.php");
        return searches.get(searches.size() - 1).getRequestUrl();
    }
}
