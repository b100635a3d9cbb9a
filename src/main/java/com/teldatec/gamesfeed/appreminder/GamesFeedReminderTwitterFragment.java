package com.teldatec.gamesfeed.appreminder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teldatec.gamesfeed.R;

/**
 * Fragment inflated on a reminder slide, to inform user that app has a twitter account.
 */

public class GamesFeedReminderTwitterFragment extends Fragment {

    public GamesFeedReminderTwitterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.appremindertwitterfragment, container, false);

        Button btn = (Button) view.findViewById(R.id.appremindertwitterfragment_button);
        btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    initiateTwitter();

                }
        });

        return view;
    }

    private void initiateTwitter() {

        // The twitter: link, combined with setPackage, targets the Twitter app directly.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_account"));
        intent.setPackage("com.twitter.android");

        // Without the app, the same page opens in a browser.
        if (isIntentAvailable(getActivity(), intent))
            startActivity(intent);
        else
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/example_account")));

    }

    /**
     * An empty list means startActivity would fail for this intent.
     */
    private boolean isIntentAvailable(Context ctx, Intent intent) {

        final PackageManager packageManager = ctx.getPackageManager();
        return !packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
