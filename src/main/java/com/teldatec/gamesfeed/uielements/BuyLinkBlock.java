package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teldatec.gamesfeed.R;

/**
 * Tappable block of the details screen that opens the buy-link dialog. Its TextView tvBuyLink reads
 * preorder until the caller sets the buy text for a released game.
 */
public class BuyLinkBlock extends LinearLayout {
    public BuyLinkBlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(getContext(), R.layout.buylinkblock, this);
    }
}
