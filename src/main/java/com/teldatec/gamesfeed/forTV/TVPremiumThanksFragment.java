/*
 * Shows a one-step leanback guided screen with a thanks title, the premium thanks text and a
 * single OK action; clicking it opens TVActivity and closes the hosting activity.
 */
package com.teldatec.gamesfeed.forTV;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.TVActivity;

import java.util.List;

public class TVPremiumThanksFragment extends GuidedStepFragment
{

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

		String title = getString(R.string.thanks);
		String breadcrumb = null;
		String description = getString(R.string.premium_thanks);
		Drawable icon = null;

		return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		actions.add(new GuidedAction.Builder()
				.title(getString(R.string.ok))
				.build());
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action)
	{
		// Every clicked action ends up here, and OK is the only action added, so the handler does
		// not check which one it was. Finishing the host after starting TVActivity keeps this
		// screen off the back stack.
		Intent intent = new Intent(getActivity(), TVActivity.class);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public int onProvideTheme() {
		return R.style.Theme_Leanback_GuidedStep;
	}

}
