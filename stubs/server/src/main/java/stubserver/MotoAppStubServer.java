// Stand-in for MotoApp's three servers, on this machine's loopback: the MotoApp API under
// http://127.0.0.1:8080/api/, the order-status service under http://127.0.0.1:8080/status/ and the
// GPS tracking socket.io server on http://127.0.0.1:3000/. It works on the data file given as its
// argument, keeps changes in memory and prints each request and change.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/**
 * The whole data file is held as one mutable JSON tree, and every change is written into that
 * tree; nothing writes it back to disk, so changes last only while the process runs.
 */
public class MotoAppStubServer {
    private static final Gson GSON = new Gson();
    /**
     * The code reads "pedidos" as an object from codPersonal to an array of orders, each with
     * numeroPedido and codigoCliente, and reads "motorizados" as an array of couriers, each with
     * imei and codPersonal.
     */
    private final JsonObject data;

    MotoAppStubServer(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        JsonObject data;
        // Without an argument the file is data.json, resolved against the working directory; a
        // file whose top level is not a JSON object makes getAsJsonObject throw, and startup
        // stops.
        try (Reader reader = Files.newBufferedReader(Paths.get(args.length > 0 ? args[0] : "data.json"))) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        MotoAppStubServer stub = new MotoAppStubServer(data);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.port", 8080)), 0);
        // One context at the root sends every path to handle, which does all routing itself.
        http.createContext("/", stub::handle);
        http.start();

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(Integer.getInteger("socket.port", 3000));
        SocketIOServer socket = new SocketIOServer(config);
        // Each newCoords event is decoded as a Map and broadcast to every connected client, the
        // sender included.
        socket.addEventListener("newCoords", Map.class, (client, coords, ack) -> {
            System.out.println("socket newCoords from " + client.getSessionId() + ": " + coords);
            socket.getBroadcastOperations().sendEvent("newCoords", coords);
        });
        socket.start();
        System.out.println("MotoApp stand-in servers: http://127.0.0.1:" + http.getAddress().getPort()
                + "/api/ and /status/, socket.io on http://127.0.0.1:" + config.getPort() + "/");
    }

