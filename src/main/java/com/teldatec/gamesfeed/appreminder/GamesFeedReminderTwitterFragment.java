package com.teldatec.gamesfeed.appreminder;

import com.teldatec.gamesfeed.R;

/**
 * Fragment inflated on a reminder slide, to inform user that app has a twitter account.
 */

public class GamesFeedReminderTwitterFragment extends GamesFeedReminderLinkFragment {

    public GamesFeedReminderTwitterFragment() {
        super(R.layout.appremindertwitterfragment, R.id.appremindertwitterfragment_button,
                "twitter://user?screen_name=example_account", "com.twitter.android",
                "https://twitter.com/example_account");
    }
}
