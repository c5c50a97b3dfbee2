package com.oblazo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the push server that the push SDK (com.oblazo.android.api.ApiClient) talks to:
 * JSON over HTTP on 127.0.0.1, a free port. It registers devices from init, keeps each device's
 * enabled flag, external code and topic subscriptions, holds the topic catalogue of topics.json
 * beside this file, and records push events, location events, in-app statistics, custom events,
 * log lines, push tokens (the latest is the device's), Wi-Fi reports and renewed subscription
 * sets. It holds pushes for a device (hold) until its next init answers them. Every request
 * names its app by the X-App-Key header; a device answers only to its own app.
 * Each request is printed as "push server: METHOD path body -> status".
 */
public class PushServer {

    private static class Device {
        String id;
        String appKey;
        JSONObject info;
        boolean enabled = true;
        String externalCode;
        final Set<String> topics = new LinkedHashSet<>();
        JSONArray pushes = new JSONArray();
    }

    private final HttpServer server;
    private final JSONArray catalogue;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Integer> apps = new HashMap<>();
    private final Map<String, List<JSONObject>> records = new HashMap<>();

    public PushServer() throws IOException, JSONException {
        catalogue = new JSONArray(new String(Files.readAllBytes(
                Paths.get("stubs/com/oblazo/server/topics.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The device as the server holds it, with its subscribed topic codes, or null. */
    public synchronized JSONObject device(String id) throws JSONException {
        Device device = devices.get(id);
        return device == null ? null : deviceJson(device).put("externalCode", device.externalCode)
                .put("topics", new JSONArray(device.topics));
    }

    /** Holds a push for the device, as one sent while it was away, until its next init. */
    public synchronized void hold(String id, JSONObject push) {
        devices.get(id).pushes.put(push);
    }

    /**
     * What was recorded: "push", "location", "inapp" and "custom" events, "logs", "token",
     * "wifi", or "topics" (subscription sets).
     */
    public synchronized List<JSONObject> recorded(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            answer = route(method, path.substring(1).split("/"), exchange.getRequestHeaders().getFirst("X-App-Key"),
                    body.isEmpty() ? new JSONObject() : new JSONObject(body));
        } catch (JSONException e) {
            answer = error(400, "Bad JSON: " + e.getMessage());
        }
        int status = answer.optInt("status", 200);
        answer.remove("status");
        System.out.println("push server: " + method + " " + path + (body.isEmpty() ? "" : " " + body) + " -> " + status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String[] path, String appKey, JSONObject body) throws JSONException {
        if (!"devices".equals(path[0])) return error(404, "No such path");
        if (path.length == 1 && "POST".equals(method)) return init(body);
        Device device = devices.get(path[1]);
        if (device == null || !device.appKey.equals(appKey)) return error(404, "Unknown device");
        String action = path.length == 2 ? "" : String.join("/", Arrays.copyOfRange(path, 2, path.length));
        if ("GET".equals(method) && action.isEmpty()) return deviceJson(device);
        if ("GET".equals(method) && action.equals("topics")) return topicsJson(device);
        if (!"POST".equals(method)) return error(405, "Method not allowed");
        switch (action) {
            case "enable":
            case "disable":
                device.enabled = action.equals("enable");
                return deviceJson(device);
            case "externalCode":
                device.externalCode = body.getString("externalCode");
                return deviceJson(device);
            case "topics":
                record("topics", device, body);
                return topics(device, action, body.getJSONArray("topics"));
            case "topics/subscribe":
            case "topics/unsubscribe":
                return topics(device, action, body.getJSONArray("topics"));
            case "events/push":
            case "events/location":
            case "events/inapp":
            case "events/custom":
            case "logs":
            case "wifi":
                String kind = action.startsWith("events/") ? action.substring(7) : action;
                int id = record(kind, device, body);
                return kind.equals("custom") ? deviceJson(device) : new JSONObject().put("id", id);
            case "token":
                record(action, device, body);
                device.info.put("pushToken", body.getString("pushToken"));
                return deviceJson(device);
            default:
                return error(404, "No such path");
        }
    }

    /** Adds the body, with the device's id, to the records of its kind; answers its number. */
    private int record(String kind, Device device, JSONObject body) throws JSONException {
        List<JSONObject> list = records.computeIfAbsent(kind, k -> new ArrayList<>());
        list.add(new JSONObject(body.toString()).put("deviceId", device.id));
        return list.size();
    }

    /** Registers the device, or updates the one whose id the request carries. */
    private JSONObject init(JSONObject body) throws JSONException {
        String appKey = body.optString("appKey", null);
        if (appKey == null) return error(400, "appKey missing");
        apps.putIfAbsent(appKey, apps.size() + 1);
        Device device = devices.get(body.optString("deviceId"));
        if (device == null || !device.appKey.equals(appKey)) {
            device = new Device();
            device.id = String.valueOf(devices.size() + 1);
            device.appKey = appKey;
            devices.put(device.id, device);
        }
        device.info = body;
        JSONArray pushes = device.pushes;
        device.pushes = new JSONArray();
        return deviceJson(device).put("topics", new JSONArray(device.topics)).put("pushes", pushes);
    }

    private JSONObject topics(Device device, String action, JSONArray codes) throws JSONException {
        Set<String> known = new LinkedHashSet<>();
        for (int i = 0; i < catalogue.length(); i++) known.add(catalogue.getJSONObject(i).getString("code"));
        Set<String> asked = new LinkedHashSet<>();
        for (int i = 0; i < codes.length(); i++) {
            if (!known.contains(codes.getString(i))) return error(400, "Unknown topic " + codes.getString(i));
            asked.add(codes.getString(i));
        }
        if (action.equals("topics")) device.topics.clear();
        if (action.endsWith("unsubscribe")) device.topics.removeAll(asked);
        else device.topics.addAll(asked);
        return topicsJson(device);
    }

    private JSONObject topicsJson(Device device) throws JSONException {
        JSONArray topics = new JSONArray();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject topic = new JSONObject(catalogue.getJSONObject(i).toString());
            topics.put(topic.put("subscribed", device.topics.contains(topic.getString("code"))));
        }
        return new JSONObject().put("topics", topics);
    }

    private JSONObject deviceJson(Device device) throws JSONException {
        JSONObject json = new JSONObject(device.info.toString());
        json.remove("appKey");
        JSONArray externalApps = new JSONArray();
        if (device.externalCode != null) {
            externalApps.put(new JSONObject().put("id", apps.get(device.appKey))
                    .put("name", device.info.optString("productName", device.appKey))
                    .put("code", device.externalCode));
        }
        return json.put("deviceId", device.id).put("enabled", device.enabled).put("externalApps", externalApps);
    }

    /** An error answer; its status is taken out before it is sent. */
    private static JSONObject error(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
