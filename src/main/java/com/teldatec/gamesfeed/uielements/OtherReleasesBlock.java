package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.widget.LinearLayout;

import com.teldatec.gamesfeed.R;

/**
 * Titled block of the details screen. The caller adds one OtherReleasesBlockElement per other
 * release to its LinearLayout otherReleaseBlockll.
 */
public class OtherReleasesBlock extends LinearLayout {
    public OtherReleasesBlock(Context context)
    {
        super(context);
        inflate(getContext(), R.layout.otherreleasesblock, this);
    }
}
