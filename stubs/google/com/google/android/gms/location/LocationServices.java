// Stand-in for Google Play services' LocationServices: the fused location provider hands on to
// the platform's LocationManager (GPS provider), so fixes come from Android's own location service.
package com.google.android.gms.location;

import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           LocationListener listener) throws SecurityException {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = listener::onLocationChanged;
            client.getLocationRequests().put(listener, platformListener);
            // Only the interval reaches the platform request, with GPS alone; priority and fastest
            // interval are dropped, unlike the fused provider, which uses both.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                    platformListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = client.getLocationRequests().remove(listener);
            if (platformListener != null) {
                manager(client).removeUpdates(platformListener);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return client.getContext().getSystemService(LocationManager.class);
        }
    }
}
