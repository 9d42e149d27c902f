/*
 * Shows one tab's orders as a list, or an empty-state message when there are none. The orders
 * arrive as parcelable arguments set in newInstance and are read back in onCreate. Tapping a row
 * opens the order's detail screen. When the activity passes on a granted location permission for
 * this fragment's request code, the fragment asks the adapter which row asked and opens that order
 * on a map.
 */
package com.lornelix.motoapp.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lornelix.motoapp.R;
import com.lornelix.motoapp.adapters.PedidoAdapter;
import com.lornelix.motoapp.model.PedidoModel;

import java.util.ArrayList;

public class PedidoPagerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle key under which newInstance stores the order list and onCreate reads it back.
     */
    public final static String PEDIDOS_PARAM = "pedidos";

    /**
     * Given to PedidoAdapter, and the only request code onRequestPermissionsResult reacts to.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 200;

    private ListView mLvPedidos;
    private TextView mTvListaVacia;

    private PedidoAdapter mPedidoAdapter;

    private ArrayList<PedidoModel> mPedidos;

    /**
     * Index into mPedidos that irMapa reads. It is set by a row tap or taken from the adapter when
     * a permission is granted.
     */
    private int posicionPedidoSelecionado;

    /**
     * The list goes into the arguments so it survives recreation of the fragment. A null list is
     * accepted and shows the empty message.
     */
    public static PedidoPagerFragment newInstance(ArrayList<PedidoModel> pedidos) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(PEDIDOS_PARAM, pedidos);
        PedidoPagerFragment fragment = new PedidoPagerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate so the list is ready before any view exists.
        mPedidos = getArguments().getParcelableArrayList(PEDIDOS_PARAM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.activity_page_fragment, container, false);
        mLvPedidos = viewRoot.findViewById(R.id.lv_lista_pedidos);
        mTvListaVacia = viewRoot.findViewById(R.id.tv_mensaje_vacio);

        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is built on each view creation and filled only from mPedidos.
        mPedidoAdapter = new PedidoAdapter(getContext(), MY_PERMISSIONS_REQUEST_LOCATION);
        mLvPedidos.setAdapter(mPedidoAdapter);
        mLvPedidos.setOnItemClickListener(this);

        // A null or empty list hides the ListView and shows the empty message instead.
        if (mPedidos != null && mPedidos.size() > 0) {
            mLvPedidos.setVisibility(ListView.VISIBLE);
            mTvListaVacia.setVisibility(TextView.GONE);
            mPedidoAdapter.addLista(mPedidos);
            mPedidoAdapter.notifyDataSetChanged();
        } else {
            mLvPedidos.setVisibility(ListView.GONE);
            mTvListaVacia.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Row index i must match the order of mPedidos.
        posicionPedidoSelecionado = i;
        PedidoModel  pedidoModel=mPedidos.get(i);
        Intent intent=new Intent(getContext(), PedidoDetalleActivity.class);
        intent.putExtra("detalle_pedido",pedidoModel);
        startActivity(intent);
    }

    private void irMapa() {

        // The map opens only when both coordinates are non-null; VerMapaActivity parses them as
        // numbers.
        PedidoModel pedido = mPedidos.get(posicionPedidoSelecionado);
        String latitud = pedido.getLatitud();
        String longitud = pedido.getLongitud();
        if (latitud != null && longitud != null) {
            Intent intent = new Intent(getContext(), VerMapaActivity.class);
            intent.putExtra(VerMapaActivity.PEDIDO, pedido);
            startActivity(intent);
        } else {
            mostrarMensaje("Este pedido no tiene ubicaci\u00f3n.");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {

            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // irMapa opens the order whose map icon asked for the permission.
                posicionPedidoSelecionado = mPedidoAdapter.getPosicionPermiso();
                irMapa();
            } else {
                mostrarMensaje("Este permiso es necesario para navegar en el mapa");
            }
        }
    }

    private void mostrarMensaje(String mensaje) {
        Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
    }
}
