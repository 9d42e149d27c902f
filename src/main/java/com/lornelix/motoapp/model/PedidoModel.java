/*
 * Holds one order: customer name and phone, address details, store, operator, date, coordinates
 * kept as text, a numeric state and two further codes. It implements Parcelable so an order can
 * travel in an Intent extra, as the adapter does when it opens the map screen. The string
 * constants name a pedido table and nineteen columns. The Parcel constructor and writeToParcel
 * must read and write the same nineteen values in the same order and with the same types, or
 * values land in the wrong fields.
 */
package com.lornelix.motoapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PedidoModel implements Parcelable {

    /**
     * Nineteen column names follow, matching the nineteen fields. COD_ESTADO, ORDERID and USUA_COD
     * lack the _COLUMN suffix that the others carry.
     */
    public static final String TABLE_NAME = "pedido";
    public static final String NUM_COLUMN = "num";
    public static final String TIENDA_COLUMN = "tienda";
    public static final String CLIECOD_COLUMN = "cliecod";
    public static final String NOMBRE_COLUMN = "nombre";
    public static final String PATERNO_COLUMN = "paterno";
    public static final String MATERNO_COLUMN = "materno";
    public static final String DIRECCION_COLUMN = "direccion";
    public static final String REFE_COLUMN = "refe";
    public static final String DISTRITO_COLUMN = "distrito";
    public static final String TELEFONO_COLUMN = "telefono";
    public static final String OBSERVA_COLUMN = "observa";
    public static final String OPERADORA_COLUMN = "operadora";
    public static final String FECHA_COLUMN = "fecha";
    public static final String LATITUD_COLUMN = "latitud";
    public static final String LONGITUD_COLUMN = "longitud";
    public static final String COD_TIENDA_COLUMN = "cod_tienda";
    public static final String COD_ESTADO = "estado";
    public static final String ORDERID = "orderid";
    public static final String USUA_COD = "usua_cod";

    /**
     * Número del pedido
     */
    private String numeroPedido;
    /**
     * Nombre de la tienda
     */
    private String tienda;
    /**
     * Código de cliente
     */
    private String codigoCliente;
    /**
     * Nombre del cliente
     */
    private String nombre;
    /**
     * Apellido paterno del cliente
     */
    private String aPaterno;
    /**
     * Apellido materno del cliente
     */
    private String aMaterno;
    /**
     * Dirección del pedido
     */
    private String direccion;
    /**
     * Referencia de la dirección
     */
    private String refe;
    /**
     * Distrito del pedido
     */
    private String distrito;
    /**
     * Teléfono del cliente
     */
    private String telefono;
    /**
     * Observación del pedido
     */
    private String observacion;
    /**
     * Nombre de la operadora
     */
    private String operadora;
    /**
     * Fecha del pedido
     */
    private String fecha;
    /**
     * Latitud del pedido
     */
    private String latitud;
    /**
     * Longitud del pedido
     */
    private String longitud;
    /**
     * Código de la tienda
     */
    private String codigoTienda;

    /**
     * Stored and parcelled as an int, and 0 unless set. The adapter removes the map icon when it
     * is 2.
     */
    private int estado;

    /**
     * orderid and usuacod are parcelled after estado but left out of toString.
     */
    private String orderid;

    private String usuacod;

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getUsuacod() {
        return usuacod;
    }

    public void setUsuacod(String usuacod) {
        this.usuacod = usuacod;
    }

    //region Getters and Setters

    public String getNumeroPedido() {
        // The adapter turns this value into its item id with Long.parseLong, so anything other
        // than digits makes that call throw.
        return numeroPedido;
    }

    public void setNumeroPedido(String numeroPedido) {
        this.numeroPedido = numeroPedido;
    }

    public String getTienda() {
        return tienda;
    }

    public void setTienda(String tienda) {
        this.tienda = tienda;
    }

    public String getCodigoCliente() {
        return codigoCliente;
    }

    public void setCodigoCliente(String codigoCliente) {
        this.codigoCliente = codigoCliente;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getaPaterno() {
        return aPaterno;
    }

    public void setaPaterno(String aPaterno) {
        this.aPaterno = aPaterno;
    }

    public String getaMaterno() {
        return aMaterno;
    }

    public void setaMaterno(String aMaterno) {
        this.aMaterno = aMaterno;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getRefe() {
        return refe;
    }

    public void setRefe(String refe) {
        this.refe = refe;
    }

    public String getDistrito() {
        return distrito;
    }

    public void setDistrito(String distrito) {
        this.distrito = distrito;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    public String getOperadora() {
        return operadora;
    }

    public void setOperadora(String operadora) {
        this.operadora = operadora;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getLatitud() {
        // A null latitude means the order has no location. The adapter shows or hides the map icon
        // on this value alone, while irMapa also requires a longitude.
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getCodigoTienda() {
        return codigoTienda;
    }

    public void setCodigoTienda(String codigoTienda) {
        this.codigoTienda = codigoTienda;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    //endregion

    @Override
    public String toString() {

        // Lists only the first sixteen fields in declaration order, leaving out estado, orderid
        // and usuacod. A null string prints as null.
        StringBuilder builder = new StringBuilder();
        builder.append("PedidoModel{");
        builder.append("numeroPedido=").append(numeroPedido);
        builder.append(", tienda=").append(tienda);
        builder.append(", codigoCliente=").append(codigoCliente);
        builder.append(", nombre=").append(nombre);
        builder.append(", aPaterno=").append(aPaterno);
        builder.append(", aMaterno=").append(aMaterno);
        builder.append(", direccion=").append(direccion);
        builder.append(", refe=").append(refe);
        builder.append(", distrito=").append(distrito);
        builder.append(", telefono=").append(telefono);
        builder.append(", observacion=").append(observacion);
        builder.append(", operadora=").append(operadora);
        builder.append(", fecha=").append(fecha);
        builder.append(", latitud=").append(latitud);
        builder.append(", longitud=").append(longitud);
        builder.append(", codigoTienda=").append(codigoTienda);
        builder.append("}");

        return builder.toString();
    }

    /**
     * Leaves every string null and estado 0, for callers that fill the order through setters.
     */
    public PedidoModel() {

    }

    protected PedidoModel(Parcel in) {
        // Reads in exactly the order writeToParcel writes: sixteen strings, then the int estado,
        // then orderid and usuacod.
        numeroPedido = in.readString();
        tienda = in.readString();
        codigoCliente = in.readString();
        nombre = in.readString();
        aPaterno = in.readString();
        aMaterno = in.readString();
        direccion = in.readString();
        refe = in.readString();
        distrito = in.readString();
        telefono = in.readString();
        observacion = in.readString();
        operadora = in.readString();
        fecha = in.readString();
        latitud = in.readString();
        longitud = in.readString();
        codigoTienda = in.readString();
        estado = in.readInt();
        orderid = in.readString();
        usuacod = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this sequence must be mirrored in the Parcel constructor.
        dest.writeString(numeroPedido);
        dest.writeString(tienda);
        dest.writeString(codigoCliente);
        dest.writeString(nombre);
        dest.writeString(aPaterno);
        dest.writeString(aMaterno);
        dest.writeString(direccion);
        dest.writeString(refe);
        dest.writeString(distrito);
        dest.writeString(telefono);
        dest.writeString(observacion);
        dest.writeString(operadora);
        dest.writeString(fecha);
        dest.writeString(latitud);
        dest.writeString(longitud);
        dest.writeString(codigoTienda);
        dest.writeInt(estado);
        dest.writeString(orderid);
        dest.writeString(usuacod);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild orders from a parcel, and
     * calls newArray when it needs an array of them.
     */
    public static final Creator<PedidoModel> CREATOR = new Creator<PedidoModel>() {
        @Override
        public PedidoModel createFromParcel(Parcel in) {
            return new PedidoModel(in);
        }

        @Override
        public PedidoModel[] newArray(int size) {
            return new PedidoModel[size];
        }
    };
}
