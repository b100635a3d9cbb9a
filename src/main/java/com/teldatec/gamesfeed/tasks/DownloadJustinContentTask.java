/*
 * Fetches one page of release entries from the server and stores them as ShowBlock objects in a
 * shared DataLoader. The background work first waits until the DataLoader stops reporting a
 * platform update. It then compares the server's minimum version with the installed versionCode.
 * Finally it requests entries for the page, the platform filter and the region, within a window
 * from three days ago up to today. All results and status go through DataLoader setters, and each
 * run ends by clearing the downloading flag.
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

public class DownloadJustinContentTask extends AsyncTask {
    /**
     * Page size: a reply with fewer entries than this marks the last page.
     */
    public static final int AMOUNT_RESULTS_PER_PAGE = 20;
    private Context context;
    private InputStream is;
    private int page;
    private String regionId;
    private String filterString;
    /**
     * Shared by both requests and reset before the second, so each check reflects only its own
     * request.
     */
    boolean connectionSuccess = false;
    DataLoader dl;
    DatabaseHandler db;
    HttpURLConnection urlConnection;

    public DownloadJustinContentTask(Context context, DataLoader dl, int page, String filterString, String regionId) {
        this.context = context;
        db = new DatabaseHandler(context);
        this.dl = dl;
        this.page = page;
        this.filterString = filterString;
        this.regionId = regionId;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Raises this worker thread's priority to the maximum for the duration of the feed
        // download.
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
                // installed versionCode of 55 then sets both requiresUpdate and errorLoading. A
                // non-numeric body throws, is caught, and skips the check.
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
            final Date intervalDate = new Date();
            // 259200000 ms is 3 × 24 × 3600 × 1000, so intervalDate is exactly three days before
            // now.
            intervalDate.setTime(intervalDate.getTime() - 259200000L);

            // Both dates use the yyyy-MM-dd pattern in the device's default time zone: limitdate
            // is today and intervaldate is three days earlier. Page, filter and region are
            // appended as given, without URL encoding.
            URL url = new URL(DataLoader.BASE_URL + "fetchjustin.php?from=" + page + "&platformIds=" + filterString + "&regionId=" + regionId + "&limitdate=" + df.format(new Date()) + "&intervaldate=" + df.format(intervalDate));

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
            // A body that is the literal text "null" means no entries, and the else branch marks
            // the last page. Unlike DownloadNotifsTask, content is still parsed here even when an
            // update is required.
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
                    // Reads year, month and day from fixed positions in releaseDate: characters
                    // 0–3, 5–6 and 8–9.
                    int releaseDay = Integer.parseInt(json_data.getString("releaseDate").substring(8, 10));
                    int releaseMonth = Integer.parseInt(json_data.getString("releaseDate").substring(5, 7));
                    int releaseYear = Integer.parseInt(json_data.getString("releaseDate").substring(0, 4));
                    String steamAppId = json_data.getString("steamappid");
                    ShowBlock showBlock = new ShowBlock(showReleaseId, releaseDate, publisherId, fakeDate, showGameId, title, youtubeVideoId, youtubeCredit, youtubeChannelId, g2aLink, viewAmount, officialLink, platformConcat, releaseDay, releaseMonth, releaseYear, steamAppId);
                    showBlockList.add(showBlock);
                }
                dl.setShowBlockList(showBlockList);
                // For example, 13 entries mark the last page. Exactly 20 do not, so the next page
                // may come back as "null".
                if (showBlockList.size() < AMOUNT_RESULTS_PER_PAGE) {
                    dl.setFinalPage(true);
                }
            } catch (JSONException e) {
                // A malformed answer sets no list and counts as a loading error.
                Log.e("log_tag", "Error parsing data " + e.toString());
                dl.setErrorLoading(true);
            }
            } else {
                dl.setFinalPage(true);
            }
        } else {
            // A failed content request sets the error here.
            dl.setErrorLoading(true);
        }
        // Reached on every path through this method, whether or not an error was set.
        dl.setDownloading(false);
        return null;
    }

}
