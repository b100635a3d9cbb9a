package com.teldatec.gamesfeed.appreminder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment inflated on a reminder slide whose button opens a page in its app when the app is
 * installed, and otherwise in a browser. The feedback, Facebook and Twitter slides are of this kind.
 */

public class GamesFeedReminderLinkFragment extends Fragment {
    private final int layoutId, buttonId;
    private final String appLink, appPackage, webLink;

    GamesFeedReminderLinkFragment(int layoutId, int buttonId, String appLink, String appPackage, String webLink) {
        this.layoutId = layoutId;
        this.buttonId = buttonId;
        this.appLink = appLink;
        this.appPackage = appPackage;
        this.webLink = webLink;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(layoutId, container, false);

        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    initiateLink();

                }
        });

        return view;
    }

    private void initiateLink() {

        // setPackage targets the app directly. Checked first, because startActivity throws
        // ActivityNotFoundException when the app is not installed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
        intent.setPackage(appPackage);

        if (!getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
            startActivity(intent);
        else
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));

    }
}
