/*
 * Lets the user choose between all platforms and a chosen set, and stores both the flag and the
 * set in default SharedPreferences. The constructor reads the saved ids, draws them as
 * FilterPlatformBlock views, and checks the radio button that matches the saved activated flag.
 * The radio listener rewrites that flag and greys out or restores the blocks. The add icon opens a
 * FilterAddPlatformDialog with the platforms not yet chosen, and that dialog calls addPlatform and
 * refreshPlatforms back on this one. Tapping a block removes it, and each change sets a tracker
 * flag in preferences to true.
 */
package com.teldatec.gamesfeed.uielements;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.Platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterDialog extends Dialog implements RadioGroup.OnCheckedChangeListener, View.OnClickListener
{

    private Context context;
    private RadioButton platforms_all, platforms_selection;
    private SharedPreferences preferences;
    /**
     * Holds the chosen platform ids in insertion order; rehashString saves this list and
     * refreshPlatforms draws it.
     */
    private ArrayList<Integer> platformList;
    /**
     * Holds the blocks currently on screen; refreshPlatforms rebuilds it and setAllFPB uses it to
     * recolour them.
     */
    private ArrayList<FilterPlatformBlock> fpbList;
    private DatabaseHandler db;
    private LinearLayout llFilterPlatformList;
    private ImageView ivAddFilterPlatform;
    private ImageView ivDoneFilterPlatform;
    private int firstSize;

    public FilterDialog(Context context, DatabaseHandler db)
    {
        super(context);
        this.context = context;
        this.db = db;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filter);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        fpbList = new ArrayList<FilterPlatformBlock>();
        platformList = new ArrayList<Integer>();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        platforms_all = (RadioButton) this.findViewById(R.id.rbFilterPlatformsAll);
        platforms_selection = (RadioButton) this.findViewById(R.id.rbFilterPlatformsSelection);

        llFilterPlatformList = (LinearLayout) findViewById(R.id.llFilterPlatformList);


        // The saved value is platform ids joined by colons, with "0" meaning none, so "3:7"
        // becomes [3, 7]. Integer.parseInt throws NumberFormatException on any part that is not a
        // number.
        if(!preferences.getString(context.getString(R.string.preferences_key_filter_platforms), "0").contentEquals("0"))
        {
            String[] platformListString = preferences.getString(context.getString(R.string.preferences_key_filter_platforms), "0").split(":");
            for (String s : platformListString)
            {
                platformList.add(Integer.parseInt(s));
            }
        }

        // The blocks must exist before the activated check below, because setAllFPB only recolours
        // blocks already in fpbList.
        refreshPlatforms();
        ivAddFilterPlatform = (ImageView) this.findViewById(R.id.ivAddFilterPlatform);
        ivAddFilterPlatform.setOnClickListener(this);
        ivDoneFilterPlatform = (ImageView) this.findViewById(R.id.ivDoneFilterPlatform);
        ivDoneFilterPlatform.setOnClickListener(this);

        // The radio state is set here, before the listener is attached at the end, so restoring
        // the saved choice does not rewrite preferences or the tracker flag.
        if(!preferences.getBoolean(context.getString(R.string.preferences_key_filter_platformactivated), false))
        {
            platforms_all.setChecked(true);
            setAllFPB(false);
            ivAddFilterPlatform.setImageResource(R.drawable.ic_filteraddplatform_disabled);
        }
        else
        {
            platforms_selection.setChecked(true);
        }
        RadioGroup platforms = (RadioGroup)this.findViewById(R.id.rgFilterPlatforms);
        platforms.setOnCheckedChangeListener(this);
    }

    /**
     * Both known buttons save the activated flag and sync the add icon and block colours. The
     * tracker flag is set for any checked id, including ids that match neither button.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        SharedPreferences.Editor editor = preferences.edit();
        switch(checkedId)
        {
            case R.id.rbFilterPlatformsAll:
                editor.putBoolean(context.getString(R.string.preferences_key_filter_platformactivated), false);
                ivAddFilterPlatform.setImageResource(R.drawable.ic_filteraddplatform_disabled);
                setAllFPB(false);
                break;
            case R.id.rbFilterPlatformsSelection:
                editor.putBoolean(context.getString(R.string.preferences_key_filter_platformactivated), true);
                ivAddFilterPlatform.setImageResource(R.drawable.ic_filteraddplatform);
                setAllFPB(true);
                break;
            default:
                break;
        }
        editor.commit();
        setChanged(true);
    }

    private void setAllFPB(boolean activated)
    {
        for(FilterPlatformBlock fpb : fpbList)
        {
            fpb.setActivated(activated);
        }
    }

    /**
     * The add and done icons are handled by id, and any other id is treated as a
     * FilterPlatformBlock whose id is its platform id. When the filter is off, tapping the add
     * icon or a block only checks the selection button, which in turn fires onCheckedChanged.
     */
    public void onClick(View v)
    {
        ArrayList<Platform> platformsCopy;
        switch (v.getId())
        {
            case R.id.ivAddFilterPlatform:
                if(preferences.getBoolean(context.getString(R.string.preferences_key_filter_platformactivated), false))
                {
                    // Starts from all platforms and removes the ones already chosen. The loop
                    // iterates over a copy so that list can be changed without a
                    // ConcurrentModificationException.
                    List<Platform> list = db.getAllPlatforms(true, true);
                    platformsCopy = new ArrayList<Platform>(list);
                    for(Platform p : platformsCopy)
                    {
                        for(Integer i : platformList)
                        {
                            if(p.getPlatformId()== i)
                            {
                                list.remove(p);
                            }
                        }
                    }
                    // Passing this dialog makes the add dialog call addPlatform and
                    // refreshPlatforms here when a platform is tapped.
                    FilterAddPlatformDialog fapd = new FilterAddPlatformDialog(context, list, this);
                    fapd.show();
                }
                else
                {
                    platforms_selection.setChecked(true);
                }
                break;

            case R.id.ivDoneFilterPlatform:
                this.cancel();
                break;

            default:
                if(preferences.getBoolean(context.getString(R.string.preferences_key_filter_platformactivated), false))
                {
                    removePlatform(v.getId());
                    refreshPlatforms();
                    setChanged(true);
                }
                else
                {
                    platforms_selection.setChecked(true);
                }
        }
    }

    /**
     * Called by FilterAddPlatformDialog. It saves the new list at once but leaves redrawing to the
     * caller. It does no duplicate check, and the add dialog only offers platforms not yet in
     * platformList.
     */
    public void addPlatform(int platformId)
    {
        platformList.add(platformId);
        setChanged(true);
        rehashString();
    }

    public void removePlatform(int platformId)
    {
        // Boxing to Integer selects List.remove(Object), which drops the first matching id.
        // Passing the plain int would call remove(int index) and drop by position instead.
        platformList.remove(new Integer(platformId));
        setChanged(true);
        rehashString();
    }

    /**
     * Clears and rebuilds every block from platformList, looking up each name through
     * db.getPlatform. With no platforms it adds an empty text view instead of blocks.
     */
    public void refreshPlatforms()
    {
        llFilterPlatformList.removeAllViewsInLayout();
        fpbList.clear();


        // The first row is added up front, so the first blocks have a row before any wrap happens.
        LinearLayout newLL = new LinearLayout(context);
        newLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        newLL.setGravity(Gravity.CENTER);
        newLL.setOrientation(LinearLayout.HORIZONTAL);
        llFilterPlatformList.addView(newLL);

        int blocksInRow = 0;
        if (platformList.size() != 0)
        {
            Iterator<Integer> iterator = platformList.iterator();
            while (iterator.hasNext())
            {
                Integer i = iterator.next();
                FilterPlatformBlock fpb = new FilterPlatformBlock(context, db.getPlatform(i, false).getPlatformName());
                newLL.addView(fpb);
                fpb.setId(i);
                fpb.setOnClickListener(this);
                fpbList.add(fpb);
                fpb.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
                // start a new row after every three blocks
                if(blocksInRow==3)
                {
                    // A fourth block moves to a fresh row, and blocksInRow restarts at 1
                    // after the increment. Seven platforms give rows of 3, 3 and 1.
                    newLL.removeView(fpb);
                    newLL = new LinearLayout(context);
                    newLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    newLL.setGravity(Gravity.CENTER);
                    newLL.setOrientation(LinearLayout.HORIZONTAL);
                    llFilterPlatformList.addView(newLL);
                    newLL.addView(fpb);
                    blocksInRow = 0;
                }
                ++blocksInRow;
            }
        }
        else
        {
            final TextView tv = new TextView(context);
            tv.setText("");
            llFilterPlatformList.addView(tv);
        }
    }

    /**
     * Writes platformList back in the format the constructor parses: ids joined by colons. For
     * example, [3, 7] gives "3:7", and an empty list gives "0".
     */
    private void rehashString()
    {
        SharedPreferences.Editor editor = preferences.edit();
        String s = "";
        int counter = 0;
        for(Integer i : platformList)
        {
            if(counter == 0)
            {
                s = "" + i;
            }
            else
            {
                s += ":" + i;
            }
            ++counter;
        }
        if(counter == 0)
        {
            s = "0";
        }
        editor.putString(context.getString(R.string.preferences_key_filter_platforms), s);
        editor.commit();
    }

    /**
     * Stores the flag under filterdialog_tracker. Every call in this class passes true, so here it
     * only ever marks the filter as changed.
     */
    private void setChanged(boolean filterHasBeenChanged)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.filterdialog_tracker), filterHasBeenChanged);
        editor.commit();
    }

}
