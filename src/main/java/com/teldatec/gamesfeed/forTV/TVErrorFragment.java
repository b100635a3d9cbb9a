/*
 * Shows a full-screen error with the app name as title, a sad-cloud image, a message chosen by the
 * "type" argument, and an OK button that removes the fragment. The argument selects the
 * no-connection, update-required or general error text; any other or missing value falls back to
 * the general text.
 */
package com.teldatec.gamesfeed.forTV;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.ErrorFragment;
import android.view.View;

import com.teldatec.gamesfeed.R;

public class TVErrorFragment extends ErrorFragment {
  private static final boolean TRANSLUCENT = true;
  private static final String TAG = ErrorFragment.class.getSimpleName();

    public static final String TVERRORFRAGMENT_ARG_TYPE = "type";
    public static final String TVERRORFRAGMENT_TYPE_NOCONNECTION = "noconnection";
    public static final String TVERRORFRAGMENT_TYPE_REQUIRESUPDATE = "requiresupdate";
    public static final String TVERRORFRAGMENT_TYPE_SOMETHING = "something";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(getResources().getString(R.string.app_name));

    // getArguments must not be null here; only the value under "type" may be absent.
    String type = getArguments().getString(TVERRORFRAGMENT_ARG_TYPE, TVERRORFRAGMENT_TYPE_SOMETHING);

    switch (type) {
        case(TVERRORFRAGMENT_TYPE_NOCONNECTION): {
            setErrorContent(getActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud), getResources().getString(R.string.noconnection));
            break;
        }
        case(TVERRORFRAGMENT_TYPE_REQUIRESUPDATE): {
            // The update message joins two string resources with a space.
            setErrorContent(getActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud), getResources().getString(R.string.requiresupdate1) + " " + getResources().getString(R.string.requiresupdate2));
            break;
        }
        case(TVERRORFRAGMENT_TYPE_SOMETHING):
        default: {
            setErrorContent(getActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud), getResources().getString(R.string.pref_other_googlesignin_response_error));
            break;
        }
    }

  }


  void setErrorContent(Drawable imageDrawable, String message) {
    setImageDrawable(imageDrawable);
    setMessage(message);
    // Passing true asks for a translucent default background.
    setDefaultBackground(TRANSLUCENT);

    setButtonText(getResources().getString(R.string.ok));
    setButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The OK button only removes this fragment; the activity is not finished.
        getFragmentManager().beginTransaction().remove(TVErrorFragment.this).commit();
      }
    });
  }
}
