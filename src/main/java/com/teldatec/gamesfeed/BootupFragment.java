/*
 * Shows a screen with two region buttons; a tap logs the choice to analytics, saves a region id
 * under pref_region in the default shared preferences, then starts the main activity and finishes
 * the host.
 */
package com.teldatec.gamesfeed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class BootupFragment extends GamesFeedFragment {
	

	/**
	 * Set in onCreateView, so setRegion must run only after the view exists, which the click
	 * listeners ensure.
	 */
	SharedPreferences preferences;
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		        Bundle savedInstanceState) {
		    // Inflate the layout for this fragment
		    View view = inflater.inflate(R.layout.bootupfragment, container, false);
		    
		    analyticsRegisterScreen("Bootup");
		    
		    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    
		    Button btnEU = (Button) view.findViewById(R.id.btnEU);
		    btnEU.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The EU button stores "1" and the USA button "2".
					setRegion("1");
				}
			});

		    Button btnUSA = (Button) view.findViewById(R.id.btnUSA);
		    btnUSA.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setRegion("2");
				}
			});
		    
		    return view;
		  }

		  private void setRegion(String regionId) {
			  
			analyticsRegisterEvent("Bootup", "Selected region", regionId);
			  
			SharedPreferences.Editor editor = preferences.edit();
	        editor.putString("pref_region", regionId);
	        // commit writes synchronously, so the region is on disk before the next activity
	        // starts.
	        editor.commit();
	        
	        goNext();
		  }

		  //launch the main activity and close this one
		    private void goNext() {
		        Intent i = new Intent(getActivity(), main.class);
		        startActivity(i);
		        // Finishing drops the host activity from the back stack, so Back from main does
		        // not return here.
		        getActivity().finish();
		    }
}
