package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teldatec.gamesfeed.R;

/**
 * Tappable block of the details screen that opens the game's official website.
 */
public class OfficialLinkBlock extends LinearLayout {
    public OfficialLinkBlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(getContext(), R.layout.officiallinkblock, this);
    }
}
