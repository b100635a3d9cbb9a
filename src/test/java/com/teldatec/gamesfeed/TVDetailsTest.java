/*
 * A Robolectric test on a television configuration goes from the TV main screen into a game's
 * details and through their trailer, More and watchlist actions. Details are opened by selecting a
 * card on the main screen and building TVGameDetails from the intent that selection started. Text
 * is found by walking the whole view tree for TextViews. The watchlist part reuses the same
 * main-screen controller: after the game is added, it pauses and resumes the main screen so the
 * watchlist row reloads, then opens the game from that row and removes it.
 */
package com.teldatec.gamesfeed;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.DetailsOverviewRow;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.teldatec.gamesfeed.forTV.TVGameDetailsFragment;
import com.teldatec.gamesfeed.util.ShowBlock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.teldatec.gamesfeed.FeedServerRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV app: a game's details screen, opened from the main screen's cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = LegacyToastShadow.class)
public class TVDetailsTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);


    /**
     * Depth-first walk that adds the view if it is a TextView and recurses into every child of a
     * ViewGroup; buttons are TextView subclasses, so they are collected too.
     */
    private static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The text views on the screen. */
    private static List<TextView> texts(Activity a) {
        List<TextView> views = new ArrayList<>();
        texts(a.getWindow().getDecorView(), views);
        return views;
    }

    private static boolean shows(Activity a, String text) {
        return texts(a).stream().anyMatch(t -> t.getText().toString().equals(text));
    }

    /**
     * Clicks the first text view whose text matches exactly; if none matches, get() throws
     * NoSuchElementException and the test fails.
     */
    private static void click(Activity a, String text) {
        texts(a).stream().filter(t -> t.getText().toString().equals(text)).findFirst().get().performClick();
    }

    /** Opens the details of a card of the main screen as a click on it does. */
    static TVGameDetails open(Activity main, int row) {
        // Clicking the card starts the details activity from the main activity. The intent is read
        // there, checked, and passed to the new details activity, so it receives the same extras.
        TVMainTest.select(main, row, 0, true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TVGameDetails.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TVGameDetails.class, intent).setup().get();
    }

    /**
     * A feed card opens the game's icon, title, date and platforms; the trailer opens in the YouTube app, More
     * shows the release link as a QR code; the game is added to the watchlist, and removing it from the
     * watchlist row's details closes them.
     */
    @Test
    public void detailsTrailerMoreAndWatchlist() throws Exception {
        ComponentName youtube = new ComponentName("com.google.android.youtube.tv", "com.google.android.youtube.tv.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the TV YouTube package makes that app look installed
        // before the trailer button is pressed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(youtube);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(youtube, launcher);
        // The first value, 500, ends up in the QR link, and the second, 50, is what the watchlist
        // stores; "yt50" becomes the trailer URI.
        String release = FeedServerRule.release(500, 50, "Starfall", 3, "3,7", "yt50", "");
        server.answers.put("fetchshow.php", "[" + release + "]");
        server.answers.put("fetchicon.php", "ic50");
        server.answers.put("ic50.png", GameDetailsTest.BMP);
        ActivityController<TVActivity> main = TVMainTest.start(server);

        TVGameDetails a = open(main.get(), 0);
        DetailsOverviewRow row = (DetailsOverviewRow) ((TVGameDetailsFragment) a.getFragmentManager()
                .findFragmentById(R.id.tvgamedetails_container)).getAdapter().get(0);
        // The icon loads in the background; a width of 1 means the server's bitmap is now on the
        // row.
        waitUntil(() -> ((BitmapDrawable) row.getImageDrawable()).getBitmap().getWidth() == 1);
        assertTrue(shows(a, "Starfall"));
        assertTrue(shows(a, ((ShowBlock) row.getItem()).getReleaseDateText(app)));
        // Platform ids 3 and 7 of the release are shown as PC and Console, joined by the localized
        // "and".
        assertTrue(shows(a, app.getString(R.string.TV_details_platformsstringstart) + " PC " + app.getString(R.string.and) + " Console"));

        click(a, app.getString(R.string.TV_details_watchtrailer));
        Intent trailer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, trailer.getAction());
        assertEquals("vnd.youtube:yt50", trailer.getDataString());

        click(a, app.getString(R.string.TV_details_more));
        // More opens a dialog whose image is decoded with ZXing from its raw ARGB pixels to read
        // the encoded link.
        ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.TV_gamedetails_ivmore);
        Bitmap bm = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        assertEquals("https://releases.example/release/?r=500", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels)))).getText());
        ShadowDialog.getLatestDialog().dismiss();

        String favorites = app.getString(R.string.preferences_key_favorites);
        click(a, app.getString(R.string.action_favorite));
        // The watchlist preference holds the game id as a string; after removal below, the same
        // key holds "0".
        assertEquals("50", prefs.getString(favorites, "0"));
        // The button label changes after a delay, so the main looper is advanced one second before
        // the label is checked; adding does not close the details.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(a, app.getString(R.string.action_favorite_remove)));
        assertFalse(a.isFinishing());

        // Back on the main screen the watchlist row shows the game; removing it there closes its details.
        server.answers.put("fetchspecific.php", "[" + release + "]");
        // Pausing and resuming the main screen makes it reload the watchlist row from
        // fetchspecific.php, which now returns the game.
        main.pause().resume();
        waitUntil(() -> TVMainTest.row(main.get(), 1).size() == 1);
        TVGameDetails fromWatchlist = open(main.get(), 1);
        click(fromWatchlist, app.getString(R.string.action_favorite_remove));
        assertEquals("0", prefs.getString(favorites, null));
        // Removing the game from details opened via the watchlist row finishes them, whereas
        // adding it earlier did not.
        assertTrue(fromWatchlist.isFinishing());
    }
}
