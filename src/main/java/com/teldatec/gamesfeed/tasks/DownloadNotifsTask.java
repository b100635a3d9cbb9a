/*
 * Fetches the release entries for a list of notification ids, filtered by a date string and a
 * region, into a shared DataLoader. Like the other download tasks, it first waits until the
 * DataLoader stops reporting a platform update and then checks the server's minimum version. The
 * content request follows. Its entries are parsed into ShowBlock objects only if the DataLoader
 * does not report that an update is required. Each run ends by clearing the DataLoader's
 * downloading flag, and every failure path sets its error flag.
 */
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNotifsTask extends AsyncTask {
    private Context context;
    private InputStream is;
    private String notifsList;
    private String dateString;
    private String regionId;
    /**
     * Shared by both requests and reset before the second, so each check reflects only its own
     * request.
     */
    boolean connectionSuccess = false;
    DataLoader dl;
    DatabaseHandler db;
    HttpURLConnection urlConnection;

    public DownloadNotifsTask(Context context, DataLoader dl, String notifsList, String dateString, String regionId) {
        this.context = context;
        db = new DatabaseHandler(context);
        this.dl = dl;
        this.notifsList = notifsList;
        this.dateString = dateString;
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
                // Strips newlines before parsing. For example, a body of "57\n" gives 57, and an
                // installed versionCode of 55 flags an update. A non-numeric body throws, is
                // caught, and skips the check.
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
            // The id list, dateString and regionId are appended to the URL as given, without
            // encoding.
            URL url = new URL(DataLoader.BASE_URL + "fetchnotifs.php?notifIds=" + notifsList + "&dateString=" + dateString + "&regionId=" + regionId);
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
        // Reads the DataLoader's flag rather than this run's result, so a required update already
        // set on the shared DataLoader also discards the content. Both a required update and a
        // failed request end in the error branch.
        if (connectionSuccess == true && !dl.getRequiresUpdate()) {
            // A literal "null" body means no matching entries and marks the last page without
            // setting a list.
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
                        ShowBlock showBlock = new ShowBlock(showReleaseId, releaseDate, publisherId, fakeDate, showGameId, title, youtubeVideoId, youtubeCredit, youtubeChannelId, g2aLink, viewAmount, officialLink, platformConcat, releaseDay, releaseMonth, releaseYear, steamAppId);
                        showBlockList.add(showBlock);
                    }
                    // The whole reply becomes one list; no page-size check marks a last page here.
                    dl.setShowBlockList(showBlockList);
                } catch (JSONException e) {
                    // A malformed answer sets no list and counts as a loading error.
                    Log.e("log_tag", "Error parsing data " + e.toString());
                    dl.setErrorLoading(true);
                }
            } else {
                dl.setFinalPage(true);
            }
        } else {
            dl.setErrorLoading(true);
        }
        // Reached on every path through this method, whether or not an error was set.
        dl.setDownloading(false);
        return null;
    }

}
