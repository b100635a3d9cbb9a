package com.teldatec.gamesfeed.forTV;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.View;

import com.teldatec.gamesfeed.R;

/**
 * Card holder for one settings entry. Its image comes from the item's own drawable.
 */
public class SettingsViewHolder extends Presenter.ViewHolder {
    private static int CARD_WIDTH = 256;
    private static int CARD_HEIGHT = 256;
    private Context mContext;
    private ImageCardView mCardView;
    private Drawable mDefaultCardImage;

    private TVSettingsItem mTVSettingsItem;

    /**
     * Constructor for the ViewHolder, when the view is inflated
     *
     * @param view    : The view associated with this ViewHolder
     * @param mContext : The context to retrieve icon from (if necessary)
     */

    public SettingsViewHolder(View view, Context mContext) {
        super(view);
        this.mContext = mContext;

        // The view must be an ImageCardView, or this cast throws.
        mCardView = (ImageCardView) view;
        mDefaultCardImage = mContext.getResources().getDrawable(R.drawable.iconnotfound);
    }

    /**
     * Updates the card view with the input TVSettings data
     */

    public void setTVSettingsItem(TVSettingsItem tvsI) {

        mTVSettingsItem = tvsI;

        mCardView.setTitleText(mTVSettingsItem.getTitle());

        // Same 256 x 256 size as the release cards.
        mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

         // No default image is set first, so whatever the item returns replaces the card's image
         // directly.
         mCardView.setMainImage(mTVSettingsItem.getDrawable());

    }

    /**
     * Returns the TVSettingsItem that is associated with the card view
     */

    public TVSettingsItem getTVSettingsItem() {
        return mTVSettingsItem;
    }

    /**
     * Return the ImageCardView
     */

    public ImageCardView getImageCardView() {
        return mCardView;
    }

    /**
     * Returns the standard icon
     */

    public Drawable getDefaultCardImage() {
        return mDefaultCardImage;
    }


}
