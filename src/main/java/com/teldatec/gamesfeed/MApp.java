package com.teldatec.gamesfeed;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics tracker that the screens and services send hits to.
 */
public class MApp extends Application {
    private static MApp instance;
    private static Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized Tracker tracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(instance).newTracker("YOUR_TRACKING_ID");
        }
        return mTracker;
    }
}
