/*
 * Walks a first launch from start to finish. main, with no region stored, starts GamesFeedIntro
 * and finishes. The test then steps the intro's pager through the welcome, sign-in and region
 * slides, and answers the sign-in request by hand. Done starts main, which now shows the feed and
 * requests fetchshow.php with the chosen region. FeedServerRule serves the requests and records
 * them.
 */
package com.teldatec.gamesfeed.appintro;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.teldatec.gamesfeed.FeedServerRule;
import com.teldatec.gamesfeed.MainFragment;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.main;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A first run goes through the intro's slides and ends in main. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();

    @Test
    public void firstRunGoesThroughTheIntroToMain() {
        // Robolectric gives each test fresh preferences, so no region is stored and main sends the
        // user to the intro.
        Activity start = Robolectric.buildActivity(main.class).setup().get();
        Intent toIntro = shadowOf(start).getNextStartedActivity();
        assertEquals(GamesFeedIntro.class.getName(), toIntro.getComponent().getClassName());
        assertTrue(start.isFinishing());

        GamesFeedIntro intro = Robolectric.buildActivity(GamesFeedIntro.class, toIntro).setup().get();
        // The next and done buttons are ids from the AppIntro library's own R class.
        View next = intro.findViewById(com.github.paolorotolo.appintro.R.id.next);
        assertEquals(0, intro.getPager().getCurrentItem());
        assertTrue(hasText(intro.getPager(), intro.getString(R.string.bootup_welcome)));

        // Sign-in slide: the button asks the sign-in service, whose answer marks the slide signed in.
        next.performClick();
        FeedServerRule.waitUntil(() -> true);
        assertEquals(1, intro.getPager().getCurrentItem());
        // The button starts an activity for a result; the test takes that request and answers it
        // with the account "ann".
        intro.findViewById(R.id.appintrosigninfragment_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(intro).getNextStartedActivityForResult();
        assertNotNull(signIn);
        shadowOf(intro).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann"));
        // A successful answer shows the note and stores isGoogleSignedIn as true.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.appintrosigninfragment_note).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean("isGoogleSignedIn", false));

        // Region slide: US stores "2".
        next.performClick();
        FeedServerRule.waitUntil(() -> true);
        assertEquals(2, intro.getPager().getCurrentItem());
        intro.findViewById(R.id.btnUSA).performClick();
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(intro).getString("pref_region", null));

        // Done starts main and finishes the intro, so the test builds main itself from the
        // captured Intent.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        Intent toMain = shadowOf(intro).getNextStartedActivity();
        assertEquals(main.class.getName(), toMain.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // With a region stored, main shows the feed instead of the intro.
        main home = Robolectric.buildActivity(main.class, toMain).setup().get();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.main_left) instanceof MainFragment);
        assertFalse(home.isFinishing());
        FeedServerRule.waitUntil(() -> !server.requestsTo("fetchshow.php").isEmpty());
        // The region picked on the intro slide is the regionId sent with the first feed request.
        assertEquals("2", server.requestsTo("fetchshow.php").get(0).getRequestUrl().queryParameter("regionId"));
    }

    /**
     * Searches the view tree depth-first and stops at the first match. contentEquals compares by
     * characters, so styled CharSequence text matches too. Views that are neither TextViews nor
     * ViewGroups give false.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
