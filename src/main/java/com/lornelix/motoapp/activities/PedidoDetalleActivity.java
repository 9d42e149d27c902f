/*
 * Shows one delivery order received through the launching intent, tracks the device position with
 * fused location updates, and lets the rider record the customer's location or mark the order
 * delivered or not delivered. onCreate reads the order, hides actions that no longer apply, fills
 * the views and starts the location client once permission exists. onLocationChanged keeps the
 * latest fix in mLocalizacionActual, which the delivery check, the location upload and the status
 * request all read. Status and location uploads first check connectivity, then post through
 * Retrofit. On success they update the local PedidoDao copy. Every server failure opens a retry
 * dialog that re-sends the same operation.
 */
package com.lornelix.motoapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lornelix.motoapp.R;
import com.lornelix.motoapp.model.PedidoModel;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;
import com.lornelix.motoapp.repositorio.network.MotoAppService;
import com.lornelix.motoapp.repositorio.network.RetrofitUtil;
import com.lornelix.motoapp.repositorio.network.request.EntregarPedidoRequest;
import com.lornelix.motoapp.repositorio.network.request.MarcarClienteRequest;
import com.lornelix.motoapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LocationListener so the fused provider can deliver updates straight to this activity,
 * which is passed as the listener in onConnected and removed in onDestroy.
 */
public class PedidoDetalleActivity extends AppCompatActivity implements LocationListener {

    private static final String TAG = "PedidoDetalleActivity";
    /**
     * Intent extra key under which the caller must put a parcelable PedidoModel; onCreate
     * dereferences the result without a null check.
     */
    public static final String PEDIDO = "detalle_pedido";
    /**
     * Request code matched in onRequestPermissionsResult to tell the fine-location prompt apart
     * from other permission results.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 100;

    private TextView mTvTienda, mTvCliente,
            mTvDireccion, mTvReferencia, mTvDistrito, mTvTelefono,mTvComentario;
    private Button mBtnRegUbicacion;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix from the fused provider; stays null until the first update arrives, and every
     * reader checks for that.
     */
    private Location mLocalizacionActual;

    private PedidoDao mPedidoDao;
    private PedidoModel pedidoModel;

