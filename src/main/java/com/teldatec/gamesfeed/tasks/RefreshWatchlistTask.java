/*
 * Syncs the stored favorites watchlist with the server in the background. It posts the local
 * watchlist string, its timestamp and the shouldClean flag, plus the id token when the user is
 * signed in with Google, then writes whatever watchlist and timestamp the server returns back into
 * the default preferences. doInBackground runs refreshWatchList, and onPostExecute then hands
 * control to the NotifyService if one was given. Network and parse failures are swallowed, which
 * leaves the preferences unchanged.
 */
package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldatec.gamesfeed.NotifyService;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DataLoader;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Compare timestamp with server, download if needed
 *
 */
public class RefreshWatchlistTask extends AsyncTask {
    private Context context;
    private String mIdToken;
    private boolean shouldClean;
    /**
     * Raw response body; it is only read once connectionSuccess is true.
     */
    private String result;
    private boolean connectionSuccess = false;
    private String downloadedWatchlist;
    /**
     * Filled from the reply array; with several elements these end up holding the last element's
     * values.
     */
    private int downloadedTimestamp;
    private NotifyService mNotifyService;

    /**
     * notifyService may be null, in which case onPostExecute skips the callback.
     */
    public RefreshWatchlistTask(Context c, String idToken, boolean shouldClean, NotifyService notifyService) {
        context = c;
        mIdToken = idToken;
        this.shouldClean = shouldClean;
        mNotifyService = notifyService;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        refreshWatchList(shouldClean);

        return null;
    }

    /**
     * The request, the parsing and the preference write all happen synchronously on the calling
     * thread, so callers must not run this on the UI thread.
     */
    public void refreshWatchList(boolean shouldClean) {
        //Retrieve data from server
        try {
            URL url = new URL(DataLoader.BASE_URL + "watchlist.php");

            //Building an OkHttpClient
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            //Also send currently stored data if it exists
            RequestBody formBody;
            // When nothing is stored yet, the watchlist is sent as "0" and the timestamp as 1.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isGoogleSignedIn", false)) {
                formBody = new FormBody.Builder()
                        .add("watchlist", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preferences_key_favorites), "0"))
                        .add("timeztamp", PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.preferences_key_favorites_timestamp), 1) + " ")
                        .add("idtoken", mIdToken)
                        .add("shouldclean", String.valueOf(shouldClean))
                        .build();
            } else {
                formBody = new FormBody.Builder()
                        .add("watchlist", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preferences_key_favorites), "0"))
                        .add("timeztamp", "" + PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.preferences_key_favorites_timestamp), 1))
                        .add("shouldclean", String.valueOf(shouldClean))
                        .build();
            }

            //Building the Request
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            //Create a Call and execute it
            Call call = client.newCall(request);
            // execute blocks until the reply arrives or a timeout hits; any exception jumps to the
            // empty catch with connectionSuccess still false.
            Response response = call.execute();

            //take the result of the call, cast to a string
            result = response.body().string();

            // Reached only after the body was fully read; the HTTP status is not checked, so any
            // status with a readable body counts as a success.
            connectionSuccess = true;

        } catch(Exception e) {
        }

        if(connectionSuccess) {
            try {
                // An empty body is ignored and the stored watchlist stays as it was.
                if(!result.contentEquals("")) {
                    //Json stuff
                    try {
                        // For "[]" the loop does not run and the stored values are kept.
                        JSONArray jArray = new JSONArray(result);

                        //Cycle through the JSONArray
                        for(int i = 0; i < jArray.length(); i++) {
                            // Each element overwrites the two fields. For example,
                            // [{"watchlist":"a","timeztamp":5},{"watchlist":"b","timeztamp":7}]
                            // saves "b" and 7.
                            JSONObject json_data = jArray.getJSONObject(i);

                            downloadedWatchlist = json_data.getString("watchlist");
                            // A missing or non-numeric key throws JSONException before the editor
                            // block, so nothing is written.
                            downloadedTimestamp = json_data.getInt("timeztamp");
                        }

                        //Update internal values
                        if(jArray.length() > 0) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = preferences.edit();
                            // The watchlist and the timestamp are written in one commit, so they
                            // always change together.
                            editor.putString(context.getString(R.string.preferences_key_favorites), downloadedWatchlist);
                            editor.putInt(context.getString(R.string.preferences_key_favorites_timestamp), downloadedTimestamp);
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; the caller gets no signal.
                        Log.e("log_tag", "Error parsing data " + e.toString());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        //After refreshing the watchlist, let the service continue its startup
        if(mNotifyService != null) {
            // This runs on the UI thread after doInBackground, whether or not the refresh
            // succeeded.
            mNotifyService.otherStartStuffThanGoogleSignIn();
        }
    }
}
