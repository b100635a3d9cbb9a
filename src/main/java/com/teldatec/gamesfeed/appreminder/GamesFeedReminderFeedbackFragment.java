package com.teldatec.gamesfeed.appreminder;

import com.teldatec.gamesfeed.R;

/**
 * Fragment inflated on a reminder slide, asking the user to rate the app and leave feedback in the store.
 */

public class GamesFeedReminderFeedbackFragment extends GamesFeedReminderLinkFragment {

    public GamesFeedReminderFeedbackFragment() {
        super(R.layout.appreminderfeedbackfragment, R.id.appreminderfeedbackfragment_button,
                "market://details?id=com.teldatec.gamesfeed", "com.android.vending",
                "https://play.google.com/store/apps/details?id=com.teldatec.gamesfeed");
    }
}