    /**
     * Read for the "motorizado_cliente_metros" distance threshold used by onEntregar.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_detalle);

        mTvTienda = findViewById(R.id.tv_tienda);
        mTvCliente = findViewById(R.id.tv_cliente);
        mTvDireccion = findViewById(R.id.tv_direccion);
        mTvReferencia = findViewById(R.id.tv_refe);
        mTvDistrito = findViewById(R.id.tv_distrito);
        mTvTelefono = findViewById(R.id.tv_telefono);
        mTvComentario = findViewById(R.id.tv_comentario);
        mBtnRegUbicacion = findViewById(R.id.btnregubica);
        Button btnEntregado = findViewById(R.id.btn_entregado);
        Button btnNoEntregado = findViewById(R.id.btn_no_entregado);

        sp = getSharedPreferences("MOTOAPP_SP", MODE_PRIVATE);
        mPedidoDao = new PedidoDao(this);

        pedidoModel = getIntent().getParcelableExtra(PEDIDO);

        // Any estado other than 0 hides all three action buttons, so only an order in state 0 can
        // be acted on from this screen; registration later writes 1 or 2 through updateEstado.
        if(pedidoModel.getEstado()!=0){
            mBtnRegUbicacion.setVisibility(View.GONE);
            btnEntregado.setVisibility(View.GONE);
            btnNoEntregado.setVisibility(View.GONE);
        }

        // Coordinates count as stored only when both strings are non-null and non-empty; once
        // stored, the register-location button is hidden so the customer point is not overwritten
        // from here.
        if(pedidoModel.getLatitud()!=null && !pedidoModel.getLatitud().equals("") &&
                pedidoModel.getLongitud()!=null && !pedidoModel.getLongitud().equals("")){
            mBtnRegUbicacion.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle("N° Pedido : "+pedidoModel.getNumeroPedido());
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.ic_fecha_atras);
        }

        cargarDatosDePedido();

        // Location permission is requested at runtime only from API 23. On older versions it is
        // granted at install. If the permission is missing, the location client is configured once
        // it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                configurarGoogleApi();
            }else{
                String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(this, permission, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }else{
            configurarGoogleApi();
        }

        mBtnRegUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actualizarLocalizacionEnElServidor();
            }
        });

        btnEntregado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEntregar();
            }
        });

        btnNoEntregado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNoEntregar();
            }
        });


    }

    /**
     * Delivery needs both the stored customer coordinates and a current fix, checked in that
     * order, each failure giving its own toast. With no threshold saved the limit is 100 m: a
     * distance of 80 m registers estado 1 with flagRango 0, while 250 m opens the out-of-range
     * confirmation instead.
     */
    public void onEntregar(){

        if (pedidoModel.getLatitud()!= null && !pedidoModel.getLatitud().equals("") &&
                pedidoModel.getLongitud()!=null && !pedidoModel.getLongitud().equals("")) {
            if (mLocalizacionActual != null) {
                Log.v("hasta aqui","--------------");

                Location mLocalizacionCliente= new Location("");

                // A single leading space in the stored strings is stripped before parsing; a value
                // that still cannot be parsed throws from Double.parseDouble here.
                mLocalizacionCliente.setLatitude(Double.parseDouble(pedidoModel.getLatitud().startsWith(" ") ? pedidoModel.getLatitud().substring(1) : pedidoModel.getLatitud()));
                mLocalizacionCliente.setLongitude(Double.parseDouble(pedidoModel.getLongitud().startsWith(" ") ? pedidoModel.getLongitud().substring(1) : pedidoModel.getLongitud()));

                float distance = mLocalizacionActual.distanceTo(mLocalizacionCliente);
                Log.v(TAG,"distance = "+distance);

                // The float distance in metres is compared against a long read from preferences,
                // defaulting to 100 when the key is absent.
                if(distance <= sp.getLong("motorizado_cliente_metros",100))
                    registrarPedido(1, 1, 0);
                else
                    registrarFueraRango(distance);
            }else{
                Toast.makeText(this,"En este momento no se esta pudiendo capturar la localización.",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this,"Primero necesita registrar la localización",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the rider confirm an out-of-range delivery: accepting registers estado 1 with flagRango
     * 1 so the server can tell it apart, and cancelling only closes the dialog and sends nothing.
     */
    private void registrarFueraRango(float distance){

        // Non-cancelable so the dialog can only be left through one of its two buttons; the shown
        // distance is rounded to whole metres.
        new MaterialDialog.Builder(this)
                .title(R.string.app_name)
                .content("El Pedido se registrará como ENTREGADO pero quedará observado porque hemos detectado que estas a "+ Math.round(distance)+" metros del Cliente.")
                .cancelable(false)
                .positiveText("ACEPTAR")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        registrarPedido(1, 1, 1);
                    }
                }).negativeText("CANCELAR")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build().show();
    }



    /**
     * Not delivered sends estado 2 with motivo 1 and flagRango 0, with no distance check and no
     * stored customer location required.
     */
    public void onNoEntregar(){
        registrarPedido(2, 1, 0);
    }

    /**
     * Uploads the current fix as the customer's location; with no fix yet the error dialog is
     * opened with estado 0, so its retry button calls this method again.
     */
    private void actualizarLocalizacionEnElServidor(){
        if(mLocalizacionActual != null){
            actualizarLocalizacionCliente(String.valueOf(mLocalizacionActual.getLatitude()),String.valueOf(mLocalizacionActual.getLongitude()));
        }else{
            mostrarMensajeError("No se pudo obtener la localización, intente nuevamente.", 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each field is written only when its value is non-null, and always upper-cased; a null field
     * keeps whatever text the layout defines.
     */
    private void cargarDatosDePedido(){
        if(pedidoModel != null){
            if(pedidoModel.getTienda() != null)
                mTvTienda.setText(pedidoModel.getTienda().toUpperCase());
            if(pedidoModel.getNombre() != null)
                mTvCliente.setText(pedidoModel.getNombre().toUpperCase()+" "+pedidoModel.getaPaterno().toUpperCase()+" "+pedidoModel.getaMaterno().toUpperCase());
            if(pedidoModel.getDireccion() != null)
                mTvDireccion.setText(pedidoModel.getDireccion().toUpperCase());
            if(pedidoModel.getDistrito()!= null)
                mTvDistrito.setText(pedidoModel.getDistrito().toUpperCase());
            if(pedidoModel.getRefe() != null)
                mTvReferencia.setText(pedidoModel.getRefe().toUpperCase());
            if(pedidoModel.getTelefono() != null){
                // LinkMovementMethod lets any link in the phone text respond to taps.
                mTvTelefono.setMovementMethod(LinkMovementMethod.getInstance());
                // A 9-character phone gets the +51 prefix, so 987654321 is shown as +51987654321;
                // a 7-character phone is shown as is; any other length leaves the view untouched.
                if (pedidoModel.getTelefono().length() == 9){
                    mTvTelefono.setText("+51"+pedidoModel.getTelefono().toUpperCase());

                }else if(pedidoModel.getTelefono().length() == 7){
                    mTvTelefono.setText(""+pedidoModel.getTelefono().toUpperCase());
                }
            }
            if(pedidoModel.getObservacion()!=null)
                mTvComentario.setText(pedidoModel.getObservacion().toUpperCase());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; distance checks and uploads read this field when the rider presses
        // a button, not on each update.
        mLocalizacionActual = location;
        Log.v(TAG, "lat=" + location.getLatitude() + " - lng=" + location.getLongitude());
    }

    /**
     * Builds the client only on the first call and connects it; later calls just connect the
     * existing client. Once connected it asks for high-accuracy updates every 2000 ms, accepting
     * them as often as every 1000 ms. The suspension and failure callbacks do nothing, so if
     * connection fails mLocalizacionActual stays null and the location-dependent actions report
     * that no location is available.
     */
    private void configurarGoogleApi(){
        if(mGoogleApiClient == null){
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) throws SecurityException{
                            LocationRequest locationRequest = new LocationRequest();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            locationRequest.setInterval(2000);
                            locationRequest.setFastestInterval(1000);
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, PedidoDetalleActivity.this);
                        }
                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }else{
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the user denies the prompt nothing is configured, so no fixes ever arrive on this
        // screen.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            configurarGoogleApi();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The DAO is also closed in the success callbacks; here it is closed again when the screen
        // is destroyed.
        if(mPedidoDao != null)
            mPedidoDao.closeDb();
        // Updates are removed before disconnecting because removeLocationUpdates needs a connected
        // client.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    private void mostrarMensaje(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be dismissed without retrying. estado 0 routes the retry to the location
     * upload; any other estado re-sends the status registration with the same estado and flagRango
     * and motivo fixed at 1.
     */
    private void mostrarMensajeError(String msg, final int estadoPedido, final int flagRango){
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("REINTENTAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // estado 0 significa reintentar el registro de la localización del cliente
                        if (estadoPedido == 0)
                            actualizarLocalizacionEnElServidor();
                        else
                            registrarPedido(estadoPedido, 1, flagRango);
                    }
                }).show();
    }

    /**
     * Offline, only a toast is shown and no retry dialog, so the rider must press the button
     * again.
     */
    private void registrarPedido(Integer estado, Integer idMotivo, Integer flagRango){
        if(Utils.isNetworkConnected(this))
            doRegistrarPedidoRequest(estado, idMotivo, flagRango);
        else
            mostrarMensaje("No hay conexion a intenet.");
    }

    /**
     * Shows a blocking progress dialog, then fires two independent requests. updateStatus gets no
     * handling of its result. registrarPedido decides the outcome and is the one that updates
     * local state.
     */
    private void doRegistrarPedidoRequest(final Integer estado, final Integer idMotivo, final Integer flagRango){

        final MaterialDialog mMaterialDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .title(R.string.app_name)
                .content("Procesando...")
                .cancelable(false)
                .build();
        mMaterialDialog.show();

        // Copied into final locals so the anonymous callbacks can use them after this method
        // returns.
        final String numeroPedido = pedidoModel.getNumeroPedido();
        final String codigoTienda = pedidoModel.getCodigoTienda();

        EntregarPedidoRequest entregarPedidoRequest = new EntregarPedidoRequest();
        entregarPedidoRequest.setCodigoTienda(codigoTienda);
        entregarPedidoRequest.setEstado(estado);
        entregarPedidoRequest.setMotivo(idMotivo);
        entregarPedidoRequest.setFlagRango(flagRango);
        // Coordinates are attached only when a fix exists; a not-delivered registration can
        // therefore go out without them.
        if(mLocalizacionActual != null){
            entregarPedidoRequest.setLatitude(String.valueOf(mLocalizacionActual.getLatitude()));
            entregarPedidoRequest.setLongitude(String.valueOf(mLocalizacionActual.getLongitude()));
        }

        // La respuesta de este servicio se ignora
        RetrofitUtil.getRetrofit2().create(MotoAppService.class)
                .updateStatus(pedidoModel.getOrderid()!=null?pedidoModel.getOrderid():"000",codigoTienda,pedidoModel.getTienda(),pedidoModel.getUsuacod(),pedidoModel.getOperadora(),"2",pedidoModel.getFecha()!=null?pedidoModel.getFecha().split(" ")[0]:"0",pedidoModel.getFecha()!=null?pedidoModel.getFecha().split(" ")[1]:"0")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                    }
                });


        RetrofitUtil.getRetrofit().create(MotoAppService.class)
                .registrarPedido(numeroPedido, entregarPedidoRequest)
                .enqueue(new Callback<com.lornelix.motoapp.repositorio.network.response.Response<Integer>>() {
            @Override
            public void onResponse(Call<com.lornelix.motoapp.repositorio.network.response.Response<Integer>> call, Response<com.lornelix.motoapp.repositorio.network.response.Response<Integer>> response) {
                // Only a successful HTTP response whose body has status true counts; then the
                // local estado is updated, the DAO closed, a toast shown and the activity
                // finished.
                if(response.isSuccessful()){
                    if(response.body().isStatus()){
                        // updateEstado returns the number of affected rows, which is only logged;
                        // zero rows does not change the success path.
                        int update = mPedidoDao.updateEstado(numeroPedido, estado);
                        Log.v(TAG,"update local + "+update);
                        mPedidoDao.closeDb();
                        mostrarMensaje("El pedido se procesó correctamente.");
                        onBackPressed();
                    }else{
                        // When status is false and no error object comes back, a general message
                        // offers the retry.
                        if(response.body().getError() != null)
                            mostrarMensajeError(response.body().getError().getErrorMessage(), estado, flagRango);
                        else
                            mostrarMensajeError("Ocurrio un problema, intente nuevamente.", estado, flagRango);
                    }
                }else{
                    mMaterialDialog.dismiss();
                    mostrarMensajeError("Ocurrio un problemal, intente nuevamente.", estado, flagRango);
                }
                mMaterialDialog.dismiss();
            }

            @Override
            public void onFailure(Call<com.lornelix.motoapp.repositorio.network.response.Response<Integer>> call, Throwable t) {
                // Network failures and exceptions go to the same retry dialog as server errors,
                // keeping the original estado and flagRango.
                mostrarMensajeError("Ocurrio un problema, intente nuevamente.", estado, flagRango);
                mMaterialDialog.dismiss();
            }
        });


    }

