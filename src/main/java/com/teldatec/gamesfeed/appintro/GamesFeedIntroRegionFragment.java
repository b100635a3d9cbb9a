/*
 * Shows the region slide with two buttons. Pressing either one stores a region id under
 * "pref_region" in the default shared preferences: "1" for the EU button or "2" for the USA
 * button. It then hides both buttons and shows the note. The fields are filled in onCreateView and
 * setRegion depends on them, which holds because only the button listeners call it.
 */
package com.teldatec.gamesfeed.appintro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;

/**
 * Intro slide asking the user to select the most relevant of EU & US options.
 * ^this choice is stored as the region preference.
 */
public class GamesFeedIntroRegionFragment extends Fragment {

    private TextView tvNote;
    
    private SharedPreferences preferences;

    private Button btnEU;
    private Button btnUSA;

    public GamesFeedIntroRegionFragment() { // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.appintroregionfragment, container, false);

        TextView tvTitle = (TextView) view.findViewById(R.id.appintroregionfragment_title);
        tvTitle.setText(getString(R.string.pref_region));

        TextView tvDescription = (TextView) view.findViewById(R.id.appintroregionfragment_description);
        tvDescription.setText(getString(R.string.bootup_preferred));

        tvNote = (TextView) view.findViewById(R.id.appintroregionfragment_note);

        // Taken from the host activity, which is attached while the view is being created.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        btnEU = (Button) view.findViewById(R.id.btnEU);
        btnEU.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setRegion("1");
            }

        });

        btnUSA = (Button) view.findViewById(R.id.btnUSA);
        btnUSA.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setRegion("2");
            }

        });

        return view;
    }

    /**
     * After this runs, both buttons are gone from this view, so the choice cannot be changed again
     * on this slide.
     */
    private void setRegion(String regionId) {
        tvNote.setVisibility(View.VISIBLE);

        btnEU.setVisibility(View.GONE);
        btnUSA.setVisibility(View.GONE);
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_region", regionId);
        // commit writes synchronously, so the region is stored by the time the click handler
        // returns.
        editor.commit();
    }
}
