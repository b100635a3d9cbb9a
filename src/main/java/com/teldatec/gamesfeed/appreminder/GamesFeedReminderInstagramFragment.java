/*
 * Shows a slide whose button opens the app's Instagram profile. initiateInstagram first builds a
 * view intent limited to the Instagram app package and asks isIntentAvailable whether any activity
 * can take it. If one can, the profile opens in the app; otherwise the profile's web address is
 * opened with a plain view intent.
 */
package com.teldatec.gamesfeed.appreminder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teldatec.gamesfeed.R;

import java.util.List;

/**
 * Fragment inflated on extra reminder slide, to inform user that app has an instagram.
 */

public class GamesFeedReminderInstagramFragment extends Fragment {

    public GamesFeedReminderInstagramFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.appreminderinstagramfragment, container, false);

        Button btn = (Button) view.findViewById(R.id.appreminderinstagramfragment_button);
        btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    initiateInstagram();

                }
        });

        return view;
    }

    private void initiateInstagram() {

        Uri uri = Uri.parse("http://instagram.com/_u/example_account");
        Intent insta = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting the intent to this package means it resolves only when that app is installed,
        // which is what makes the availability check meaningful.
        insta.setPackage("com.instagram.android");

        if (isIntentAvailable(getActivity(), insta))
            startActivity(insta);
        else
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/example_account")));

    }

    private boolean isIntentAvailable(Context ctx, Intent intent) {

        final PackageManager packageManager = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that can take an implicit intent, the same set
        // startActivity would choose from.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // An empty list, meaning no matching activity, gives false and sends the caller to the web
        // fallback.
        return list.size() > 0;
    }
}
