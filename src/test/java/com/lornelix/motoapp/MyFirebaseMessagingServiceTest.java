/*
 * Robolectric tests of the push-message service. A data message carrying tipo reloads orders from
 * the server and replaces the stored ones. It then posts a notification that reopens login with
 * active set, broadcasts a local reload event and starts the socket tracker once. A failed reload
 * keeps the stored orders and broadcasts nothing. A message without data makes no request. A new
 * token is stored, its status reset to 0 and an event announced. Intents are delivered straight to
 * the service, as the platform would deliver them.
 */
package com.lornelix.motoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lornelix.motoapp.activities.LoginActivity;
import com.lornelix.motoapp.firebase.MyFirebaseMessagingService;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;
import com.lornelix.motoapp.tracker.socket.GpsTrackerSocketIOService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends AppTestBase {

    /**
     * Local broadcast actions seen during one test, in arrival order.
     */
    private final List<String> events = new ArrayList<>();

    /** Delivers an intent to the service as the platform does, recording the app's local events. */
    private void deliver(Intent intent) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent event) {
                events.add(event.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("ACTUALIZAR_PEDIDOS_EVENT");
        filter.addAction("ENVIAR_TOKEN_EVENT");
        // Listens for the two local events the service may send.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // startCommand hands the intent to the messaging service as if the platform had delivered
        // it.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dataMessageReloadsOrdersAndNotifies() throws Exception {
        // Courier code that the reload sends as the codPersonal query.
        sp.edit().putString("motoCod", "M001").apply();
        new PedidoDao(app).insertPedido(pedido("1", 0, null, null));
        answerOk("GET /api/pedidos", "[" + pedidoJson("2", 0, null, null) + "]");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // tipo is the only data key in this message.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123").putExtra("tipo", "nuevo"));
        // The notification is posted only after the reload answer has been handled.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        assertEquals("GET /api/pedidos?codPersonal=M001 HTTP/1.1", request().getRequestLine());
        // The stored order is replaced by the single returned one.
        assertEquals("2", new PedidoDao(app).getPedidos().get(0).getNumeroPedido());
        assertEquals(1, new PedidoDao(app).getPedidos().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("REQUEST", notification.getChannelId());
        assertEquals("Usted tiene nuevos pedidos asignados", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens login with active set, which makes login reload orders after signing in.
        assertTrue(tap.getBooleanExtra("active", false));
        assertEquals(List.of("ACTUALIZAR_PEDIDOS_EVENT"), events);
        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(GpsTrackerSocketIOService.class.getName(), tracker.getComponent().getClassName());
        // Exactly one tracker start was requested.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedReloadKeepsOrders() throws Exception {
        sp.edit().putString("motoCod", "M001").apply();
        new PedidoDao(app).insertPedido(pedido("1", 0, null, null));
        answer("GET /api/pedidos", 500, "");
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123").putExtra("tipo", "nuevo"));
        // Waits for the reload request, then sleeps so the failure callback can be posted before
        // the looper is idled.
        request();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("1", new PedidoDao(app).getPedidos().get(0).getNumeroPedido());
        // No reload event is broadcast after a failed reload.
        assertTrue(events.isEmpty());
    }

    @Test
    public void messageWithoutDataDoesNothing() {
        // With no data extras the service makes no request, sends no event and starts no tracker.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123"));
        assertEquals(0, server.getRequestCount());
        assertTrue(events.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newTokenIsStoredAndAnnounced() {
        // A status of 1 has to be reset to 0 when a new token arrives.
        sp.edit().putInt("fcmToken_status", 1).apply();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok:2"));
        assertEquals("tok:2", sp.getString("fcmToken", ""));
        assertEquals(0, sp.getInt("fcmToken_status", -1));
        assertEquals(List.of("ENVIAR_TOKEN_EVENT"), events);
    }
}
