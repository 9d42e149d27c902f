package com.lornelix.motoapp.repositorio.network.request;

/**
 * Body of POST pedidos/{idPedido}: the new estado, its reason, whether the courier was out of
 * range, and the device position.
 */
public class EntregarPedidoRequest {

    private String codigoTienda;
    private Integer estado;
    private Integer motivo;
    private Integer flagRango;
    private String latitude;
    private String longitude;

    public void setCodigoTienda(String codigoTienda) {
        this.codigoTienda = codigoTienda;
    }

    public void setEstado(Integer estado) {
        this.estado = estado;
    }

    public void setMotivo(Integer motivo) {
        this.motivo = motivo;
    }

    public void setFlagRango(Integer flagRango) {
        this.flagRango = flagRango;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
