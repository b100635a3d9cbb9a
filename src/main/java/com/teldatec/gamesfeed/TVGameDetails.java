package com.teldatec.gamesfeed;

import android.os.Bundle;

import com.teldatec.gamesfeed.forTV.GamesFeedTVActivity;
import com.teldatec.gamesfeed.forTV.TVGameDetailsFragment;

/**
 * Hosts TVGameDetailsFragment. The extras releaseId, showBlock and openedFromWatchlist become the
 * fragment's arguments.
 */
public class TVGameDetails extends GamesFeedTVActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvgamedetails);
        // After a restart the fragment manager restores the existing fragment.
        if (savedInstanceState != null) { return; }
        TVGameDetailsFragment fragment = new TVGameDetailsFragment();
        fragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(R.id.tvgamedetails_container, fragment).commit();
    }
}
