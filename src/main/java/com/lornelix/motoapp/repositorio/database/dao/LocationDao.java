/*
 * Stores, lists and deletes location fixes in the location table through a writable connection
 * opened in the constructor. Each public data method first checks whether that connection is open.
 * If closeDb has closed it, the method reopens it through a new helper, so the object stays usable
 * after closing. Rows are mapped to LocationModel objects by column name.
 */
package com.lornelix.motoapp.repositorio.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lornelix.motoapp.model.LocationModel;
import com.lornelix.motoapp.repositorio.database.SQLPedidosDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationDao {
    private final static String TAG = "LocationDao";

    /**
     * Projection for getLocations. convertCursorToList looks these columns up by name, so a column
     * dropped from this list would make getColumnIndex return -1 there and the read would fail.
     */
    private final String[] ALL_COLUMNS = {"_id", "lat", "long", "date"};

    private SQLiteDatabase mSQLiteDatabase;
    private Context context;

    public LocationDao(Context context) {
        this.context = context;
        mSQLiteDatabase = new SQLPedidosDatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Returns the new row's _id, or -1 if SQLite rejects the insert. _id is not put here, so the
     * database assigns it.
     */
    public long insertLocation(LocationModel locationModel){
        Log.v(TAG, "Location to insert" + locationModel.toString());

        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("lat", locationModel.getLat());
        contentValues.put("long",locationModel.getLng());
        contentValues.put("date",locationModel.getDate());
        long status = mSQLiteDatabase.insert("location", null, contentValues);
        Log.v(TAG,"status = " + status);

        return status;
    }

    public int deleteLocationById(int _id) {
        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }
        String whereArgs[] = {String.valueOf(_id)};
        // Returns the number of rows removed: 1 when a row with that id exists, 0 otherwise.
        return mSQLiteDatabase.delete("location", "_id=?", whereArgs);
    }


    public List<LocationModel> getLocations() {
        if(!mSQLiteDatabase.isOpen()){
            openDb();
        }
        // The distinct flag has no effect because _id is unique. No order is requested, so rows
        // come back in whatever order SQLite chooses.
        Cursor cursor = mSQLiteDatabase.query(true, "location", ALL_COLUMNS, null,
                null, null, null, null, null);
        return convertCursorToList(cursor);
    }

    private void openDb() {
        mSQLiteDatabase = new SQLPedidosDatabaseHelper(context).getWritableDatabase();
    }

    public void closeDb() {
        mSQLiteDatabase.close();
    }

    private List<LocationModel> convertCursorToList(Cursor cursor) {
        List<LocationModel> locationModels = new ArrayList<>();
        // moveToFirst returns false on an empty table, so the result is then an empty list. The
        // cursor is closed in both cases.
        if (cursor.moveToFirst()) {
            do {
                LocationModel locationModel = new LocationModel();
                locationModel.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                locationModel.setLat(cursor.getString(cursor.getColumnIndex("lat")));
                locationModel.setLng(cursor.getString(cursor.getColumnIndex("long")));
                locationModel.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                locationModels.add(locationModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return locationModels;
    }

}
