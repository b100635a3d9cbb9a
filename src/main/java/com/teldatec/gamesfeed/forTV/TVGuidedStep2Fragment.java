/*
 * Second onboarding step, offering Google sign-in or a skip. Sign-in is handed to the hosting
 * activity, which must be TVGuidedStepIntro. Skipping pushes the region step, which ends the flow.
 */
package com.teldatec.gamesfeed.forTV;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.TVGuidedStepIntro;

import java.util.List;

public class TVGuidedStep2Fragment extends GuidedStepFragment {	
	private static final int ACTION_SIGNIN = 0;
	private static final int ACTION_SKIP = 1;

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = getString(R.string.pref_other_googlesignin);
		String breadcrumb = null;
		String description = getString(R.string.pref_other_googlesignin_summ);
		Drawable icon = getActivity().getResources().getDrawable(
				R.drawable.guidedstepicon2);
		return new GuidanceStylist.Guidance(title, description, breadcrumb,
				icon);
	}

	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
		actions.add(new GuidedAction.Builder().id(ACTION_SIGNIN)
				.title(getString(R.string.TV_guidedstep_signin))
				.hasNext(true).build());
		actions.add(new GuidedAction.Builder().id(ACTION_SKIP)
				.title(getString(R.string.TV_guidedstep_skip))
				.hasNext(true).build());
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		switch ((int) action.getId()) {
		case ACTION_SIGNIN:
			//Initiate sign in process.
			((TVGuidedStepIntro) getActivity()).initiateSignIn();
			break;
		case ACTION_SKIP:
			FragmentManager fm = getFragmentManager();
			// Skipping adds the region step on top of this one in the same fragment manager.
			GuidedStepFragment.add(fm, new TVGuidedStep3Fragment());
			break;
		}
	}
	
	@Override
	public int onProvideTheme() {
		return R.style.Theme_Leanback_GuidedStep;
	}


}
