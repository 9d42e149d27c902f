/*
 * Turns on Crashlytics crash collection when the process starts and, on Android 8.0 (API 26) and
 * later, registers a high-importance notification channel with the ID "REQUEST" so that
 * notifications posted to that channel can be shown.
 */
package com.lornelix.motoapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MotoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "pedidos";
            String description = "no desactivar es necesario para los pedidos";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Registering a channel whose ID already exists does not create a second one, so
            // running this on every launch leaves a single channel.
            NotificationChannel channel = new NotificationChannel("REQUEST", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
