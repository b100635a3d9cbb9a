package com.teldatec.gamesfeed.appintro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;

/**
 * Intro slide offering Google sign-in, which the intro activity runs. Once signed in, the button
 * gives way to a note.
 */
public class GamesFeedIntroSigninFragment extends Fragment {

    private Button btnSignin;
    private TextView tvNote;

    public GamesFeedIntroSigninFragment() { // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.appintrosigninfragment, container, false);

        tvNote = (TextView) view.findViewById(R.id.appintrosigninfragment_note);

        btnSignin = (Button) view.findViewById(R.id.appintrosigninfragment_button);
        btnSignin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((GamesFeedIntro) getActivity()).initiateSignIn();
            }

        });

        return view;
    }

    /**
     * Called by the intro after a successful sign-in; the slide's view must exist by then.
     */
    public void setSignedIn() {
        btnSignin.setVisibility(View.GONE);
        tvNote.setVisibility(View.VISIBLE);
    }
}
