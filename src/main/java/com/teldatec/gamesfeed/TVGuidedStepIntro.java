package com.teldatec.gamesfeed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.leanback.app.GuidedStepFragment;

import com.teldatec.gamesfeed.forTV.GamesFeedTVActivity;
import com.teldatec.gamesfeed.forTV.TVGuidedStep1Fragment;
import com.teldatec.gamesfeed.forTV.TVGuidedStep3Fragment;

/**
 * First-run setup on TV: welcome, Google sign-in or skip, then the region, which opens TVActivity.
 */
public class TVGuidedStepIntro extends GamesFeedTVActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addAsRoot does nothing when a restart has already restored the steps.
        GuidedStepFragment.addAsRoot(this, new TVGuidedStep1Fragment(), android.R.id.content);
    }

    public void initiateSignIn() {
        signInWithGoogle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in result is handled and stored by GamesFeedTVActivity; after a success the
        // region step follows.
        super.onActivityResult(requestCode, resultCode, data);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isGoogleSignedIn", false)) {
            GuidedStepFragment.add(getFragmentManager(), new TVGuidedStep3Fragment());
        }
    }
}
