/*
 * Adapts ShowBlock items into rows built from the releaseblock layout, recycling each row's view
 * lookups through a holder stored in its tag. Besides adding each block to the base ArrayAdapter,
 * add also files it in a map under its insertion index, and getView and getShowBlockAtPosition
 * read blocks from that map by position. Each bind shows a placeholder icon and starts a
 * DownloadIconTask, then fills in the title, the date and the platform text (via the adapter's
 * DatabaseHandler). When the adapter was built with a matching timestamp, rows created at or after
 * it get the theme background.
 */
package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.tasks.DownloadIconTask;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.io.File;
import java.util.HashMap;

/**
 *
 * This is the adapter class responsible for holding all
 * of the games released list items that are displayed
 * in all of the ListView's.
 *
 */

public class ReleasesAdapter extends ArrayAdapter<ShowBlock> {
	private final Context context;
    private DatabaseHandler db;
    
	/**
	 * Keys are insertion indexes handed out by add, so key i holds the i-th block added since the
	 * last clear; blocks are looked up here rather than through ArrayAdapter.getItem.
	 */
	private HashMap<Integer, ShowBlock> mIdMap = new HashMap<Integer, ShowBlock>();
    /**
     * Next key add will use; it goes back to 0 in clear, so later adds write keys from 0 again.
     */
    private int counter = 0;
    private int platformCounter = 0;
    /**
     * -1 turns off row highlighting; only the second constructor sets a value, and any value below
     * zero keeps highlighting off.
     */
    private int matchingTimestamp = -1;
	public ReleasesAdapter(Context context) {
		super(context, R.layout.releaseblock);
		this.context = context;
        // One DatabaseHandler per adapter, used in getView to turn platform ids into names.
        db = new DatabaseHandler(context); 
	}
    
    public ReleasesAdapter(Context context, int matchingTimestamp) {
		super(context, R.layout.releaseblock);
		this.context = context;
        db = new DatabaseHandler(context); 
        this.matchingTimestamp = matchingTimestamp;
	}

	//handling the display of the list item with view holder pattern
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ShowBlockViewHolderItem viewHolder;
		// A recycled row still holds whatever its last bind set, so the icon and visibilities are
		// set explicitly on every bind below.
		if(convertView == null){
			//inflate the layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the ListView adds the returned row to the parent
			// itself.
			convertView = inflater.inflate(R.layout.releaseblock, parent, false);
			
			// configure view holder
            viewHolder = new ShowBlockViewHolderItem();
            viewHolder.ivGameIcon = (ImageView)convertView.findViewById(R.id.ivGameIcon);
            viewHolder.tvName = (TextView)convertView.findViewById(R.id.tvName);
            viewHolder.tvDate = (TextView)convertView.findViewById(R.id.tvDate);
            viewHolder.tvPlatform = (TextView)convertView.findViewById(R.id.tvPlatform);
            viewHolder.rlBack = (RelativeLayout) convertView.findViewById(R.id.rlBack);
            convertView.setTag(viewHolder);
		}else{
			viewHolder = (ShowBlockViewHolderItem) convertView.getTag();
		}

        // Null when nothing was added at this position; the row is then returned without being
        // filled in.
        ShowBlock mShowBlock = mIdMap.get(position);

		if(mShowBlock != null){
            // The placeholder goes in first so a recycled row does not keep the previous game's
            // icon while the download task runs.
            viewHolder.ivGameIcon.setImageResource(R.drawable.iconnotfound);
            // Cached icons are named by game id, so game 42 maps to icon_42.png in the cache
            // directory.
            File f = new File(context.getCacheDir(), "icon_" + mShowBlock.getGameId() + ".png");
            // Only uncached icons for rows at position 10 or later go through execute(), which
            // queues tasks on the serial executor. Cached icons and the first ten rows run on the
            // thread pool in parallel: position 3 uncached uses the pool, position 12 cached uses
            // the pool, position 12 uncached is queued.
            if(!f.exists() && position >= 10) {
                new DownloadIconTask(viewHolder.ivGameIcon, mShowBlock.getGameId(), context, true).execute();
            }
            else {
                new DownloadIconTask(viewHolder.ivGameIcon, mShowBlock.getGameId(), context, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            
			viewHolder.tvName.setText(mShowBlock.getTitle());
			// A null release date hides both the date and the platform views. They are set back to
			// VISIBLE here because a recycled row may have been hidden.
			if(mShowBlock.getReleaseDate() != null)
			{
                viewHolder.tvDate.setVisibility(View.VISIBLE);
                viewHolder.tvPlatform.setVisibility(View.VISIBLE);
                viewHolder.tvDate.setText(mShowBlock.getReleaseDateText(context));
                // contentEquals is called on the fake date, so it must be non-null whenever a
                // release date exists; a non-empty value replaces the formatted date text.
                if(!mShowBlock.getFakeDate().contentEquals(""))
                {
                    viewHolder.tvDate.setText(mShowBlock.getFakeDate());
                }
                
                viewHolder.tvPlatform.setText(mShowBlock.getPlatformsText(context, db, " - ", false));
			}
			else
			{
				viewHolder.tvDate.setVisibility(View.GONE);
				viewHolder.tvPlatform.setVisibility(View.GONE);
			}
            
            // Both values must be non-negative. For example, with a matching timestamp of 100, a
            // block created at 150 gets the theme background and one created at 50 gets a
            // transparent background.
            if((matchingTimestamp >= 0) && (mShowBlock.getCreationTimestamp() >= 0))
            {
                if(matchingTimestamp <= mShowBlock.getCreationTimestamp())
                {
                    viewHolder.rlBack.setBackgroundColor(context.getResources().getColor(R.color.appthemecolorbackground));
                }
                else
                {
                    viewHolder.rlBack.setBackgroundColor(Color.TRANSPARENT);
                }
            }
		}		
		
		
		return convertView;
	}    

    @Override
    public void add(ShowBlock showBlock)
    {
    	// Stored in the base list for getCount and in the map for lookups by position, so both
    	// grow in step.
    	super.add(showBlock);
        mIdMap.put(counter, showBlock);
        counter++;
    }
    
    public ShowBlock getShowBlockAtPosition(int position)
    {
    	// Returns null for a position that no add has filled.
    	return mIdMap.get(position);
    }
    
    @Override
    public void clear()
    {
    	super.clear();
    	// Resetting counter makes the next add reuse key 0.
    	counter = 0;
    }

    //view holder pattern for listview optimization
    static class ShowBlockViewHolderItem{
        ImageView ivGameIcon;
        TextView tvName;
        TextView tvDate;
        TextView tvPlatform;
        RelativeLayout rlBack;	        
    }
	
}
