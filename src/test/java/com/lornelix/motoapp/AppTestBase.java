/*
 * Shared base for Robolectric tests. Each test gets a fresh MockWebServer whose dispatcher matches
 * request-line prefixes against routes registered with answer, plus system properties that point
 * the app's API, status and socket URLs at local addresses. Helpers build the JSON envelope the
 * app parses, take recorded requests with a timeout, and pump the main looper while Retrofit
 * callbacks arrive from OkHttp's threads. Routes must be registered before the app makes its call,
 * since any unmatched request gets 404.
 */
package com.lornelix.motoapp;

import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lornelix.motoapp.model.PedidoModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The app's servers as a MockWebServer, its settings pointed at it, and waiting on the main looper. */
public abstract class AppTestBase {
    protected MockWebServer server;
    /**
     * Maps a route prefix to its canned answer. It is a concurrent map because the dispatcher
     * reads it on the server's threads while tests write to it on the main thread.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    protected Application app;
    protected SharedPreferences sp;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The first key that prefixes the request line wins. For example, "GET
                // /api/pedidos" matches "GET /api/pedidos?codPersonal=M001 HTTP/1.1". When two
                // keys both prefix a line, the map's iteration order decides which one is used.
                return answers.entrySet().stream().filter(e -> request.getRequestLine().startsWith(e.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse(new MockResponse().setResponseCode(404));
            }
        });
        server.start();
        // These are set after start so server.url carries the real port. RetrofitUtil reads them
        // each time it builds an instance.
        System.setProperty("motoapp.api.url", server.url("/api/").toString());
        System.setProperty("motoapp.status.url", server.url("/status/").toString());
        // Default socket address. The socket tracker test overrides it with the port of a live
        // Socket.IO server.
        System.setProperty("motoapp.socket.url", "http://127.0.0.1:3000/");
        app = RuntimeEnvironment.getApplication();
        // Tests seed this preferences file before running app code and inspect it afterwards.
        sp = app.getSharedPreferences("MOTOAPP_SP", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // Clears every motoapp. and remoteconfig. property, so URLs and remote settings set by one
        // test do not carry into the next.
        System.getProperties().stringPropertyNames().stream()
                .filter(n -> n.startsWith("motoapp.") || n.startsWith("remoteconfig."))
                .forEach(System::clearProperty);
    }

    protected void grantLocation() {
        // Grants fine location together with phone state, the same two permissions the login
        // screen requests.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /** Sets the answer to requests whose line starts with route, such as "GET /api/pedidos". */
    protected void answer(String route, int code, String body) {
        answers.put(route, new MockResponse().setResponseCode(code).setBody(body));
    }

    protected void answerOk(String route, String data) {
        // Wraps data in the success envelope. Data is raw JSON, so answerOk(route, "1") yields
        // {"status":true,"body":{"data":1}} and strings must already carry their quotes.
        answer(route, 200, "{\"status\":true,\"body\":{\"data\":" + data + "}}");
    }

    protected void answerError(String route, String message) {
        // Failure is reported with HTTP 200, so the app has to read status and errorMessage rather
        // than the HTTP code. The message is inserted without escaping.
        answer(route, 200, "{\"status\":false,\"error\":{\"errorMessage\":\"" + message + "\"}}");
    }

    protected RecordedRequest request() throws InterruptedException {
        // Waits up to five seconds and fails the test instead of returning null. Requests come
        // back in the order they arrived.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        if (request == null) {
            fail("no request reached the server");
        }
        return request;
    }

    /** Runs the main looper until the condition holds, as answers arrive from OkHttp's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline. Each pass first drains the tasks Retrofit's callback executor
        // posted to the main looper, then checks the condition, then sleeps 10 ms so network
        // threads can progress.
        long wall = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < wall) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    protected static String pedidoJson(String numero, int estado, String latitud, String longitud) {
        // codigoCliente is "C" plus numero and orderid is "5" plus numero, so numero "7" gives C7
        // and 57. Both coordinate keys are omitted entirely when latitud is null.
        return "{\"numeroPedido\":\"" + numero + "\",\"tienda\":\"Tienda Centro\",\"codigoCliente\":\"C" + numero
                + "\",\"nombre\":\"Maria\",\"aPaterno\":\"Lopez\",\"aMaterno\":\"Diaz\",\"direccion\":\"Jr. Lampa 520\","
                + "\"refe\":\"Plaza\",\"distrito\":\"Lima\",\"telefono\":\"987654321\",\"observacion\":\"Timbre\","
                + "\"operadora\":\"Ana\",\"fecha\":\"2026-12-17 12:30:00\","
                + (latitud == null ? "" : "\"latitud\":\"" + latitud + "\",\"longitud\":\"" + longitud + "\",")
                + "\"codigoTienda\":\"T01\",\"estado\":" + estado + ",\"orderid\":\"5" + numero + "\",\"usuacod\":\"S01\"}";
    }

    protected static PedidoModel pedido(String numero, int estado, String latitud, String longitud) {
        // Parses the same JSON with Gson, so orders inserted through the DAO match what the server
        // would send.
        return new com.google.gson.Gson().fromJson(pedidoJson(numero, estado, latitud, longitud), PedidoModel.class);
    }
}
