/*
 * Runs two requests to the feed server on a background thread, sharing one OkHttp client. The
 * first compares the server's minimum version with the installed versionCode. The second fetches
 * details for the given game, release and region. The details answer is parsed into other
 * releases, buy links and articles, which go to the DataLoader together. A failed request or parse
 * sets the DataLoader's error flag instead. The connectionSuccess field is shared by both steps
 * and is cleared between them.
 */
package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.util.ArticleData;
import com.teldatec.gamesfeed.util.BuyLinkData;
import com.teldatec.gamesfeed.util.OtherReleaseData;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a game's other releases, buy links and articles and hands them to the DataLoader
 * through its list setters. Every path ends with dl.setDownloading(false).
 */
public class DownloadGameDetailsTask extends AsyncTask {
    private Context context;
    private int gameId;
    private int releaseId;
    private String regionId;
    private DataLoader dl;
    /**
     * True only once a request has returned a body. It is cleared before the details request, so
     * the version request's success cannot stand in for it.
     */
    private boolean connectionSuccess = false;

    public DownloadGameDetailsTask(Context context, DataLoader dl, int gameId, int releaseId, String regionId) {
        this.context = context;
        this.dl = dl;
        this.gameId = gameId;
        this.releaseId = releaseId;
        this.regionId = regionId;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Stays "" if the version request fails, and the version check is then skipped.
        String result = "";
        // One client serves both requests.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).
                writeTimeout(10, TimeUnit.SECONDS).
                readTimeout(30, TimeUnit.SECONDS).
                build();
        // check version number if newer one available on server
        try {
            URL url = new URL(DataLoader.BASE_URL + "minvers.php");
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            result = response.body().string();
            // Reached only after the body has been read, so a timeout or a missing connection
            // leaves the flag false.
            connectionSuccess = true;
        } catch (Exception e) {
        }
        if (connectionSuccess == true) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int versionCode = pInfo.versionCode;
                // The newline is stripped before parsing, so "2\n" becomes 2. A body that is not a
                // number throws, and the catch then skips the check without marking an error.
                int minVersionCode = Integer.parseInt(result.replace("\n", ""));
                // With a server minimum of 2 and an installed versionCode of 1, both the update
                // flag and the error flag are set. The details request below still runs.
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
            // Returns the three detail arrays keyed otherReleases, buyLinks and articles, which
            // the code below reads.
            URL url = new URL(DataLoader.BASE_URL + "fetchgamedetails.php?gameId=" + gameId + "&releaseId=" + releaseId + "&regionId=" + regionId);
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
                JSONObject json = new JSONObject(result);
                ArrayList<OtherReleaseData> otherReleaseDataList = new ArrayList<OtherReleaseData>();
                JSONArray jArray = json.getJSONArray("otherReleases");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    // releaseDate starts with yyyy-MM-dd, as in the release answers.
                    String releaseDate = json_data.getString("releaseDate");
                    // Fixed positions of yyyy-MM-dd: the day is at characters 8–9, the month at
                    // 5–6 and the year at 0–3.
                    int releaseDay = Integer.parseInt(releaseDate.substring(8, 10));
                    int releaseMonth = Integer.parseInt(releaseDate.substring(5, 7));
                    int releaseYear = Integer.parseInt(releaseDate.substring(0, 4));
                    otherReleaseDataList.add(new OtherReleaseData(releaseDay, releaseMonth, releaseYear, json_data.getString("platformConcat"), json_data.getInt("releaseId"), json_data.getString("fakeDate")));
                }
                ArrayList<BuyLinkData> buyLinkDataList = new ArrayList<BuyLinkData>();
                jArray = json.getJSONArray("buyLinks");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    buyLinkDataList.add(new BuyLinkData(json_data.getInt("platformId"), json_data.getString("URL")));
                }
                ArrayList<ArticleData> articleDataList = new ArrayList<ArticleData>();
                jArray = json.getJSONArray("articles");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    articleDataList.add(new ArticleData(json_data.getInt("articleId"), json_data.getInt("gameId"), json_data.getString("articleSummary"), json_data.getString("articleLink"), json_data.getString("articleCredit")));
                }
                // The setters run only after all three arrays have parsed. A missing key throws
                // before any setter runs, so the DataLoader gets all three lists or none.
                dl.setOtherReleaseDataList(otherReleaseDataList);
                dl.setBuyLinkDataList(buyLinkDataList);
                dl.setArticleDataList(articleDataList);
            } catch (JSONException e) {
                Log.e("log_tag", "Error parsing data " + e.toString());
                // A malformed answer counts as a load failure, the same as a failed request.
                dl.setErrorLoading(true);
            }
        } else {
            dl.setErrorLoading(true);
        }
        dl.setDownloading(false);
        return null;
    }

}
