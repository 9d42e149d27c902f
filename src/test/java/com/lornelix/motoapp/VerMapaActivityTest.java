/*
 * Opens VerMapaActivity for one order and reads the map from its SupportMapFragment. It checks a
 * single marker at the order's coordinates, with the client's first name as title and the address
 * as snippet, and a camera centred on it at zoom 17. It also checks the my-location layer and a
 * GPS request every 10000 ms that is dropped once the activity is destroyed.
 */
package com.lornelix.motoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lornelix.motoapp.activities.VerMapaActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VerMapaActivityTest extends AppTestBase {

    @Test
    public void mapShowsTheOrder() {
        grantLocation();
        ActivityController<VerMapaActivity> controller = Robolectric.buildActivity(VerMapaActivity.class,
                new Intent(app, VerMapaActivity.class).putExtra("ver_pedido", pedido("1", 0, "-12.0470", "-77.0330"))).setup();
        VerMapaActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        // Idling after getMapAsync lets the callback run before the map is read.
        ShadowLooper.idleMainLooper();

        assertEquals(1, map.get().getMarkers().size());
        Marker marker = map.get().getMarkers().get(0);
        assertEquals(-12.0470, marker.getPosition().latitude, 0);
        assertEquals(-77.0330, marker.getPosition().longitude, 0);
        assertEquals("Maria", marker.getTitle());
        assertEquals("Jr. Lampa 520", marker.getSnippet());
        // assertSame requires the camera target to be the marker's own LatLng object, not just an
        // equal one.
        assertSame(marker.getPosition(), map.get().getCameraPosition().target);
        assertEquals(17, map.get().getCameraPosition().zoom, 0);
        assertTrue(map.get().isMyLocationEnabled());
        assertEquals(10000, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // Destroying the activity must remove its location request, which the empty list below
        // confirms.
        controller.destroy();
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
