// Stand-in for the SDK's own ad backend (the init, waterfall and tracking endpoints that
// InitializationApi, WaterfallApi and NotifierApi call), an ad service that can't be reached here.
// It answers from a JSON config and keeps every request body it receives.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Config: {"toggles": [..], "auction_timeout", "stats_params", "retry_load" (optional session params),
 * "networks": [{"id", "name", "classname", "mode", "params", "bid_config", "bid_ecpm", "bid_params"}],
 * "placements": [{"id", "ad_type", "auto_refresh", "confidence": {"threshold", "timeout"}, "notify_params",
 * "instances": [{"id", "classname", "ecpm", "params", "confidence", "timeout", "notify_params"}]}]}.
 * A prebid's network is the one whose id is the prebid's id; bid_ecpm prices its server bids.
 */
public final class BackendStandIn {

    /** One received request: the event name (or "init"/"waterfall") and the raw JSON body. */
    public static final class Received {
        public final String name;
        public final String body;

        Received(String name, String body) {
            this.name = name;
            this.body = body;
        }

        @Override
        public String toString() {
            return name + " " + body;
        }
    }

    private final JsonObject config;
    private final HttpServer server;
    private final List<Received> notifications = new CopyOnWriteArrayList<>();
    private final List<String> initRequests = new CopyOnWriteArrayList<>();
    private final List<String> waterfallRequests = new CopyOnWriteArrayList<>();
    private final AtomicInteger initFailures = new AtomicInteger();

    private BackendStandIn(String configJson) throws IOException {
        config = JsonParser.parseString(configJson).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/init", exchange -> handle(exchange, () -> init(read(exchange))));
        server.createContext("/waterfall", exchange -> handle(exchange, () -> waterfall(read(exchange))));
        server.createContext("/notify/", exchange -> handle(exchange, () -> {
            String event = exchange.getRequestURI().getPath().substring("/notify/".length());
            notifications.add(new Received(event, read(exchange)));
            return null;
        }));
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 that answers from the given config. */
    public static BackendStandIn start(String configJson) throws IOException {
        return new BackendStandIn(configJson);
    }

    /** Base URL for HostSupplier.host, e.g. "http://127.0.0.1:PORT/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Received> notifications() {
        return new ArrayList<>(notifications);
    }

    public List<String> initRequests() {
        return new ArrayList<>(initRequests);
    }

    public List<String> waterfallRequests() {
        return new ArrayList<>(waterfallRequests);
    }

    /** The next count init requests are refused (400), as by a backend that is down for a while. */
    public void failInits(int count) {
        initFailures.set(count);
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject init(String body) {
        initRequests.add(body);
        if (initFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) throw new IllegalStateException("backend unavailable");
        JsonObject response = new JsonObject();
        response.addProperty("session_id", UUID.randomUUID().toString());
        response.add("toggles", config.has("toggles") ? config.get("toggles") : new JsonArray());
        JsonArray partners = new JsonArray();
        for (JsonElement element : array(config, "networks")) {
            JsonObject network = element.getAsJsonObject();
            JsonObject partner = new JsonObject();
            for (String key : new String[]{"id", "name", "classname", "mode", "params", "bid_config"}) {
                if (network.has(key)) partner.add(key, network.get(key));
            }
            if (!partner.has("mode")) partner.addProperty("mode", "mediation");
            partners.add(partner);
        }
        response.add("partners", partners);
        for (String key : new String[]{"auction_timeout", "stats_params", "retry_load"}) {
            if (config.has(key)) response.add(key, config.get(key));
        }
        return response;
    }

    /** The placement's instances and the request's successful prebids, by eCPM from high to low. */
    private JsonObject waterfall(String body) {
        waterfallRequests.add(body);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String placementId = request.get("placement_id").getAsString();
        JsonObject placement = null;
        for (JsonElement candidate : array(config, "placements")) {
            if (candidate.getAsJsonObject().get("id").getAsString().equals(placementId)) {
                placement = candidate.getAsJsonObject();
            }
        }
        if (placement == null) throw new IllegalArgumentException("unknown placement " + placementId);

        List<JsonObject> instances = new ArrayList<>();
        for (JsonElement instance : array(placement, "instances")) {
            JsonObject copy = instance.getAsJsonObject().deepCopy();
            JsonObject network = network("classname", copy.get("classname").getAsString());
            if (!copy.has("name")) copy.addProperty("name", network != null ? network.get("name").getAsString() : copy.get("classname").getAsString());
            if (!copy.has("params")) copy.add("params", new JsonObject());
            instances.add(copy);
        }
        for (JsonElement element : array(request, "prebids")) {
            JsonObject prebid = element.getAsJsonObject();
            JsonObject network = network("id", prebid.get("id").getAsString());
            if (network == null || isSet(prebid, "error")) continue;
            // A server bid comes without a price: the network's configured bid_ecpm stands for the auction.
            JsonElement ecpm = isSet(prebid, "ecpm") ? prebid.get("ecpm") : network.get("bid_ecpm");
            if (ecpm == null || ecpm.isJsonNull()) continue;
            JsonObject params = network.has("bid_params") ? network.getAsJsonObject("bid_params").deepCopy() : new JsonObject();
            if (isSet(prebid, "params")) prebid.getAsJsonObject("params").entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));
            // A client bid's own params stay on the device; the adapter gets them back by this key.
            if (isSet(prebid, "bid_identifier")) params.add("bid_identifier", prebid.get("bid_identifier"));
            JsonObject instance = new JsonObject();
            instance.addProperty("id", prebid.get("id").getAsString() + "-bid");
            instance.add("name", network.get("name"));
            instance.add("classname", network.get("classname"));
            instance.add("ecpm", ecpm);
            instance.add("params", params);
            instances.add(instance);
        }
        instances.sort(Comparator.comparingDouble((JsonObject i) -> i.get("ecpm").getAsDouble()).reversed());

        JsonObject response = new JsonObject();
        response.addProperty("waterfall_id", UUID.randomUUID().toString());
        response.addProperty("lifecycle_id", UUID.randomUUID().toString());
        JsonArray instanceArray = new JsonArray();
        instances.forEach(instanceArray::add);
        response.add("instances", instanceArray);
        for (String key : new String[]{"confidence", "auto_refresh", "notify_params"}) {
            if (placement.has(key)) response.add(key, placement.get(key));
        }
        return response;
    }

    private JsonObject network(String key, String value) {
        for (JsonElement network : array(config, "networks")) {
            JsonObject object = network.getAsJsonObject();
            if (object.has(key) && object.get(key).getAsString().equals(value)) return object;
        }
        return null;
    }

    private static boolean isSet(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    private static JsonArray array(JsonObject object, String key) {
        return isSet(object, key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private interface Answer {
        JsonObject get() throws IOException;
    }

    /** Replies 200 with the answer's JSON, 204 when it has none, and 400 with the message when it throws. */
    private static void handle(HttpExchange exchange, Answer answer) throws IOException {
        int status;
        String body;
        try {
            JsonObject response = answer.get();
            status = response == null ? 204 : 200;
            body = response == null ? null : new Gson().toJson(response);
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            body = error.toString();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
