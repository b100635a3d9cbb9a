/*
 * Drives the Leanback background of one activity. updateBackgroundWithDelay debounces: each call
 * cancels the pending Timer and schedules a new task 500 ms out, so when the selection moves
 * several times within that window only the last ShowBlock gets its art downloaded. The Timer
 * fires on its own thread, so the task posts to a main-looper Handler before starting
 * DownloadGameArtTask, which is handed the BackgroundManager to set the image.
 */
package com.teldatec.gamesfeed.forTV;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import androidx.leanback.app.BackgroundManager;
import android.util.DisplayMetrics;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.tasks.DownloadGameArtTask;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.util.Timer;
import java.util.TimerTask;

public class GamesFeedBackgroundManager {
    private static int BACKGROUND_UPDATE_DELAY_MS = 500;
    private final Handler mHandler;
    private final int DEFAULT_BACKGROUND_RESOURCE = R.drawable.tv_defaultbackground;
    /**
     * Static, so each new instance replaces the drawable shared by all instances.
     */
    private static Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private Activity mActivity;
    Timer mBackgroundTimer;
    private BackgroundManager mBackgroundManager;


    public GamesFeedBackgroundManager(Activity act) {
        mHandler = new Handler(Looper.getMainLooper());
        mActivity = act;
        mDefaultBackground = act.getResources().getDrawable(DEFAULT_BACKGROUND_RESOURCE);
        mBackgroundManager = BackgroundManager.getInstance(act);
        // The setDrawable calls below act on the window attached here.
        mBackgroundManager.attach(act.getWindow());
        mMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    public void updateBackground(Drawable drawable) {

        mBackgroundManager.setDrawable(drawable);

    }

    public void clearBackground() {

        mBackgroundManager.setDrawable(mDefaultBackground);

    }

    private class UpdateBackgroundTask extends TimerTask {
        private ShowBlock sB;

        public UpdateBackgroundTask(ShowBlock sB) {
            this.sB = sB;
        }

        @Override
        public void run() {
            // Timer threads must not touch views, so the work is moved to the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sB != null) updateBackground(sB);
                }
            });
        }
    }

    private void startBackgroundTimer(ShowBlock sB) {
        if (null != mBackgroundTimer) {
            // A cancelled Timer cannot schedule again, so a fresh one is made for every request.
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(sB), BACKGROUND_UPDATE_DELAY_MS);
    }

    public void updateBackgroundWithDelay(ShowBlock sB) {
        startBackgroundTimer(sB);
    }

    public void updateBackground(ShowBlock sB) {
        new DownloadGameArtTask(mBackgroundManager, sB.getGameId(), mActivity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
