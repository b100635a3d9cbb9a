/*
 * Robolectric tests drive the reminder slides and the web-page screen in a simulated Android
 * runtime, checking which view intents the buttons start and which URL the page loads. The slide
 * test runs in a fixed order on one activity. It first checks the button intents with no store app
 * present. It then teaches the package manager to resolve the store intent and clicks feedback
 * again. Last, the done button must start the main screen and finish the slides.
 */
package com.teldatec.gamesfeed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.teldatec.gamesfeed.appreminder.GamesFeedReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The reminder slides and the in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Clicks a button, asserts that the started intent's action is VIEW, and returns the intent's
     * package, a space and its data string, or the data string alone when no package is set, so
     * one assertEquals checks both. getNextStartedActivity consumes the intent, so each click is
     * read once.
     */
    private static String clicked(Activity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        return (sent.getPackage() == null ? "" : sent.getPackage() + " ") + sent.getDataString();
    }

    @Test
    public void reminderSlidesSendTheirIntents() {
        Activity a = Robolectric.buildActivity(GamesFeedReminder.class,
                new Intent(RuntimeEnvironment.getApplication(), GamesFeedReminder.class)).setup().get();
        // Without the apps, the pages open in a browser.
        assertEquals("https://play.google.com/store/apps/details?id=com.teldatec.gamesfeed",
                clicked(a, R.id.appreminderfeedbackfragment_button));
        assertEquals("https://www.facebook.com/example_account", clicked(a, R.id.appreminderfacebookfragment_button));
        assertEquals("http://instagram.com/example_account", clicked(a, R.id.appreminderinstagramfragment_button));
        assertEquals("https://twitter.com/example_account", clicked(a, R.id.appremindertwitterfragment_button));

        // With the store app, feedback goes to it.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teldatec.gamesfeed")).setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registering a resolver for this exact intent makes the store look installed, so the same
        // feedback button now returns the package-prefixed market URI. This must come after the
        // browser checks above, because the registration stays for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals("com.android.vending market://details?id=com.teldatec.gamesfeed",
                clicked(a, R.id.appreminderfeedbackfragment_button));

        // The done button's id comes from the intro library's resources, not the app's.
        a.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertEquals(new ComponentName(a, main.class), shadowOf(a).getNextStartedActivity().getComponent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlineContentShowsTheGivenPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineContent.class).putExtra("URL", "https://gamesfeed.example/about");
        Activity a = Robolectric.buildActivity(OnlineContent.class, intent).setup().get();
        WebView page = (WebView) a.findViewById(R.id.webView);
        assertEquals("https://gamesfeed.example/about", shadowOf(page).getLastLoadedUrl());
    }
}
