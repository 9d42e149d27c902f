/*
 * Robolectric tests of the login screen. They cover the launch with remote settings, the dialog
 * for a different remote version, and a login that stores the courier in preferences and opens the
 * order list. They also cover a login started from a notification that reloads orders, and the
 * toasts for refused permissions, an empty IMEI, server errors and no network. Remote values come
 * from remoteconfig. system properties set before the activity starts. Server answers are
 * registered on the base class's mock server before the button is pressed. Each step idles the
 * main looper so dialogs, permission requests and callbacks get processed.
 */
package com.lornelix.motoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornelix.motoapp.activities.LoginActivity;
import com.lornelix.motoapp.activities.PedidoListaActivity;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    /**
     * Login data object whose keys match UsuarioModel's fields; its values are later expected in
     * preferences.
     */
    private static final String USUARIO = "{\"codPersonal\":\"M001\",\"codTienda\":\"T01\",\"nombreCompleto\":\"Juan Quispe\","
            + "\"rutaPhoto\":\"foto.jpg\",\"latitudTienda\":\"-12.0464\",\"longitudTienda\":\"-77.0428\"}";

    private LoginActivity start(Intent intent) {
        // setup runs create, start and resume, so the screen is fully shown before the test
        // interacts with it.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Types the IMEI, presses Ingresar and answers the permission request, if one is asked. */
    private void ingresar(LoginActivity activity, String imei, Boolean grant) {
        ((EditText) activity.findViewById(R.id.etImei)).setText(imei);
        // Pressing the button either requests permissions or, once they are held, validates the
        // IMEI and calls the server.
        activity.findViewById(R.id.btnIngresar).performClick();
        ShadowLooper.idleMainLooper();
        // null means the test expects no permission request or answers it itself.
        if (grant == null) {
            return;
        }
        ShadowActivity.PermissionsRequest permissionsRequest = shadowOf(activity).getLastRequestedPermission();
        // Phone state is requested first, then fine location.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                permissionsRequest.requestedPermissions);
        // Phone state is always reported granted; only the location result follows grant.
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) {
            // The grant is also made on the shadow, so later permission checks see it.
            grantLocation();
        }
        activity.onRequestPermissionsResult(permissionsRequest.requestCode, permissionsRequest.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, result});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appStartsOnLoginScreenWithRemoteSettings() {
        // Remote client distance, set before start so the activity can copy it into preferences.
        System.setProperty("remoteconfig.motorizado_cliente_metros", "150");
        // The package's launcher entry must resolve to the login activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity activity = start(launcher);

        assertTrue(app instanceof MotoApplication);
        // Crash collection and a high-importance notification channel are expected to be in place
        // once the app has started.
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("REQUEST");
        assertEquals("pedidos", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        assertEquals("Versión 1.2.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etImei).getVisibility());
        // 150 comes from the remote property, while 100 and true are the values stored when no
        // remote value is set.
        assertEquals(150, sp.getLong("motorizado_cliente_metros", 0));
        assertEquals(100, sp.getLong("motorizado_tienda_metros", 0));
        assertTrue(sp.getBoolean("validar_distancia_motorizado_cliente", false));
        // No version dialog appears when no remote version is set.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherRemoteVersionBlocksWithDialog() {
        // A remote version that differs from the app's own produces a blocking dialog naming that
        // version.
        System.setProperty("remoteconfig.app_version", "1.3.0");
        LoginActivity activity = start(null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getContentView().getText().toString().contains("1.3.0"));
        // The positive button opens the store page through ACTION_VIEW and closes the screen.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.lornelix.motoapp", market.getDataString());
        assertTrue(activity.isFinishing());

        activity = start(null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyRemoteVersionShowsNoDialog() {
        // An empty remote version is treated like an unset one.
        System.setProperty("remoteconfig.app_version", "");
        start(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginStoresCourierAndOpensOrders() throws Exception {
        LoginActivity activity = start(null);
        // Registered after start and before the click, so the login call finds it.
        answerOk("POST /api/user/login", USUARIO);
        ingresar(activity, "356938035643809", true);
        // The activity finishes once the login answer has been handled.
        waitFor(activity::isFinishing);

        RecordedRequest request = request();
        assertEquals("POST /api/user/login HTTP/1.1", request.getRequestLine());
        // The IMEI typed in is sent as the JSON request body.
        assertEquals("{\"imei\":\"356938035643809\"}", request.getBody().readUtf8());
        // Each courier field lands under its own preference key, followed by the IMEI under
        // imei_pref.
        assertEquals("M001", sp.getString("motoCod", ""));
        assertEquals("T01", sp.getString("codTienda", ""));
        assertEquals("Juan Quispe", sp.getString("name_user", ""));
        assertEquals("foto.jpg", sp.getString("photo_user", ""));
        assertEquals("-12.0464", sp.getString("shop_lat", ""));
        assertEquals("-77.0428", sp.getString("shop_long", ""));
        assertEquals("356938035643809", sp.getString("imei_pref", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PedidoListaActivity.class.getName(), next.getComponent().getClassName());
        // The courier code is passed to the order list as the CodigoPersonal extra.
        assertEquals("M001", next.getStringExtra("CodigoPersonal"));

        // the stored IMEI is sent next time and its field stays hidden
        activity = start(null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.etImei).getVisibility());
    }

    @Test
    public void loginFromNotificationReloadsOrders() throws Exception {
        // A local order that the reload has to replace.
        new PedidoDao(app).insertPedido(pedido("1", 0, null, null));
        // The active extra marks a launch from a notification, the same extra the push
        // notification's tap intent carries.
        LoginActivity activity = start(new Intent(app, LoginActivity.class).putExtra("active", true));
        answerOk("POST /api/user/login", USUARIO);
        answerOk("GET /api/pedidos", "[" + pedidoJson("7", 0, null, null) + "," + pedidoJson("8", 1, null, null) + "]");
        ingresar(activity, "356938035643809", true);
        waitFor(activity::isFinishing);

        // The first recorded request is the login; the next is the order reload, which carries the
        // courier code as its query.
        request();
        assertEquals("GET /api/pedidos?codPersonal=M001 HTTP/1.1", request().getRequestLine());
        // The old order is gone, replaced by the two returned ones in server order.
        assertEquals(2, new PedidoDao(app).getPedidos().size());
        assertEquals("7", new PedidoDao(app).getPedidos().get(0).getNumeroPedido());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PedidoListaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("M001", next.getStringExtra("CodigoPersonal"));
    }

    @Test
    public void loginFromNotificationKeepsOrdersWhenReloadFails() throws Exception {
        new PedidoDao(app).insertPedido(pedido("1", 0, null, null));
        LoginActivity activity = start(new Intent(app, LoginActivity.class).putExtra("active", true));
        answerOk("POST /api/user/login", USUARIO);
        // A 500 with an empty body makes the order reload fail.
        answer("GET /api/pedidos", 500, "");
        ingresar(activity, "356938035643809", true);
        waitFor(() -> "Ocurrio un problema al obtener los pedidos, intente nuevamente.".equals(ShadowToast.getTextOfLatestToast()));
        // The stored order survives and the screen stays open so the courier can retry.
        assertEquals("1", new PedidoDao(app).getPedidos().get(0).getNumeroPedido());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginRefusalsShowTheirMessages() throws Exception {
        LoginActivity activity = start(null);
        // IMEI "1" is entered before any permission is held, so a permission request is made and
        // left open for the test to answer.
        ingresar(activity, "1", null);
        ShadowActivity.PermissionsRequest interrupted = shadowOf(activity).getLastRequestedPermission();
        // An empty results array, as from an interrupted request, is treated as a refusal.
        activity.onRequestPermissionsResult(interrupted.requestCode, interrupted.requestedPermissions, new int[0]);
        assertEquals("Todos los permisos son necesarios.", ShadowToast.getTextOfLatestToast());
        // Reset so the next check cannot pass on the earlier toast.
        ShadowToast.reset();
        // Denying location yields the same message.
        ingresar(activity, "1", false);
        assertEquals("Todos los permisos son necesarios.", ShadowToast.getTextOfLatestToast());

        grantLocation();
        // With permissions held, an empty IMEI is rejected before any request is made.
        ingresar(activity, "", null);
        assertEquals(activity.getString(R.string.imei_required), ShadowToast.getTextOfLatestToast());

        // A status false answer shows the server's errorMessage as the toast.
        answerError("POST /api/user/login", "El equipo no esta registrado.");
        ingresar(activity, "999", null);
        waitFor(() -> "El equipo no esta registrado.".equals(ShadowToast.getTextOfLatestToast()));

        // An HTTP 500 shows the generic verification message instead.
        answer("POST /api/user/login", 500, "");
        ingresar(activity, "999", null);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Ocurrio un problema al verificar"));
        // Only these two calls reached the server; the earlier refusals sent nothing.
        assertEquals(2, server.getRequestCount());

        // With no active network the check fails before any call, so the count stays at 2.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ingresar(activity, "999", null);
        assertEquals("No hay conexion a intenet.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(2, server.getRequestCount());
    }
}
