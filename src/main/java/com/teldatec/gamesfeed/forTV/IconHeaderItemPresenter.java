package com.teldatec.gamesfeed.forTV;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;

/**
 * Row header showing the icon and the name of the row's IconHeaderItem.
 */
public class IconHeaderItemPresenter extends RowHeaderPresenter {

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.iconheaderitem, parent, false);
        return new RowHeaderPresenter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        IconHeaderItem headerItem = (IconHeaderItem) ((Row) item).getHeaderItem();
        ImageView icon = (ImageView) viewHolder.view.findViewById(R.id.header_icon);
        if (headerItem.getIconResId() != IconHeaderItem.ICON_NONE)
            icon.setImageResource(headerItem.getIconResId());
        else
            icon.setImageDrawable(null);
        ((TextView) viewHolder.view.findViewById(R.id.header_label)).setText(headerItem.getName());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
