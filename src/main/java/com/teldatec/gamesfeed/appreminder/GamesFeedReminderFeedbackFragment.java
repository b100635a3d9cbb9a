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
 * Fragment inflated on a reminder slide, asking the user to rate the app and leave feedback in the store.
 */

public class GamesFeedReminderFeedbackFragment extends Fragment {

    public GamesFeedReminderFeedbackFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.appreminderfeedbackfragment, container, false);

        Button btn = (Button) view.findViewById(R.id.appreminderfeedbackfragment_button);
        btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    initiateFeedback();

                }
        });

        return view;
    }

    private void initiateFeedback() {

        // The market: link, combined with setPackage, opens the app's page in the store app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
        intent.setPackage("com.android.vending");

        // Without the app, the same page opens in a browser.
        if (isIntentAvailable(getActivity(), intent))
            startActivity(intent);
        else
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));

    }

    /**
     * An empty list means startActivity would fail for this intent.
     */
    private boolean isIntentAvailable(Context ctx, Intent intent) {

        final PackageManager packageManager = ctx.getPackageManager();
        return !packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
