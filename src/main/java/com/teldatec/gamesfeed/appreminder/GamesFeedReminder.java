package com.teldatec.gamesfeed.appreminder;

import android.content.Intent;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.teldatec.gamesfeed.main;

/**
 *  GF intro-style reminder activity. Asks for main app feedback,
 *  & asks user to follow the app on facebook, instagram & twitter.
 */
public class GamesFeedReminder extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {

        // Assumes the theme supplies an action bar. Otherwise getSupportActionBar() returns null.
        getSupportActionBar().hide();

        // 1st slide - asks for main app feedback
        addSlide(new GamesFeedReminderFeedbackFragment());

        // 2nd slide - asks for follow on facebook
        addSlide(new GamesFeedReminderFacebookFragment());

        // 3rd slide - asks for follow on instagram
        addSlide(new GamesFeedReminderInstagramFragment());

        // 4th slide - asks for follow on twitter
        addSlide(new GamesFeedReminderTwitterFragment());

        setProgressButtonEnabled(true);

        // A limit of 10 is more than the four slides, so every slide stays alive when paging back.
        getPager().setOffscreenPageLimit(10);
    }

    @Override
    public void onDonePressed() {

        // Done with all slides: directs user back to main activity
        Intent i = new Intent(this, main.class);
        startActivity(i);
        // Finish so that Back from main does not reopen the reminder slides.
        this.finish();
    }

    @Override
    public void onSlideChanged() {

    }

    @Override
    public void onNextPressed() {

    }
}
