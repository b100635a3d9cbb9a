package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.ShowBlock;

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
 * Download Top Videos
 *
 */
public class DownloadTopContentTask extends AsyncTask {
    private Context context;
    private int page;
    public static final int AMOUNT_RESULTS_PER_PAGE = 20;
    DatabaseHandler db;

    private InputStream is;

    boolean connectionSuccess = false;
    HttpURLConnection urlConnection;

    DataLoader dl;

    public DownloadTopContentTask(Context c, DataLoader dataloader, int page) {
        context = c;
        db = new DatabaseHandler(context);
        dl = dataloader;
        this.page = page;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        String result = ""; //the string we are going to replace with our JSON string from the server

        //Is origin data currently loading by platform? If yes, wait
        while(dl.getBlockByPlatformUpdate()) {
            // Sleeps in 25 ms steps until UpdatePlatformsTask releases the block, so top content
            // is only fetched after platforms are refreshed. Interrupts are ignored, and the loop
            // ends only when the flag turns false.
            try {
                Thread.sleep(25);
            } catch(Exception e) {
            }
        }

        // A failed version request only skips the version comparison. It does not mark loading as
        // failed.
        try {
            //Check version number first
            StringBuilder urlLinkBuilder = new StringBuilder();
            urlLinkBuilder.append(DataLoader.BASE_URL).append("minvers.php");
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

            connectionSuccess = true;

        } catch(Exception e) {
        }

        if(connectionSuccess) {
            //Then, check if version is a lower one that current app
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int versionCode = pInfo.versionCode;

                // The body must be a bare integer, apart from newlines, e.g. "57\n" gives 57.
                // Anything else throws, the exception is swallowed, and no update is required.
                int receivedVersion = Integer.parseInt(result.replace("\n", ""));

                //If online version is higher than local, display a message that update is required
                if(receivedVersion > versionCode) {
                    // Both flags are set so an update prompt can replace the content. The top list
                    // below is still downloaded.
                    dl.setRequiresUpdate(true);
                    dl.setErrorLoading(true);
                }
            } catch(Exception e) {
            }
        }

        connectionSuccess = false;
        //Retrieve data from server
        try {
            StringBuilder urlLinkBuilder = new StringBuilder();
            // Example: page 40 requests fetchtop.php?from=40.
            urlLinkBuilder.append(DataLoader.BASE_URL).append("fetchtop.php").append("?from=").append(page);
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

            connectionSuccess = true;

        } catch(Exception e) {
        }

        // A literal body of "null" means there are no more results and ends paging. An empty array
        // "[]" also ends paging, through the size check below.
        if(connectionSuccess) {
            //String proceeding
            if(!result.contentEquals("null")) {
                //Json stuff
                try {
                    JSONArray jArray = new JSONArray(result);

                    ArrayList<ShowBlock> showBlockList = new ArrayList<>();

                    //Cycle through the JSONArray
                    for(int i = 0; i < jArray.length(); i++){
                        JSONObject json_data = jArray.getJSONObject(i);

                        // Every key must be present with the right type. One missing or mistyped
                        // key aborts the whole page through JSONException, so setShowBlockList is
                        // not called and the error flag is set.
                        int gameId = json_data.getInt("gameId");
                        String title = json_data.getString("title");
                        String youtubeVideoId = json_data.getString("youtubeVideoId");
                        String youtubeCredit = json_data.getString("youtubeCredit");
                        String youtubeChannelId = json_data.getString("youtubeChannelId");
                        String g2aLink = json_data.getString("g2aLink");
                        int viewAmount = json_data.getInt("viewAmount");
                        String officialLink = json_data.getString("officialLink");
                        String steamAppId = json_data.getString("steamappid");

                        //Create an object of ShowBlock with values from JSON and add it to list
                        ShowBlock showBlock = new ShowBlock(gameId, title, youtubeVideoId, youtubeCredit, youtubeChannelId, g2aLink, viewAmount, officialLink, steamAppId);
                        showBlockList.add(showBlock);
                    }

                    //update original data list
                    dl.setShowBlockList(showBlockList);

                    //If result is less than 20, this is the final page
                    if(showBlockList.size() < AMOUNT_RESULTS_PER_PAGE) {
                        // A page shorter than AMOUNT_RESULTS_PER_PAGE, e.g. 13 items, is the last
                        // one. Exactly 20 items allows one more request, which may then return
                        // "null".
                        dl.setFinalPage(true);
                    }
                } catch(JSONException e) {
                    Log.e("log_tag", "Error parsing data "+e.toString());
                    dl.setErrorLoading(true);
                }
            } else {
                dl.setFinalPage(true);
            }
        } else {
            // Reached when the top list request failed.
            dl.setErrorLoading(true);
        }

        //Set loading to false now
        dl.setDownloading(false);

        // The downloading flag is cleared on every path, including network and parse failures, so
        // anything waiting on it is always released.
        return null;
    }
}
