/*
 * Posts game release notifications from a started background service. Each start creates a
 * RefreshWatchlistTask, passing an ID token from a silent Google sign-in, or null, and this
 * service. otherStartStuffThanGoogleSignIn then takes one of two paths. With stored favorites it
 * downloads their releases and builds a watchlist notification. Otherwise it asks the server how
 * many games were newly announced. Both paths fill the shared mBuilder and toBePendingIntent, and
 * finishNotification posts the result under one fixed id, sends an analytics event and stops the
 * service. Nothing is posted unless the start intent stored in processIntent carries INTENT_NOTIFY
 * as true.
 */
package com.teldatec.gamesfeed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.tasks.DownloadIconTask;
import com.teldatec.gamesfeed.tasks.RefreshWatchlistTask;
import com.teldatec.gamesfeed.util.AlarmTask;
import com.teldatec.gamesfeed.util.Release;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class NotifyService extends Service {

    //Notification when a game is announced

    public static final String INTENT_NOTIFY = "com.teldatec.service.INTENT_NOTIFY";
    public static final String INTENT_GAMEID = "intentgameid";
    private boolean inPreferencesListCheck = false,internetCheck = true,isThereInternet=false;
    private ArrayList<ShowBlock> notifiedShowBlockList;
    private ArrayList<Integer> notifiedGameList;
    /**
     * Favorites preference string passed to the download. The default "0" is treated as no
     * favorites at all.
     */
    private String notifsList;
    private SharedPreferences preferences;
    private int gameId,releaseId;
    private NotificationManager mNM;
    private Bitmap mIcon;
    /**
     * Activity intent that finishNotification wraps in a PendingIntent. The show method must set
     * it before finishing.
     */
    private Intent toBePendingIntent;
    private DatabaseHandler db;
    /**
     * Start intent kept from onStartCommand. It is read later on other threads, including the
     * OkHttp callback, to check INTENT_NOTIFY.
     */
    private Intent processIntent;
    private Release release;
    private InputStream is;
    private DataLoader dl;
    /**
     * Recreated by each show method and consumed by finishNotification or
     * finishNotificationWithImage.
     */
    private NotificationCompat.Builder mBuilder;
    private OkHttpClient httpClient;

    private enum NotificationType {WATCHLIST, ANNOUNCED}

    // Unique Identification Number for the Notification.
    private static final int NOTIFICATION = 123;

    @Override
    public void onCreate() {
        // These handlers are created once per service instance and reused by every onStartCommand
        // until the service stops.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        db = new DatabaseHandler(this);
        dl = new DataLoader(this, db);
        httpClient = new OkHttpClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored first, because every later branch checks INTENT_NOTIFY on this intent.
        processIntent = intent;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(preferences.getBoolean("isGoogleSignedIn",false)){
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .build();
            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            mGoogleApiClient.connect();
            // The pending result is either ready at once or delivered later through the callback
            // below. Both branches build the same RefreshWatchlistTask.
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            if (pendingResult.isDone()) {
                // There's immediate result available.
                // A sign-in that no longer holds syncs like a signed-out user, with no token.
                RefreshWatchlistTask rWT = new RefreshWatchlistTask(this, pendingResult.get().isSuccess() ? pendingResult.get().getSignInAccount().getIdToken() : null, true,this);
                // THREAD_POOL_EXECUTOR runs this task in parallel rather than queuing it behind
                // other AsyncTasks on the default serial executor.
                rWT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mGoogleApiClient.disconnect();
            } else {
                // There's no immediate result ready, wait for the async callback.
                pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult result) {
                        // Inside the anonymous callback, this would refer to the callback, so the
                        // service is passed as NotifyService.this.
                        RefreshWatchlistTask rWT = new RefreshWatchlistTask(getApplicationContext(), result.isSuccess() ? result.getSignInAccount().getIdToken() : null, true,NotifyService.this);
                        rWT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mGoogleApiClient.disconnect();
                    }
                });
            }
        }else{
            RefreshWatchlistTask rWT = new RefreshWatchlistTask(this, null,true,this);
            rWT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    public void otherStartStuffThanGoogleSignIn(){
        notifsList = preferences.getString(getString(R.string.preferences_key_favorites), "0");
        System.out.println(notifsList);
        // The watchlist path needs favorites, a connection and pref_notifications. For example,
        // with favorites "0" and pref_notifications_announced on, it goes straight to the
        // announced check.
        if(!notifsList.contentEquals("0")&&isOnline()&&preferences.getBoolean("pref_notifications",true)){
            new GetNotificationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else if(isOnline()&&preferences.getBoolean("pref_notifications_announced",true)){
            try {
                // Exceptions here are swallowed so that AlarmTask below still runs.
                tryFireNewlyAnnouncedNotification();
            } catch (Exception e) {
            }
        }
        // Runs on every branch, including when offline or when notifications are off.
        new AlarmTask(this).run();
    }


    private void prepareNotification(){
        // Called only from GetNotificationsTask once the loader finished without error, so this
        // list holds the freshly downloaded releases.
        notifiedShowBlockList = dl.getShowBlockList();
        //remove all showblocks that are already known to have an uncertain date
        for(Iterator<ShowBlock> it = notifiedShowBlockList.iterator(); it.hasNext();){
            ShowBlock sB = it.next();
            if(!sB.getFakeDate().contentEquals("")){
                it.remove();
            }
        }

        // Without the INTENT_NOTIFY extra, or with nothing left after filtering, this falls back
        // to the announced check when pref_notifications_announced is on; that check also
        // requires the extra.
        if(processIntent.getBooleanExtra(INTENT_NOTIFY,false)&&notifiedShowBlockList.size()>0){
            showNotification();
        }else if(preferences.getBoolean("pref_notifications_announced",true)){
            try {
                tryFireNewlyAnnouncedNotification();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Class for clients to access
     */
    public class ServiceBinder extends Binder {
        NotifyService getService() {
            return NotifyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    // This is the object that receives interactions from clients
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Show the watchlist release notification.
     */
    @SuppressWarnings("deprecation")
    private void showNotification() {
        //Vibrate,led and sound stuff
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        boolean waitForPendingImage = false;

        mBuilder = new NotificationCompat.Builder(this);
        // One release gets its own title, platforms, icon and a link to its details. Two or more
        // get a generic summary.
        if(notifiedShowBlockList.size()==1){
            // Fills mIcon only if a cached file exists.
            readFromStorage(notifiedShowBlockList.get(0).getGameId());
            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(notifiedShowBlockList.get(0).getTitle())
                    //set Text
                    .setContentText(getResources().getString(R.string.notification_release).replace("%platform",getPlatformsString(notifiedShowBlockList.get(0).getSortedPlatformList(db))))
                    .setAutoCancel(true)
                    .setLights(getResources().getColor(R.color.appthemecolor), 500, 500)
                    .setSound(soundUri);
            if(mIcon!=null){
                // getCircleBitmap recycles its argument, so the mIcon bitmap must not be drawn
                // again after this call.
                mBuilder.setLargeIcon(getCircleBitmap(mIcon));
            }else if(isOnline()){
                // icon is downloaded first; the task finishes the notification
                waitForPendingImage = true;
                new DownloadIconTask(this,notifiedShowBlockList.get(0).getGameId(),this, true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                // Offline with no cached file, so the placeholder icon is used uncropped.
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.iconnotfound));
            }
            // Extras let the details screen open this release and know it came from a
            // notification.
            toBePendingIntent = new Intent(this,gamedetails.class);
            toBePendingIntent.putExtra("releaseId", notifiedShowBlockList.get(0).getReleaseId());
            toBePendingIntent.putExtra("showBlock", notifiedShowBlockList.get(0));
            toBePendingIntent.putExtra("fromNotification",true);
        }else{
            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.notification_multiple_title))
                    //set Text
                    .setContentText(getResources().getString(R.string.notification_multiple_text))
                    //set icon
                    .setLargeIcon(getCircleBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.notificationrandom)))
                    .setAutoCancel(true)
                    .setLights(getResources().getColor(R.color.appthemecolor), 500, 500);
            // Several releases open the main screen instead of one game's details.
            toBePendingIntent = new Intent(this,main.class);
            toBePendingIntent.putExtra("fromNotification",true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setColor is only applied on API 21 and above.
            mBuilder.setColor(getResources().getColor(R.color.appthemecolor));
        }
        if(preferences.getBoolean("pref_notifications_vibrate",true)){
            // Pattern values alternate wait and vibrate: wait 500, buzz 500, pause 500, buzz 500,
            // pause 500, buzz 500, giving three buzzes.
            mBuilder.setVibrate(new long[]{500, 500, 500,500,500,500});
        }
        if(!waitForPendingImage){
            // When waitForPendingImage is set, this call is skipped and the notification stays
            // unposted here.
            finishNotification(NotificationType.WATCHLIST);
        }
    }

    /**
     * Runs on the OkHttp callback thread when reached from tryFireNewlyAnnouncedNotification. It
     * always finishes immediately.
     */
    private void showNewlyAnnouncedNotification(int amountOfNewlyAnnounced) {
        //Vibrate,led and sound stuff
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        mBuilder = new NotificationCompat.Builder(this);

        // The count is put before the title string, so 3 new games gives "3 " followed by the
        // announced title.
        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(amountOfNewlyAnnounced+" "+getResources().getString(R.string.notification_announced_title))
                //set Text
                .setContentText(getResources().getString(R.string.notification_announced_text))
                //set icon
                .setLargeIcon(getCircleBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.notificationrandom)))
                .setAutoCancel(true)
                .setLights(getResources().getColor(R.color.appthemecolor), 500, 500);
        toBePendingIntent = new Intent(this,main.class);
        toBePendingIntent.putExtra("fromNotificationAnnounced",true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(getResources().getColor(R.color.appthemecolor));
        }
        if(preferences.getBoolean("pref_notifications_vibrate",true)){
            mBuilder.setVibrate(new long[]{500, 500, 500,500,500,500});
        }
         finishNotification(NotificationType.ANNOUNCED);
    }

    public void finishNotification(NotificationType notificationType){
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, toBePendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // Send the notification.
        mNM.notify(NOTIFICATION, mBuilder.build());
        if(notificationType==NotificationType.WATCHLIST){
            MApp.tracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Notification")
                    .setAction("Notification sent")
                    .setLabel("Watchlist notification")
                    .build());
        }else if(notificationType==NotificationType.ANNOUNCED){
            MApp.tracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Notification")
                    .setAction("Notification sent")
                    .setLabel("Announced notification")
                    .build());
        }
        // The service stops itself here, once a notification has been posted and logged.
        stopSelf();
    }

    /**
     * Completes a watchlist notification whose build was deferred, using bM as the large icon
     * exactly as given, without circle cropping.
     */
    public void finishNotificationWithImage(Bitmap bM){
        mBuilder.setLargeIcon(bM);
        finishNotification(NotificationType.WATCHLIST);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    private Bitmap getCircleBitmap(Bitmap bitmap) {
        // The output has the same size as the input, so a non-square input yields an ellipse
        // rather than a circle.
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps the source bitmap's pixels only where the oval is opaque. The corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input is recycled, and the caller must not use it afterwards.
        bitmap.recycle();
        return output;
    }

    private void readFromStorage(int iconId){
        try {
            // Icons are cached by game id, for example game 42 is read from icon_42.png in the app
            // cache directory.
            File f=new File(getCacheDir(), "icon_"+iconId+".png");
            // If the file is missing, mIcon keeps whatever value it already had.
            if(f.exists()){
                FileInputStream in = new FileInputStream(f);
                // decodeStream yields null for an unreadable file, which leaves mIcon null and
                // sends showNotification to the download or placeholder branch.
                mIcon = BitmapFactory.decodeStream(in);
                in.close();
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Joins platform names with ", " in list order. An empty list gives "", and [3, 7] gives
     * name(3) + ", " + name(7).
     */
    private String getPlatformsString(ArrayList<Integer> platformIds){
        int platformCounter = 0;
        String response = "";
        for (Integer i: platformIds){
            if(platformCounter==0){
                response = db.getPlatform(i,false).getPlatformName();
            }else{
                response += ", "+db.getPlatform(i,false).getPlatformName();
            }
            platformCounter++;
        }
        return response;
    }

    /**
     * Starts the download on the main thread, waits on a worker thread, then continues on the main
     * thread.
     */
    private class GetNotificationsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            String format = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Passes the favorites, today's date as yyyy-MM-dd and the region preference (default
            // "1") to the loader. doInBackground then polls until the loader reports it is done.
            dl.downloadNotifications(notifsList,sdf.format(Calendar.getInstance().getTime()),preferences.getString("pref_region", "1"));
        }

        @Override
        protected String doInBackground(String... params) {
            // wait until the data loader has finished downloading
            while(dl.isDownloading()){
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On a loading error nothing is shown, not even the announced fallback.
            if(!dl.getErrorLoading()){
                prepareNotification();
            }
        }
    }

    private void tryFireNewlyAnnouncedNotification() throws Exception {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Sends the platform filter ("0" when filtering is off), the region and today's date as
        // query parameters.
        Request request = new Request.Builder()
                .url(DataLoader.BASE_URL + "fetchannounced.php"+
                        "?platformIds="+getFilterString()+"&regionId="+preferences.getString("pref_region", "1")
                        +"&limitdate="+df.format(new Date()))
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged, and no notification follows.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response closes the body and ends the callback with an exception, so
                // no count is made.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String output = response.body().string();
                JSONArray jArray;
                try {
                    jArray = new JSONArray(output);
                } catch (Exception e){
                    // A body that is not a JSON array counts as zero results.
                    jArray=new JSONArray(); //no matches, error
                }
                int newItemCounter = 0;
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        // An item counts as new when its creationTimestamp is at or after the
                        // stored one (default 0, so every item counts if none was stored). With
                        // 1000 stored, items at 900, 1000 and 1200 give 2. Items without a
                        // readable timestamp are skipped.
                        if(jArray.getJSONObject(i).getInt("creationTimestamp")>=preferences.getInt(getString(R.string.preferences_key_announced_timestamp),0)){
                            newItemCounter++;
                        }
                    } catch (Exception e) {}
                }
                // A positive count alone is not enough: the start intent must also carry
                // INTENT_NOTIFY.
                if(newItemCounter>0&&processIntent.getBooleanExtra(INTENT_NOTIFY,false)){
                    showNewlyAnnouncedNotification(newItemCounter);
                }
            }
        });
    }

    private String getFilterString(){
        //check if Preference is activated
        if(!preferences.getBoolean(getString(R.string.preferences_key_filter_platformactivated),false)){
            // "0" is the filter value sent when platform filtering is switched off.
            return "0";
        }else{
            return preferences.getString(getString(R.string.preferences_key_filter_platforms),"0");
        }
    }

}
