package com.teldatec.gamesfeed.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teldatec.gamesfeed.NotifyService;

import java.util.Calendar;

/**
 *
 * This class contains methods that controlling the daily notification alarm scheduling.
 *
 */

public class AlarmTask implements Runnable {   
	// The application's Context object
    private final Context context;
    
    private final AlarmManager am;
    
    private int gameId;
    
    //simple constructor
    public AlarmTask(Context context) {
        this.context = context;
        // Get the AlarmManager Service
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
    
    //remove alarm and reset alarm
    public void run() {        
        // Cancels any pending notify alarm before the new one is set.
        new RemoveAlarmTask(context).run();
        
        // Set the alarm here.
        Calendar date = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        
        //gets notify time from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Expects "HH:mm", for example "09:00". A value without a colon, or with non-numeric
        // parts, makes the split indexing or parseInt throw.
        String notificationsTime = prefs.getString("pref_notifications_time", "09:00");
        String[] notificationsTimeArray = notificationsTime.split(":");
        
        date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(notificationsTimeArray[0]));
        date.set(Calendar.MINUTE, Integer.parseInt(notificationsTimeArray[1]));
        date.set(Calendar.SECOND, 0);
        
        // If today's time has passed, it moves to tomorrow: at 10:30 with "09:00", the alarm is
        // set for 09:00 tomorrow.
        if(currentDate.after(date))
        {
        	date.add(Calendar.DATE, 1);
        }
        

        // Request to start the service when the alarm date is upon us
        // We don't start an activity as we just want to pop up a notification into the system bar not a full
        // activity
        Intent intent = new Intent(context, NotifyService.class);
        intent.putExtra("com.teldatec.service.INTENT_NOTIFY", true);

        // Request code 0 and this target service must stay the same as in RemoveAlarmTask, or that
        // cancel will not find this alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
          intent, 0);
        
        // One-shot RTC alarm; it does not wake the device. Another run() is needed to schedule the
        // next day.
        am.set(AlarmManager.RTC,
                date.getTimeInMillis(), pendingIntent);             
    }
}
