/*
 * Loads a game's icon as a Bitmap on a background thread and delivers it to the one target its
 * constructor set: an ImageView, a NotifyService or a DetailsOverviewRow. doInBackground first
 * looks for a copy in the app's cache directory. If none is found and the data preferences allow
 * it, it asks the server for the icon's name, downloads that PNG and writes it to the cache.
 * onPostExecute then runs on the UI thread and hands over the field mIcon, which both phases
 * share. If there is no icon, it hands over a placeholder only when forceSetImage is set.
 */
package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import androidx.leanback.widget.DetailsOverviewRow;
import android.widget.ImageView;

import com.teldatec.gamesfeed.NotifyService;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DataLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadIconTask extends AsyncTask {

    private int gameId;
    private ImageView ivGameIcon;
    private Context context;
    private NotifyService nS;
    private boolean forceSetImage;
    /**
     * Holds the icon for both phases of the task: it is set from the cache or the download, set to
     * null on failure, and replaced by the placeholder in onPostExecute.
     */
    private Bitmap mIcon;
    private DetailsOverviewRow mDetailsOverviewRow;

    /**
     * Each constructor sets exactly one of the three targets and leaves the other two null, so the
     * chain of null checks in onPostExecute picks that one.
     */
    public DownloadIconTask(ImageView ivGameIcon, int gameId, Context context, boolean forceSetImage) {
        this.ivGameIcon = ivGameIcon;
        this.gameId = gameId;
        this.context = context;
        this.forceSetImage = forceSetImage;

    }

    public DownloadIconTask(NotifyService nS, int gameId, Context context, boolean forceSetImage) {
        this.gameId = gameId;
        this.context = context;
        this.nS = nS;
        this.forceSetImage = forceSetImage;
    }

    public DownloadIconTask(DetailsOverviewRow detailsOverviewRow, int gameId, Context context, boolean forceSetImage) {
        this.gameId = gameId;
        this.context = context;
        this.mDetailsOverviewRow = detailsOverviewRow;
        this.forceSetImage = forceSetImage;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // Lowers this worker thread's priority so icon loading yields to other threads.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        //see if downloaded already before
        readFromStorage(gameId);
        // If "pref_data_wifi" is on (default off) and the active network is not Wi-Fi,
        // connectionTypeCheck turns false and the download is skipped. A cached icon is still
        // used.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean connectionTypeCheck = true;
        if (preferences.getBoolean("pref_data_wifi", false)) {
            if (!isConnectedWifi(context)) {
                connectionTypeCheck = false;
            }
        }
        //download only if no icon locally available
        if (mIcon != null) {
            return mIcon;
        } else if (preferences.getBoolean("pref_data", true) && connectionTypeCheck) {
            String iconName = null;

            //find out image name of the game's icon
            try {
                // The first request returns the icon's file name as the plain response body. Any
                // failure is swallowed and leaves iconName null.
                URL urlRequest = new URL(DataLoader.BASE_URL + "fetchicon.php?gameId=" + gameId);

                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).
                        writeTimeout(10, TimeUnit.SECONDS).
                        readTimeout(30, TimeUnit.SECONDS).
                        build();
                Request request = new Request.Builder()
                        .url(urlRequest)
                        .build();

                Response response = client.newCall(request).execute();
                iconName = response.body().string();

            } catch (Exception e) {
            }
            // Mapping null to "" lets the single check below treat a failed request and an empty
            // answer alike: no download and a null icon.
            if (iconName == null) {
                iconName = "";
            }

            //fetch icon via its link
            if (!iconName.contentEquals("")) {
                try {
                    // The download URL is BASE_URL + "icon/" + the returned name + ".png".
                    InputStream in = new java.net.URL(DataLoader.BASE_URL + "icon/" + iconName + ".png").openStream();
                    // If the stream does not decode to an image, mIcon is null, saveToStorage
                    // writes nothing, and the icon counts as missing.
                    mIcon = BitmapFactory.decodeStream(in);
                    in.close();
                    saveToStorage(mIcon);

                } catch (Exception e) {
                    mIcon = null;
                }
            } else {
                mIcon = null;

            }
            // onPostExecute ignores this return value and reads mIcon instead.
            return mIcon;
        } else {
            mIcon = null;
            return mIcon;
        }
    }

    /**
     * Runs on the UI thread and reads the field mIcon, not result. When nothing was loaded, the
     * placeholder is shown only if forceSetImage is set; otherwise the target is left as it was.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (mIcon != null) {
            if (ivGameIcon != null) {
                ivGameIcon.setImageBitmap(mIcon);
            } else if (nS != null) {
                nS.finishNotificationWithImage(mIcon);
            } else if (mDetailsOverviewRow != null) {
                mDetailsOverviewRow.setImageBitmap(context, mIcon);
            }
        } else {
            if (forceSetImage) {
                mIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconnotfound);
                if (ivGameIcon != null) {
                    ivGameIcon.setImageBitmap(mIcon);
                } else if (nS != null) {
                    nS.finishNotificationWithImage(mIcon);
                } else if (mDetailsOverviewRow != null) {
                    mDetailsOverviewRow.setImageBitmap(context, mIcon);
                }
            }
        }
    }

    /**
     * Writes the file as "icon_" + gameId + ".png" in the cache directory, the same name
     * readFromStorage looks for. For example, gameId 42 gives icon_42.png. A null bitmap writes
     * nothing, and a write error is only printed.
     */
    private void saveToStorage(Bitmap bm) {
        if (bm == null) {
            return;
        }
        File saveIcon = new File(context.getCacheDir(), "icon_" + gameId + ".png");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(saveIcon);
            // PNG is lossless, so the quality value 100 has no effect here.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file saved for this task's gameId and leaves mIcon unchanged when it is absent.
     * The system may clear the cache directory, which just leads to a fresh download.
     */
    private void readFromStorage(int gameId) {
        try {
            File f;
            f = new File(context.getCacheDir(), "icon_" + gameId + ".png");
            // If the file exists but does not decode, decodeStream returns null, mIcon becomes
            // null, and the caller goes on to download.
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                Bitmap b = BitmapFactory.decodeStream(fis);
                fis.close();
                mIcon = b;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no active network, when it is not connected, or when it is
     * connected through something other than Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and isConnectedWifi handles
        // that case.
        return cm.getActiveNetworkInfo();
    }
}
