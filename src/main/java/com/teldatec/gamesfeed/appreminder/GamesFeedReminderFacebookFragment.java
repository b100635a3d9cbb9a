package com.teldatec.gamesfeed.appreminder;

import com.teldatec.gamesfeed.R;

/**
 * Fragment inflated on a reminder slide, to inform user that app has a facebook page.
 */

public class GamesFeedReminderFacebookFragment extends GamesFeedReminderLinkFragment {

    public GamesFeedReminderFacebookFragment() {
        super(R.layout.appreminderfacebookfragment, R.id.appreminderfacebookfragment_button,
                "https://www.facebook.com/example_account", "com.facebook.katana",
                "https://www.facebook.com/example_account");
    }
}
