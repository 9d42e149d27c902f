// Stand-in for the Google Maps SDK's Marker.
package com.google.android.gms.maps.model;

/**
 * Reads the options on each call, so later option changes show here, unlike the SDK.
 */
public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
