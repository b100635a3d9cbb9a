/*
 * Lets the user pick a region and stores "1" for Europe or "2" for USA under "pref_region" in the
 * default shared preferences. When a region is already stored, the two actions act as radio
 * buttons with the current one checked; on first run they are plain next-step actions. Either
 * click saves the region, opens TVActivity and finishes the current activity.
 */
package com.teldatec.gamesfeed.forTV;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.TVActivity;

import java.util.List;

public class TVGuidedStep3Fragment extends GuidedStepFragment {
	private static final int ACTION_EUROPE = 0;
	private static final int ACTION_USA = 1;
	private SharedPreferences preferences;

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = getString(R.string.pref_region);
		String breadcrumb = null;
		String description = getString(R.string.pref_region_summ);
		Drawable icon = getActivity().getResources().getDrawable(
				R.drawable.guidedstepicon3);
		return new GuidanceStylist.Guidance(title, description, breadcrumb,
				icon);
	}

	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		GuidedAction europeAction;
		GuidedAction usaAction;

		// When a region is already stored, both actions share the default check set, so they act as
		// radio buttons with the current region checked. The "1" default is never used here, because
		// the key is known to exist.
		if (preferences.contains("pref_region")) {

			europeAction = new GuidedAction.Builder().id(ACTION_EUROPE)
					.title(getString(R.string.bootup_eu)).checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
					.checked(Integer.parseInt(preferences.getString("pref_region", "1")) == 1).build();

			usaAction = new GuidedAction.Builder().id(ACTION_USA)
					.title(getString(R.string.bootup_usa))
					.checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
					.checked(Integer.parseInt(preferences.getString("pref_region", "1")) == 2).build();

		}
		else{
			// On first run neither action is checked and both show a next arrow; the list order is
			// still Europe then USA because of the adds below.
			usaAction = new GuidedAction.Builder().id(ACTION_USA)
					.title(getString(R.string.bootup_usa)).hasNext(true)
					.build();
			europeAction = new GuidedAction.Builder().id(ACTION_EUROPE)
					.title(getString(R.string.bootup_eu)).hasNext(true)
					.build();
		}
		actions.add(europeAction);
		actions.add(usaAction);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		switch ((int) action.getId()) {
		case ACTION_USA:
			// "2" and "1" are the values the checked state in onCreateActions compares against.
			// Finishing the activity after starting TVActivity keeps the user from going back into
			// the flow.
			setRegion("2");
			Intent i = new Intent(getActivity(), TVActivity.class);
			startActivity(i);
			getActivity().finish();
			break;
		case ACTION_EUROPE:
			setRegion("1");

			Intent intent = new Intent(getActivity(), TVActivity.class);
			startActivity(intent);
			getActivity().finish();
			break;
		}
	}

	@Override
	public int onProvideTheme() {
		return R.style.Theme_Leanback_GuidedStep;
	}

	/**
	 * Reads its own preferences instance, so it works even if onCreateActions has not stored one.
	 * commit writes synchronously, so the region is stored before TVActivity is started.
	 */
	private void setRegion(String regionId) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();
		editor.putString("pref_region", regionId);
		editor.commit();
	}

}
