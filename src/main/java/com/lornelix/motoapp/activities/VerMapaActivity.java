/*
 * Shows one order on a map. The order comes from an intent extra; once the map is ready, the
 * activity turns on the my-location layer, jumps to a wide fixed view and animates to a marker on
 * the order. It also connects a Play services client that requests high-accuracy location updates
 * for this activity as listener, and onDestroy removes them.
 */
package com.lornelix.motoapp.activities;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lornelix.motoapp.R;
import com.lornelix.motoapp.model.PedidoModel;

public class VerMapaActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    private static final String TAG = "VerMapaActivity";


    /**
     * Intent extra key under which callers pass the parcelable order.
     */
    public static final String PEDIDO = "ver_pedido";

    private PedidoModel pedidoSelecionado;

    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_mapa);

        pedidoSelecionado = getIntent().getParcelableExtra(PEDIDO);
        Log.d(TAG, "pedido selecionado = " + pedidoSelecionado.toString());

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) throws SecurityException {
        this.mMap = googleMap;
        this.mMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.mMap.setMyLocationEnabled(true);
        // The instant move to the wide view happens first, so the animation below travels from it
        // to the order over 1000 ms at zoom 17.
        enfocarPeru();
        configurarGoogleApi();

        // irMapa checked that both strings are non-null; a non-numeric value makes parseDouble
        // throw NumberFormatException.
        Double latitud = Double.parseDouble(pedidoSelecionado.getLatitud());
        Double longitud = Double.parseDouble(pedidoSelecionado.getLongitud());
        LatLng destino = new LatLng(latitud, longitud);
        Marker marcador = this.mMap.addMarker(new MarkerOptions()
                .position(destino)
                .title(pedidoSelecionado.getNombre())
                .snippet(pedidoSelecionado.getDireccion()));
        this.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marcador.getPosition(), 17), 1000, null);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    private void configurarGoogleApi() {
        // The client is built once, and later calls only reconnect the same instance.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder( this )
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) throws SecurityException {
                            // Asks for an update about every 10,000 ms, and accepts one as often
                            // as every 2,000 ms when other requests produce fixes sooner.
                            LocationRequest mLocationRequest = new LocationRequest();
                            mLocationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
                            mLocationRequest.setInterval( 10000 );
                            mLocationRequest.setFastestInterval( 2000 );
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    mGoogleApiClient, mLocationRequest, VerMapaActivity.this);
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
        } else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are removed and the client disconnected only when it is connected; a client
        // still connecting is left alone.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    private void enfocarPeru() {
        // Fixed wide view at zoom 5, far wider than the zoom 17 used for the order marker.
        LatLng centroPeru = new LatLng(-9.628217, -75.2398817);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centroPeru, 5));
    }
}
