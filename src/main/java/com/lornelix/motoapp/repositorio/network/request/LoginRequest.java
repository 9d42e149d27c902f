/*
 * Login body that holds only the IMEI, serialized as an imei key.
 */
package com.lornelix.motoapp.repositorio.network.request;

public class LoginRequest {

    private String imei;

    public void setImei(String imei) {
        this.imei = imei;
    }
}
