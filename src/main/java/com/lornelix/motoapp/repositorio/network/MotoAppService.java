/*
 * Declares the Retrofit HTTP endpoints the app calls: login, listing orders for a staff code,
 * updating an order's status, registering an FCM token, posting rider and customer locations, and
 * posting an order. Each method returns a Call, which the caller must execute or enqueue. All
 * methods except updateStatus wrap their payload in Response<T>; updateStatus returns the raw body
 * as a String.
 */
package com.lornelix.motoapp.repositorio.network;

import com.lornelix.motoapp.model.PedidoModel;
import com.lornelix.motoapp.model.UsuarioModel;
import com.lornelix.motoapp.repositorio.network.request.EntregarPedidoRequest;
import com.lornelix.motoapp.repositorio.network.request.LoginRequest;
import com.lornelix.motoapp.repositorio.network.request.MarcarClienteRequest;
import com.lornelix.motoapp.repositorio.network.request.MarcarMotorizadoRequest;
import com.lornelix.motoapp.repositorio.network.response.Response;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MotoAppService {

    @POST("user/login")
    Call<Response<UsuarioModel>> login(@Body LoginRequest user);

    /**
     * All eight values travel as path segments in the order shown, so each must be non-null,
     * because Retrofit rejects a null path value. Note that apDelivery fills DeliveryDate and
     * waitTime fills DeliveryTime.
     */
    @GET("ws_updateStatusOrder/{OrderId}/{OrderLocalId}/{OrderLocalName}/{OrderSupervisorId}/{OrderSupervisorName}/{OrderStatus}/{DeliveryDate}/{DeliveryTime}")
    Call<String> updateStatus(@Path("OrderId") String orderId,@Path("OrderLocalId") String orderLocalId,
                              @Path("OrderLocalName") String orderLocalName, @Path("OrderSupervisorId") String orderSupervisorId,
                              @Path("OrderSupervisorName") String orderSupervisorName, @Path("OrderStatus") String orderStatus,
                              @Path("DeliveryDate") String apDelivery, @Path("DeliveryTime") String waitTime);

    /**
     * The token is sent in the URL path rather than in a request body.
     */
    @PUT("motorizados/{idPersonal}/{fcmToken}")
    Call<Response<Integer>> actualizarFcmToken(@Path("idPersonal") String idPersonal, @Path("fcmToken") String fcmToken);

    /**
     * codPersonal is sent as a query parameter, as in pedidos?codPersonal=value, and Retrofit
     * omits it when it is null.
     */
    @GET("pedidos")
    Call<Response<List<PedidoModel>>> obtenerPedidos(@Query("codPersonal") String codPersonal);

    @POST("motorizados/{idPersonal}/localizacion")
    Call<Response<Integer>> registrarLocalizacionMotorizado(@Path("idPersonal") String idPersonal, @Body MarcarMotorizadoRequest request);

    @POST("clientes/{idCliente}/localizacion")
    Call<Response<Integer>> registrarLocalizacionCliente(@Path("idCliente") String idCliente, @Body MarcarClienteRequest request);

    @POST("pedidos/{idPedido}")
    Call<Response<Integer>> registrarPedido(@Path("idPedido") String idPedido, @Body EntregarPedidoRequest entregarPedidoRequest);

}
