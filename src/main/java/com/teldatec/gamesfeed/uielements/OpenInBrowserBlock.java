package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teldatec.gamesfeed.R;

/**
 * Tappable block of the buy-link dialog that opens the selected link in a browser.
 */
public class OpenInBrowserBlock extends LinearLayout {
    public OpenInBrowserBlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(getContext(), R.layout.openinbrowserblock, this);
    }
}
