/*
 * Replaces the stored show blocks with a given list in the background. It first empties the
 * GamesFeed_ShowBlock table and then inserts each block of the list in order.
 */
package com.teldatec.gamesfeed.tasks;

import android.os.AsyncTask;

import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.util.ArrayList;

/**
 *
 * Store
 *
 */
public class StoreTask extends AsyncTask {

    private DatabaseHandler db;
    private ArrayList<ShowBlock> showBlockList;

    public StoreTask(DatabaseHandler db, ArrayList<ShowBlock> showBlockList) {
        this.db = db;
        this.showBlockList = showBlockList;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        //Truncate table first to clean it out
        db.truncateTable("GamesFeed_ShowBlock", true);

        //Store Showblocks
        for(ShowBlock s : showBlockList) {
            // An empty list leaves the table empty after the truncate.
            db.addShowBlock(s);
        }

        return null;
    }
}
