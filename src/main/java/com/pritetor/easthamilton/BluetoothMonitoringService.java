/*
 * Placeholder service that only logs under the "estimote" tag when it is created, started or
 * destroyed. onBind returns null, so it cannot be bound, and START_STICKY asks the system to
 * restart it if it is killed.
 */
package com.pritetor.easthamilton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BluetoothMonitoringService extends Service {
    private static final String TAG = "estimote";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {



        Log.d(TAG, "Bluetooth changed");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Bluetooth destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.d(TAG, "Bluetooth monitoring");



        return Service.START_STICKY;
    }
}
