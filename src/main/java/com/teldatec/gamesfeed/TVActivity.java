package com.teldatec.gamesfeed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.teldatec.gamesfeed.forTV.GamesFeedTVActivity;
import com.teldatec.gamesfeed.forTV.MainTVFragment;

/**
 * TV launcher screen. Hosts MainTVFragment in tvactivity_container; a first run, with no region
 * stored yet, goes to the guided setup instead.
 */
public class TVActivity extends GamesFeedTVActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("pref_region")) {
            startActivity(new Intent(this, TVGuidedStepIntro.class));
            finish();
            return;
        }

        setContentView(R.layout.tvactivity);
        // After a restart the fragment manager restores the existing fragment.
        if (savedInstanceState != null) { return; }
        MainTVFragment mainTVFragment = new MainTVFragment();
        // Sign-in results are handed on to this fragment.
        setMainTVFragment(mainTVFragment);
        getFragmentManager().beginTransaction().replace(R.id.tvactivity_container, mainTVFragment).commit();
    }
}
