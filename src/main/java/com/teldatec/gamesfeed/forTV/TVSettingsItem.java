package com.teldatec.gamesfeed.forTV;

import android.graphics.drawable.Drawable;

/**
 * One card of a TV settings row. Its type decides what a click on the card does.
 */
public class TVSettingsItem {

    public enum TVSettingsItemType {PREMIUM, PREMIUMFEATURE, FILTER, REGION, SIGNIN, ABOUT}

    private String mTitle;
    private Drawable mDrawable;
    private TVSettingsItemType mTVSettingsItemType;

    public TVSettingsItem(String title, Drawable drawable, TVSettingsItemType tvSettingsItemType) {
        mTitle = title;
        mDrawable = drawable;
        mTVSettingsItemType = tvSettingsItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public TVSettingsItemType getTVSettingsItemType() {
        return mTVSettingsItemType;
    }
}