    /**
     * Same connectivity gate as registrarPedido: offline shows a toast and sends nothing.
     */
    private void actualizarLocalizacionCliente(final String latitude, final String longitude){
        if(Utils.isNetworkConnected(this))
            actualizarLocalizacionClienteRequest(latitude, longitude);
        else
            mostrarMensaje("No hay conexion a intenet.");
    }

    /**
     * Posts the given coordinates for the order's customer code under a blocking progress dialog.
     * On success the model, local database and button visibility are all updated. Any failure
     * opens the retry dialog with estado 0, which calls actualizarLocalizacionEnElServidor and so
     * re-reads the current fix rather than re-sending these values.
     */
    private void actualizarLocalizacionClienteRequest(final String latitude, final String longitude){

        final MaterialDialog mMaterialDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .title(R.string.app_name)
                .content("Registrando localización del cliente...")
                .cancelable(false)
                .build();
        mMaterialDialog.show();

        final String codigoCliente = pedidoModel.getCodigoCliente();

        MarcarClienteRequest marcarClienteRequest = new MarcarClienteRequest();
        marcarClienteRequest.setLatitude(latitude);
        marcarClienteRequest.setLongitude(longitude);

        RetrofitUtil.getRetrofit().create(MotoAppService.class)
                .registrarLocalizacionCliente(codigoCliente, marcarClienteRequest)
                .enqueue(new Callback<com.lornelix.motoapp.repositorio.network.response.Response<Integer>>() {
                    @Override
                    public void onResponse(Call<com.lornelix.motoapp.repositorio.network.response.Response<Integer>> call, Response<com.lornelix.motoapp.repositorio.network.response.Response<Integer>> response) {
                        if(response.isSuccessful()){
                            if(response.body().isStatus()){
                                // The in-memory model is updated so onEntregar passes its
                                // stored-coordinates check immediately, without reloading the
                                // order.
                                pedidoModel.setLatitud(latitude);
                                pedidoModel.setLongitud(longitude);
                                int update = mPedidoDao.updateLocalizacionPedido(pedidoModel.getNumeroPedido(), pedidoModel.getLatitud(), pedidoModel.getLongitud());

                                Log.v(TAG,"local + "+update);
                                mPedidoDao.closeDb();
                                Toast.makeText(PedidoDetalleActivity.this, "Localización guardada correctamente", Toast.LENGTH_SHORT).show();
                                // Hiding the button mirrors the onCreate rule that an order with
                                // stored coordinates cannot have them registered again.
                                mBtnRegUbicacion.setVisibility(View.GONE);
                            }else{
                                if(response.body().getError() != null)
                                    mostrarMensajeError(response.body().getError().getErrorMessage(), 0, 0);
                                else
                                    mostrarMensajeError("Ocurrio un problema, intente nuevamente.", 0, 0);
                            }
                        }else{
                            mMaterialDialog.dismiss();
                            mostrarMensajeError("Ocurrio un problema, intente nuevamente.", 0, 0);
                        }
                        mMaterialDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<com.lornelix.motoapp.repositorio.network.response.Response<Integer>> call, Throwable t) {
                        mMaterialDialog.dismiss();
                        mostrarMensajeError("Ocurrio un problema, intente nuevamente.", 0, 0);
                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detalle, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the screen. The not-delivered menu item behaves like the
        // not-delivered button and then falls through to the superclass result.
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.noentregado:
                registrarPedido(2, 1, 0);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
