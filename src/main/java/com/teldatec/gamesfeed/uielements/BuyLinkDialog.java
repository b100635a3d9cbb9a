/*
 * Offers a game's buy or pre-order links in a dialog. The constructor picks the title from
 * isAlreadyLaunched, builds one radio button per BuyLinkData, and wires up the open-in-browser and
 * share blocks. The radio group listener keeps selectedBuyLinkData in step with the checked button
 * through an id-to-data map, and both actions read that field. Opening uses a view intent that
 * carries Custom Tabs extras on newer API levels, while sharing sends the URL as plain text
 * through a chooser. Either action cancels the dialog afterwards.
 */
package com.teldatec.gamesfeed.uielements;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.BuyLinkData;

import java.util.ArrayList;
import java.util.HashMap;

public class BuyLinkDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{

    /**
     * Intent extra keys of the Custom Tabs protocol, written out literally rather than taken from
     * a library constant.
     */
    private final static String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
    private final static String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

    private Context context;
    private boolean isAlreadyLaunched;
    private ArrayList<BuyLinkData> buyLinkDataList;
    private BuyLinkData selectedBuyLinkData;
    private LinearLayout llContainingBuylinkPlatforms;
    /**
     * Filled by fillTheRadioGroup; its keys are the radio button ids, which equal list positions.
     */
    private HashMap<Integer, BuyLinkData> buyLinkDataById;
    /**
     * Passed to BuyLinkData.getPlatformName to resolve each radio button's label.
     */
    private DatabaseHandler db;


    public BuyLinkDialog(Context context, boolean isAlreadyLaunched, ArrayList<BuyLinkData> buyLinkDataList, DatabaseHandler db)
    {
        super(context);
        this.context = context;
        this.isAlreadyLaunched = isAlreadyLaunched;
        this.buyLinkDataList = buyLinkDataList;
        this.db = db;
        buyLinkDataById = new HashMap<Integer, BuyLinkData>();
        // requestWindowFeature must come before setContentView, because Android throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_buylink);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        llContainingBuylinkPlatforms = (LinearLayout) findViewById(R.id.llContainingBuylinkPlatforms);
        TextView tv = (TextView) this.findViewById(R.id.dialogBuyLinkTitle);

        if(isAlreadyLaunched)
        {
            tv.setText(context.getString(R.string.gamedetails_buylink));
        }
        else
        {
            tv.setText(context.getString(R.string.gamedetails_preorderlink));
        }

        // Runs after setContentView because it looks up the radio group in the inflated layout.
        fillTheRadioGroup();


        // The casts expect the layout to declare these ids as OpenInBrowserBlock and
        // ShareLinkBlock views, and clicks on both go to onClick below.
        OpenInBrowserBlock oibb = (OpenInBrowserBlock) findViewById(R.id.oibbOpenInBrowser);
        oibb.setOnClickListener(this);
        ShareLinkBlock slb = (ShareLinkBlock) findViewById(R.id.slbShareLinkBlock);
        slb.setOnClickListener(this);
    }

    /**
     * Radio button ids are the list positions 0..n-1. buyLinkDataById maps each id back to its
     * BuyLinkData for onCheckedChanged. The first entry starts checked and selected. With an empty list,
     * selectedBuyLinkData stays null.
     */
    private void fillTheRadioGroup()
    {
        RadioGroup rg = (RadioGroup) findViewById(R.id.rgBuylinkPlatforms);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        int counter = 0;
        for(BuyLinkData bld : buyLinkDataList)
        {
            RadioButton rdbtn = new RadioButton(context);
            rdbtn.setId(counter);
            rdbtn.setText(bld.getPlatformName(db));
            if(counter == 0)
            {
                rdbtn.setChecked(true);
                selectedBuyLinkData = bld;
            }
            rg.addView(rdbtn);
            buyLinkDataById.put(counter, bld);
            ++counter;
        }

        rg.setOnCheckedChangeListener(this);
    }

    /**
     * Dispatches on the clicked view's id. Both actions use the currently selected link and then
     * call cancel, which also notifies any cancel listener the caller has set.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.oibbOpenInBrowser:
                openWebTab(Uri.parse(selectedBuyLinkData.getURL()));
                this.cancel();
                break;
            case R.id.slbShareLinkBlock:
                // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that
                // accepts text; the chooser title is a fixed English string.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, selectedBuyLinkData.getURL());
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                this.cancel();
                break;

            default:
                break;
        }
    }

    /**
     * Looks up the data by checked id, which for ids 0..n-1 from fillTheRadioGroup is the matching
     * list entry. A cleared RadioGroup reports -1, which maps to null here.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        selectedBuyLinkData = buyLinkDataById.get(checkedId);

    }

    /**
     * On API 18 (JELLY_BEAN_MR2) and up, adds the Custom Tabs session extra (a null binder inside
     * a Bundle) and the app theme toolbar colour. Browsers that support Custom Tabs then open the
     * page in a styled tab, and other browsers ignore the extras. Bundle.putBinder only exists
     * from API 18, which is why the extras are limited to that level.
     */
    private void openWebTab(Uri uri)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
            browserIntent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, context.getResources().getColor(R.color.appthemecolor));
            browserIntent.putExtras(extras);
        }

        context.startActivity(browserIntent);

    }
}
