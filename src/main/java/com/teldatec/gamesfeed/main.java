package com.teldatec.gamesfeed;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.teldatec.gamesfeed.appintro.GamesFeedIntro;
import com.teldatec.gamesfeed.util.AlarmTask;

/**
 * The phone app's home: a list screen in main_left and, on large screens, a welcome screen or the
 * details of a release in main_container. A user with no region yet is sent to the intro instead.
 * The options menu switches between the screens.
 */
public class main extends GamesFeedActivity {
    private static final int MENU_FEED = 1, MENU_WATCHLIST = 2, MENU_TOP = 3, MENU_JUSTIN = 4,
            MENU_SETTINGS = 5, MENU_PREMIUM = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("pref_region")) {
            startActivity(new Intent(this, GamesFeedIntro.class));
            finish();
            return;
        }
        setContentView(R.layout.main);
        new AlarmTask(this).run();
        // Opened from the announced notification: those games are seen, and NotifyService counts
        // only those announced after now.
        if (getIntent().getBooleanExtra("fromNotificationAnnounced", false)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(
                    getString(R.string.preferences_key_announced_timestamp), (int) (System.currentTimeMillis() / 1000L)).commit();
        }
        // After recreation the fragment manager restores the fragments itself.
        if (savedInstanceState != null) {
            return;
        }
        getFragmentManager().beginTransaction().replace(R.id.main_left, new MainFragment()).commit();
        // gamedetails hands a release to main on two-pane screens, where it opens beside the list.
        if (findViewById(R.id.main_container) != null && getIntent().hasExtra("showBlock")) {
            gamedetailsFragment details = new gamedetailsFragment();
            Bundle args = new Bundle();
            args.putInt("releaseId", getIntent().getIntExtra("releaseId", 0));
            args.putSerializable("showBlock", getIntent().getSerializableExtra("showBlock"));
            details.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.main_container, details).commit();
        } else {
            showWelcome(WelcomeFragment.WELCOME_HOME);
        }
    }

    /**
     * Only two-pane layouts have main_container; elsewhere this does nothing.
     */
    private void showWelcome(int welcomeNumber) {
        if (findViewById(R.id.main_container) != null) {
            WelcomeFragment welcomeFragment = new WelcomeFragment();
            Bundle args = new Bundle();
            args.putInt(WelcomeFragment.WELCOME_REFERENCE, welcomeNumber);
            welcomeFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.main_container, welcomeFragment).commit();
        }
    }

    private void showScreen(Fragment fragment, int welcomeNumber, int titleId) {
        getFragmentManager().beginTransaction().replace(R.id.main_left, fragment).commit();
        showWelcome(welcomeNumber);
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_FEED, Menu.NONE, R.string.title_fragment_main);
        menu.add(Menu.NONE, MENU_WATCHLIST, Menu.NONE, R.string.title_fragment_watchlist);
        menu.add(Menu.NONE, MENU_TOP, Menu.NONE, R.string.title_fragment_top);
        menu.add(Menu.NONE, MENU_JUSTIN, Menu.NONE, R.string.title_fragment_justin);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.title_fragment_preferences);
        menu.add(Menu.NONE, MENU_PREMIUM, Menu.NONE, R.string.title_fragment_donate);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FEED:
                showScreen(new MainFragment(), WelcomeFragment.WELCOME_HOME, R.string.title_fragment_main);
                return true;
            case MENU_WATCHLIST:
                showScreen(new FavoritesFragment(), WelcomeFragment.WELCOME_FAVORITES, R.string.title_fragment_watchlist);
                return true;
            case MENU_TOP:
                showScreen(new TopFragment(), WelcomeFragment.WELCOME_TOPLIST, R.string.title_fragment_top);
                return true;
            case MENU_JUSTIN:
                showScreen(new JustinFragment(), WelcomeFragment.WELCOME_JUSTIN, R.string.title_fragment_justin);
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case MENU_PREMIUM:
                startActivity(new Intent(this, Donate.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
