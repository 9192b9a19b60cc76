// Stand-in for the game's platform server (not the real backend): a small HTTP server on 127.0.0.1, ports 80 and 8080,
// the ports of the plug-in's test-mode URLs (stubs/hosts points their names here). It keeps players, device reports
// and invoices in memory and answers the paths that the plug-in calls.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformServer implements HttpHandler {
    /** Players by pid. */
    public final Map<Long, JSONObject> players = new HashMap<>();
    public final List<JSONObject> reports = new ArrayList<>();
    public final List<JSONObject> invoices = new ArrayList<>();
    private final Map<String, JSONObject> playersByToken = new HashMap<>();

    public void start() throws IOException {
        for (int port : new int[] {80, 8080}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this);
            server.start();
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (Refused e) {
            status = e.status;
            answer = status("FAILED");
        } catch (Exception e) {
            status = 400;
            answer = status("FAILED");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, String query, JSONObject request) throws Exception {
        switch (path) {
            case "/identity/tokeninfo": {
                String token = request.optString("id_token", parameter(query, "id_token"));
                if (token == null || token.isEmpty()) throw new Refused(401);
                JSONObject player = playersByToken.get(token);
                if (player == null) {
                    long pid = players.size() + 1;
                    player = new JSONObject().put("pid", pid).put("user_id", 0).put("items", new JSONObject());
                    players.put(pid, player);
                    playersByToken.put(token, player);
                }
                return status("SUCCESS").put("player", player);
            }
            case "/player/update": {
                JSONObject player = player(request);
                player.put("user_id", request.getLong("user_id"));
                return status("SUCCESS").put("player", player);
            }
            case "/v1/PlayerItemAdd":
            case "/v1/PlayerItemUse": {
                JSONObject player = player(request);
                JSONObject items = player.getJSONObject("items");
                String item = request.getString("item");
                int change = request.getInt("count") * (path.endsWith("Add") ? 1 : -1);
                int count = items.optInt(item) + change;
                if (count < 0) throw new Refused(409);
                items.put(item, count);
                return status("SUCCESS").put("player", player);
            }
            case "/v1/ReportDeviceInfo":
                reports.add(request);
                return status("SUCCESS");
            case "/v1/InvoiceInapppurchase": {
                invoices.add(request);
                if (request.optString("order_id").isEmpty()) return status("FAILED");
                JSONObject answer = status("SUCCESS");
                for (String key : new String[] {"order_id", "bundle_name", "product_id", "purchase_token", "store", "invoice_time"}) {
                    answer.put(key, request.opt(key));
                }
                return answer;
            }
            default:
                throw new Refused(404);
        }
    }

    private JSONObject player(JSONObject request) throws Refused {
        JSONObject player = players.get(request.optLong("pid"));
        if (player == null) throw new Refused(404);
        return player;
    }

    private static String parameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JSONObject status(String status) {
        try {
            return new JSONObject().put("status", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }
}
