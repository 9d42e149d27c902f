/*
 * Shows a courier's orders on three swipeable tabs: pending, delivered and not delivered. The
 * orders come from a local store, which is refilled from a web service. On every resume the
 * activity registers two local broadcast receivers, rebuilds the pages from the stored orders, and
 * sends the saved push-messaging token if the server has not yet accepted it. actualizarPedidos
 * reads the store, and when there are no pending orders it downloads through obtenerPedidos. A
 * download that returns orders replaces the stored ones and calls actualizarPedidos again. Every
 * rebuild hands new fragments to a new pager adapter in showOrders.
 */
package com.lornelix.motoapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.lornelix.motoapp.R;
import com.lornelix.motoapp.adapters.PedidosPagerAdapter;
import com.lornelix.motoapp.model.PedidoModel;
import com.lornelix.motoapp.repositorio.database.dao.PedidoDao;
import com.lornelix.motoapp.repositorio.network.MotoAppService;
import com.lornelix.motoapp.repositorio.network.RetrofitUtil;
import com.lornelix.motoapp.repositorio.network.response.Response;
import com.lornelix.motoapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

public class PedidoListaActivity extends AppCompatActivity {
    private static final String TAG = "PedidoListaActivity";

    /**
     * Rebuilds the pages when an "ACTUALIZAR_PEDIDOS_EVENT" local broadcast arrives, but only
     * while the activity is resumed.
     */
    private BroadcastReceiver mOrdersRefresherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            actualizarPedidos();
        }
    };

    /**
     * Retries the token upload when an "ENVIAR_TOKEN_EVENT" local broadcast arrives while the
     * activity is resumed.
     */
    private BroadcastReceiver mTokenRefresherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendFcmToken();
        }
    };

    private ViewPager mVpPedidos;
    private PedidoDao mPedidoDao;

    /**
     * Holds the keys "fcmToken", "fcmToken_status" and "motoCod" that sendFcmToken reads and
     * writes.
     */
    private SharedPreferences sp;

    /**
     * Kept as a field because showOrders reads it directly. It stays null until actualizarPedidos
     * first sorts orders, so an empty download before then makes the pending page show its empty
     * message.
     */
    private ArrayList<PedidoModel> pedidosPendientes;
    /**
     * Sent as the parameter of the order download; it is null when the starting intent lacks the
     * "CodigoPersonal" extra.
     */
    private String codPersonal;

    /**
     * Stops two downloads in a row when the store has no pending orders. Trace: true with 0
     * pending gives false and a download. The downloaded orders come back into actualizarPedidos,
     * and if all are delivered there are still 0 pending, but the flag is false, so the else
     * branch shows them and sets it back to true.
     */
    boolean flagpendientes=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_lista);
        mVpPedidos = findViewById(R.id.viewpager);
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        setTitle(R.string.app_name);

        mPedidoDao = new PedidoDao(this);

        sp = getSharedPreferences("MOTOAPP_SP", MODE_PRIVATE);

        codPersonal = getIntent().getStringExtra("CodigoPersonal");
        Log.v(TAG, "codPersonal= " + codPersonal);

        // Links the two widgets both ways: swiping moves the tab indicator, and tapping a tab sets
        // the page.
        mVpPedidos.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mVpPedidos.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The tab order must match the page order built in showOrders.
        tabLayout.addTab(tabLayout.newTab().setText("PENDIENTES"));
        tabLayout.addTab(tabLayout.newTab().setText("ENTREGADOS"));
        tabLayout.addTab(tabLayout.newTab().setText("NO ENTREGADOS"));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs on every creation of the activity, including recreation after a
        // configuration change.
        Utils.startGpsTrackerSocket(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are live only between onResume and onPause. Broadcasts sent while the activity
        // is in the background are lost, and the refresh below makes up for them.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mOrdersRefresherReceiver, new IntentFilter("ACTUALIZAR_PEDIDOS_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mTokenRefresherReceiver, new IntentFilter("ENVIAR_TOKEN_EVENT"));

        actualizarPedidos();
        sendFcmToken();
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOrdersRefresherReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenRefresherReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PedidoAdapter asks through this activity; the page on screen, whose row asked, handles
        // the result.
        ((PedidosPagerAdapter) mVpPedidos.getAdapter()).getItem(mVpPedidos.getCurrentItem())
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu_opciones, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh rebuilds from the store; it reaches the network only under the same no-pending
        // rule as actualizarPedidos.
        if (item.getItemId() == R.id.Actualizar) {
            actualizarPedidos();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When offline, only a toast is shown. flagpendientes is already false by then, so the next
     * actualizarPedidos shows the stored orders instead of trying again.
     */
    private void obtenerPedidos() {
        if (Utils.isNetworkConnected(this)) {
            doObtenerPedidosRequest();
        } else {
            mostrarMensaje("No hay conexion a internet.");
        }
    }

    private void sendFcmToken() {
        // A status of 1 means the server accepted the stored token. The upload is skipped when no
        // token is stored or when it was already accepted.
        int tokenStatus = sp.getInt("fcmToken_status", 0);
        String token = sp.getString("fcmToken", "");
        if (token.equals("")) {
            return;
        } else if (tokenStatus == 1) {
            return;
        }

        String motoCod = sp.getString("motoCod", "");
        Log.v(TAG, "Ejecutando el servicio para actualizar el fcm token");
        MotoAppService service = RetrofitUtil.getRetrofit().create(MotoAppService.class);
        Call<Response<Integer>> call = service.actualizarFcmToken(motoCod, token);
        call.enqueue(new Callback<Response<Integer>>() {
            @Override
            public void onResponse(Call<Response<Integer>> call,
                                   retrofit2.Response<Response<Integer>> response) {
                // The status is marked only on an HTTP success whose body reports status true. Any
                // other outcome leaves it at 0, so the next resume or token broadcast tries again.
                if (response.isSuccessful() && response.body().isStatus()) {
                    sp.edit().putInt("fcmToken_status", 1).apply();
                }
            }

            @Override
            public void onFailure(Call<Response<Integer>> call, Throwable t) {
                t.printStackTrace();
            }
        });



    }

    private void doObtenerPedidosRequest() {
        Log.v(TAG, "doObtenerPedidosRequest()");
        // Removes the old pages so stale orders are not shown while the download runs.
        mVpPedidos.setAdapter(null);

        // The dialog is not cancelable, so it blocks the screen until one of the two callbacks
        // dismisses it.
        MaterialDialog mMaterialDialog=new MaterialDialog.Builder(this)
                .progress(true,0)
                .title(R.string.app_name)
                .content("Obteniendo pedidos...")
                .cancelable(false).build();
        mMaterialDialog.show();
        MotoAppService service = RetrofitUtil.getRetrofit().create(MotoAppService.class);
        Call<Response<List<PedidoModel>>> call = service.obtenerPedidos(codPersonal);
        call.enqueue(new Callback<Response<List<PedidoModel>>>() {
            @Override
            public void onResponse(Call<Response<List<PedidoModel>>> call, retrofit2.Response<Response<List<PedidoModel>>> response) {
                if (response.isSuccessful()) {
                    if (response.body().isStatus()) {
                        // Replaces every stored order with the downloaded list: delete all first,
                        // then insert one at a time.
                        mPedidoDao.deletePedidos();
                        for (PedidoModel pedidoModel : response.body().getBody().getData()) {
                            mPedidoDao.insertPedido(pedidoModel);
                        }
                        // Orders were found, so they are re-read through actualizarPedidos;
                        // flagpendientes is false there, so no second download starts. An empty
                        // list goes straight to showOrders, and the delivered and not-delivered
                        // pages show their empty message.
                        if (response.body().getBody().getData().size() > 0) {
                            actualizarPedidos();
                        }else{
                            showOrders(null,null);
                        }
                    } else if (response.body().getError() != null) {
                        mostrarMensaje(response.body().getError().getErrorMessage());
                    }
                } else {
                    Log.v(TAG, "code: " + response.code());
                    mostrarMensaje("Ocurrio un problema al obtener los pedidos, intente nuevamente.");
                }
                // The dialog is dismissed on every onResponse path, after the store has been
                // updated.
                mMaterialDialog.dismiss();
            }

            @Override
            public void onFailure(Call<Response<List<PedidoModel>>> call, Throwable t) {
                mostrarMensaje("Ocurrio un problema al obtener los pedidos, intente nuevamente.");
                mMaterialDialog.dismiss();
            }
        });
    }



    private void actualizarPedidos() {
        Log.v(TAG, "actualizarPedidos()");
        // The count comes from a separate DAO query, not from the list read on the next line.
        int cantidadPedidosPendientes=mPedidoDao.getCantidadPedidosPendientes();
        List<PedidoModel> pedidos = mPedidoDao.getPedidos();

        if(cantidadPedidosPendientes==0 && flagpendientes){
            flagpendientes=false;
            obtenerPedidos();
        }else{
            flagpendientes=true;
            pedidosPendientes = new ArrayList<>();
            ArrayList<PedidoModel> pedidosNoEntregados = new ArrayList<>();
            ArrayList<PedidoModel> pedidosEntregados = new ArrayList<>();

            // estado 0 = pending, 1 = delivered, 2 = not delivered; any other value is left out of
            // every page.
            for (PedidoModel pedido : pedidos) {
                if (pedido.getEstado() == 0) {
                    pedidosPendientes.add(pedido);
                } else if (pedido.getEstado() == 1) {
                    pedidosEntregados.add(pedido);
                } else if (pedido.getEstado() == 2) {
                    pedidosNoEntregados.add(pedido);
                }
            }
            // showOrders takes not-delivered first and delivered second, and reads the pending
            // list from the field set above.
            showOrders(pedidosNoEntregados,pedidosEntregados);
            // The store is closed only on this branch, after both reads and the page rebuild.
            mPedidoDao.closeDb();
        }

    }

    /**
     * Builds new fragments and a new adapter on every call. Page order is pending, delivered, not
     * delivered; a null list shows that page's empty message.
     */
    private void showOrders(ArrayList<PedidoModel> pedidosNoEntregados,
                            ArrayList<PedidoModel> pedidosEntregados){
        PedidoPagerFragment fragmentoPendientes = PedidoPagerFragment.newInstance(pedidosPendientes);
        PedidoPagerFragment fragmentoEntregados = PedidoPagerFragment.newInstance(pedidosEntregados);
        PedidoPagerFragment fragmentoNoEntregados = PedidoPagerFragment.newInstance(pedidosNoEntregados);
        List<PedidoPagerFragment> pagerFragments = new ArrayList<>();
        pagerFragments.add(fragmentoPendientes);
        pagerFragments.add(fragmentoEntregados);
        pagerFragments.add(fragmentoNoEntregados);

        // The adapter gets the fragment list in page order: index 0 pending, 1 delivered, 2 not
        // delivered.
        PedidosPagerAdapter pagerAdapter = new PedidosPagerAdapter(
                getSupportFragmentManager(), pagerFragments);
        mVpPedidos.setAdapter(pagerAdapter);
    }

    /**
     * Shared by the download and connectivity paths to report problems as short toasts.
     */
    private void mostrarMensaje(String mensaje) {
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
    }
}
