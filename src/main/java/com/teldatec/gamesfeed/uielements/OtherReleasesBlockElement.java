/*
 * Shows a row for another release of a game: a platform text and a release date, each in a text
 * view from an inflated layout. The date can be given at construction or later through
 * setReleaseDate. The platform text can only be set through setPlatformText.
 */
package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;

public class OtherReleasesBlockElement extends LinearLayout
{
    private TextView tvORBEPlatform, tvORBEDate;
    private LinearLayout llOtherReleasesBlockElement;
    private Context context;
    private int platformCounter = 0;

    public OtherReleasesBlockElement(Context context)
    {
        super(context);
        this.context = context;
        init();
    }
    public OtherReleasesBlockElement(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }
    public OtherReleasesBlockElement(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    /**
     * The plain init runs first, so the text views exist before the date is written.
     */
    public OtherReleasesBlockElement(Context context, String releaseDate)
    {
        super(context);
        this.context = context;
        init(releaseDate);
    }
    /**
     * Every constructor goes through this, so the setters can rely on the cached text views.
     */
    private void init()
    {
        inflate(getContext(), R.layout.otherreleasesblockelement, this);
        tvORBEDate = (TextView) this.findViewById(R.id.tvORBEDate);
        tvORBEPlatform = (TextView) this.findViewById(R.id.tvORBEPlatform);
        llOtherReleasesBlockElement = (LinearLayout) findViewById(R.id.llOtherReleasesBlockElement);
    }
    private void init(String releaseDate)
    {
        init();
        tvORBEDate.setText(releaseDate);
    }
    public void setPlatformText(String text)
    {
        tvORBEPlatform.setText(text);
    }

    public void setReleaseDate(String releaseDate)
    {
        tvORBEDate.setText(releaseDate);
    }
}
