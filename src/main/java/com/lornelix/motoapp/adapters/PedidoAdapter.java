/*
 * Binds a list of orders to list-view rows. Each row shows the customer's full name in capitals,
 * the phone, the address and a map icon. Tapping the icon opens the map screen and passes the
 * whole order as a parcel. On Android M and later it first checks the fine location permission. If
 * the permission is missing, it asks the hosting activity for it and records the tapped row, which
 * the activity reads back through getPosicionPermiso.
 */
package com.lornelix.motoapp.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lornelix.motoapp.R;
import com.lornelix.motoapp.activities.VerMapaActivity;
import com.lornelix.motoapp.model.PedidoModel;

import java.util.List;

public class PedidoAdapter extends BaseAdapter {

    private Context mContext;

    private List<PedidoModel> pedidos;

    private Integer mPermissionRequest;

    private int mPosicionPermiso;

    /**
     * The request code is handed unchanged to requestPermissions so the activity can recognise
     * this request in its permission callback.
     */
    public PedidoAdapter(final Context context, final int requestCode) {
        mContext = context;
        mPermissionRequest = requestCode;
    }

    /**
     * Keeps the caller's list by reference and does not refresh the view, so the caller must call
     * notifyDataSetChanged for new rows to show.
     */
    public void addLista(final List<PedidoModel> pedidos) {
        this.pedidos = pedidos;
    }

    @Override
    public int getCount() {
        // Until addLista is called the count is 0, so the list view asks for no rows.
        if (pedidos != null) {
            return pedidos.size();
        }
        return 0;
    }

    @Override
    public Object getItem(final int i) {
        return pedidos.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // The item id is the order number read as a long: "1052" gives 1052, and any non-numeric
        // text makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(pedidos.get(i).getNumeroPedido());
    }

    @NonNull
    @Override
    public View getView(final int i, @Nullable final View view, @NonNull final ViewGroup viewGroup) {

        final View _view;
        final PedidoModel pedido = pedidos.get(i);
        // A recycled row keeps its old state, so every view on it, including the icon's visibility
        // and click listener, is set again below for the current order.
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(mContext);
            _view = li.inflate(R.layout.activity_pedido_lista_tpl, viewGroup, false);
        } else {
            _view = view;
        }

        TextView tvNombre = _view.findViewById(R.id.tv_nombre);
        TextView tvTelefono = _view.findViewById(R.id.tv_telefono);
        TextView tvDireccion = _view.findViewById(R.id.tv_direccion);

        ImageView ivVerMapa = _view.findViewById(R.id.iv_vermapa);

        // All three name parts must be non-null, since toUpperCase is called on each.
        tvNombre.setText(pedido.getNombre().toUpperCase() + " "
                + pedido.getaPaterno().toUpperCase() + " " + pedido.getaMaterno().toUpperCase());
        tvTelefono.setText(pedido.getTelefono());
        tvDireccion.setText(pedido.getDireccion());

        // Only latitude is checked here. A row with a latitude but no longitude shows the icon,
        // and a tap then gives a toast instead of the map.
        if (pedido.getLatitud() != null) {
            ivVerMapa.setVisibility(View.VISIBLE);
        } else {
            ivVerMapa.setVisibility(View.INVISIBLE);
        }

        ivVerMapa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        irMapa(pedido);
                    } else {
                        // The context must be an Activity or this cast fails. The result arrives
                        // in that activity under the request code given to the constructor, and
                        // the map opens for this row once it is granted.
                        mPosicionPermiso = i;
                        ActivityCompat.requestPermissions((Activity) mContext,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                mPermissionRequest);
                    }
                } else {

                    irMapa(pedido);
                }
            }
        });

        // This check runs after the latitude check, so an order with estado 2 loses its icon from
        // the layout even when it has a location.
        if (pedido.getEstado() == 2) {
            ivVerMapa.setVisibility(View.GONE);
        }

        return _view;
    }

    /** The row whose map icon last asked for the location permission. */
    public int getPosicionPermiso() {
        return mPosicionPermiso;
    }

    private void irMapa(PedidoModel pedido) {

        String latitud = pedido.getLatitud();
        String longitud = pedido.getLongitud();

        // If either coordinate is null, this stops with a toast, so the map screen never gets an
        // order without both values.
        if (latitud == null || longitud == null) {
            Toast.makeText(mContext, "Este pedido no tiene ubicación.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(mContext, VerMapaActivity.class);
        intent.putExtra("ver_pedido", pedido);

        mContext.startActivity(intent);
    }
}
