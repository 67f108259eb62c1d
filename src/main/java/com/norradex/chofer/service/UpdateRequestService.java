package com.norradex.chofer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norradex.chofer.helper.LogHelper;

/**
 * A started service that a finished trip stops (TripHelper.finishTrip), together with the
 * LocationService; nothing in the app starts it any more.
 */
public class UpdateRequestService extends Service {

    private static final String TAG = "UpdateRequestService";

    // Public method to stop service.
    public static void stopService(Context pContext) {
        pContext.stopService(new Intent(pContext, UpdateRequestService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.getInstance(this).logInfo(TAG, "onStartCommand", "called");
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
