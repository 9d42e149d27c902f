/*
 * Static helpers that check for an active network and start the socket GPS tracker service.
 */
package com.lornelix.motoapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.lornelix.motoapp.tracker.socket.GpsTrackerSocketIOService;

public class Utils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // This is false when no network is active at all, which is how the login test simulates
        // being offline by setting the active network info to null.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Starts the GPS socket tracker unless it already runs; in the foreground from Android O.
     */
    public static void startGpsTrackerSocket(Context context) {
        // The check relies on the service's static isConnected flag. The tracker test shows a
        // second start being skipped while a tracker is alive and issued again after destroy.
        if (GpsTrackerSocketIOService.isConnected) {
            return;
        }
        Intent intent = new Intent(context, GpsTrackerSocketIOService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
