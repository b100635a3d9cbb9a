package com.teldatec.gamesfeed.forTV;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

import com.teldatec.gamesfeed.util.ShowBlock;

/**
 * Shows a ShowBlock as an ImageCardView held by a ReleaseViewHolder.
 */
public class GridItemPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        return new ReleaseViewHolder(cardView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((ReleaseViewHolder) viewHolder).setShowBlock((ShowBlock) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
