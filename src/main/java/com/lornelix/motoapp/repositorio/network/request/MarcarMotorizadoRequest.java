/*
 * Body with a position as latitude and longitude strings plus a store code. Each is set
 * separately, and any field left unset stays null.
 */
package com.lornelix.motoapp.repositorio.network.request;

public class MarcarMotorizadoRequest {

    private String latitude;
    private String longitude;
    private String codigoTienda;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setCodigoTienda(String codigoTienda) {
        this.codigoTienda = codigoTienda;
    }
}
