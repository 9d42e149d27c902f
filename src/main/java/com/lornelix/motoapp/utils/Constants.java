/*
 * Gathers shared string and number constants in one class: a preference name, two action strings,
 * two interval values and the keys for store, user, distance and token entries.
 */
package com.lornelix.motoapp.utils;

public class Constants {
    public static final String PREFERENCE_NAME = "MOTOAPP_SP";
    /**
     * Both action strings use a prefix other than this class's package, so senders and receivers
     * must match these exact values.
     */
    public static final String START_JOB_INTENT = "com.pizzaraul.motoapp.intent.action.START_JOB";
    public static final String END_JOB_INTENT = "com.pizzaraul.motoapp.intent.action.END_JOB";
    public static final long TIME_INTERVAL = 10000;
    /**
     * This interval is 15000, 1.5 times the 10000 of TIME_INTERVAL.
     */
    public static final long TIME_INTERVAL_FOR_N = 15000;
    public static final String EMPTY = "";
    /**
     * Changing any key string below makes lookups miss values stored under the old key.
     */
    public static final String PREF_COD_STORE = "codTienda";
    public static final String PREF_SHOP_LAT = "shop_lat";
    public static final String PREF_SHOP_LONG = "shop_long";
    public static final String PREF_MOTORIZADO_TIENDA_METROS = "motorizado_tienda_metros";
    public static final String PREF_MOTORIZADO_CLIENTE_METROS = "motorizado_cliente_metros";
    public static final String PREF_VALIDAR_DISTANCIA_MOTORIZADO_CLIENTE = "validar_distancia_motorizado_cliente";
    public static final String PREF_NAME_USER = "name_user";
    public static final String PREF_COD_USER = "motoCod";
    public static final String PREF_PHOTO_USER = "photo_user";
    public static final String PREF_IMEI = "imei_pref";
    public static final String PREF_FCM_TOKEN = "fcmToken";
    public static final String PREF_FCM_TOKEN_STATUS = "fcmToken_status";
}
