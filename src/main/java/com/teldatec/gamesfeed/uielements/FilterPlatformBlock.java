/*
 * Shows one chosen platform as a coloured block in the filter dialog. Construction inflates the
 * layout, keeps the text view and records the colours to restore. setActivated switches between
 * those colours and two greys so the dialog can show whether the platform filter is on.
 */
package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;

public class FilterPlatformBlock extends LinearLayout {

    private Context context;
    private TextView tvFPB;
    /**
     * Captured from the freshly inflated text view before any recolouring, so it holds the
     * layout's text colour.
     */
    private int originalTextColor;
    /**
     * Taken from the app theme colour resource rather than read from the view.
     */
    private int originalBackgroundColor;

    public FilterPlatformBlock(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public FilterPlatformBlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FilterPlatformBlock(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public FilterPlatformBlock(Context context, String platformName)
    {
        super(context);
        this.context = context;
        init(platformName);
    }

    private void init()
    {
        inflate(getContext(), R.layout.filterplatformblock, this);
        tvFPB = (TextView) this.findViewById(R.id.filter_platform_block);
        originalTextColor = tvFPB.getCurrentTextColor();
        originalBackgroundColor = getResources().getColor(R.color.appthemecolor);
    }

    private void init(String platformName)
    {
        init();
        tvFPB.setText(platformName);
    }

    /**
     * Only the text view's colours change. The method does not call View.setActivated on the
     * superclass, so the view's own activated state is left unchanged.
     */
    public void setActivated(boolean activated)
    {
        if(activated)
        {
            tvFPB.setTextColor(originalTextColor);
            tvFPB.setBackgroundColor(originalBackgroundColor);
        }
        else
        {
            tvFPB.setTextColor(getResources().getColor(R.color.stronggrey));
            tvFPB.setBackgroundColor(getResources().getColor(R.color.fadedgrey));
        }

    }
}
