/*
 * Signs the device in and moves on to PedidoListaActivity. Tapping the button runs a chain of
 * checks: Google Play services, then the phone-state and fine-location permissions, then network
 * access, and only then the login request with the device identifier. Each stage calls the next
 * one only when it succeeds. In parallel, Remote Config is fetched to copy distance settings into
 * the "MOTOAPP_SP" preferences and to compare the published app version with the hard-coded one. A
 * successful login stores the user's codes and shop coordinates in those same preferences and
 * keeps the identifier in AppPreferences. When the screen is launched with an "active" extra, the
 * local orders are first replaced from the server.
 */
package com.lornelix.motoapp.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lornelix.motoapp.R;
import com.lornelix.motoapp.model.PedidoModel;
import com.lornelix.motoapp.model.UsuarioModel;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;
import com.lornelix.motoapp.repositorio.network.MotoAppService;
import com.lornelix.motoapp.repositorio.network.RetrofitUtil;
import com.lornelix.motoapp.repositorio.network.request.LoginRequest;
import com.lornelix.motoapp.repositorio.network.response.Response;
import com.lornelix.motoapp.repositorio.pref.AppPreferences;
import com.lornelix.motoapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Preferences file "MOTOAPP_SP", written by both saveValues and the login callback. It is
     * opened in onCreate before any callback can run.
     */
    private SharedPreferences sp;
    /**
     * Matched in onRequestPermissionsResult to recognise the prompt started by
     * loginCheckPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST = 300;
    /**
     * Used by the Play services error dialog and also passed directly by startRegistrationService,
     * so onActivityResult handles both cases alike.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1971;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Manual entry for the device identifier. It is visible only on Android 10 and later when no
     * identifier has been saved yet.
     */
    private EditText etImei;
    /**
     * Holds the identifier saved after an accepted login, which later logins reuse.
     */
    private AppPreferences appPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sp = getSharedPreferences("MOTOAPP_SP", MODE_PRIVATE);
        appPreferences = new AppPreferences(this);
        Button b = findViewById(R.id.btnIngresar);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRegistrationService();
            }
        });

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Until fetched values are activated, the getters return the defaults from this XML
        // resource.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // A cache expiration of 0 asks the server on every launch instead of reusing cached
        // values. If the fetch fails, nothing is written, so the preferences keep whatever an
        // earlier run stored.
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(LoginActivity.this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values become visible to the getters only after activation,
                            // so this call must come before saveValues and validarVersionActual.
                            mFirebaseRemoteConfig.activateFetched();
                            saveValues();
                            validarVersionActual();
                        } else {
                            task.getException().printStackTrace();
                            Log.v(TAG, "error ");
                        }
                    }
                });

        ((TextView) findViewById(R.id.tv_version)).setText("Versión 1.2.0");
        etImei = findViewById(R.id.etImei);
        // On Android 10 and later doLogin does not read the identifier from TelephonyManager, so
        // the user types it unless one is already saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && appPreferences.getImei().isEmpty()) {
            etImei.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the field's layout space, so the rest of the screen does not shift
            // between the two cases.
            etImei.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When Play services is available, this calls onActivityResult itself with RESULT_OK, taking
     * the same path a resolved error dialog returns through. A user-resolvable error shows
     * Google's dialog, and its result arrives later with REQUEST_GOOGLE_PLAY_SERVICES. In every
     * other case, or when no dialog can be shown, only a long toast with the error text appears
     * and the login stops.
     */
    private void startRegistrationService() {
        GoogleApiAvailability mGoogleApiAvailability = GoogleApiAvailability.getInstance();
        int mConnectionStatusCode = mGoogleApiAvailability
                .isGooglePlayServicesAvailable(LoginActivity.this);
        if (mConnectionStatusCode == ConnectionResult.SUCCESS) {
            onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, RESULT_OK, null);
        } else if (mGoogleApiAvailability.isUserResolvableError(mConnectionStatusCode)) {
            if (!mGoogleApiAvailability.showErrorDialogFragment(LoginActivity.this,
                    mConnectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES)) {
                Toast.makeText(LoginActivity.this,
                        mGoogleApiAvailability.getErrorString(mConnectionStatusCode),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(LoginActivity.this,
                    mGoogleApiAvailability.getErrorString(mConnectionStatusCode),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for the Play services request continues to the permission check. A
        // cancelled dialog ends the flow silently, and other request codes go to the superclass.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                    loginCheckPermissions();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Below Android 6.0 permissions are granted at install time, so login starts at once.
     * Otherwise only the missing permissions are requested, and doLogin then waits for
     * onRequestPermissionsResult.
     */
    private void loginCheckPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permisos = checkPermissions();
            if (permisos.length > 0) {
                ActivityCompat.requestPermissions(LoginActivity.this, permisos, MY_PERMISSIONS_REQUEST);
            } else {
                doLogin();
            }
        } else {
            doLogin();
        }
    }

    /**
     * Returns the missing permissions in a fixed order, phone state before fine location, so the
     * array has zero, one or two entries. For example, if only location is granted, it holds just
     * READ_PHONE_STATE.
     */
    private String[] checkPermissions() {
        List<String> permissions = new ArrayList<>();
        int permissionCheckStatus;
        permissionCheckStatus = ContextCompat
                .checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheckStatus != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        permissionCheckStatus = ContextCompat
                .checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheckStatus != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The array is sized exactly, so toArray fills it instead of allocating a new one.
        String[] arrayPermissions = new String[permissions.size()];
        arrayPermissions = permissions.toArray(arrayPermissions);
        return arrayPermissions;
    }

    /**
     * Copies the distance settings under the same key names into the preferences file, where they
     * stay readable without Remote Config.
     */
    private void saveValues() {
        Log.v(TAG, "" + mFirebaseRemoteConfig.getLong("motorizado_cliente_metros"));
        Log.v(TAG, "" + mFirebaseRemoteConfig.getLong("motorizado_tienda_metros"));
        Log.v(TAG, "" + mFirebaseRemoteConfig.getLong("validar_distancia_motorizado_cliente"));
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("motorizado_cliente_metros", mFirebaseRemoteConfig.getLong("motorizado_cliente_metros"));
        editor.putLong("motorizado_tienda_metros", mFirebaseRemoteConfig.getLong("motorizado_tienda_metros"));
        editor.putBoolean("validar_distancia_motorizado_cliente", mFirebaseRemoteConfig.getBoolean("validar_distancia_motorizado_cliente"));
        // apply writes to disk asynchronously, so this completion callback does not block on I/O.
        editor.apply();
    }

    /**
     * Compares by exact string equality with the literal below, which must stay in step with the
     * text set in onCreate. Any difference, for example "1.2.1" or "1.1.9" against "1.2.0", opens
     * the blocking update dialog. A null or empty value skips the check.
     */
    private void validarVersionActual() {
        String currentFireVersion = mFirebaseRemoteConfig.getString("app_version");
        String currentVersion = "1.2.0";
        Log.v(TAG, "current version = " + currentFireVersion);
        if (currentFireVersion != null && !currentFireVersion.equals("")) {
            if (!currentVersion.equals(currentFireVersion)) {
                mostrarPopupVersion(currentFireVersion);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Every requested permission must be granted before login. When only one was requested,
        // its single result decides; an empty result, as when the request is interrupted, is a
        // denial.
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            if (grantResults.length >= 2) {
                // When both permissions were requested, the indexes follow the order from
                // checkPermissions: phone state first, location second.
                boolean phoneStateGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                boolean locationGranted = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                if (locationGranted && phoneStateGranted) {
                    doLogin();
                } else {
                    mostrarMensaje("Todos los permisos son necesarios.");
                }
            } else {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doLogin();
                } else {
                    mostrarMensaje("Todos los permisos son necesarios.");
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled by Back or by tapping outside it, so the user must choose a
     * button. Both buttons finish the activity, so this screen closes either way.
     */
    private void mostrarPopupVersion(final String version) {
        new MaterialDialog.Builder(this)
                .title(R.string.app_name)
                .content("Existe una nueva versión(" + version + "), por favor actualiza la aplicación.")
                .cancelable(false)
                .positiveText("Ir GooglePlay")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final String appPackageName = getPackageName();
                        // Tries the market: scheme for the store app first. If no activity handles
                        // it, the web store page opens instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        finish();
                    }
                })
                .negativeText("Salir")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        finish();
                    }
                }).build().show();
    }

    /**
     * The suppressions cover getDeviceId. On Android 6.0 and later this path is reached only after
     * loginCheckPermissions has confirmed READ_PHONE_STATE.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void doLogin() {
        boolean hasConnection = Utils.isNetworkConnected(this);
        if (hasConnection) {
            // On older devices this stays null when TelephonyManager reports no identifier, and
            // doLoginRequest then receives null.
            String deviceId = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A saved identifier takes precedence over the text field, which is hidden in that
                // case anyway.
                if (appPreferences.getImei().isEmpty()) {
                    deviceId = etImei.getText().toString();
                } else {
                    deviceId = appPreferences.getImei();
                }
                // An empty identifier stops the login here with a toast, and no request is sent.
                if (deviceId.isEmpty()) {
                    Toast.makeText(this, getString(R.string.imei_required), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager.getDeviceId()!= null) {
                    deviceId = telephonyManager.getDeviceId();
                }
            }
            doLoginRequest(deviceId);
        } else {
            mostrarMensaje("No hay conexion a intenet.");
        }
    }

    /**
     * Shows a non-cancellable progress dialog and sends the identifier. An accepted answer stores
     * the user data and moves on. Every outcome, accepted, refused, HTTP error or network failure,
     * dismisses the dialog.
     */
    private void doLoginRequest(final String deviceId) {
        final MaterialDialog mMaterialDialog = new MaterialDialog.Builder(LoginActivity.this)
                .progress(true, 0)
                .title(R.string.app_name)
                .content("Ingresando...")
                .cancelable(false)
                .build();
        mMaterialDialog.show();
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setImei(deviceId);
        Log.v(TAG, "login request");
        RetrofitUtil.getRetrofit()
                .create(MotoAppService.class)
                .login(loginRequest)
                .enqueue(new Callback<Response<UsuarioModel>>() {
                    @Override
                    public void onResponse(Call<Response<UsuarioModel>> call, retrofit2.Response<Response<UsuarioModel>> response) {
                        if (response.isSuccessful()) {
                            // An HTTP success can still carry status false. In that case the
                            // server's error message, if any, is shown and the user stays on this
                            // screen.
                            if (response.body().isStatus()) {
                                UsuarioModel usr = response.body().getBody().getData();
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("motoCod", usr.getCodPersonal());
                                editor.putString("codTienda", usr.getCodTienda());
                                editor.putString("name_user", usr.getNombreCompleto());
                                editor.putString("photo_user", usr.getRutaPhoto());
                                editor.putString("shop_lat", usr.getLatitudTienda());
                                editor.putString("shop_long", usr.getLongitudTienda());
                                editor.apply();
                                // The identifier is saved only after the login is accepted. A
                                // rejected entry is therefore never reused, and the field stays
                                // visible on the next launch.
                                appPreferences.saveImei(deviceId);
                                mMaterialDialog.dismiss();
                                // The "active" extra on the launching intent decides whether
                                // orders are refreshed first. Both branches end in
                                // PedidoListaActivity with the same personnel code.
                                if(getIntent().hasExtra("active")) {
                                   Log.v("JQG","tiene el extra de notificacion");
                                    // apply updates the in-memory preferences at once, so reading
                                    // motoCod back here already sees the value stored just above.
                                    refrescarPedidos(sp.getString("motoCod", ""));
                                } else {
                                   Log.v("JQG","NO tiene el extra de notificacion");
                                    Intent intent = new Intent(getApplicationContext(), PedidoListaActivity.class);
                                    intent.putExtra("CodigoPersonal", usr.getCodPersonal());
                                    startActivity(intent);
                                    // Finishing removes the login screen from the back stack, so
                                    // pressing Back on the list does not return here.
                                    finish();
                                }
                            } else {
                                if (response.body().getError() != null) {
                                    mostrarMensaje(response.body().getError().getErrorMessage());
                                }
                                mMaterialDialog.dismiss();
                            }
                        } else {
                            mostrarMensaje("Ocurrio un problema al verificar su movil, intente nuevamente.");
                            mMaterialDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<Response<UsuarioModel>> call, Throwable t) {
                        t.printStackTrace();
                        mostrarMensaje("Ocurrio un problema al verificar su movil, intente nuevamente.");
                        mMaterialDialog.dismiss();
                    }
                });
    }

    /**
     * Downloads the order list for the given code, replaces the local table with it, and then
     * opens PedidoListaActivity. On any failure the user stays on this screen with a message.
     */
    private void refrescarPedidos(final String codPersonal) {
        final MaterialDialog mMaterialDialog = new MaterialDialog.Builder(LoginActivity.this)
                .progress(true, 0)
                .title(R.string.app_name)
                .content("Actualizando...")
                .cancelable(false)
                .build();
        mMaterialDialog.show();
        RetrofitUtil.getRetrofit()
                .create(MotoAppService.class)
                .obtenerPedidos(codPersonal)
                .enqueue(new Callback<Response<List<PedidoModel>>>() {
                    @Override
                    public void onResponse(Call<Response<List<PedidoModel>>> call, retrofit2.Response<Response<List<PedidoModel>>> response) {
                        // Local orders are deleted before the new ones are inserted, so the table
                        // ends up holding only the server's list. A refused answer keeps them.
                        if (!response.isSuccessful() || !response.body().isStatus()) {
                            mostrarMensaje("Ocurrio un problema al obtener los pedidos, intente nuevamente.");
                            mMaterialDialog.dismiss();
                            return;
                        }
                        PedidoDao pedidoDao = new PedidoDao(LoginActivity.this);
                        pedidoDao.deletePedidos();
                        List<PedidoModel> pedidos = response.body().getBody().getData();
                        // An empty list leaves the table empty and still opens the list screen.
                        for (PedidoModel pedido : pedidos) {
                            pedidoDao.insertPedido(pedido);
                        }
                        mMaterialDialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), PedidoListaActivity.class);
                        intent.putExtra("CodigoPersonal", codPersonal);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<Response<List<PedidoModel>>> call, Throwable t) {
                        // A network failure, like a refused answer, leaves the stored orders
                        // untouched and keeps this screen open, so the user can try again.
                        mostrarMensaje("Ocurrio un problema al obtener los pedidos, intente nuevamente.");
                        mMaterialDialog.dismiss();
                    }
                });
    }

    /**
     * Short toast shared by the permission, network and request error paths. The Play services and
     * identifier checks show their own toasts instead.
     */
    private void mostrarMensaje(String message) {
        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
    }
}
