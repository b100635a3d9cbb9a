/*
 * Opens the TV onboarding flow with a welcome guidance and a single Continue action. Continuing
 * pushes the sign-in step when Google Play services reports SUCCESS; otherwise it pushes the
 * region step directly, skipping sign-in.
 */
package com.teldatec.gamesfeed.forTV;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.teldatec.gamesfeed.R;

import java.util.List;

public class TVGuidedStep1Fragment extends GuidedStepFragment {
	private static final int ACTION_CONTINUE = 0;
	private static final int ACTION_BACK = 1;

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = getString(R.string.app_name);
		String breadcrumb = null;
		String description = getString(R.string.bootup_welcome);
		Drawable icon = getActivity().getResources().getDrawable(
				R.drawable.guidedstepicon);
		return new GuidanceStylist.Guidance(title, description, breadcrumb,
				icon);
	}

	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
		// Continue is the only action created, so ACTION_CONTINUE is the only case handled in
		// onGuidedActionClicked.
		actions.add(new GuidedAction.Builder().id(ACTION_CONTINUE)
				.title(getString(R.string.TV_guidedstep_continue))
				.hasNext(true).build());
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		switch ((int) action.getId()) {
		case ACTION_CONTINUE:
			FragmentManager fm = getFragmentManager();
			// Sign-in depends on Play services, so any result other than SUCCESS goes straight to
			// region selection.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS){
				GuidedStepFragment.add(fm, new TVGuidedStep2Fragment());
			} else {
				GuidedStepFragment.add(fm, new TVGuidedStep3Fragment());
			}
			break;
		}
	}

	@Override
	public int onProvideTheme() {
		return R.style.Theme_Leanback_GuidedStep;
	}

}
