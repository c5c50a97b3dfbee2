package dorsafen.insight.server;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.renfe.playrenfe.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the analytics collector that the insight agent's Dispatcher
 * (dorsafen.insight.agent.utils) posts to: JSON over HTTP on 127.0.0.1. It keeps in memory each
 * body posted to /api/v1/playback_events and /api/v1/playback_metrics with the X-Operator-Id
 * header it came with and the status it answered: 200, or the error it was told to answer.
 * Each post is printed as "collector: POST path operatorId -> status".
 */
public class CollectorServer {

    private final HttpServer server;
    private final List<JSONObject> posts = new ArrayList<>();
    private int errorStatus;

    /** Listens on this port of 127.0.0.1, 0 for a free one. */
    public CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port of the collector URL in the app's analytics settings (res/raw/analytics). */
    public static int configuredPort(Context context) throws IOException, JSONException {
        try (InputStream in = context.getResources().openRawResource(R.raw.analytics)) {
            JSONObject settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return URI.create(settings.getString("insightCollectorURL")).getPort();
        }
    }

    /** The context with the app's analytics settings (res/raw/analytics) naming this collector. */
    public Context withCollector(Context context) throws IOException, JSONException {
        Resources app = context.getResources();
        byte[] settings;
        try (InputStream in = app.openRawResource(R.raw.analytics)) {
            settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .put("insightCollectorURL", url()).toString().getBytes(StandardCharsets.UTF_8);
        }
        Resources resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(settings);
            }
        };
        return new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers every post from now on with this error status, or normally again with 0. */
    public synchronized void answerError(int status) {
        errorStatus = status;
    }

    /** The posts kept of a kind, "events" or "metrics": each {operatorId, status, body}. */
    public synchronized List<JSONObject> received(String kind) {
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject post : posts) {
            if (post.optString("kind").equals(kind)) kept.add(post);
        }
        return kept;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operatorId = exchange.getRequestHeaders().getFirst("X-Operator-Id");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = errorStatus != 0 ? errorStatus : 200;
        String kind = path.equals("/api/v1/playback_events") ? "events"
                : path.equals("/api/v1/playback_metrics") ? "metrics" : null;
        try {
            if (kind == null || !"POST".equals(exchange.getRequestMethod())) {
                status = 404;
            } else {
                posts.add(new JSONObject().put("kind", kind).put("operatorId", operatorId)
                        .put("status", status).put("body", new JSONObject(body)));
            }
        } catch (JSONException e) {
            status = 400;
        }
        System.out.println("collector: " + exchange.getRequestMethod() + " " + path + " " + operatorId + " -> " + status);
        byte[] answer = (status == 200 ? "{}" : "{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
