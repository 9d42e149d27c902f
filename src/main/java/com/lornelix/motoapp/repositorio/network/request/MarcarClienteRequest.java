/*
 * Body with a position as latitude and longitude strings. Each field stays null until its setter
 * is called.
 */
package com.lornelix.motoapp.repositorio.network.request;

public class MarcarClienteRequest {

    private String latitude;
    private String longitude;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
