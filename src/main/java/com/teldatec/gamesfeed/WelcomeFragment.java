/*
 * Shows a placeholder screen whose label and image are chosen by the integer stored under
 * WELCOME_REFERENCE in the fragment's arguments. The favorites screen gets a text label, the other
 * numbered screens get an empty label, and all screens except home get the launcher splash image.
 */
package com.teldatec.gamesfeed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class WelcomeFragment extends Fragment{
	
	/**
	 * Argument key the creator must fill with one of the WELCOME_ constants. getArguments() must
	 * be set before the view is created.
	 */
	public static final String WELCOME_REFERENCE = "welcome_number";
	public static final int WELCOME_HOME = 1;
	public static final int WELCOME_SEARCH = 2;
	public static final int WELCOME_FAVORITES = 3;
	public static final int WELCOME_TOPLIST = 4;
	public static final int WELCOME_JUSTIN = 5;
	public static final int WELCOME_ANNOUNCED = 6;
	
	private TextView label;
	private ImageView image;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.welcomefragment, container, false);
		
		label = (TextView)view.findViewById(R.id.welcome_label);
		image = (ImageView)view.findViewById(R.id.welcome_image);
		
		int welcomeNumber = getArguments().getInt(WELCOME_REFERENCE);
		
		switch(welcomeNumber){
			// Home leaves the label and image exactly as the layout inflates them. Numbers outside
			// 1 to 6 match no case and behave the same way.
			case WELCOME_HOME:
				break;
			case WELCOME_SEARCH:
				label.setText("");
				image.setImageResource(R.drawable.splash_launcher);
				break;
			case WELCOME_FAVORITES:
				label.setText(getString(R.string.welcome_favorites));
				image.setImageResource(R.drawable.splash_launcher);
				break;
			case WELCOME_TOPLIST:
				label.setText("");
				image.setImageResource(R.drawable.splash_launcher);
				break;
			case WELCOME_JUSTIN:
				label.setText("");
				image.setImageResource(R.drawable.splash_launcher);
				break;
			case WELCOME_ANNOUNCED:
				label.setText("");
				image.setImageResource(R.drawable.splash_launcher);
				break;
		}
		
		return view;
	}

}
