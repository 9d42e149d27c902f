/*
 * Drives PedidoListaActivity under Robolectric for courier M001. When the local table has no
 * pending order, opening fetches the courier's orders from /api/pedidos and stores them; otherwise
 * it only reads the table. Orders are split by estado over three ViewPager pages (0 pending, 1
 * delivered, 2 not delivered), each a PedidoPagerFragment whose arguments carry its list. Tests
 * also cover fetch failures, the push-token upload and its status flag, the refresh broadcast, the
 * Actualizar menu item, and the rows that open the detail and map screens.
 */
package com.lornelix.motoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lornelix.motoapp.activities.PedidoDetalleActivity;
import com.lornelix.motoapp.activities.PedidoListaActivity;
import com.lornelix.motoapp.activities.PedidoPagerFragment;
import com.lornelix.motoapp.activities.VerMapaActivity;
import com.lornelix.motoapp.adapters.PedidosPagerAdapter;
import com.lornelix.motoapp.model.PedidoModel;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;
import com.lornelix.motoapp.tracker.socket.GpsTrackerSocketIOService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PedidoListaActivityTest extends AppTestBase {

    private PedidoListaActivity open() {
        // The courier code goes both into preferences and into the intent extra, and the fetch URL
        // carries it as codPersonal=M001.
        sp.edit().putString("motoCod", "M001").apply();
        PedidoListaActivity activity = Robolectric.buildActivity(PedidoListaActivity.class,
                new Intent(app, PedidoListaActivity.class).putExtra("CodigoPersonal", "M001")).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static PedidoPagerFragment page(PedidoListaActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Takes the fragment from the adapter; the tests call getView() on it, so it is the
        // attached page rather than a new one.
        return (PedidoPagerFragment) ((PedidosPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** The numbers of the orders on each page, in tab order. */
    private static List<List<String>> pages(PedidoListaActivity activity) {
        List<List<String>> pages = new ArrayList<>();
        // Reads three pages in tab order, and a page whose argument list is missing counts as
        // empty.
        for (int i = 0; i < 3; i++) {
            List<String> numeros = new ArrayList<>();
            ArrayList<PedidoModel> pedidos = page(activity, i).getArguments().getParcelableArrayList(PedidoPagerFragment.PEDIDOS_PARAM);
            if (pedidos != null) {
                pedidos.forEach(p -> numeros.add(p.getNumeroPedido()));
            }
            pages.add(numeros);
        }
        return pages;
    }

    private static boolean hasPages(PedidoListaActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter() != null;
    }

    @Test
    public void fetchesOrdersWhenNonePendingAndSortsThemByEstado() throws Exception {
        // Stored order 9 has estado 1, so nothing is pending and opening fetches; the four fetched
        // orders then replace it, leaving 4 rows rather than 5.
        new PedidoDao(app).insertPedido(pedido("9", 1, null, null));
        answerOk("GET /api/pedidos", "[" + pedidoJson("1", 0, null, null) + "," + pedidoJson("2", 1, "-12.0", "-77.0")
                + "," + pedidoJson("3", 2, null, null) + "," + pedidoJson("4", 0, "-12.0", "-77.0") + "]");
        PedidoListaActivity activity = open();
        waitFor(() -> hasPages(activity));

        assertEquals("GET /api/pedidos?codPersonal=M001 HTTP/1.1", request().getRequestLine());
        // Orders 1 and 4 (estado 0) go to the first page, 2 (estado 1) to the second and 3 (estado
        // 2) to the third, each page keeping answer order.
        assertEquals(List.of(List.of("1", "4"), List.of("2"), List.of("3")), pages(activity));
        assertEquals(4, new PedidoDao(app).getPedidos().size());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals("PENDIENTES", tabs.getTabAt(0).getText());
        assertEquals("ENTREGADOS", tabs.getTabAt(1).getText());
        assertEquals("NO ENTREGADOS", tabs.getTabAt(2).getText());
        // Opening the list also starts the GPS tracker service.
        assertEquals(GpsTrackerSocketIOService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // pending orders stored: no fetch; the refresh event and Actualizar read the table again
        new PedidoDao(app).insertPedido(pedido("5", 2, null, null));
        // The refresh broadcast rereads the table, so the new order 5 (estado 2) joins page three
        // without any request.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTUALIZAR_PEDIDOS_EVENT"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("3", "5"), pages(activity).get(2));
        new PedidoDao(app).updateEstado("5", 1);
        // After order 5 moves to estado 1, Actualizar also only rereads the table, so the single
        // request counted is the first fetch.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Actualizar));
        assertEquals(List.of("2", "5"), pages(activity).get(1));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void emptyAnswerShowsEmptyPages() {
        // An empty array still builds the pages, and each page shows the empty message in place of
        // its list.
        answerOk("GET /api/pedidos", "[]");
        PedidoListaActivity activity = open();
        waitFor(() -> hasPages(activity));
        ShadowLooper.idleMainLooper();
        View page = page(activity, 0).getView();
        assertEquals(View.GONE, page.findViewById(R.id.lv_lista_pedidos).getVisibility());
        TextView vacio = page.findViewById(R.id.tv_mensaje_vacio);
        assertEquals(View.VISIBLE, vacio.getVisibility());
        assertEquals("No hay pedidos.", vacio.getText().toString());
        assertEquals(List.of(List.of(), List.of(), List.of()), pages(activity));
    }

    @Test
    public void fetchFailuresShowTheirMessages() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no network, opening shows a toast and sends nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PedidoListaActivity activity = open();
        assertEquals("No hay conexion a internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        // the fetch flag is down after a fetch: the next refresh shows the table, the one after fetches
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Actualizar));
        assertTrue(hasPages(activity));
        assertEquals(0, server.getRequestCount());
        // A 500 answer gives the generic retry message, not the answer's body.
        answer("GET /api/pedidos", 500, "");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Actualizar));
        waitFor(() -> "Ocurrio un problema al obtener los pedidos, intente nuevamente.".equals(ShadowToast.getTextOfLatestToast()));

        answerError("GET /api/pedidos", "Sin pedidos asignados");
        // The first Actualizar after a fetch again only reads the table and the second one
        // fetches; the server's error message becomes the toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Actualizar));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Actualizar));
        waitFor(() -> "Sin pedidos asignados".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pushTokenIsSentUntilAccepted() throws Exception {
        new PedidoDao(app).insertPedido(pedido("1", 0, null, null));
        // Status 0 marks a token not yet accepted, and the upload is a PUT with the courier code
        // and the token in the path.
        sp.edit().putString("fcmToken", "tok:1").putInt("fcmToken_status", 0).apply();
        // The first upload is refused, so the status must stay 0.
        answerError("PUT /api/motorizados", "No se pudo guardar");
        open();
        assertEquals("PUT /api/motorizados/M001/tok:1 HTTP/1.1", request().getRequestLine());
        // A short real-time wait lets the background answer arrive before the main looper runs its
        // result, so the unchanged status below reflects the refusal.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, sp.getInt("fcmToken_status", -1));

        answerOk("PUT /api/motorizados", "1");
        // The token broadcast retries the upload, and once it is accepted the status becomes 1.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ENVIAR_TOKEN_EVENT"));
        ShadowLooper.idleMainLooper();
        request();
        waitFor(() -> sp.getInt("fcmToken_status", 0) == 1);

        // With status 1 the broadcast sends nothing, so the total stays at two requests.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ENVIAR_TOKEN_EVENT"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void rowsShowOrdersAndOpenDetailAndMap() {
        PedidoDao dao = new PedidoDao(app);
        // Orders 1, 2 and 4 are pending (2 has no coordinates) and 3 is not delivered; with
        // pending orders stored, no fetch happens.
        dao.insertPedido(pedido("1", 0, "-12.0470", "-77.0330"));
        dao.insertPedido(pedido("2", 0, null, null));
        dao.insertPedido(pedido("3", 2, "-12.0470", "-77.0330"));
        dao.insertPedido(pedido("4", 0, "-12.0480", "-77.0340"));
        PedidoListaActivity activity = open();
        ListView pendientes = page(activity, 0).getView().findViewById(R.id.lv_lista_pedidos);
        // Rows show the name upper-cased but the phone and address as stored, unlike the detail
        // screen, which adds +51 and upper-cases the address.
        View row = pendientes.getAdapter().getView(0, null, pendientes);
        assertEquals("MARIA LOPEZ DIAZ", ((TextView) row.findViewById(R.id.tv_nombre)).getText().toString());
        assertEquals("987654321", ((TextView) row.findViewById(R.id.tv_telefono)).getText().toString());
        assertEquals("Jr. Lampa 520", ((TextView) row.findViewById(R.id.tv_direccion)).getText().toString());
        View icon = row.findViewById(R.id.iv_vermapa);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // A pending order without coordinates keeps the map icon's space (INVISIBLE), while on the
        // not-delivered page the icon is removed (GONE) even when coordinates are set.
        assertEquals(View.INVISIBLE, pendientes.getAdapter().getView(1, null, pendientes)
                .findViewById(R.id.iv_vermapa).getVisibility());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ListView noEntregados = page(activity, 2).getView().findViewById(R.id.lv_lista_pedidos);
        assertEquals(View.GONE, noEntregados.getAdapter().getView(0, null, noEntregados)
                .findViewById(R.id.iv_vermapa).getVisibility());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        // The map icon of row 2 (order 4) first asks for fine location, and once that is granted
        // the map opens with that order as ver_pedido.
        pendientes.getAdapter().getView(2, null, pendientes).findViewById(R.id.iv_vermapa).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        grantLocation();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("4", ((PedidoModel) shadowOf(activity).getNextStartedActivity().getParcelableExtra("ver_pedido")).getNumeroPedido());
        // With the permission now held, order 1's icon opens VerMapaActivity directly.
        icon.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerMapaActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1", ((PedidoModel) map.getParcelableExtra("ver_pedido")).getNumeroPedido());

        // A row click opens the detail screen with that order as detalle_pedido.
        pendientes.performItemClick(row, 0, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PedidoDetalleActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", ((PedidoModel) detail.getParcelableExtra("detalle_pedido")).getNumeroPedido());
    }
}
