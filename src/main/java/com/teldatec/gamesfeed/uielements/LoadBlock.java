/*
 * Holds one image that flips between two load icons on each call to switchIcon, with iconState
 * remembering which one was set last.
 */
package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teldatec.gamesfeed.R;

public class LoadBlock extends LinearLayout {
    private ImageView iv;
    /**
     * Starts at 0. The first switch shows ic_load_2 and sets 1, the next shows ic_load_1 and sets
     * 0, and so on; the icon before any switch comes from the layout.
     */
    private int iconState = 0;
    private Context context;
    public LoadBlock(Context context)
    {
        super(context);
        this.context = context;
        init();
    }
    public LoadBlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }
    public LoadBlock(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    private void init()
    {
        inflate(getContext(), R.layout.loadblock, this);
        iv = (ImageView) this.findViewById(R.id.ivLoadBlock);
    }
    public void switchIcon()
    {
        if(iconState == 0)
        {
            iv.setImageResource(R.drawable.ic_load_2);
            iconState = 1;
        }
        else
        {
            iv.setImageResource(R.drawable.ic_load_1);
            iconState = 0;
        }
    }
}
