/*
 * These tests open the gamedetails activity the way the app does: from an intent that carries a
 * ShowBlock and its release id, or from the top list in main. The FeedServerRule answers the
 * detail, art and top-list requests. setUp stores platforms 1 and 7 and the art answers before
 * each test, so the block's platform string "1,7" reads as "PC - Console" and the buy dialog can
 * label its choices. open waits until the load block is hidden before it returns, so assertions
 * only run once the extra details have been added or have failed. text reads a TextView, and click
 * gives the data of the activity that a view started.
 */
package com.teldatec.gamesfeed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.uielements.ArticleBlock;
import com.teldatec.gamesfeed.uielements.OtherReleasesBlock;
import com.teldatec.gamesfeed.util.Platform;
import com.teldatec.gamesfeed.util.ShowBlock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Calendar;

import static com.teldatec.gamesfeed.FeedServerRule.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The details screen of one release, and the top-list game slip. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
    /**
     * Tests put answers into server.answers, keyed by script name, before the activity asks.
     * server.requestsTo gives the requests each script received, and the tests compare their
     * paths.
     */
    @Rule
    public FeedServerRule server = new FeedServerRule();

    /** A 1x1 BMP made of bytes below 0x80, so that it passes the rule's text bodies unchanged. */
    static final String BMP = new String(new byte[]{66, 77, 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0,
            1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 32, 48, 0},
            java.nio.charset.StandardCharsets.ISO_8859_1);

    /**
     * These are the extra details of release 42: one other release (43) on platform 7 only, buy
     * links for platform 1 and then platform 7, and one article. The dialog test checks radio id 1
     * and expects the console link. Without a choice it expects the PC link to be shared.
     */
    static final String DETAILS = "{\"otherReleases\":[{\"releaseId\":43,\"releaseDate\":\"2031-05-06\",\"platformConcat\":\"7\",\"fakeDate\":\"\"}],"
            + "\"buyLinks\":[{\"platformId\":1,\"URL\":\"https://shop.example/pc\"},{\"platformId\":7,\"URL\":\"https://shop.example/console\"}],"
            + "\"articles\":[{\"articleId\":5,\"gameId\":12,\"articleSummary\":\"A first look\",\"articleLink\":\"https://news.example/5\",\"articleCredit\":\"News\"}]}";

    /** A release on platforms 1 and 7 as the list screens hand it on; region 1 is the default one. */
    static ShowBlock block(int releaseId, int days, String steamAppId, int regionId) {
        // The date is counted from today, so a positive days value always gives an unreleased game
        // and a negative one a released game, whenever the tests run. Day, month and year come
        // from this same date, so getReleaseDay and getReleaseMonth agree with the date text.
        LocalDate d = LocalDate.now().plusDays(days);
        // This is game 12, "Starfall", with video id yt12 and official link example.org/12, as the
        // first test reads them back. The platforms are "1,7", and the store id and region come
        // from the caller.
        return new ShowBlock(releaseId, d.toString(), 1, "", 12, "Starfall", "yt12", "Trailer by Studio", "", "", 10,
                "https://example.org/12", "1,7", d.getDayOfMonth(), d.getMonthValue(), d.getYear(), steamAppId, regionId, 0);
    }

    /** The platforms as the feed's platform update stores them. */
    static void storePlatforms() {
        // The screen looks up platform names in the app's own database, so they must be stored
        // before any screen opens.
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addPlatform(new Platform(1, "PC", 1, true), false);
        db.addPlatform(new Platform(7, "Console", 2, true), false);
    }

    /** Opens the details as the list screens do, and waits until the extra details have loaded. */
    static gamedetails open(ShowBlock sB) {
        // The release id is passed as its own extra next to the whole ShowBlock, as the list
        // screens hand them on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), gamedetails.class)
                .putExtra("releaseId", sB.getReleaseId()).putExtra("showBlock", sB);
        // setup runs create, start, resume and visible, so the layout exists before the wait
        // below.
        gamedetails activity = Robolectric.buildActivity(gamedetails.class, intent).setup().get();
        // Other releases and articles are only added to the layout by the time the load block
        // hides. Asserting earlier could miss them.
        waitUntil(() -> activity.findViewById(R.id.lbLoadBlock).getVisibility() == View.GONE);
        return activity;
    }

    @Before
    public void setUp() {
        // This runs before every test, so every opened screen finds both platforms.
        storePlatforms();
        // fetchgameart.php answers with the art code. The picture is then asked for under that
        // code plus ".jpg", hence the second key art12.jpg.
        server.answers.put("fetchgameart.php", "art12");
        server.answers.put("art12.jpg", BMP);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Clicks the view and gives the link that it opened. */
    private static String click(gamedetails a, View v) {
        v.performClick();
        // getNextStartedActivity also removes the intent from the list of started ones, so each
        // click returns the link of its own start.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsTheReleaseWithArtLinksArticlesAndOtherReleases() {
        server.answers.put("fetchgamedetails.php", DETAILS);
        // Release 42, ten days ahead, with store id 570 in the default region 1.
        ShowBlock sB = block(42, 10, "570", 1);
        gamedetails a = open(sB);
        assertEquals("Starfall", text(a.findViewById(R.id.tvGameDetailsTitle)));
        // The expected date is formatted by ShowBlock itself, so the check does not depend on
        // locale or today's date.
        assertEquals(sB.getReleaseDateText(a), text(a.findViewById(R.id.tvGameDate)));
        assertEquals("PC - Console", text(a.findViewById(R.id.tvGamePlatforms)));
        // The detail request carries the block's game, release and region.
        assertEquals("/fetchgamedetails.php?gameId=12&releaseId=42&regionId=1",
                server.requestsTo("fetchgamedetails.php").get(0).getPath());

        // The art: its code from fetchgameart.php, then the picture itself.
        ImageView art = (ImageView) a.findViewById(R.id.ivGameArt);
        // The art needs two requests after the details, so it is awaited separately.
        waitUntil(() -> art.getDrawable() != null);
        assertEquals("/fetchgameart.php?gameId=12", server.requestsTo("fetchgameart.php").get(0).getPath());
        // A width of 1 shows that the drawable was decoded from the BMP answer.
        assertEquals(1, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());

        // The video, store and official link buttons each start a view intent for their link.
        assertEquals("https://www.youtube.com/watch?v=yt12", click(a, a.findViewById(R.id.ybYoutube)));
        assertEquals("http://store.steampowered.com/app/570", click(a, a.findViewById(R.id.sbSteamBlock)));
        assertEquals("https://example.org/12", click(a, a.findViewById(R.id.olbOfficialLinkBlock)));

        // The blocks are added as children of llGameDetails. Inside the other-releases block, the
        // entry for release 43 has the release id as its view id.
        ViewGroup details = (ViewGroup) a.findViewById(R.id.llGameDetails);
        View other = null, article = null;
        for (int i = 0; i < details.getChildCount(); i++) {
            if (details.getChildAt(i) instanceof ArticleBlock) article = details.getChildAt(i);
            if (details.getChildAt(i) instanceof OtherReleasesBlock) other = details.getChildAt(i).findViewById(43);
        }
        assertEquals("A first look", text(article.findViewById(R.id.tvArticleSummary)));
        assertEquals("https://news.example/5", click(a, article));
        assertEquals("Console", text(other.findViewById(R.id.tvORBEPlatform)));
        // The other release's date 2031-05-06 is shown as day, month name, year.
        assertEquals("6 May 2031", text(other.findViewById(R.id.tvORBEDate)));
    }

    @Test
    public void buyLinkDialogOpensAndSharesTheChosenLink() {
        server.answers.put("fetchgamedetails.php", DETAILS);
        // Thirty days in the past makes the game released. The empty store id gives no store link.
        gamedetails a = open(block(42, -30, "", 1));
        // A released game: buy rather than pre-order, and no watchlist button.
        assertEquals(View.GONE, a.findViewById(R.id.fabWatchlist).getVisibility());
        View buy = a.findViewById(R.id.blbBuyLinkBlock);
        assertEquals("Buy this game", text(buy.findViewById(R.id.tvBuyLink)));

        // The buy block opens a dialog that lists one radio button per buy link.
        buy.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Buy this game", text(dialog.findViewById(R.id.dialogBuyLinkTitle)));
        RadioGroup platforms = dialog.findViewById(R.id.rgBuylinkPlatforms);
        assertEquals("PC", text(platforms.getChildAt(0)));
        // Opening the chosen link in the browser also dismisses the dialog, which the next
        // assertion checks.
        platforms.check(1);
        assertEquals("https://shop.example/console", click(a, dialog.findViewById(R.id.oibbOpenInBrowser)));
        assertFalse(dialog.isShowing());

        // A new dialog with no choice made shares the first link, the PC one.
        buy.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.slbShareLinkBlock).performClick();
        // The started intent holds the share intent under Intent.EXTRA_INTENT, as a chooser wraps
        // it.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://shop.example/pc", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static boolean calendarOffered(gamedetails a) {
        // The options menu is built on a RoboMenu, and the test reads whether the add-to-calendar
        // item is visible.
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(R.id.action_addtocalendar).isVisible();
    }

    @Test
    public void shareAndPremiumCalendarForUnreleasedGames() {
        ShowBlock sB = block(42, 10, "", 1);
        gamedetails a = open(sB);
        // A user without premium is not offered the calendar, even for an unreleased game.
        assertFalse(calendarOffered(a));
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text names the title, the formatted date, the platform names joined with
        // "and", and the release page for release id 42.
        assertEquals("Seen on Games Feed: Starfall comes out on " + sB.getReleaseDateText(a)
                + " for PC and Console. https://releases.example/release/?r=42", share.getStringExtra(Intent.EXTRA_TEXT));

        // The premium flag lives in the default preferences. It is set with commit before the
        // second screen opens, and that screen then offers the calendar.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_iap_lifetimepremium", true).commit();
        gamedetails premium = open(sB);
        assertTrue(calendarOffered(premium));
        shadowOf(premium).clickMenuItem(R.id.action_addtocalendar);
        Intent event = shadowOf(premium).getNextStartedActivity();
        // The calendar entry is an ACTION_EDIT intent, so the user can confirm it in a calendar
        // app.
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Starfall", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("https://releases.example/release/?r=42", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // "beginTime" is the key of CalendarContract.EXTRA_EVENT_BEGIN_TIME. Calendar months start
        // at 0, so a ShowBlock month of 5 is expected as 4.
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(event.getLongExtra("beginTime", 0));
        assertEquals(sB.getReleaseDay(), begin.get(Calendar.DAY_OF_MONTH));
        assertEquals(sB.getReleaseMonth() - 1, begin.get(Calendar.MONTH));

        // Released games are not offered to the calendar, even to premium users.
        assertFalse(calendarOffered(open(block(44, -3, "", 1))));

        // A title with a dollar sign is shared as it reads (it used to be taken for a regex group).
        ShowBlock priced = block(45, 10, "", 1);
        // Both "$" and "\\" are special in Matcher replacement strings, and the share text must
        // hold them literally.
        priced.setTitle("Cash $5 \\ Grab");
        gamedetails pricedDetails = open(priced);
        shadowOf(pricedDetails).clickMenuItem(R.id.action_share);
        share = shadowOf(pricedDetails).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Seen on Games Feed: Cash $5 \\ Grab comes out on "));
    }

    @Test
    public void otherRegionIsWarnedAndFailedDetailsAddNoBlocks() {
        // No answer from fetchgamedetails.php: the load block goes and nothing is added after it.
        gamedetails a = open(block(42, 10, "", 2));
        // Region 2 is not the default region, so opening the screen shows a warning AlertDialog.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.gamedetails_regionwarning_message), shadowOf(warning).getMessage().toString());
        // No detail answer means no buy links, so the buy block stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.blbBuyLinkBlock).getVisibility());
        ViewGroup details = (ViewGroup) a.findViewById(R.id.llGameDetails);
        // The load block is still the last child, which shows that no other-releases or article
        // block was appended.
        assertEquals(R.id.lbLoadBlock, details.getChildAt(details.getChildCount() - 1).getId());

        // reset clears the last dialog, so the null below shows that a region-1 screen opens none.
        ShadowDialog.reset();
        open(block(42, 10, "", 1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void topListGameWithSteamIdOpensFromTheTopList() {
        // A top-list game has no release: no date or watchlist button, but its Steam link.
        server.answers.put("fetchtop.php", "[{\"gameId\":12,\"title\":\"Starfall\",\"youtubeVideoId\":\"\",\"youtubeCredit\":\"\","
                + "\"youtubeChannelId\":\"\",\"g2aLink\":\"\",\"viewAmount\":99,\"officialLink\":\"\",\"steamappid\":\"570\"}]");
        // A stored region is put in place before main starts, as the other tests that start main
        // do.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_region", "1").commit();
        main m = FeedServerRule.startMain();
        // Clicking menu item 3 shows lvTop. lvTop may not exist yet and fills only after
        // fetchtop.php answers, so the wait checks both.
        shadowOf(m).clickMenuItem(3);
        waitUntil(() -> m.findViewById(R.id.lvTop) != null && ((ListView) m.findViewById(R.id.lvTop)).getCount() > 0);
        ((ListView) m.findViewById(R.id.lvTop)).performItemClick(null, 0, 0);
        // The intent that main started from the item click is fed straight into a new gamedetails,
        // as the system would do.
        gamedetails a = Robolectric.buildActivity(gamedetails.class, shadowOf(m).getNextStartedActivity()).setup().get();
        assertEquals("Starfall", text(a.findViewById(R.id.tvGameDetailsTitle)));
        // A top-list game has no release date, so the date and the watchlist button are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tvGameDate).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fabWatchlist).getVisibility());
        assertEquals("http://store.steampowered.com/app/570", click(a, a.findViewById(R.id.sbSteamBlock)));
    }
}
