package com.teldatec.gamesfeed;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.teldatec.gamesfeed.util.AlarmTask;


public class RebootService extends Service {

    @Override
    public void onCreate() {
    }

    //Trigger alarm method
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs AlarmTask once per start. START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        new AlarmTask(this).run();
        System.out.println("alarm set");
        stopSelf();
        return START_NOT_STICKY;
    }
    /**
     * Class for clients to access
     */
    public class ServiceBinder extends Binder {
        /**
         * Gives in-process binders direct access to this instance.
         */
        RebootService getService() {
            return RebootService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    // This is the object that receives interactions from clients
    private final IBinder mBinder = new ServiceBinder();

}
