/*
 * Runs as a foreground service that streams high-accuracy location fixes, requested every 3000 ms,
 * to a Socket.IO server and stores each fix locally. onCreate shows the ongoing notification,
 * starts the Google Play Services client, builds and connects the socket, and reads the shop
 * location once from private preferences. After the client connects, each fix reaches
 * onLocationChanged, which sends it, stores it and checks whether to stop. The service stops
 * itself once a fix lies within the configured distance of the shop and no orders are pending. The
 * public static isConnected flag is set when a socket connect is started and cleared in onDestroy.
 */
package com.lornelix.motoapp.tracker.socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lornelix.motoapp.R;
import com.lornelix.motoapp.model.LocationModel;
import com.lornelix.motoapp.repositorio.database.dao.LocationDao;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.Date;

import org.json.JSONObject;

public class GpsTrackerSocketIOService extends Service implements LocationListener {

    /**
     * Default server address; the system property motoapp.socket.url replaces it in onCreate.
     */
    private static final String SOCKET_GPS_URL = "http://203.0.113.10:3000/";
    /**
     * One event name serves both for emitting fixes and for the incoming listener.
     */
    private static final String NEW_COORDS_MESSAGE = "newCoords";
    /**
     * Keys of the JSON object sent with each fix.
     */
    private static final String LONGITUDE = "longitud";
    private static final String LATITUDE = "latitud";
    private static final String NAME = "nombre";
    private static final String PHOTO = "imagen";
    private static final String CODE = "codigo";
    NotificationManager mNotificationManager;

    private String TAG = "GpsSocketIOServ";
    private GoogleApiClient mGoogleApiClient;
    /**
     * Requested update interval in milliseconds, so about one fix every 3 seconds.
     */
    private final int INTERVAL_TIME = 3000;
    /**
     * Read once in onCreate, so a shop location changed later in preferences is only seen by a new
     * service instance.
     */
    private Location shopLocation = null;
    private SharedPreferences sharedPreferences;
    private PedidoDao pedidoDao;
    private LocationDao locationDao;

    private Socket mSocket;
    /**
     * Static, so it outlives the instance; it becomes true when connect() is called, not when the
     * server confirms, and false in onDestroy or when no socket exists.
     */
    public static Boolean isConnected = false;

    /**
     * These socket handlers only log; each is wrapped in a SocketEventListener so it receives its
     * event name.
     */
    private SocketEventListener.Listener onConnectListener = new SocketEventListener.Listener() {
        @Override
        public void onEventCall(String event, Object... args) {
            Log.v("event call", "conectado si" );
        }
    };

    private SocketEventListener.Listener onConnectErrorListener = new SocketEventListener.Listener() {
        @Override
        public void onEventCall(String event, Object... args) {
            Log.v("event call", "erro al conectar" );
        }
    };

    private SocketEventListener.Listener onConnectTimeoutListener = new SocketEventListener.Listener() {
        @Override
        public void onEventCall(String event, Object... args) {
            Log.v("event call", "time out" );
        }
    };

    private SocketEventListener.Listener onDisconnectListener = new SocketEventListener.Listener() {
        @Override
        public void onEventCall(String event, Object... args) {
            Log.v("event call", "desconectado" );
        }
    };

    private SocketEventListener.Listener onNewCoordsListener = new SocketEventListener.Listener() {
        @Override
        public void onEventCall(String event, Object... args) {
            Log.v("event call", "nuevas coredendasas" );
        }
    };



    private String fgTitle = "Motoapp geoubicacion";
    private String fgBody = "No cerrar cuando esta trabajando";

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs first so the service holds its foreground notification before the slower client and
        // socket setup.
        showforeground();
        Log.w(TAG, "onCreate GpsTrackerSocketIOService");
        // The connection is asynchronous and its callbacks come on the main thread after onCreate
        // returns, so the preferences and DAOs below are ready before the first fix.
        startGoogleApiClient();

        try {
            // The property lookup lets a JVM system property replace the built-in address.
            mSocket = IO.socket(System.getProperty("motoapp.socket.url", SOCKET_GPS_URL));
        } catch (URISyntaxException e) {
            Log.e("JQG", "" + e.getMessage());
        }

        // Must be set before getShopLocation, which reads from it.
        sharedPreferences = getSharedPreferences("MOTOAPP_SP", MODE_PRIVATE);
        shopLocation = getShopLocation();
        pedidoDao = new PedidoDao(this);
        locationDao = new LocationDao(this);

