/*
 * Cancels the pending service alarm that AlarmTask sets up, by rebuilding the same PendingIntent
 * for NotifyService. AlarmTask.run calls this first, so at most one such alarm is left pending
 * before a new one is set.
 */
package com.teldatec.gamesfeed.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teldatec.gamesfeed.NotifyService;

/**
 *
 * This class contains methods that controlling the daily notification alarm removal.
 *
 */

public class RemoveAlarmTask implements Runnable {   
    private final Context context;
    
    private final AlarmManager am;
    
    public RemoveAlarmTask(Context context) {
        this.context = context;
        // Get the AlarmManager Service
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
    
    public void run() {        
        Intent intent = new Intent(context, NotifyService.class);
        // This intent and the request code 0 below must stay identical to those in AlarmTask.run;
        // otherwise cancel matches a different PendingIntent and the existing alarm keeps firing.
        intent.putExtra("com.teldatec.service.INTENT_NOTIFY", true);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
          intent, 0);
        
        // AlarmManager cancels every alarm whose PendingIntent matches this one, and does nothing
        // if none is set.
        am.cancel(pendingIntent);
    }
}
