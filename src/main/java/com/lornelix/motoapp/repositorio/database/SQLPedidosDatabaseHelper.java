/*
 * Creates and upgrades the local SQLite database. It holds a pedido table, keyed by a text order
 * number, and a location table of timestamped latitude/longitude rows keyed by an integer _id. The
 * SQL text is assembled in an instance initializer, which runs before the constructor body.
 * SQLiteOpenHelper calls onCreate when the database is first created and onUpgrade when the stored
 * version is below DB_VERSION.
 */
package com.lornelix.motoapp.repositorio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLPedidosDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "pedidos3.db";
    /**
     * Raising this value makes the framework call onUpgrade the next time an existing database is
     * opened, which empties the pedido table.
     */
    private static final Integer DB_VERSION = 2;

    private final StringBuffer SQL_CREATE_TABLE_PEDIDO;
    private final StringBuilder SQL_CREATE_TABLE_LOCATION;
    private final StringBuffer SQL_DELETE_TABLE_PEDIDO;
    {
        SQL_CREATE_TABLE_PEDIDO = new StringBuffer();
        SQL_CREATE_TABLE_PEDIDO.append("CREATE TABLE IF NOT EXISTS pedido ( ");
        SQL_CREATE_TABLE_PEDIDO.append("num TEXT PRIMARY KEY, ");
        SQL_CREATE_TABLE_PEDIDO.append("tienda TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("cliecod TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("nombre TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("paterno TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("materno TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("direccion TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("refe TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("distrito TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("telefono TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("observa TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("operadora TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("fecha TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("latitud TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("longitud TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("cod_tienda TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("estado INTEGER, ");
        SQL_CREATE_TABLE_PEDIDO.append("orderid TEXT, ");
        SQL_CREATE_TABLE_PEDIDO.append("usua_cod TEXT ");
        SQL_CREATE_TABLE_PEDIDO.append(")");

        SQL_CREATE_TABLE_LOCATION = new StringBuilder();
        SQL_CREATE_TABLE_LOCATION.append("CREATE TABLE IF NOT EXISTS location ( ");
        // INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so an insert that omits it
        // gets a new id assigned, and insert() returns that id.
        SQL_CREATE_TABLE_LOCATION.append("_id INTEGER PRIMARY KEY, ");
        SQL_CREATE_TABLE_LOCATION.append("lat TEXT, ");
        SQL_CREATE_TABLE_LOCATION.append("long TEXT, ");
        SQL_CREATE_TABLE_LOCATION.append("date INTEGER )");

        SQL_DELETE_TABLE_PEDIDO = new StringBuffer();
        SQL_DELETE_TABLE_PEDIDO.append("DROP TABLE IF EXISTS pedido");
    }

    public SQLPedidosDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.v("onCreate", "" + SQL_CREATE_TABLE_PEDIDO.toString());
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE_PEDIDO.toString());
        sqLiteDatabase.execSQL(SQL_CREATE_TABLE_LOCATION.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        Log.v("SQLPedidosDBHelper", "onUpgrade()");
        // Both version arguments are ignored, so every upgrade drops pedido. onCreate then
        // recreates pedido empty, while IF NOT EXISTS leaves the location table and its rows in
        // place.
        sqLiteDatabase.execSQL(SQL_DELETE_TABLE_PEDIDO.toString());
        onCreate(sqLiteDatabase);
    }
}
