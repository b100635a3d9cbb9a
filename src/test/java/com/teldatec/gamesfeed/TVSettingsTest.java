/*
 * Robolectric tests of the TV app's settings row on a television-sized landscape screen. Each test
 * starts the main screen against FeedServerRule, presses a card in row 4 and drives the
 * TVSettingsActivity that the card starts through its guided-step actions. The tests check the
 * fragment shown, the preference written and that the screen finishes back to TVActivity. The
 * tests and the app share the default SharedPreferences, so a flag written here is what a freshly
 * built activity reads.
 */
package com.teldatec.gamesfeed;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import com.teldatec.gamesfeed.forTV.FilterSettingsFragment;
import com.teldatec.gamesfeed.forTV.TVGuidedStep3Fragment;
import com.teldatec.gamesfeed.forTV.TVPremiumFragment;
import com.teldatec.gamesfeed.forTV.TVSettingsItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.teldatec.gamesfeed.FeedServerRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV app: the settings row of the main screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TVSettingsTest {
    /**
     * Supplies canned answers per endpoint and records requests; every test here starts the main
     * screen with it, and the sign-in test polls its recorded watchlist.php requests.
     */
    @Rule
    public FeedServerRule server = new FeedServerRule();

    /**
     * These are the same default preferences the app uses, so tests can both preset flags and
     * check what the screens saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Presses a settings card of the main screen and opens the screen it starts. */
    private TVSettingsActivity openSetting(Activity main, int item) {
        // Row 4 is the settings row; its cards in order are premium 0, filter 1, region 2, sign-in
        // 3 and about 4.
        TVMainTest.select(main, 4, item, true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the card started anything but the settings screen, before that intent is
        // built into an activity.
        assertEquals(TVSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the guided step fragment is attached when the
        // activity is returned.
        return Robolectric.buildActivity(TVSettingsActivity.class, intent).setup().get();
    }

    /**
     * A settings step that is done both finishes itself and starts TVActivity; both must hold.
     */
    private static void assertOpensMain(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(TVActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Positions follow the order of getActions(), with the step's buttons after its list items.
     */
    private static String title(GuidedStepFragment step, int position) {
        return step.getActions().get(position).getTitle().toString();
    }

    /** Premium: no prices from the store here, a purchase ends unpaid; a premium user finds both purchases disabled. */
    @Test
    public void premium() {
        Activity main = TVMainTest.start(server).get();
        TVSettingsActivity a = openSetting(main, 0);
        GuidedStepFragment step = TVIntroTest.step(a);
        assertTrue(step instanceof TVPremiumFragment);
        assertEquals(app.getString(R.string.premium_explanation_tv), step.getGuidanceStylist().getDescriptionView().getText().toString());
        // Advances the main looper two seconds so any delayed work touching the actions has run;
        // the titles are then still the bare labels, without prices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.premium_lifetime), title(step, 0));
        assertEquals(app.getString(R.string.premium_monthly), title(step, 1));
        assertTrue(step.getActions().get(0).isEnabled());

        TVIntroTest.click(a, 0);
        // With no store in the test, a purchase ends in the error toast, both purchase actions
        // disabled and the lifetime flag left false.
        assertEquals(app.getString(R.string.pref_other_googlesignin_response_error), ShadowToast.getTextOfLatestToast());
        assertFalse(step.getActions().get(0).isEnabled() || step.getActions().get(1).isEnabled());
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_iap_lifetimepremium), false));
        TVIntroTest.click(a, 2); // cancel
        assertOpensMain(a);

        // commit() writes synchronously, so the activity built on the next line already sees the
        // monthly flag.
        prefs.edit().putBoolean(app.getString(R.string.pref_iap_monthlypremium), true).commit();
        // Reuses the first activity's intent, so the same premium card opens again, now for a
        // premium user.
        TVSettingsActivity premium = Robolectric.buildActivity(TVSettingsActivity.class, a.getIntent()).setup().get();
        TVPremiumFragment paid = (TVPremiumFragment) TVIntroTest.step(premium);
        assertEquals(app.getString(R.string.premium_thanks), paid.getGuidanceStylist().getDescriptionView().getText().toString());
        assertFalse(paid.getActions().get(0).isEnabled() || paid.getActions().get(1).isEnabled());

        // What a paid purchase reports: the thanks screen, whose OK returns to the main screen.
        paid.processPurchaseResult(true);
        // processPurchaseResult commits a fragment change; executing it now lets findFragmentById
        // see the thanks step.
        premium.getFragmentManager().executePendingTransactions();
        GuidedStepFragment thanks = (GuidedStepFragment) premium.getFragmentManager().findFragmentById(R.id.tvgamedetails_container);
        assertEquals(app.getString(R.string.premium_thanks), thanks.getGuidanceStylist().getDescriptionView().getText().toString());
        TVIntroTest.click(thanks, 0);
        assertOpensMain(premium);
    }

    /** The platform filter checklist and the region step, each saved as it is chosen. */
    @Test
    public void filterAndRegion() {
        Activity main = TVMainTest.start(server).get();
        // Card 1 opens the platform checklist; PC and Console both start checked.
        TVSettingsActivity filter = openSetting(main, 1);
        GuidedStepFragment step = TVIntroTest.step(filter);
        assertTrue(step instanceof FilterSettingsFragment);
        List<GuidedAction> actions = step.getActions();
        assertEquals("PC", title(step, 0));
        assertEquals("Console", title(step, 1));
        assertTrue(actions.get(0).isChecked() && actions.get(1).isChecked());
        TVIntroTest.click(filter, 0);
        String key = app.getString(R.string.preferences_key_filter_platforms);
        // Each click saves at once: the first stores "7" and the second "7:3", with no OK needed.
        assertEquals("7", prefs.getString(key, null));
        assertFalse(actions.get(0).isChecked());
        TVIntroTest.click(filter, 0);
        assertEquals("7:3", prefs.getString(key, null));
        // Position 2 is OK, the button after the two platform items.
        TVIntroTest.click(filter, 2); // OK
        assertOpensMain(filter);

        // The same main activity is reused for the region card, number 2.
        TVSettingsActivity region = openSetting(main, 2);
        step = TVIntroTest.step(region);
        assertTrue(step instanceof TVGuidedStep3Fragment);
        assertTrue(step.getActions().get(0).isChecked());
        assertFalse(step.getActions().get(1).isChecked());
        // Choosing the second region both stores "2" and closes the screen; no OK is clicked.
        TVIntroTest.click(region, 1);
        assertEquals("2", prefs.getString("pref_region", null));
        assertOpensMain(region);
    }

    /** The sign-in card signs in through Play services and then signs out; the about card shows the version. */
    @Test
    public void signInSignOutAndAbout() {
        TVActivity main = TVMainTest.start(server).get();
        assertEquals(app.getString(R.string.TV_guidedstep_signin), ((TVSettingsItem) TVMainTest.row(main, 4).get(3)).getTitle());
        TVMainTest.select(main, 4, 3, true);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // Delivers the sign-in result with an authAccount of "viewer", which main then uses as its
        // id token.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "viewer"));
        // The default false means this passes only if true was actually stored.
        assertTrue(prefs.getBoolean("isGoogleSignedIn", false));
        assertEquals("viewer", main.getIdToken());
        assertEquals(app.getString(R.string.pref_other_googlesignin_response_positive), ShadowToast.getTextOfLatestToast());
        // Polls until a watchlist.php request carries the token; clone() reads a copy, so the
        // recorded body is not consumed by the check.
        waitUntil(() -> server.requestsTo("watchlist.php").stream().anyMatch(r -> r.getBody().clone().readUtf8().contains("idtoken=viewer")));
        assertOpensMain(main);

        // A freshly built TVActivity reads the stored sign-in, so its id token and card title show
        // the signed-in state.
        TVActivity signedIn = Robolectric.buildActivity(TVActivity.class).setup().get();
        assertEquals("viewer", signedIn.getIdToken());
        assertEquals(app.getString(R.string.pref_other_googlesignin_negative), ((TVSettingsItem) TVMainTest.row(signedIn, 4).get(3)).getTitle());
        TVMainTest.select(signedIn, 4, 3, true);
        // The default true means this passes only if false was actually stored on sign-out.
        assertFalse(prefs.getBoolean("isGoogleSignedIn", true));
        assertEquals(app.getString(R.string.pref_other_googlesignin_response_negative), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.TV_guidedstep_signin), ((TVSettingsItem) TVMainTest.row(signedIn, 4).get(3)).getTitle());

        // Card 4, about, opens an alert dialog instead of a settings screen.
        TVMainTest.select(signedIn, 4, 4, true);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.title_fragment_about), about.getTitle().toString());
        // The message is the about text followed by a line with the version name.
        assertEquals(app.getString(R.string.about_text) + "\nVersion: v1.0", about.getMessage().toString());
    }
}
