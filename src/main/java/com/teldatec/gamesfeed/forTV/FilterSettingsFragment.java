/*
 * Lets a TV user pick which platforms to show, as a list of checkable entries plus an OK entry,
 * and keeps the choice in default shared preferences. onCreateActions reads the saved selection
 * and builds one action per platform from the database. Each click in onGuidedActionClicked
 * toggles one platform in filteredPlatformList, and rehashString writes the whole list back
 * straight away, so the OK entry only restarts TVActivity. The saved value is platform IDs joined
 * by colons, with "0" standing for no filter.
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

import com.google.android.gms.analytics.HitBuilders;
import com.teldatec.gamesfeed.MApp;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.TVActivity;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.Platform;

import java.util.ArrayList;
import java.util.List;

public class FilterSettingsFragment extends GuidedStepFragment {

    /**
     * ID of the OK action; platform actions use platform IDs as their action IDs, so clicks are
     * told apart by this value.
     */
    private static final int ACTION_SAVE = 9001;

    /**
     * Platform IDs currently checked; filled in onCreateActions and kept in step with the
     * checkmarks by each click.
     */
    private ArrayList<Integer> filteredPlatformList;
    private DatabaseHandler db;
    private SharedPreferences preferences;
    private List<Platform> fullPlatformList;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.action_filter);
        String breadcrumb = null;
        String description = null;
        @SuppressWarnings("deprecation") Drawable icon = getActivity().getResources().getDrawable(R.drawable.guidedstepicon4);

        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public void onCreateActions(List actions, Bundle savedInstanceState) {

        db = new DatabaseHandler(getActivity());
        filteredPlatformList = new ArrayList<>();

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        fullPlatformList = db.getAllPlatforms(true, true);

        MApp.tracker().setScreenName("TV filter");
        MApp.tracker().send(new HitBuilders.ScreenViewBuilder().build());

        //Filter settings
        if (!preferences.getString(getActivity().getString(R.string.preferences_key_filter_platforms), "0").contentEquals("0")) {
            String[] platform_string = preferences.getString(getActivity().getString(R.string.preferences_key_filter_platforms), "0").split(":");
            for (String aPlatform_string : platform_string) {
                filteredPlatformList.add(Integer.parseInt(aPlatform_string));
            }
        } else {
            for (Platform p : fullPlatformList) {
                filteredPlatformList.add(p.getPlatformId());
            }
        }

        // Only platforms returned by the database become actions; saved IDs with no matching
        // platform stay in filteredPlatformList and are written back by rehashString.
        for (Platform p : fullPlatformList) {
            GuidedAction mGuidedAction = new GuidedAction.Builder()
                    .checkSetId(p.getPlatformId())
                    .id(p.getPlatformId())
                    .title(p.getPlatformName())
                    .build();
            if (filteredPlatformList.contains(p.getPlatformId()))
                mGuidedAction.setChecked(true);

            actions.add(mGuidedAction);
        }

        actions.add(new GuidedAction.Builder()
                .id(ACTION_SAVE)
                .title(getString(R.string.ok))
                .build());

    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        if (action.getId() == ACTION_SAVE) {
            Intent i = new Intent(getActivity(), TVActivity.class);
            startActivity(i);
            getActivity().finish();
        } else {
            // The checked state is toggled from membership in filteredPlatformList, not read from
            // the action itself.
            GuidedAction clickedPlatform = findActionById(action.getId());
            if (filteredPlatformList.contains((int) clickedPlatform.getId())) {
                clickedPlatform.setChecked(false);
                // Boxing the ID makes this call remove(Object), which drops the value; an int
                // argument would pick remove(int) and treat the ID as a list index.
                filteredPlatformList.remove(new Integer((int) clickedPlatform.getId()));
            } else {
                clickedPlatform.setChecked(true);
                filteredPlatformList.add((int) clickedPlatform.getId());
            }

            // Redraws only the clicked row so its checkmark matches the new state.
            notifyActionChanged(getActions().indexOf(action));

            rehashString();
        }

    }

    /**
     * Joins filteredPlatformList with colons in list order, for example [3, 7, 12] to "3:7:12",
     * and commits it synchronously under the platform filter key.
     */
    private void rehashString() {
        SharedPreferences.Editor editor = preferences.edit();
        String s = "";

        int counter = 0;
        for (Integer i : filteredPlatformList) {
            if (counter == 0) {
                s = s + "" + i;
            } else {
                s = s + ":" + i;
            }
            counter++;
        }

        //If all fields have been filtered, we want to save a "0" so force the string back to 0
        if (counter == 0) {
            // An empty list is saved as "0", which onCreateActions reads as no filter, so
            // unchecking every platform shows all of them checked the next time the screen opens.
            s = "0";
        }

        editor.putString(getActivity().getString(R.string.preferences_key_filter_platforms), s);
        editor.commit();
    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

}
