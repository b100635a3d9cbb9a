package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teldatec.gamesfeed.R;

/**
 * Tappable block of the details screen that opens the game's Steam store page.
 */
public class SteamBlock extends LinearLayout {
    public SteamBlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(getContext(), R.layout.steamblock, this);
    }
}
