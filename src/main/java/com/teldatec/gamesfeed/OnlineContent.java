package com.teldatec.gamesfeed;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * OnlineContent is basically an activity for a Fragment that displays a WebView
 */
public class OnlineContent extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamedetailscontainer);
        // Set whether or not the container exists, and after a rotation too.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Passed unchanged to the fragment, even if the extra is absent.
        String requestURL = getIntent().getStringExtra("URL");

        // Should load, if the container exists
        if (findViewById(R.id.gamedetails_container) != null) {

            // If we start from a Rotation, then don't load
            if (savedInstanceState != null) {
                return;
            }

            Bundle args = new Bundle();
            args.putString("URL", requestURL);

            OnlineContentFragment oCF = new OnlineContentFragment();
            oCF.setArguments(args);

            // replace keeps a single fragment in the container.
            getFragmentManager().beginTransaction()
                    .replace(R.id.gamedetails_container, oCF).commit();
        }

    }
}
