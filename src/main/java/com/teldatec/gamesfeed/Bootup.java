/*
 * Hosts the region-picking fragment in the details container, adding it only on first creation.
 */
package com.teldatec.gamesfeed;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class Bootup extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamedetailscontainer);
        if (findViewById(R.id.gamedetails_container) != null) {
            // On recreation the fragment manager restores the fragment already added, so replacing
            // here again would build a second one.
            if (savedInstanceState != null) { return; }
    		BootupFragment bF = new BootupFragment();
    		getFragmentManager().beginTransaction().replace(R.id.gamedetails_container, bF).commit();
        }
	}
}