        // Handlers are attached before connect() so the connect event is not missed.
        mSocket.on(Socket.EVENT_CONNECT, new SocketEventListener(Socket.EVENT_CONNECT, onConnectListener));
        mSocket.on(Socket.EVENT_DISCONNECT, new SocketEventListener(Socket.EVENT_DISCONNECT, onDisconnectListener));
        mSocket.on(Socket.EVENT_CONNECT_ERROR, new SocketEventListener(Socket.EVENT_CONNECT_ERROR, onConnectErrorListener));
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, new SocketEventListener(Socket.EVENT_CONNECT_TIMEOUT, onConnectTimeoutListener));
        mSocket.on(NEW_COORDS_MESSAGE, new SocketEventListener(NEW_COORDS_MESSAGE, onNewCoordsListener));
        mSocket.connect();
        isConnected = true;
    }


    /**
     * Android O and later need a channel id on the builder, so that path passes REQUEST and posts
     * and promotes the notification under id 1; older versions build an ongoing notification with
     * getNotification.
     */
    private void showforeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), "REQUEST");
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(fgTitle);
            builder.setContentText(fgBody);
            Notification notification = builder.build();
            mNotificationManager.notify(1, notification);
            startForeground(1, notification);
        } else {
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(fgTitle)
                    .setContentText(fgBody).setSmallIcon(R.drawable.ic_launcher).setOngoing(true).getNotification();
            startForeground(1, notification);
        }

    }


    /**
     * Returns true whenever a socket object exists, calling connect() first if it is disconnected;
     * the emit that follows does not wait for that reconnect.
     */
    private boolean isSocketConnected() {
        if (mSocket == null) {
            isConnected = false;
            return false;
        } else {
            if (!mSocket.connected()) {
                mSocket.connect();
                Log.i(TAG, "reconnecting socket...");
                isConnected = true;
            }
            return true;
        }
    }


    /**
     * Builds the JSON payload from the fix and stored user data, saves the same coordinates with
     * the current time through LocationDao, then emits.
     */
    private void sendNewCoords(Location location) {
        JSONObject newlocationJson = new JSONObject();
        try {
            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            newlocationJson.put(LATITUDE, latitude);
            newlocationJson.put(LONGITUDE, longitude);
            newlocationJson.put(NAME, sharedPreferences.getString("name_user", ""));
            newlocationJson.put(PHOTO, sharedPreferences.getString("photo_user", ""));
            newlocationJson.put(CODE, sharedPreferences.getString("motoCod", ""));

            LocationModel lm = new LocationModel();
            lm.setLat(latitude);
            lm.setLng(longitude);
            // Epoch milliseconds at the moment of sending, not the fix's own time.
            lm.setDate(new Date().getTime());

            locationDao.insertLocation(lm);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(TAG, "new coords sent " + newlocationJson.toString());
        if (isSocketConnected()) mSocket.emit(NEW_COORDS_MESSAGE, newlocationJson);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    /**
     * Start or connect GoogleApiClient of Google Play Services, this is used to get updates in background.
     */
    private synchronized void startGoogleApiClient() {
        // The first call builds the client with its callbacks; later calls only reconnect it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) throws SecurityException {
                            if (mGoogleApiClient.isConnected()) {
                                Log.i(TAG, "Connection connected");
                                registerRequestUpdate();
                            } else
                                Log.i(TAG, "Connection is not connected");
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            Log.i(TAG, "Connection suspended");
                            // Reconnecting after a suspension leads back to onConnected, which
                            // registers for updates again.
                            mGoogleApiClient.connect();
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
                        }
                    }).addApi(LocationServices.API).build();
            mGoogleApiClient.connect();
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Register updates for location
     */
    private void registerRequestUpdate() throws SecurityException {
        // Asks for a fix about every INTERVAL_TIME = 3000 ms; the real delivery rate can vary.
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(INTERVAL_TIME)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Straight-line distance in meters to the shop location read in onCreate.
            float distance = location.distanceTo(shopLocation);
            int cantidadPedidosPendiente = pedidoDao.getCantidadPedidosPendientes();
            Log.v(TAG, "distance = " + distance + ", cantidadPedidosPendiente = " + cantidadPedidosPendiente);
            // The fix is sent before the stop check, so the last position near the shop still
            // reaches the server.
            sendNewCoords(location);
            // Stops when within the threshold (default 100 from motorizado_tienda_metros) with no
            // pending orders; for example, 80 m with 0 pending stops, while 80 m with 1 pending
            // keeps tracking.
            if (distance <= sharedPreferences.getLong("motorizado_tienda_metros", 100) && cantidadPedidosPendiente == 0) {
                Log.e(TAG, "Stopped.");
                stopSelf();
            }
        } else {
            Log.e(TAG, "Location no detected.");
        }
    }

    private Location getShopLocation() {
        // Double.parseDouble throws NumberFormatException on non-numeric stored text, which would
        // happen during onCreate.
        double latitude = Double.parseDouble(sharedPreferences.getString("shop_lat", "0.0"));
        double longitude = Double.parseDouble(sharedPreferences.getString("shop_long", "0.0"));

        // The provider name is empty; this object only carries coordinates for distanceTo.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The socket is disconnected before the client is torn down.
        mSocket.disconnect();
        mSocket.off(Socket.EVENT_CONNECT, new SocketEventListener(Socket.EVENT_CONNECT, onConnectListener));
        mSocket.off(Socket.EVENT_DISCONNECT, new SocketEventListener(Socket.EVENT_DISCONNECT, onDisconnectListener));
        mSocket.off(Socket.EVENT_CONNECT_ERROR, new SocketEventListener(Socket.EVENT_CONNECT_ERROR, onConnectErrorListener));
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, new SocketEventListener(Socket.EVENT_CONNECT_TIMEOUT, onConnectTimeoutListener));
        mSocket.off(NEW_COORDS_MESSAGE, new SocketEventListener(NEW_COORDS_MESSAGE, onNewCoordsListener));

        Log.w(TAG, "onStop GpsTrackerSocketIOService");
        // Disconnects only when the client exists and is connected, since it may still be
        // connecting.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // Cleared last so the static flag shows the stopped service.
        isConnected = false;
    }


}
