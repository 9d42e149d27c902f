/*
 * Drives PedidoDetalleActivity under Robolectric. Each test stores an order and opens the screen
 * with it as the detalle_pedido extra, then clicks buttons or menu items. It checks the header
 * texts, button visibility, toasts and dialogs, the requests the mock server received and the
 * order's state in the local table. Device fixes go through the platform LocationManager shadow
 * and are placed a chosen number of metres north of the client point. A registration sends a
 * status call and a POST to /api/pedidos that may arrive in either order, so assertRegistered
 * sorts them before comparing.
 */
package com.lornelix.motoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lornelix.motoapp.activities.PedidoDetalleActivity;
import com.lornelix.motoapp.model.PedidoModel;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PedidoDetalleActivityTest extends AppTestBase {

    /**
     * Client coordinates shared by the orders and the fixes, so fix(0) lands exactly on the client
     * and gives a distance of zero.
     */
    private static final double LAT = -12.0470, LNG = -77.0330;

    /**
     * The permission is granted and the order stored before the activity is built, so setup finds
     * both; idling the main looper then runs the work setup posted, such as the location request
     * checked in showsOrderForPendingWithoutLocation.
     */
    private PedidoDetalleActivity open(PedidoModel pedido) {
        grantLocation();
        new PedidoDao(app).insertPedido(pedido);
        PedidoDetalleActivity activity = Robolectric.buildActivity(PedidoDetalleActivity.class,
                new Intent(app, PedidoDetalleActivity.class).putExtra("detalle_pedido", pedido)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A device fix through the platform's location service, metersNorth of the client. */
    private void fix(double metersNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 110600 m, so fix(160) moves the fix 160 / 110600 ≈
        // 0.001447 degrees north, which the activity reports back as 160 metres.
        location.setLatitude(LAT + metersNorth / 110600.0);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        // The fix reaches whatever listeners the activity registered through the location stub,
        // which hands them on to this GPS provider.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String text(PedidoDetalleActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertRegistered(PedidoDetalleActivity activity, String body) throws Exception {
        // Waits until the activity finishes, which it does after a successful registration, and
        // only then reads the two recorded requests.
        waitFor(activity::isFinishing);
        RecordedRequest status = request();
        RecordedRequest registro = request();
        // If the first request read is the /api/ POST, the pair is swapped, so status always holds
        // the status call and registro the POST.
        if (status.getPath().startsWith("/api/")) {
            RecordedRequest first = status;
            status = registro;
            registro = first;
        }
        // The same status path is expected for delivered and not-delivered registrations, so it
        // does not follow the estado sent in the POST body.
        assertEquals("/status/ws_updateStatusOrder/510/T01/Tienda%20Centro/S01/Ana/2/2026-12-17/12:30:00", status.getPath());
        assertEquals("POST /api/pedidos/10 HTTP/1.1", registro.getRequestLine());
        // Only a prefix of the body is compared, so trailing fields such as the fix's exact
        // coordinates can vary.
        assertTrue(registro.getBody().readUtf8().startsWith(body));
        assertEquals("El pedido se procesó correctamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsOrderForPendingWithoutLocation() {
        // Estado 0 with no client coordinates shows both the register-location button and the
        // delivered button.
        PedidoModel pedido = pedido("10", 0, null, null);
        // The lower-case surname is shown upper-cased with its accent kept.
        pedido.setaPaterno("lópez");
        PedidoDetalleActivity activity = open(pedido);
        assertEquals("N° Pedido : 10", activity.getSupportActionBar().getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("TIENDA CENTRO", text(activity, R.id.tv_tienda));
        assertEquals("MARIA LÓPEZ DIAZ", text(activity, R.id.tv_cliente));
        assertEquals("JR. LAMPA 520", text(activity, R.id.tv_direccion));
        assertEquals("PLAZA", text(activity, R.id.tv_refe));
        assertEquals("LIMA", text(activity, R.id.tv_distrito));
        // The fixture's phone 987654321 appears with a +51 prefix; the other phone forms are
        // checked in otherPhonesAndEstadosShowNoButtons.
        assertEquals("+51987654321", text(activity, R.id.tv_telefono));
        assertEquals("TIMBRE", text(activity, R.id.tv_comentario));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnregubica).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_entregado).getVisibility());
        // The location request made at open asks for a fix every 2000 ms.
        assertEquals(2000, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void locationStartsOnceGranted() {
        PedidoModel pedido = pedido("10", 0, null, null);
        // The activity is built without grantLocation or a stored order, so it has to ask for
        // permission; the grant answered below then starts exactly one GPS request.
        PedidoDetalleActivity activity = Robolectric.buildActivity(PedidoDetalleActivity.class,
                new Intent(app, PedidoDetalleActivity.class).putExtra("detalle_pedido", pedido)).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        grantLocation();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void otherPhonesAndEstadosShowNoButtons() {
        // Estado 1 with coordinates already set hides all three action buttons, and a seven-digit
        // phone is shown unchanged.
        PedidoModel pedido = pedido("10", 1, "-12.0", "-77.0");
        pedido.setTelefono("4271234");
        PedidoDetalleActivity activity = open(pedido);
        assertEquals("4271234", text(activity, R.id.tv_telefono));
        for (int id : new int[]{R.id.btnregubica, R.id.btn_entregado, R.id.btn_no_entregado}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // The same order is stored again and reopened with estado 0: because its coordinates are
        // set, only the register-location button stays hidden, and the five-digit phone shows as
        // empty.
        pedido.setEstado(0);
        pedido.setTelefono("12345");
        activity = open(pedido);
        assertEquals("", text(activity, R.id.tv_telefono));
        assertEquals(View.GONE, activity.findViewById(R.id.btnregubica).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_entregado).getVisibility());
    }

    @Test
    public void registersClientLocationFromTheFix() throws Exception {
        // No fix has arrived yet, so the click opens a retry dialog instead of sending anything.
        PedidoDetalleActivity activity = open(pedido("10", 0, null, null));
        activity.findViewById(R.id.btnregubica).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No se pudo obtener la localización, intente nuevamente.",
                message(dialog));

        // The retry goes through the dialog's positive button, after a fix at the client point.
        answerOk("POST /api/clientes", "1");
        fix(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.btnregubica).getVisibility() == View.GONE);
        RecordedRequest request = request();
        // The client code C10 is in the path, and the body holds the fix's coordinates as strings.
        assertEquals("POST /api/clientes/C10/localizacion HTTP/1.1", request.getRequestLine());
        assertEquals("{\"latitude\":\"" + LAT + "\",\"longitude\":\"" + LNG + "\"}", request.getBody().readUtf8());
        assertEquals("Localización guardada correctamente", ShadowToast.getTextOfLatestToast());
        // The saved latitude is also written into the stored order.
        assertEquals(String.valueOf(LAT), new PedidoDao(app).getPedidos().get(0).getLatitud());

        // Removing the active network makes the next click stop at a no-connection toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnregubica).performClick();
        assertEquals("No hay conexion a intenet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deliversWithinRangeUpToItsLimit() throws Exception {
        // A range of 0 metres is stored, yet a fix exactly on the client point (distance 0) still
        // delivers without a dialog and with flagRango 0.
        sp.edit().putLong("motorizado_cliente_metros", 0).apply();
        // The latitude is stored with a leading space and is still accepted as client coordinates,
        // since delivery goes ahead.
        PedidoDetalleActivity activity = open(pedido("10", 0, " " + LAT, String.valueOf(LNG)));
        answerOk("POST /api/pedidos", "1");
        answer("GET /status/", 200, "OK");
        // Clicked before any fix, the button gives only a toast, and no request reaches the
        // server.
        activity.findViewById(R.id.btn_entregado).performClick();
        assertEquals("En este momento no se esta pudiendo capturar la localización.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        fix(0);
        activity.findViewById(R.id.btn_entregado).performClick();
        assertRegistered(activity, "{\"codigoTienda\":\"T01\",\"estado\":1,\"motivo\":1,\"flagRango\":0,\"latitude\":\"-12.04");
        assertEquals(1, new PedidoDao(app).getPedidos().get(0).getEstado());
    }

    @Test
    public void deliversBeyondRangeAfterConfirmation() throws Exception {
        // No range is stored here, so a fix 160 m north is out of range: a dialog names the
        // distance, nothing is sent until it is accepted, and the body then carries flagRango 1.
        PedidoDetalleActivity activity = open(pedido("10", 0, String.valueOf(LAT), String.valueOf(LNG)));
        answerOk("POST /api/pedidos", "1");
        answer("GET /status/", 200, "OK");
        fix(160);
        activity.findViewById(R.id.btn_entregado).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("estas a 160 metros del Cliente"));
        assertEquals(0, server.getRequestCount());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertRegistered(activity, "{\"codigoTienda\":\"T01\",\"estado\":1,\"motivo\":1,\"flagRango\":1,");
    }

    @Test
    public void deliveryNeedsClientLocation() {
        // With no client coordinates, delivery is refused even though a fix is present.
        PedidoDetalleActivity activity = open(pedido("10", 0, null, null));
        fix(0);
        activity.findViewById(R.id.btn_entregado).performClick();
        assertEquals("Primero necesita registrar la localización", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void notDeliveredFromButtonRetriesAfterRefusal() throws Exception {
        // Not-delivered needs neither a fix nor client coordinates; its body has estado 2 and no
        // coordinates.
        PedidoDetalleActivity activity = open(pedido("10", 0, null, null));
        // The first registration POST is refused with this message, which is shown in a dialog
        // while the activity stays open.
        answerError("POST /api/pedidos", "Pedido bloqueado");
        answer("GET /status/", 200, "OK");
        activity.findViewById(R.id.btn_no_entregado).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pedido bloqueado", message(dialog));
        assertFalse(activity.isFinishing());
        // Both requests of the failed attempt are read off here, so assertRegistered later sees
        // only the retry's pair.
        request();
        request();

        answerOk("POST /api/pedidos", "1");
        // The dialog's positive button retries the registration, now against an accepting answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertRegistered(activity, "{\"codigoTienda\":\"T01\",\"estado\":2,\"motivo\":1,\"flagRango\":0}");
        assertEquals(2, new PedidoDao(app).getPedidos().get(0).getEstado());
    }

    @Test
    public void notDeliveredFromMenu() throws Exception {
        PedidoDetalleActivity activity = open(pedido("10", 0, null, null));
        answerOk("POST /api/pedidos", "1");
        answer("GET /status/", 200, "OK");
        // The menu item takes the same not-delivered path as the button and produces the same
        // body.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.noentregado));
        assertRegistered(activity, "{\"codigoTienda\":\"T01\",\"estado\":2,\"motivo\":1,\"flagRango\":0}");
    }
}
