/*
 * Shows a single row of the add-platform dialog. It inflates a layout holding one text view, shows
 * the platform name there, and can carry a URL for the caller to read back. triggerResponse paints
 * the row in the app theme colour to mark it as tapped.
 */
package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;

public class FilterAddPlatformDialogElement extends LinearLayout
{

    private TextView tvAddPlatformElement;
    private Context context;
    /**
     * Null unless set through the three-argument constructor or setURL.
     */
    private String URL;

    public FilterAddPlatformDialogElement(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public FilterAddPlatformDialogElement(Context context, AttributeSet attrs)
    {

        super(context, attrs);
        this.context = context;
        init();
    }

    public FilterAddPlatformDialogElement(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public FilterAddPlatformDialogElement(Context context, String platformName)
    {
        super(context);
        this.context = context;
        init(platformName);
    }

    public FilterAddPlatformDialogElement(Context context, String platformName, String URL)
    {
        super(context);
        this.context = context;
        this.URL = URL;
        init(platformName);
    }

    /**
     * Inflates into this view and caches the text view. Every constructor runs this, so
     * tvAddPlatformElement is set before any other method uses it.
     */
    private void init()
    {
        inflate(getContext(), R.layout.dialog_filter_addplatformelement, this);
        tvAddPlatformElement = (TextView) findViewById(R.id.tvAddPlatformElement);
    }

    private void init(String platformName)
    {
        init();
        tvAddPlatformElement.setText(platformName);
    }

    public void triggerResponse()
    {
        this.setBackgroundColor(this.getResources().getColor(R.color.appthemecolor));
    }

    public String getURL()
    {

        return URL;
    }

    public void setURL(String URL)
    {
        this.URL = URL;
    }

    /**
     * Reads the name back from the displayed text, so it reflects whatever was last set on the
     * text view.
     */
    public String getPlatformName()
    {
        return tvAddPlatformElement.getText().toString();
    }
}