    /**
     * Synchronized so that two requests never change the shared tree at the same time.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // Empty segments are dropped, so "/api//pedidos/" gives ["api","pedidos"]. Each segment is
        // decoded after the split, so "%2F" stays inside its segment and "+" turns into a space.
        String[] path = Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
                .filter(s -> !s.isEmpty()).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
        JsonObject body = null;
        if (method.equals("POST")) {
            // Only POST bodies are read. An empty body, or one that is not a JSON object, makes
            // getAsJsonObject throw, and no answer is built.
            body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        System.out.println(method + " " + exchange.getRequestURI() + (body == null ? "" : " " + body));
        String answer;
        int code = 200;
        // The route key holds the method and at most the first two segments, for example "POST
        // api/clientes" for POST /api/clientes/C7/localizacion. Each branch checks the full
        // segment count on its own.
        String route = method + " " + String.join("/", Arrays.copyOf(path, Math.min(path.length, 2)));
        // This branch ignores the method and needs exactly ten segments.
        // /status/ws_updateStatusOrder/a/b/c/d/e/f/g/h answers "OK a|b|c|d|e|f|g|h".
        if (path.length == 10 && path[0].equals("status") && path[1].equals("ws_updateStatusOrder")) {
            answer = "OK " + String.join("|", Arrays.copyOfRange(path, 2, 10));
            System.out.println("change: order-status update " + answer);
        } else if (route.equals("POST api/user") && path.length == 3 && path[2].equals("login")) {
            answer = login(body);
        } else if (route.equals("GET api/pedidos") && path.length == 2) {
            answer = ok(pedidos(query(exchange, "codPersonal")));
        } else if (route.equals("POST api/pedidos") && path.length == 3) {
            answer = registrarPedido(path[2], body);
        } else if (route.equals("POST api/clientes") && path.length == 4 && path[3].equals("localizacion")) {
            answer = registrarCliente(path[2], body);
        } else if (route.equals("POST api/motorizados") && path.length == 4 && path[3].equals("localizacion")) {
            // The whole request body replaces the courier's ultimaPosicion.
            answer = actualizarMotorizado(path[2], "ultimaPosicion", body);
        } else if (route.equals("PUT api/motorizados") && path.length == 4) {
            // The fourth segment is stored as a JSON string under fcmToken.
            answer = actualizarMotorizado(path[2], "fcmToken", GSON.toJsonTree(path[3]));
        } else {
            code = 404;
            answer = fail("Ruta no encontrada: " + method + " " + exchange.getRequestURI().getPath());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The content type is chosen by the first character: envelopes start with "{", while the
        // status answer starts with "OK" and goes out as text/plain.
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
        // Only an unmatched route gets 404. Business failures, such as an unknown order, still go
        // out as 200, with status false in the envelope.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(JsonObject body) {
        // A missing or JSON-null imei becomes "", which the check below rejects even if some
        // courier is stored with an empty imei.
        String imei = body.has("imei") && !body.get("imei").isJsonNull() ? body.get("imei").getAsString() : "";
        JsonObject motorizado = motorizado("imei", imei);
        if (imei.isEmpty() || motorizado == null) {
            return fail("El equipo no esta registrado.");
        }
        // Works on a deep copy, so removing imei from the answer leaves the stored courier
        // untouched.
        JsonObject usuario = motorizado.deepCopy();
        usuario.remove("imei");
        return ok(usuario);
    }

    private JsonArray pedidos(String codPersonal) {
        // A missing codPersonal query and an unknown courier both give an empty array rather than
        // an error.
        JsonElement pedidos = codPersonal == null ? null : data.getAsJsonObject("pedidos").get(codPersonal);
        return pedidos == null ? new JsonArray() : pedidos.getAsJsonArray();
    }

    /**
     * Orders of all couriers are searched, and only the first one whose numeroPedido matches is
     * changed. A body without estado stores JsonNull there, and the whole body is kept under
     * registro.
     */
    private String registrarPedido(String numero, JsonObject body) {
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("pedidos").entrySet()) {
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject pedido = element.getAsJsonObject();
                if (pedido.get("numeroPedido").getAsString().equals(numero)) {
                    pedido.add("estado", body.get("estado"));
                    pedido.add("registro", body);
                    System.out.println("change: order " + numero + " of " + entry.getKey() + " now " + pedido.get("estado") + ", " + body);
                    return ok(GSON.toJsonTree(1));
                }
            }
        }
        return fail("El pedido " + numero + " no existe.");
    }

    /**
     * Every order of the client, across all couriers, gets the body's latitude and longitude,
     * renamed to latitud and longitud. The answer is the number of orders changed: three matching
     * orders give data 3, and none gives an error. The log line is printed in both cases.
     */
    private String registrarCliente(String codigoCliente, JsonObject body) {
        int cambios = 0;
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("pedidos").entrySet()) {
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject pedido = element.getAsJsonObject();
                if (pedido.get("codigoCliente").getAsString().equals(codigoCliente)) {
                    pedido.add("latitud", body.get("latitude"));
                    pedido.add("longitud", body.get("longitude"));
                    cambios++;
                }
            }
        }
        System.out.println("change: client " + codigoCliente + " at " + body + " on " + cambios + " orders");
        return cambios > 0 ? ok(GSON.toJsonTree(cambios)) : fail("El cliente " + codigoCliente + " no existe.");
    }

    /**
     * Shared by the position and token routes. The field is replaced outright, never merged.
     */
    private String actualizarMotorizado(String codPersonal, String campo, JsonElement valor) {
        JsonObject motorizado = motorizado("codPersonal", codPersonal);
        if (motorizado == null) {
            return fail("El motorizado " + codPersonal + " no existe.");
        }
        motorizado.add(campo, valor);
        System.out.println("change: courier " + codPersonal + " " + campo + " = " + valor);
        return ok(GSON.toJsonTree(1));
    }

    /**
     * Returns the first courier whose field matches as a string. The object returned is the live
     * one inside data, so callers that change it change the stored tree.
     */
    private JsonObject motorizado(String campo, String valor) {
        for (JsonElement element : data.getAsJsonArray("motorizados")) {
            if (element.getAsJsonObject().get(campo).getAsString().equals(valor)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The first pair with the name wins, and a name without "=" gives "". For
     * "?codPersonal=M%2001&x=1", asking for codPersonal gives "M 01"; with no query at all the
     * result is null.
     */
    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /**
     * A success answer looks like {"status":true,"body":{"data":...}}.
     */
    private static String ok(JsonElement payload) {
        JsonObject body = new JsonObject();
        body.add("data", payload);
        return envelope(true, "body", body);
    }

    /**
     * A failure answer looks like {"status":false,"error":{"errorMessage":...}}.
     */
    private static String fail(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        return envelope(false, "error", error);
    }

    private static String envelope(boolean status, String name, JsonObject content) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add(name, content);
        return GSON.toJson(answer);
    }
}
