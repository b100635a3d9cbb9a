/*
 * These tests open the Donate screen with the real billing library, which finds no store to
 * connect to, and check what the screen shows and sends. open builds the activity and advances the
 * main looper five seconds, so the billing setup has answered before any button is touched.
 * Premium state is read from and written to the default shared preferences. The promo code goes to
 * promocode.php, answered by the feed server rule.
 */
package com.teldatec.gamesfeed;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.teldatec.gamesfeed.FeedServerRule.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The premium screen, with the real billing library, which finds no store here. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    @Rule
    public FeedServerRule server = new FeedServerRule();
    /**
     * These are the app's default preferences, so flags set here are the ones Donate reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Donate open() {
        Donate d = Robolectric.buildActivity(Donate.class).setup().get();
        // Gives the billing library's setup time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return d;
    }

    private static String text(Donate d, int id) {
        // Both premium buttons are Buttons, so their labels are read as Button texts.
        return ((Button) d.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutTheStoreNoPricesShowAndAPurchaseEndsUnpaid() {
        Donate d = open();
        assertEquals("Monthly premium", text(d, R.id.btnMonthlyPremium));
        assertEquals("Lifetime premium", text(d, R.id.btnLifetimePremium));

        // Without the store, each purchase button only shows the premium_unavailable toast.
        d.findViewById(R.id.btnLifetimePremium).performClick();
        assertEquals(d.getString(R.string.premium_unavailable), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes the next check read the toast of the monthly click.
        ShadowToast.reset();
        d.findViewById(R.id.btnMonthlyPremium).performClick();
        assertEquals(d.getString(R.string.premium_unavailable), ShadowToast.getTextOfLatestToast());
        // A failed purchase sets neither premium flag, keeps the buttons and hides the thanks.
        assertFalse(prefs.getBoolean("pref_iap_lifetimepremium", false) || prefs.getBoolean("pref_iap_monthlypremium", false));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnLifetimePremium).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tvPremiumThanks).getVisibility());
    }

    @Test
    public void aPromoCodeIsRefusedByTheServer() {
        // The answer "0" is treated as a refused code.
        server.answers.put("promocode.php", "0");
        Donate d = open();
        // The promo button reveals the code field.
        d.findViewById(R.id.btnPromocode).performClick();
        EditText code = (EditText) d.findViewById(R.id.etPromocode);
        assertEquals(View.VISIBLE, code.getVisibility());
        // An empty code is not sent.
        d.findViewById(R.id.btnPromocodeConfirm).performClick();
        // The field stays open, and the single request counted below shows that the empty confirm
        // sent nothing.
        assertEquals(View.VISIBLE, code.getVisibility());

        // The space in the code goes into the request as %20.
        code.setText("SPRING 24");
        d.findViewById(R.id.btnPromocodeConfirm).performClick();
        // The wait image shows as soon as the code is sent, before the answer arrives.
        assertEquals(View.VISIBLE, d.findViewById(R.id.ivPromocodeWait).getVisibility());
        // The refusal is shown only after the answer comes back, so the test waits for it.
        waitUntil(() -> d.findViewById(R.id.tvPromocodeIncorrect).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.ivPromocodeWait).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tvPromocodeCorrect).getVisibility());
        assertEquals("/promocode.php?code=SPRING%2024", server.requestsTo("promocode.php").get(0).getPath());
        assertEquals(1, server.requestsTo("promocode.php").size());
        // A refused code sets no promo premium flag.
        assertFalse(prefs.getBoolean("pref_promo_promopremium", false));
    }

    @Test
    public void premiumUsersAreThanked() {
        // The monthly flag alone counts as premium: the thanks show and both purchase buttons are
        // hidden.
        prefs.edit().putBoolean("pref_iap_monthlypremium", true).commit();
        Donate d = open();
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvPremiumThanks).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btnMonthlyPremium).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btnLifetimePremium).getVisibility());
    }
}
