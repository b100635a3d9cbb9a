/*
 * Fills the text area of the TV details screen from a ShowBlock: the title always, then, when a
 * release date exists, the formatted date as subtitle and a body made of a fixed label followed by
 * the platform names joined with ", ".
 */
package com.teldatec.gamesfeed.forTV;

import android.content.Context;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.ShowBlock;

public class GameDetailsPresenter extends AbstractDetailsDescriptionPresenter {

    private Context mContext;
    private DatabaseHandler mDatabaseHandler;

    public GameDetailsPresenter(Context context, DatabaseHandler databaseHandler) {
        mContext = context;
        mDatabaseHandler = databaseHandler;
    }

    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {

        ShowBlock sB = (ShowBlock) item;

        viewHolder.getTitle().setText(sB.getTitle());
        // Without a release date the subtitle and body are not set here.
        if (sB.getReleaseDate() != null) {
            viewHolder.getSubtitle().setText(sB.getReleaseDateText(mContext));
            viewHolder.getBody().setText(mContext.getString(R.string.TV_details_platformsstringstart) + " " + sB.getPlatformsText(mContext, mDatabaseHandler, ", ", true));
        }

    }


}
