package com.teldatec.gamesfeed.forTV;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

/**
 * Shows a TVSettingsItem as an ImageCardView held by a SettingsViewHolder.
 */
public class GridSettingsItemPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        return new SettingsViewHolder(cardView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((SettingsViewHolder) viewHolder).setTVSettingsItem((TVSettingsItem) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
