package com.teldatec.gamesfeed.forTV;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.View;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.tasks.DownloadIconTask;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.io.File;

/**
 * Card holder for one release. The image starts as the default icon and is replaced once the icon
 * task finishes.
 */
public class ReleaseViewHolder extends Presenter.ViewHolder {
    private static int CARD_WIDTH = 256;
    private static int CARD_HEIGHT = 256;
    private Context mContext;
    private ImageCardView mCardView;
    private Drawable mDefaultCardImage;

    private ShowBlock mShowBlock;

    /**
     * Constructor for the ViewHolder, when the view is inflated
     *
     * @param view    : The view associated with this ViewHolder
     * @param mContext : The context to retrieve icon from (if necessary)
     */

    public ReleaseViewHolder(View view, Context mContext) {
        super(view);
        this.mContext = mContext;

        // The view must be an ImageCardView, or this cast throws.
        mCardView = (ImageCardView) view;
        mDefaultCardImage = mContext.getResources().getDrawable(R.drawable.tv_noicon);
        mCardView.setBackgroundColor(mContext.getResources().getColor(R.color.lb_basic_card_info_bg_color));
    }

    /**
     * Updates the card view with the input ShowBlock data
     */

    public void setShowBlock(ShowBlock sB) {

        mShowBlock = sB;

        mCardView.setTitleText(sB.getTitle());

        // Content text is set only when there is a release date, and cleared otherwise. A
        // non-empty fake date then replaces the formatted date, and getFakeDate must not return
        // null because contentEquals is called on it.
        if (sB.getReleaseDate() != null) {
            mCardView.setContentText(sB.getReleaseDateText(mContext));
            if (!sB.getFakeDate().contentEquals("")) {
                mCardView.setContentText(sB.getFakeDate());
            }
        } else {
            mCardView.setContentText(null);
        }

        // Cards are 256 x 256, and the size is set again on every bind.
        mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

        // Resetting to the default first stops a reused card from showing the previous game's icon
        // while the new one loads.
        mCardView.setMainImage(mDefaultCardImage);

        // The cache file name comes from the game id, e.g. game 42 uses "icon_42.png".
        File f = new File(mContext.getCacheDir(), "icon_" + sB.getGameId() + ".png");
        if (f.exists() == true) {
            //Cached icons are loaded in parallel
            new DownloadIconTask(mCardView.getMainImageView(), sB.getGameId(), mContext, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            //Uncached icons are downloaded on the default serial executor
            new DownloadIconTask(mCardView.getMainImageView(), sB.getGameId(), mContext, false).execute();
        }

    }

    /**
     * Returns the ShowBlock that is associated with the card view
     */

    public ShowBlock getShowBlock() {
        return mShowBlock;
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

    /**
     * Maps months 1 to 12 to their strings. Any other value returns "".
     */
    public String getReleaseMonthText(int releaseMonth) {

        String s = "";

        switch (releaseMonth) {
            case 1:
                s = mContext.getString(R.string.releasemonth_1);
                break;
            case 2:
                s = mContext.getString(R.string.releasemonth_2);
                break;
            case 3:
                s = mContext.getString(R.string.releasemonth_3);
                break;
            case 4:
                s = mContext.getString(R.string.releasemonth_4);
                break;
            case 5:
                s = mContext.getString(R.string.releasemonth_5);
                break;
            case 6:
                s = mContext.getString(R.string.releasemonth_6);
                break;
            case 7:
                s = mContext.getString(R.string.releasemonth_7);
                break;
            case 8:
                s = mContext.getString(R.string.releasemonth_8);
                break;
            case 9:
                s = mContext.getString(R.string.releasemonth_9);
                break;
            case 10:
                s = mContext.getString(R.string.releasemonth_10);
                break;
            case 11:
                s = mContext.getString(R.string.releasemonth_11);
                break;
            case 12:
                s = mContext.getString(R.string.releasemonth_12);
                break;
        }

        return s;

    }

}
