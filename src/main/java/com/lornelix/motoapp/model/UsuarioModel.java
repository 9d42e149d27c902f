/*
 * Read-only courier record with six string fields, getters and no setters. Its fields get values
 * only through reflective deserialization such as Gson's, which maps the keys of the login
 * answer's data object onto these field names.
 */
package com.lornelix.motoapp.model;

/**
 * Courier returned by the login service.
 */
public class UsuarioModel {

    private String codPersonal;
    private String codTienda;
    private String nombreCompleto;
    private String rutaPhoto;
    private String latitudTienda;
    private String longitudTienda;

    public String getCodPersonal() {
        return codPersonal;
    }

    public String getCodTienda() {
        return codTienda;
    }

    public String getNombreCompleto() {
        return nombreCompleto;
    }

    public String getRutaPhoto() {
        return rutaPhoto;
    }

    public String getLatitudTienda() {
        return latitudTienda;
    }

    public String getLongitudTienda() {
        return longitudTienda;
    }
}
