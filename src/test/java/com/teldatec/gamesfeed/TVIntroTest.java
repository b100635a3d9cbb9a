/*
 * Robolectric tests on a television configuration walk the first-run guided steps: welcome,
 * sign-in and region. Each click advances the main looper, clicks an action row and runs the
 * queued work, so the next step() call sees the new fragment. The first test arrives from
 * TVActivity with no region stored. The second starts the intro directly and answers the sign-in
 * activity first with a cancel, then with an account. It also checks the watchlist request that
 * signing in sends.
 */
package com.teldatec.gamesfeed;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.leanback.app.GuidedStepFragment;

import com.teldatec.gamesfeed.forTV.TVGuidedStep1Fragment;
import com.teldatec.gamesfeed.forTV.TVGuidedStep2Fragment;
import com.teldatec.gamesfeed.forTV.TVGuidedStep3Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV app: the first run's guided steps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TVIntroTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The step on top, after the pending transactions have run. */
    static GuidedStepFragment step(Activity a) {
        // Fragment transactions are queued; running them first makes getCurrentGuidedStepFragment
        // return the step just added rather than the previous one.
        a.getFragmentManager().executePendingTransactions();
        return GuidedStepFragment.getCurrentGuidedStepFragment(a.getFragmentManager());
    }

    /** Clicks the action's row as the remote's centre key does. */
    static void click(Activity a, int position) {
        click(step(a), position);
    }

    static void click(GuidedStepFragment step, int position) {
        // Advancing 100 ms lets delayed work already posted to the main looper run before the
        // action view is looked up; idle afterwards runs whatever the click posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        step.getActionItemView(position).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A new user is sent from TVActivity to the steps: welcome, skip sign-in, region, then the main screen. */
    @Test
    public void firstRunGoesThroughTheStepsToTheMainScreen() {
        Activity tv = Robolectric.buildActivity(TVActivity.class).setup().get();
        // With no region stored, TVActivity finishes at once and starts the intro instead.
        assertTrue(tv.isFinishing());
        Intent next = shadowOf(tv).getNextStartedActivity();
        assertEquals(TVGuidedStepIntro.class.getName(), next.getComponent().getClassName());

        Activity intro = Robolectric.buildActivity(TVGuidedStepIntro.class, next).setup().get();
        GuidedStepFragment welcome = step(intro);
        assertTrue(welcome instanceof TVGuidedStep1Fragment);
        assertEquals(app.getString(R.string.bootup_welcome), welcome.getGuidanceStylist().getDescriptionView().getText().toString());

        click(intro, 0);
        assertTrue(step(intro) instanceof TVGuidedStep2Fragment);
        click(intro, 1); // skip
        GuidedStepFragment region = step(intro);
        assertTrue(region instanceof TVGuidedStep3Fragment);
        // Region actions come in the order Europe, then USA: position 0 stores "1" and position 1
        // stores "2", as this test and the next show.
        assertEquals(app.getString(R.string.bootup_eu), region.getActions().get(0).getTitle().toString());

        click(intro, 1); // USA
        assertEquals("2", prefs.getString("pref_region", null));
        // Skipping sign-in leaves isGoogleSignedIn false.
        assertFalse(prefs.getBoolean("isGoogleSignedIn", false));
        assertTrue(intro.isFinishing());
        // Picking a region finishes the steps and returns to TVActivity.
        assertEquals(TVActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sign-in through Play services: a cancelled answer keeps the step, an account leads on to the region. */
    @Test
    public void signInLeadsToTheRegionStep() {
        Activity intro = Robolectric.buildActivity(TVGuidedStepIntro.class).setup().get();
        click(intro, 0);
        click(intro, 0); // sign in
        ShadowActivity.IntentForResult signIn = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.stub.SIGN_IN", signIn.intent.getAction());
        // A cancelled result with no data keeps the sign-in step on screen and leaves the user
        // signed out.
        shadowOf(intro).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(step(intro) instanceof TVGuidedStep2Fragment);
        assertFalse(prefs.getBoolean("isGoogleSignedIn", false));

        click(intro, 0);
        signIn = shadowOf(intro).getNextStartedActivityForResult();
        // An OK result whose authAccount extra is "tester" counts as signed in; the same value
        // appears as the idtoken in the watchlist request.
        shadowOf(intro).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "tester"));
        assertTrue(prefs.getBoolean("isGoogleSignedIn", false));
        assertTrue(step(intro) instanceof TVGuidedStep3Fragment);
        // The watchlist is synced with the account's token.
        FeedServerRule.waitUntil(() -> server.requestsTo("watchlist.php").size() == 1);
        // The body is read as UTF-8 text, and contains rather than equals leaves the body's other
        // fields unchecked.
        assertTrue(server.requestsTo("watchlist.php").get(0).getBody().readUtf8().contains("idtoken=tester"));

        click(intro, 0); // Europe
        assertEquals("1", prefs.getString("pref_region", null));
        assertEquals(TVActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
