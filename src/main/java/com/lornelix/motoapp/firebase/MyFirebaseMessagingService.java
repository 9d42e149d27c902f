/*
 * Handles Firebase Cloud Messaging events. A new token is saved in the MOTOAPP_SP preferences and
 * announced by a local broadcast. A message with a data payload triggers a download of the orders
 * for the stored motoCod. A successful answer replaces the local order table, posts a
 * notification, sends an update broadcast and starts the GPS tracker service. The notification
 * manager is fetched in onCreate and used later by showNotification.
 */
package com.lornelix.motoapp.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lornelix.motoapp.R;
import com.lornelix.motoapp.activities.LoginActivity;
import com.lornelix.motoapp.model.PedidoModel;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;
import com.lornelix.motoapp.repositorio.network.MotoAppService;
import com.lornelix.motoapp.repositorio.network.RetrofitUtil;
import com.lornelix.motoapp.repositorio.network.response.Response;
import com.lornelix.motoapp.tracker.socket.GpsTrackerSocketIOService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private SharedPreferences sp;

    /**
     * These are the action names of the in-process broadcasts sent by sendEventToken and
     * sendEvent, and receivers must register with these exact strings.
     */
    public static final String ENVIAR_TOKEN_INTENT = "ENVIAR_TOKEN_EVENT";

    public static final String ACTUALIZAR_PEDIDOS_INTENT = "ACTUALIZAR_PEDIDOS_EVENT";

    private final static String TAG = "MessagingService";

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        sp = getSharedPreferences("MOTOAPP_SP", Context.MODE_PRIVATE);

        Log.v("InstanceIDService", "Refreshed token: " + token);
        // The token is saved, with fcmToken_status reset to 0, before the broadcast goes out, so a
        // receiver of the broadcast finds the new token already stored.
        sp.edit().putString("fcmToken", token).putInt("fcmToken_status", 0).apply();

        sendEventToken();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.v(TAG, "From: " + remoteMessage.getFrom());

        // Messages without a data payload are only logged. The payload's content is never read,
        // and its presence alone starts a refresh.
        if (remoteMessage.getData().size() > 0) {
            Log.v(TAG, "Message data payload: " + remoteMessage.getData());

            // When no motoCod is stored, an empty string is sent as the code.
            String strUserCod = getSharedPreferences("MOTOAPP_SP", Context.MODE_PRIVATE).getString("motoCod", "");

            refrescarPedidos(strUserCod);
        }
    }

    private void refrescarPedidos(final String userCode) {

        MotoAppService service = RetrofitUtil.getRetrofit().create(MotoAppService.class);

        // The request runs asynchronously, and every local change happens in the callbacks below.
        service.obtenerPedidos(userCode).enqueue(new Callback<Response<List<PedidoModel>>>() {

            @Override
            public void onResponse(Call<Response<List<PedidoModel>>> call,
                                   retrofit2.Response<Response<List<PedidoModel>>> response) {

                // A refused answer leaves the stored orders as they are.
                if (!response.isSuccessful() || !response.body().isStatus()) {
                    return;
                }
                PedidoDao pedidoDao = new PedidoDao(MyFirebaseMessagingService.this);
                // All stored orders are deleted first, so after the loop the table holds exactly
                // the server's list. An empty list leaves the table empty and still raises the
                // notification.
                pedidoDao.deletePedidos();

                List<PedidoModel> pedidosEncontrados =
                        response.body().getBody().getData();

                for (PedidoModel pedidoTmp : pedidosEncontrados) {
                    pedidoDao.insertPedido(pedidoTmp);
                }

                showNotification();
                sendEvent();

                // From Android O a service start from the background must use
                // startForegroundService, and the started service is then expected to call
                // startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    startForegroundService(new Intent(MyFirebaseMessagingService.this, GpsTrackerSocketIOService.class));
                } else {

                    startService(new Intent(MyFirebaseMessagingService.this, GpsTrackerSocketIOService.class));
                }
            }

            @Override
            public void onFailure(Call<Response<List<PedidoModel>>> call, Throwable t) {
                // A failed call is sent again at once with the same code, with no delay or attempt
                // limit.
                refrescarPedidos(userCode);
            }
        });
    }

    private void sendEvent() {

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTUALIZAR_PEDIDOS_INTENT));
    }

    private void showNotification() {

        Intent intent = new Intent(this, LoginActivity.class);
        // Tapping the notification starts LoginActivity in a fresh task, clearing any activities
        // already there, with the extra active set to true.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("active", true);

        // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take on
        // this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123456, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The current time, cast to int, gives each notification its own id, so a new one is added
        // beside the previous one instead of replacing it.
        int id = (int) System.currentTimeMillis();
        NotificationCompat.Builder builder = null;

        // From Android O the builder gets the channel id REQUEST. Older versions use the builder
        // without a channel and otherwise identical settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "REQUEST";

            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Usted tiene nuevos pedidos asignados")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setAutoCancel(true)
                    .setDefaults(39);

        } else {
            builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Usted tiene nuevos pedidos asignados")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setAutoCancel(true)
                    .setDefaults(39);

        }

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(id, builder.build());
    }

    private void sendEventToken() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ENVIAR_TOKEN_INTENT));
    }
}
