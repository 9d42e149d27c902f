package com.lornelix.motoapp.repositorio.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit instances for the MotoApp API and for the order-status service. Their base URLs are
 * the settings "motoapp.api.url" and "motoapp.status.url" (system properties), by default the
 * stand-in server of stubs/ on this machine. Callbacks run on the main thread.
 */
public class RetrofitUtil {

    public static Retrofit getRetrofit() {
        return build(System.getProperty("motoapp.api.url", "http://127.0.0.1:8080/api/"), GsonConverterFactory.create());
    }

    public static Retrofit getRetrofit2() {
        return build(System.getProperty("motoapp.status.url", "http://127.0.0.1:8080/status/"), ScalarsConverterFactory.create());
    }

    private static Retrofit build(String baseUrl, Converter.Factory converter) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(converter)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
