/*
 * Robolectric tests of the two GPS trackers. The socket service is shown storing each fix and
 * emitting it to a Socket.IO server, stopping itself near the shop once no order is pending, and
 * refusing a second start. The HTTP intent service is shown posting its first fix and then
 * stopping. Fixes are simulated through the shadow LocationManager at a chosen distance north of a
 * fixed shop point, whose coordinates and a 100 m radius are seeded in preferences before the
 * tracker is created.
 */
package com.lornelix.motoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.lornelix.motoapp.repositorio.database.dao.LocationDao;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;
import com.lornelix.motoapp.tracker.http.GpsTrackerIntentService;
import com.lornelix.motoapp.tracker.socket.GpsTrackerSocketIOService;
import com.lornelix.motoapp.utils.Utils;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerServicesTest extends AppTestBase {

    /**
     * Shop point written into preferences; every fix is placed relative to it.
     */
    private static final double SHOP_LAT = -12.0464, SHOP_LNG = -77.0428;

    private LocationManager locations() {
        return app.getSystemService(LocationManager.class);
    }

    private void fix(double metersNorthOfShop) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111195 turns meters into degrees of latitude, so 1000 m north adds about
        // 0.00899 degrees while the longitude stays the shop's.
        location.setLatitude(SHOP_LAT + metersNorthOfShop / 111195.0);
        location.setLongitude(SHOP_LNG);
        // Advances the looper clock five seconds before stamping the fix, so successive fixes
        // carry increasing elapsed-realtime values and delayed tasks get to run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).simulateLocation(location);
        // Runs the listener callbacks the simulated fix posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private ServiceController<GpsTrackerSocketIOService> startTracker() {
        grantLocation();
        // Seeds what the tracker reads: the shop coordinates, the courier name, photo and code
        // sent with each fix, and a 100 m shop radius.
        sp.edit().putString("shop_lat", String.valueOf(SHOP_LAT)).putString("shop_long", String.valueOf(SHOP_LNG))
                .putString("name_user", "Juan Quispe").putString("photo_user", "foto.jpg").putString("motoCod", "M001")
                .putLong("motorizado_tienda_metros", 100).apply();
        ServiceController<GpsTrackerSocketIOService> tracker = Robolectric.buildService(GpsTrackerSocketIOService.class).create();
        ShadowLooper.idleMainLooper();
        return tracker;
    }

    @Test
    public void socketTrackerStoresAndEmitsEachFix() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port, which is closed again and then handed to the
        // Socket.IO server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        SocketIOServer socketServer = new SocketIOServer(config);
        List<Map<?, ?>> received = new CopyOnWriteArrayList<>();
        // Records each newCoords payload, decoded by the server as a map.
        socketServer.addEventListener("newCoords", Map.class, (client, coords, ack) -> received.add(coords));
        socketServer.start();
        // Set after the server starts and before the tracker is built, replacing the base class's
        // default so the service connects here.
        System.setProperty("motoapp.socket.url", "http://127.0.0.1:" + port + "/");
        try {
            ServiceController<GpsTrackerSocketIOService> tracker = startTracker();
            // The service runs in the foreground, and its notification title is read through the
            // shadow.
            assertEquals("Motoapp geoubicacion", shadowOf(tracker.get()).getLastForegroundNotification()
                    .extras.getString("android.title"));
            fix(1000);
            waitFor(() -> received.size() == 1);
            // The payload carries the coordinates as strings of the same doubles, plus the name,
            // photo and courier code from preferences.
            assertEquals(Map.of("latitud", String.valueOf(SHOP_LAT + 1000 / 111195.0), "longitud", String.valueOf(SHOP_LNG),
                    "nombre", "Juan Quispe", "imagen", "foto.jpg", "codigo", "M001"), received.get(0));
            // The same fix is also stored locally, with its longitude kept as a string.
            assertEquals(String.valueOf(SHOP_LNG), new LocationDao(app).getLocations().get(0).getLng());
            assertFalse(shadowOf(tracker.get()).isStoppedBySelf());
            tracker.destroy();
        } finally {
            // Stops the Socket.IO server even when an assertion fails.
            socketServer.stop();
        }
    }

    @Test
    public void socketTrackerStopsNearShopWithNothingPending() {
        // An order in estado 0 counts as pending and keeps the tracker running near the shop.
        new PedidoDao(app).insertPedido(pedido("1", 0, null, null));
        ServiceController<GpsTrackerSocketIOService> tracker = startTracker();
        // At 50 m the fix is inside the 100 m radius, but the pending order prevents a stop.
        fix(50);
        assertFalse(shadowOf(tracker.get()).isStoppedBySelf());
        new PedidoDao(app).updateEstado("1", 1);
        // With the order moved to estado 1 nothing is pending, yet 150 m is outside the radius.
        fix(150);
        assertFalse(shadowOf(tracker.get()).isStoppedBySelf());
        // Back inside the radius with nothing pending, the service stops itself.
        fix(50);
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
        // All three fixes are stored, including the one that triggered the stop.
        assertEquals(3, new LocationDao(app).getLocations().size());
        tracker.destroy();
    }

    @Test
    public void socketTrackerIsNotStartedTwice() {
        ServiceController<GpsTrackerSocketIOService> tracker = startTracker();
        Utils.startGpsTrackerSocket(app);
        // While the created tracker is connected, the helper issues no start.
        assertNull(shadowOf(app).getNextStartedService());
        tracker.destroy();
        // After destroy the flag no longer blocks, so a start request is issued.
        Utils.startGpsTrackerSocket(app);
        assertEquals(GpsTrackerSocketIOService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void httpTrackerSendsFirstFixThenStops() throws Exception {
        grantLocation();
        // Seeds the courier and store codes; the courier code appears in the posted path.
        sp.edit().putString("motoCod", "M001").putString("codTienda", "T01").apply();
        answerOk("POST /api/motorizados", "1");
        // startCommand hands the intent over as the platform would after startService.
        ServiceController<GpsTrackerIntentService> tracker = Robolectric.buildService(GpsTrackerIntentService.class,
                new Intent(app, GpsTrackerIntentService.class)).create().startCommand(0, 1);
        // Waits until the service has registered a GPS location request.
        waitFor(() -> !shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The brief pause gives the service time to stop early if it were going to, so the next
        // assertion means it is really waiting for a fix.
        Thread.sleep(100);
        assertFalse(shadowOf(tracker.get()).isStoppedBySelf());
        // A single fix at the shop point is enough to trigger the post.
        fix(0);
        assertEquals("POST /api/motorizados/M001/localizacion HTTP/1.1", request().getRequestLine());
        // After the first fix the service removes its GPS request and then stops itself.
        waitFor(() -> shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        waitFor(() -> shadowOf(tracker.get()).isStoppedBySelf());
        // Exactly one request reached the server, so nothing beyond the first fix was sent.
        assertEquals(1, server.getRequestCount());
    }
}
