package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teldatec.gamesfeed.R;

/**
 * Tappable block of the buy-link dialog that shares the selected link.
 */
public class ShareLinkBlock extends LinearLayout {
    public ShareLinkBlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(getContext(), R.layout.sharelinkblock, this);
    }
}
