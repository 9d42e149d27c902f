/*
 * Wraps the app's private shared-preferences file so a single IMEI string can be saved in the
 * background and read back, giving empty text when none was saved.
 */
package com.lornelix.motoapp.repositorio.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private SharedPreferences sp;

    public AppPreferences(Context context) {
        sp = context.getSharedPreferences("MOTOAPP_SP", Context.MODE_PRIVATE);
    }

    public void saveImei(String imei) {
        sp.edit().putString("imei_pref", imei).apply();
    }

    public String getImei() {
        return sp.getString("imei_pref", "");
    }

}
