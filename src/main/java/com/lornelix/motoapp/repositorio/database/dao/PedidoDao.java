/*
 * Reads and writes delivery orders in the pedido table, mapping each row to a PedidoModel by
 * column name and back through ContentValues. The constructor opens a writable connection through
 * the shared database helper. Each method that touches the database checks that connection first
 * and reopens it if closeDb closed it, so the DAO can be closed and reused. Rows are keyed by the
 * text order number num, which is also the key the update methods match on.
 */
package com.lornelix.motoapp.repositorio.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lornelix.motoapp.model.PedidoModel;
import com.lornelix.motoapp.repositorio.database.SQLPedidosDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class PedidoDao {
    private final static String TAG = "PedidoDao";

    /**
     * These names must match the pedido table and the names read in convertCursorToList. A name
     * missing from this projection makes getColumnIndex return -1 there.
     */
    private final String[] ALL_COLUMNS = {"num", "tienda", "cliecod", "nombre", "paterno", "materno", "direccion", "refe", "distrito",
                                                "telefono", "observa", "operadora", "fecha", "latitud", "longitud", "cod_tienda", "estado", "orderid", "usua_cod"};

    private SQLiteDatabase mSQLiteDatabase;
    private Context context;

    public PedidoDao(Context context) {
        this.context = context;
        mSQLiteDatabase = new SQLPedidosDatabaseHelper(context).getWritableDatabase();
    }

    public List<PedidoModel> getPedidos() {
        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }
        // The distinct flag changes nothing because num is unique. All rows are returned,
        // unfiltered and in no defined order.
        Cursor cursor = mSQLiteDatabase.query(true, "pedido", ALL_COLUMNS, null,
                null, null, null, null, null);
        return convertCursorToList(cursor);
    }

    public PedidoModel getPedidoById(Integer id){
        return null;
    }

    /**
     * Loads every row and counts in memory those whose estado equals 0. For example, rows with
     * estado 0, 1 and 0 give 2, and an empty table gives 0.
     */
    public int getCantidadPedidosPendientes(){
        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }

        Cursor cursor = mSQLiteDatabase.query(true, "pedido", ALL_COLUMNS, null,
                null, null, null, null, null);
        List<PedidoModel> listaPedidos = convertCursorToList(cursor);
        int contador = 0;
        for(PedidoModel pedidoModel: listaPedidos){
            if(pedidoModel.getEstado()==0){
                contador++;
            }
        }

        return contador;
    }

    public long insertPedido(PedidoModel pedidoModel){
        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }
        // This is a plain insert. A second order with an existing num violates the primary key, so
        // nothing is written and -1 is returned instead of the new row id.
        long status = mSQLiteDatabase.insert("pedido", null, convertPedidosToContentValues(pedidoModel));
        Log.v(TAG,"status = " + status);
        return status;
    }

    /**
     * Changes only the estado column of the row whose num matches. Returns the number of rows
     * updated, which is 0 when no order has that number.
     */
    public int updateEstado(String num,Integer estado){
        ContentValues contentValues = new ContentValues();
        contentValues.put("estado",estado);
        String whereClause = "num=?";
        String[] whereArgs = {String.valueOf(num)};

        Log.v("pedidodao","num = " +  num + " - estado=" + estado);

        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }

        return mSQLiteDatabase.update("pedido",contentValues,whereClause,whereArgs);
    }

    /**
     * Overwrites only the stored coordinates, as text, for the matching order. Returns the number
     * of rows changed, at most 1 because num is unique.
     */
    public int updateLocalizacionPedido(String num, String latitud, String longitud){
        ContentValues contentValues = new ContentValues();
        contentValues.put("latitud",latitud);
        contentValues.put("longitud",longitud);

        String whereClause = "num=?";
        String[] whereArgs = {String.valueOf(num)};

        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }

        return mSQLiteDatabase.update("pedido",contentValues,whereClause,whereArgs);
    }

    /**
     * A null where clause removes every row in the table. The returned value is the count of rows
     * deleted.
     */
    public int deletePedidos() {
        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }
        return mSQLiteDatabase.delete("pedido",null, null);
    }

    private void openDb() {
        mSQLiteDatabase = new SQLPedidosDatabaseHelper(context).getWritableDatabase();
    }

    public void closeDb() {
        mSQLiteDatabase.close();
    }

    /**
     * Fills all nineteen columns, including the key num, for insertPedido. Null getter results are
     * stored as NULL.
     */
    private ContentValues convertPedidosToContentValues(PedidoModel pedidoModel) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("num", pedidoModel.getNumeroPedido());
        contentValues.put("tienda", pedidoModel.getTienda());
        contentValues.put("cliecod", pedidoModel.getCodigoCliente());
        contentValues.put("nombre", pedidoModel.getNombre());
        contentValues.put("paterno", pedidoModel.getaPaterno());
        contentValues.put("materno", pedidoModel.getaMaterno());
        contentValues.put("direccion", pedidoModel.getDireccion());
        contentValues.put("refe", pedidoModel.getRefe());
        contentValues.put("distrito", pedidoModel.getDistrito());
        contentValues.put("telefono", pedidoModel.getTelefono());
        contentValues.put("observa", pedidoModel.getObservacion());
        contentValues.put("operadora", pedidoModel.getOperadora());
        contentValues.put("fecha", pedidoModel.getFecha());
        contentValues.put("latitud", pedidoModel.getLatitud());
        contentValues.put("longitud", pedidoModel.getLongitud());
        contentValues.put("cod_tienda", pedidoModel.getCodigoTienda());
        contentValues.put("estado", pedidoModel.getEstado());
        contentValues.put("orderid", pedidoModel.getOrderid());
        contentValues.put("usua_cod", pedidoModel.getUsuacod());



        return contentValues;
    }

    /**
     * Walks the cursor from its first row, creating one PedidoModel per row in cursor order, and
     * an empty cursor yields an empty list. The cursor is closed here, so callers must not use it
     * afterwards.
     */
    private List<PedidoModel> convertCursorToList(Cursor cursor) {
        List<PedidoModel> pedidoModels = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                PedidoModel pedidoModel = new PedidoModel();
                pedidoModel.setNumeroPedido(cursor.getString(cursor.getColumnIndex("num")));
                pedidoModel.setTienda(cursor.getString(cursor.getColumnIndex("tienda")));
                pedidoModel.setCodigoCliente(cursor.getString(cursor.getColumnIndex("cliecod")));
                pedidoModel.setNombre(cursor.getString(cursor.getColumnIndex("nombre")));
                pedidoModel.setaPaterno(cursor.getString(cursor.getColumnIndex("paterno")));
                pedidoModel.setaMaterno(cursor.getString(cursor.getColumnIndex("materno")));
                pedidoModel.setDireccion(cursor.getString(cursor.getColumnIndex("direccion")));
                pedidoModel.setRefe(cursor.getString(cursor.getColumnIndex("refe")));
                pedidoModel.setDistrito(cursor.getString(cursor.getColumnIndex("distrito")));
                pedidoModel.setTelefono(cursor.getString(cursor.getColumnIndex("telefono")));
                pedidoModel.setObservacion(cursor.getString(cursor.getColumnIndex("observa")));
                pedidoModel.setOperadora(cursor.getString(cursor.getColumnIndex("operadora")));
                pedidoModel.setFecha(cursor.getString(cursor.getColumnIndex("fecha")));
                pedidoModel.setLatitud(cursor.getString(cursor.getColumnIndex("latitud")));
                pedidoModel.setLongitud(cursor.getString(cursor.getColumnIndex("longitud")));
                pedidoModel.setCodigoTienda(cursor.getString(cursor.getColumnIndex("cod_tienda")));
                // estado is the only column read as an integer, and it is the value
                // getCantidadPedidosPendientes compares with 0.
                pedidoModel.setEstado(cursor.getInt(cursor.getColumnIndex("estado")));
                pedidoModel.setOrderid(cursor.getString(cursor.getColumnIndex("orderid")));
                Log.v("db","cargando " + pedidoModel.getOrderid());
                pedidoModel.setUsuacod(cursor.getString(cursor.getColumnIndex("usua_cod")));
                Log.v("db","cargando " + pedidoModel.getUsuacod());

                pedidoModels.add(pedidoModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return pedidoModels;
    }
}
