/*
 * Fetches a single release by its id and region and stores it in a shared DataLoader as the
 * specifically loaded ShowBlock. Like the other download tasks, it waits until the DataLoader
 * stops reporting a platform update and checks the server's minimum version before the content
 * request. The reply is parsed as a JSON array, and only its first element is kept. That element
 * also carries the region id and creation timestamp. A "null" reply, a failed request or malformed
 * JSON each set the loading error, and each run ends by clearing the downloading flag.
 */
package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSpecificShowblockTask extends AsyncTask {
    private Context context;
    private int releaseId;
    private String regionId;
    private DataLoader dl;
    /**
     * Shared by both requests and reset before the second, so each check reflects only its own
     * request.
     */
    private boolean connectionSuccess = false;

    public DownloadSpecificShowblockTask(Context context, DataLoader dl, int releaseId, String regionId) {
        this.context = context;
        this.dl = dl;
        this.releaseId = releaseId;
        this.regionId = regionId;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Raises this worker thread's priority to the maximum for the duration of the download.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        String result = "";
        // pause as long as updating occurs
        while (dl.getBlockByPlatformUpdate() == true) {
            try {
                Thread.sleep(25);
            } catch (Exception e) {
            }
        }
        // check version number if newer one available on server
        try {
            URL url = new URL(DataLoader.BASE_URL + "minvers.php");

            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).
                    writeTimeout(10, TimeUnit.SECONDS).
                    readTimeout(30, TimeUnit.SECONDS).
                    build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            result = response.body().string();
            connectionSuccess = true;
        } catch (Exception e) {
        }
        if (connectionSuccess == true) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int versionCode = pInfo.versionCode;
                // Strips newlines before parsing. For example, a body of "57\n" with an installed
                // versionCode of 55 sets requiresUpdate and errorLoading. A non-numeric body
                // throws, is caught, and skips the check, and the content request still follows.
                int minVersionCode = Integer.parseInt(result.replace("\n", ""));
                if (minVersionCode > versionCode) {
                    dl.setRequiresUpdate(true);
                    dl.setErrorLoading(true);
                }
            } catch (Exception e) {
            }
        }
        //check content
        connectionSuccess = false;
        try {

            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // limitdate is today as yyyy-MM-dd in the device's default time zone. The release and
            // region ids are appended as given.
            URL url = new URL(DataLoader.BASE_URL + "fetchspecificshowblock.php?releaseId=" + releaseId + "&regionId=" + regionId + "&limitdate=" + df.format(new Date()));
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).
                    writeTimeout(10, TimeUnit.SECONDS).
                    readTimeout(30, TimeUnit.SECONDS).
                    build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            result = response.body().string();
            connectionSuccess = true;
        } catch (Exception e) {
        }
        if (connectionSuccess == true) {
            // Here a literal "null" body means the release was not found, so it is treated as an
            // error rather than as a last page.
            if (result.contentEquals("null") != true) {
                try {
                    JSONArray jArray = new JSONArray(result);
                    ArrayList<ShowBlock> showBlockList = new ArrayList<ShowBlock>();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        int showReleaseId = json_data.getInt("releaseId");
                        String releaseDate = json_data.getString("releaseDate");
                        int publisherId = json_data.getInt("publisherId");
                        String fakeDate = json_data.getString("fakeDate");
                        int showGameId = json_data.getInt("gameId");
                        String title = json_data.getString("title");
                        String youtubeVideoId = json_data.getString("youtubeVideoId");
                        String youtubeCredit = json_data.getString("youtubeCredit");
                        String youtubeChannelId = json_data.getString("youtubeChannelId");
                        String g2aLink = json_data.getString("g2aLink");
                        int viewAmount = json_data.getInt("viewAmount");
                        String officialLink = json_data.getString("officialLink");
                        String platformConcat = json_data.getString("platformConcat");
                        // Reads day, month and year from fixed positions in releaseDate:
                        // characters 8–9, 5–6 and 0–3.
                        int releaseDay = Integer.parseInt(json_data.getString("releaseDate").substring(8, 10));
                        int releaseMonth = Integer.parseInt(json_data.getString("releaseDate").substring(5, 7));
                        int releaseYear = Integer.parseInt(json_data.getString("releaseDate").substring(0, 4));
                        String steamAppId = json_data.getString("steamappid");
                        // This reply carries two fields the feed tasks do not read, so the longer
                        // ShowBlock constructor is used.
                        int showRegionId = json_data.getInt("regionId");
                        int creationTimestamp = json_data.getInt("creationTimestamp");
                        ShowBlock showBlock = new ShowBlock(showReleaseId, releaseDate, publisherId, fakeDate, showGameId, title, youtubeVideoId, youtubeCredit, youtubeChannelId, g2aLink, viewAmount, officialLink, platformConcat, releaseDay, releaseMonth, releaseYear, steamAppId, showRegionId, creationTimestamp);
                        showBlockList.add(showBlock);
                    }
                    // Every element of the array is parsed, but only the first is stored.
                    dl.setSpecificallyLoadedShowblock(showBlockList.get(0));
                } catch (JSONException e) {
                    // A malformed answer sets no release and counts as a loading error.
                    Log.e("log_tag", "Error parsing data " + e.toString());
                    dl.setErrorLoading(true);
                }
            } else {
                dl.setErrorLoading(true);
            }
        } else {
            dl.setErrorLoading(true);
        }
        // Reached on every path through this method, whether or not an error was set.
        dl.setDownloading(false);
        return null;
    }

}
