package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.Platform;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Update Platforms
 *
 */
public class UpdatePlatformsTask extends AsyncTask {
    private Context context;
    DataLoader dl;
    DatabaseHandler db;
    boolean firstEver;

    private InputStream is;

    boolean connectionSuccess = false;
    HttpURLConnection urlConnection;

    /**
     * firstEver selects the initial-filter path instead of merging newly seen platforms.
     */
    public UpdatePlatformsTask(Context c, DataLoader dataloader, boolean firstEver) {
        context = c;
        dl = dataloader;
        db = new DatabaseHandler(context);
        this.firstEver = firstEver;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        String result = ""; //the string we are going to replace with our JSON string from the server

        //Retrieve all platforms
        try {
            StringBuilder urlLinkBuilder = new StringBuilder();
            urlLinkBuilder.append(DataLoader.BASE_URL).append("fetchplatforms.php");
            String urlLink = urlLinkBuilder.toString();
            URL url = new URL(urlLink);

            //Building an OkHttpClient
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            //Building the Request
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            //Create a Call and execute it
            Call call = client.newCall(request);
            Response response = call.execute();

            //take the result of the call, cast to a string
            result = response.body().string();

            connectionSuccess = response.isSuccessful();

        } catch(Exception e) {
        }

        // On network failure or an error status the tables and filter preferences are untouched,
        // but the block is still released below.
        if(connectionSuccess) {
            ArrayList<Integer> toBeAddedToFilter = new ArrayList<>();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            //Json stuff
            try {
                JSONArray jArray = new JSONArray(result);

                //Cycle through the JSONArray
                for(int i = 0; i < jArray.length(); i++){
                    JSONObject json_data = jArray.getJSONObject(i);

                    int platformId = json_data.getInt("platformId");
                    String platformName = json_data.getString("platformName");
                    int listOrder = json_data.getInt("listOrder");
                    // Only 1 means visible. 0 or any other number means hidden.
                    boolean visible = transformTrueFalse(json_data.getInt("visible"));

                    //if object does not exist in first table (the backup one), add it. Otherwise, update it.
                    //always done with the first table (the processing one)
                    Platform p = new Platform(platformId, platformName, listOrder, visible);
                    // true addresses the backup table, which is filled here first and copied into
                    // the main table afterwards.
                    if(db.getPlatform(p.getPlatformId(), true) == null) {
                        db.addPlatform(p, true);
                    } else {
                        db.updatePlatform(p, true);
                    }

                    //Check if this filter was processed before or not. If it was, don't add on filter list, because user may have removed it and doesn't want to see it
                    //If it doesn't exist in Table A, but exists and is visible in table B (new table), it's a new platform. If doesn't exist there as well, it's an even newer one.
                    if(db.getPlatform(p.getPlatformId(), false) == null && p.getVisible() && !preferences.getBoolean("check_processed_platform_" + p.getPlatformId(), false)) {
                        // A platform is new when it is missing from the main table (still holding
                        // the previous list), is visible, and was never flagged. The per-id flag
                        // stops re-adding a platform the user has removed from the filter.
                        toBeAddedToFilter.add(p.getPlatformId());

                        //Also make sure you update that we proccessed it in the preferences
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("check_processed_platform_" + p.getPlatformId(), true);
                        editor.commit();
                    }
                }
            } catch(JSONException e) {
                Log.e("log_tag", "Error parsing data "+e.toString());
                // Tables and the first-run flag stay as they are, so the next start tries again.
                dl.setBlockByPlatformUpdate(false);
                return null;
            }

            //Finally, swap tables: truncate orig and copy the backup table to it
            db.truncateTable("GamesFeed_Platform", false);
            db.transferTables("GamesFeed_Platform_Backup", "GamesFeed_Platform", true);

            //Take care of "new" platforms
            SharedPreferences.Editor editor = preferences.edit();
            //Check if this was first ever check, if so, automatically "select" filters to display based on existing platforms (which automatically are in same order)
            if(firstEver) {
                editor.putBoolean(context.getString(R.string.preferences_key_firsteverplatforms), false);
                // On first run the filter comes entirely from the database, and toBeAddedToFilter
                // is ignored.
                editor.putString(context.getString(R.string.preferences_key_filter_platforms), db.getFirstStartupFilter());


            } else { //Not first ever => check if new platforms exist, add them if necessary
                //If new platform list is not empty, take care of existing filters and either extend (if something is already done) OR create it (if option is "0", ie show everything)
                if(!toBeAddedToFilter.isEmpty()) {
                    //Check if existing string is "0" or not
                    if(preferences.getString(context.getString(R.string.preferences_key_filter_platforms), "0").contentEquals("0")) {
                        //if filter is set to 0, overwrite it with the new list
                        rehashString(preferences, toBeAddedToFilter, false);
                    } else {
                        //if filter is a value on list, append new values onto list
                        rehashString(preferences, toBeAddedToFilter, true);
                    }
                }
                //If new platform list is empty, don't do anything
            }
            // rehashString commits through its own editor. This editor only carries the first-run
            // values and is otherwise empty.
            editor.commit();
        }

        //Release the block set while platforms are updating
        dl.setBlockByPlatformUpdate(false);

        // The block flag is cleared on every path so the wait loop in DownloadTopContentTask can
        // end.
        return null;
    }

    private boolean transformTrueFalse(int i) {
        if(i == 1) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Recreates backend filter string and stores it in backend pref
     *
     * toBeAdded - List of all new platform ids to append
     * extend - Is this appending onto an existing string, or "restarting" list (if "0")
     */
    private void rehashString(SharedPreferences preferences, ArrayList<Integer> toBeAdded, boolean extend) {
        // Builds a colon-separated id list. Extending "3:5" with [7, 9] gives "3:5:7:9". Without
        // extend the result is "7:9", replacing the "0" (show everything) value.
        SharedPreferences.Editor editor = preferences.edit();
        int i = 0;

        String backendFilter = "";

        if(extend) {
            backendFilter = preferences.getString(context.getString(R.string.preferences_key_filter_platforms), "0") + ":";
        }

        for(Integer id : toBeAdded) {
            if(i == 0) {
                backendFilter += id;
            } else {
                backendFilter += ":" + id;
            }
            i++;
        }

        //In case list is fully empty (somehow), revert to 0
        if(i == 0) {
            // An empty list yields "0" even when extending, which would drop an existing filter.
            // The caller only passes a non-empty list.
            backendFilter = "0";
        }

        editor.putString(context.getString(R.string.preferences_key_filter_platforms), backendFilter);
        editor.commit();
    }
}
