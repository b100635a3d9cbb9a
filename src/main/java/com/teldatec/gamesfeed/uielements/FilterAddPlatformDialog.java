/*
 * Shows one dialog that lists platforms as tappable rows and is used in two ways. Built with a
 * FilterDialog and a Platform list, a tap adds that platform to the filter and redraws the filter.
 * Built with BuyLinkData, a tap shares that row's URL as plain text. Both constructors run the
 * shared window setup, then create one FilterAddPlatformDialogElement per entry, using the
 * platform id as its view id and as its key in fapdeHashMap. onClick uses that map to find the
 * tapped row, and the dialog dismisses itself after any tap.
 */
package com.teldatec.gamesfeed.uielements;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.BuyLinkData;
import com.teldatec.gamesfeed.util.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterAddPlatformDialog extends Dialog implements View.OnClickListener
{

    private LinearLayout ll;
    private List<Platform> platformList;
    private Context context;
    /**
     * Maps platform id to row. If two entries share a platform id, the later row replaces the
     * earlier one in the map.
     */
    private HashMap<Integer, FilterAddPlatformDialogElement> fapdeHashMap;
    /**
     * Null for the buy-link constructor; onClick uses that null to choose sharing over filtering.
     */
    private FilterDialog filterDialog;
    private ArrayList<BuyLinkData> buyLinkDataList;
    private DatabaseHandler db;
    /**
     * Only the buy-link constructor sets dialogTitle and gameTitle; with the platform constructor
     * the layout's own title stays.
     */
    private String dialogTitle;
    private String gameTitle;


    public FilterAddPlatformDialog(Context context, List<Platform> platformList, FilterDialog filterDialog)
    {
        super(context);
        this.context = context;
        this.filterDialog = filterDialog;
        fapdeHashMap = new HashMap<Integer, FilterAddPlatformDialogElement>();
        init(platformList);
    }

    public FilterAddPlatformDialog(Context context, ArrayList<BuyLinkData> buyLinkDataList, String dialogTitle, DatabaseHandler db, String gameTitle)
    {
        super(context);
        this.context = context;
        fapdeHashMap = new HashMap<Integer, FilterAddPlatformDialogElement>();
        this.dialogTitle = dialogTitle;
        this.gameTitle = gameTitle;
        this.db = db;
        init(buyLinkDataList);
    }

    /**
     * Must run before any rows are added: it sets the content view and finds the container ll that
     * the loops below fill.
     */
    private void init()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filter_addplatform);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        ll = (LinearLayout) findViewById(R.id.llFilterPlatformAddList);

        if(dialogTitle != null)
        {
            TextView tv = (TextView) this.findViewById(R.id.tvFilterAddPlatformDialogTitle);
            tv.setText(dialogTitle);
        }
    }

    private void init(List<Platform> platformList)
    {
        init();
        for(Platform p : platformList)
        {
            FilterAddPlatformDialogElement fapde = new FilterAddPlatformDialogElement(context, p.getPlatformName());
            ll.addView(fapde);
            // The view id carries the platform id, so onClick can recover it from v.getId().
            fapde.setId(p.getPlatformId());
            fapdeHashMap.put(p.getPlatformId(), fapde);
            fapde.setOnClickListener(this);
        }
    }

    private void init(ArrayList<BuyLinkData> buyLinkDataList)
    {
        init();
        for(BuyLinkData bld : buyLinkDataList)
        {
            // The URL is stored on the row so the share branch of onClick can read it back.
            FilterAddPlatformDialogElement fapde = new FilterAddPlatformDialogElement(context, bld.getPlatformName(db), bld.getURL());
            ll.addView(fapde);
            fapde.setId(bld.getPlatformId());
            fapdeHashMap.put(bld.getPlatformId(), fapde);
            fapde.setOnClickListener(this);
        }
    }

    /**
     * Highlights the tapped row, then does one of two things. It either hands the platform id to
     * the FilterDialog, which saves it to preferences and redraws, or it opens a share chooser
     * with the row's URL. The dialog is dismissed in both cases.
     */
    public void onClick(View v)
    {
        fapdeHashMap.get(v.getId()).triggerResponse();
        if(filterDialog != null)
        {
            filterDialog.addPlatform(v.getId());
            filterDialog.refreshPlatforms();
        }
        else
        {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, fapdeHashMap.get(v.getId()).getURL());
            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
        this.dismiss();
    }

}
