// Stand-in for the proximity API server, which cannot be had here: a small working replacement that
// serves /api/v1 on 127.0.0.1 from its data file (stubs/data.json). It checks the app's key and
// secret and issues tokens, answers 401 to a missing or unknown token, matches posted beacons to
// notifications and campaigns, finds a campaign by push-message id, and keeps the customer and
// device token that it is sent, printing what it received.
package proximitystub;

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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request is printed and added to received before it is routed, so rejected calls are
 * recorded too. Only POST /auth/access-token is exempt from the token check; every other path
 * needs an "Authorization: Bearer" header naming a token that signIn added to the in-memory token
 * set, so tokens last only as long as this server. Any RuntimeException while routing, such as
 * from a body that is not a JSON object or a missing field, is answered 400 with the exception
 * message, and a route that matches nothing gets 404.
 */
public class ProximityStubServer {

    public static final String DATA_FILE = "stubs/data.json";
    private static final String PREFIX = "/api/v1";
    private static final Pattern CAMPAIGN_OF_MESSAGE = Pattern.compile("/push-message/([^/]+)/campaign");

    private final HttpServer mServer;
    private final JsonObject mData;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    /** What POST /customer and POST /device kept, by the token that sent it. */
    public final Map<String, JsonObject> customers = new ConcurrentHashMap<>();
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    /** Every request received, as "METHOD /path", in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 picks a free one. */
    public ProximityStubServer(int port, String dataFile) throws IOException {
        mData = JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(PREFIX + "/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        ProximityStubServer server = new ProximityStubServer(
                args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("proximity stub server on " + server.getUrl() + PREFIX);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The server URL as an app configures it: scheme, host and port. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("stub: " + method + " " + path + " " + body);
        received.add(method + " " + path);
        try {
            JsonObject posted = method.equals("POST") ? JsonParser.parseString(body).getAsJsonObject() : null;
            if (method.equals("POST") && path.equals("/auth/access-token")) {
                signIn(exchange, posted);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : null;
            if (token == null || !mTokens.contains(token)) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            Matcher campaignOfMessage = CAMPAIGN_OF_MESSAGE.matcher(path);
            if (method.equals("GET") && campaignOfMessage.matches()) {
                JsonObject campaign = campaignBy("mid", campaignOfMessage.group(1));
                send(exchange, campaign == null ? 404 : 200,
                        campaign == null ? "{\"error\":\"no such message\"}" : campaign.toString());
            } else if (method.equals("POST") && path.equals("/pulse")) {
                send(exchange, 200, pulse(posted));
            } else if (method.equals("POST") && path.equals("/shake")) {
                send(exchange, 200, shake(posted));
            } else if (method.equals("POST") && path.equals("/customer")) {
                customers.put(token, posted);
                System.out.println("stub: kept customer " + customers.get(token));
                send(exchange, 200, "{}");
            } else if (method.equals("POST") && path.equals("/device")) {
                deviceTokens.put(token, posted.get("deviceToken").getAsString());
                System.out.println("stub: kept device token " + deviceTokens.get(token));
                send(exchange, 200, "{}");
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException badRequest) {
            send(exchange, 400, new Gson().toJson(Map.of("error", String.valueOf(badRequest.getMessage()))));
        }
    }

    private void signIn(HttpExchange exchange, JsonObject clientInfo) throws IOException {
        if (mData.get("appKey").equals(clientInfo.get("appKey"))
                && mData.get("appSecret").equals(clientInfo.get("appSecret"))) {
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            JsonObject answer = new JsonObject();
            answer.addProperty("accessToken", token);
            send(exchange, 200, answer.toString());
        } else {
            send(exchange, 401, "{\"error\":\"wrong app key or secret\"}");
        }
    }

    /** The notifications of the posted beacons that the data file knows. */
    private String pulse(JsonObject challenge) {
        JsonArray notifications = new JsonArray();
        for (JsonObject beacon : knownBeacons(challenge)) {
            JsonObject notification = beacon.getAsJsonObject("notification");
            JsonObject payload = new JsonObject();
            payload.add("mid", notification.get("mid"));
            JsonObject entry = new JsonObject();
            entry.add("alert", notification.get("alert"));
            entry.add("sound", notification.get("sound"));
            entry.add("payload", payload);
            notifications.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("notifications", notifications);
        return answer.toString();
    }

    /** The campaigns of the posted beacons, in the order in which the beacons came. */
    private String shake(JsonObject challenge) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject beacon : knownBeacons(challenge)) {
            for (JsonElement id : beacon.getAsJsonArray("campaigns")) {
                ids.add(id.getAsString());
            }
        }
        JsonArray campaigns = new JsonArray();
        for (String id : ids) {
            campaigns.add(campaignBy("id", id));
        }
        return campaigns.toString();
    }

    private Iterable<JsonObject> knownBeacons(JsonObject challenge) {
        List<JsonObject> known = new ArrayList<>();
        for (JsonElement posted : challenge.getAsJsonArray("beacons")) {
            JsonObject p = posted.getAsJsonObject();
            for (JsonElement entry : mData.getAsJsonArray("beacons")) {
                JsonObject b = entry.getAsJsonObject();
                if (b.get("uuid").getAsString().equalsIgnoreCase(p.get("proximityUUID").getAsString())
                        && b.get("major").getAsInt() == p.get("major").getAsInt()
                        && b.get("minor").getAsInt() == p.get("minor").getAsInt()) {
                    known.add(b);
                }
            }
        }
        return known;
    }

    private JsonObject campaignBy(String field, String value) {
        for (JsonElement campaign : mData.getAsJsonArray("campaigns")) {
            if (campaign.getAsJsonObject().get(field).getAsString().equals(value)) {
                return campaign.getAsJsonObject();
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
