// The stand-in for the app's server: no server comes with the project, so tests and the start
// command run this small working replacement on this machine (127.0.0.1, a free port).
// It answers every server path the app calls (listed in the README) from its own state: the drivers,
// trips, price lists and conversations of stubs/server/standin/data.json, and what the app posted.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage: {@code StandInServer s = new StandInServer(); s.start(); s.baseUrl()} ("http://127.0.0.1:PORT/"),
 * then {@code s.stop()}. State lives in memory and starts from the data file each time.
 * The server never pushes: the *Push methods build the push data a test hands to the app's
 * receiver, and remember that it was "pushed" (location/control-alerts-received compares with that).
 */
public class StandInServer {

    public static final String DATA_FILE = "stubs/server/standin/data.json";
    /** Straight-line speed directions/json answers with (km/h). */
    public static final double SPEED_KMH = 30.0;
    private static final String COOKIE = "standin_session";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    // Answers of app/chofer-version: the defaults ask for no update and allow the app.
    public volatile int currentVersion = 1;
    public volatile int minimumVersion = 1;
    public volatile String currentMandatory = "9999-99-99";
    public volatile boolean appForAgency = true;
    public volatile String appForAgencyDate = "9999-99-99";
    /** A closed trip is given back (check-send-closed-trip) only within this many hours. */
    public volatile int reopenHours = 12;

    private HttpServer http;
    private int port = 0;
    private ExecutorService executor;

    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> priceLists = new HashMap<>();
    private final Map<Long, Trip> trips = new LinkedHashMap<>();
    private final Trip testTrip;
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();

    private final Map<String, List<Map<String, String>>> posts = new HashMap<>();
    private final Map<String, Integer> refusedCount = new HashMap<>();
    private final Set<String> refused = new HashSet<>();
    private final Map<Integer, Map<String, String>> registrations = new HashMap<>();
    private final Map<Integer, Map<String, String>> savedPrefs = new HashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final Map<String, byte[]> audios = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<Pushed> pushed = new ArrayList<>();
    // Per trip id, also for trips not in the data file (the test trip is trip 0)
    private final Map<Long, List<String>> statuses = new HashMap<>();
    private final Map<Long, List<Map<String, String>>> positions = new HashMap<>();
    private final Map<Long, List<Map<String, String>>> signatures = new HashMap<>();
    private final Map<Long, Map<String, String>> closings = new HashMap<>();
    private long nextMessageId = 1;
    private long nextAlertId = 1;

    /** One trip of the data file and what happened to it since. */
    private static class Trip {
        long id;
        int userId;
        boolean open, closed, deleted, checked, signatureSaved;
        long closedAtMs;
        JSONObject trip, params;
        JSONArray route;
    }

    private static class Conversation {
        String code, title;
        final Set<Integer> users = new HashSet<>();
        final List<JSONObject> messages = new ArrayList<>();
    }

    private static class Pushed {
        final int userId;
        final String type;
        final long id, timeMs = System.currentTimeMillis();
        final Map<String, String> data;

        Pushed(int userId, String type, long id, Map<String, String> data) {
            this.userId = userId;
            this.type = type;
            this.id = id;
            this.data = data;
        }
    }

    /** Seeds from stubs/server/standin/data.json (working dir = project root) or the classpath. */
    public StandInServer() { this(null); }

    public StandInServer(File dataFile) {
        try {
            JSONObject data = new JSONObject(readData(dataFile));
            JSONArray u = data.getJSONArray("users");
            for (int i = 0; i < u.length(); i++) {
                users.put(u.getJSONObject(i).getInt("userId"), u.getJSONObject(i));
            }
            JSONObject pl = data.getJSONObject("price_lists");
            for (Iterator<String> it = pl.keys(); it.hasNext(); ) {
                String k = it.next();
                priceLists.put(k, pl.getJSONObject(k));
            }
            JSONObject defaults = data.getJSONObject("defaults");
            JSONArray t = data.getJSONArray("trips");
            for (int i = 0; i < t.length(); i++) {
                Trip trip = makeTrip(defaults, t.getJSONObject(i));
                trips.put(trip.id, trip);
            }
            testTrip = makeTrip(defaults, data.getJSONObject("test_trip"));
            JSONArray c = data.getJSONArray("conversations");
            for (int i = 0; i < c.length(); i++) {
                JSONObject spec = c.getJSONObject(i);
                Conversation conv = new Conversation();
                conv.code = spec.getString("code");
                conv.title = spec.getString("title");
                JSONArray members = spec.getJSONArray("users");
                for (int j = 0; j < members.length(); j++) conv.users.add(members.getInt(j));
                conversations.put(conv.code, conv);
                JSONArray msgs = spec.getJSONArray("messages");
                for (int j = 0; j < msgs.length(); j++) {
                    JSONObject m = msgs.getJSONObject(j);
                    addMessage(conv, m.getInt("id_user"), m.getString("message"), "", "",
                            m.optString("sent_from", "web"), m.optString("datetime", now()));
                }
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("stand-in server data: " + e, e);
        }
    }

    private static Trip makeTrip(JSONObject defaults, JSONObject spec) throws JSONException {
        Trip trip = new Trip();
        trip.trip = merge(defaults.getJSONObject("trip"), spec.optJSONObject("trip"));
        trip.params = merge(defaults.getJSONObject("params"), spec.optJSONObject("params"));
        trip.route = spec.has("route") ? spec.getJSONArray("route") : defaults.getJSONArray("route");
        trip.id = trip.trip.getLong("trip_id");
        trip.userId = trip.trip.getInt("user_id");
        String state = spec.optString("state", "pending");
        trip.open = state.equals("open");
        trip.closed = state.equals("closed");
        trip.deleted = state.equals("deleted");
        trip.checked = spec.optBoolean("checked", false);
        trip.closedAtMs = System.currentTimeMillis() - (long) (spec.optDouble("closed_hours_ago", 1) * 3600_000L);
        return trip;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Binds a free port the first time; after stop(), start() comes back on the same port (same baseUrl). */
    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = http.getAddress().getPort();
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + port + "/"; }

    /** path answers HTTP 500 (and is not recorded) until allow(path). */
    public synchronized void refuse(String path) { refused.add(path); }

    public synchronized void allow(String path) { refused.remove(path); }

    // ---------------------------------------------------------------- records for tests

    /** Every accepted request to path (form and query params), in order. */
    public synchronized List<Map<String, String>> posts(String path) {
        return new ArrayList<>(posts.getOrDefault(path, Collections.emptyList()));
    }

    public synchronized int refusedCount(String path) { return refusedCount.getOrDefault(path, 0); }

    /** The statuses app/trip-status posted for the trip, oldest first. */
    public synchronized List<String> statuses(long tripId) {
        return new ArrayList<>(statuses.getOrDefault(tripId, Collections.emptyList()));
    }

    /** location/register-user posts of the trip. */
    public synchronized List<Map<String, String>> positions(long tripId) {
        return new ArrayList<>(positions.getOrDefault(tripId, Collections.emptyList()));
    }

    /** The app/close-trip params of the trip's closing, or null while it was not closed by the app. */
    public synchronized Map<String, String> closing(long tripId) {
        Map<String, String> c = closings.get(tripId);
        return c == null ? null : new HashMap<>(c);
    }

    public synchronized boolean isOpen(long tripId) {
        Trip t = trips.get(tripId);
        return t != null && t.open;
    }

    public synchronized boolean isClosed(long tripId) {
        Trip t = trips.get(tripId);
        return t != null && t.closed;
    }

    /** location/save-signature posts of the trip (the "image" param left out). */
    public synchronized List<Map<String, String>> signatures(long tripId) {
        return new ArrayList<>(signatures.getOrDefault(tripId, Collections.emptyList()));
    }

    public synchronized boolean hasSignature(long tripId) {
        Trip t = trips.get(tripId);
        return t != null && t.signatureSaved;
    }

    /** Decoded image of location/save-photo (by its "name"), or of a signature ("signature_TRIPID"). */
    public synchronized byte[] photo(String name) { return photos.get(name); }

    public synchronized byte[] audio(String name) { return audios.get(name); }

    /** Stores an audio file the way a staff member's audio message would be (for download-audio). */
    public synchronized void putAudio(String name, byte[] bytes) { audios.put(name, bytes); }

    /** home/external-register-token of the user: token, device_id, pckg_name ("" token = unregistered). */
    public synchronized Map<String, String> registration(int userId) {
        Map<String, String> r = registrations.get(userId);
        return r == null ? null : new HashMap<>(r);
    }

    /** app/save-pref values of the user. */
    public synchronized Map<String, String> prefs(int userId) {
        return new HashMap<>(savedPrefs.getOrDefault(userId, Collections.emptyMap()));
    }

    /** The conversation's messages as user sees them (message JSON keys of PROTOCOL.md), oldest first. */
    public synchronized List<Map<String, String>> messages(String conversationCode, int userId) {
        List<Map<String, String>> out = new ArrayList<>();
        Conversation c = conversations.get(conversationCode);
        if (c != null) for (JSONObject m : c.messages) out.add(toMap(messageFor(m, userId)));
        return out;
    }

    /** Every push built so far, oldest first. */
    public synchronized List<Map<String, String>> pushes(int userId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Pushed p : pushed) if (p.userId == userId) out.add(new HashMap<>(p.data));
        return out;
    }

    public synchronized Map<String, String> lastPush(int userId) {
        List<Map<String, String>> all = pushes(userId);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    // ---------------------------------------------------------------- pushes

    /** The office edits a key of the trip's "trip" or "params" object (obj) before sending it. */
    public synchronized void setTripValue(long tripId, String obj, String key, Object value) {
        Trip t = trips.get(tripId);
        try {
            (obj.equals("params") ? t.params : t.trip).put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Assigns the trip to the user and opens it: the new_trip push. */
    public synchronized Map<String, String> newTripPush(int userId, long tripId) {
        Trip t = trips.get(tripId);
        assign(t, userId);
        t.open = true;
        t.closed = false;
        return push(userId, "new_trip", tripId, tripData(t, false));
    }

    /** The test trip (trip_id 0, not among the driver's trips) for the user. */
    public synchronized Map<String, String> testTripPush(int userId) {
        assign(testTrip, userId);
        return push(userId, "test_trip", 0, tripData(testTrip, false));
    }

    /** refresh_trip / update_trip / finish_trip / ping / signed for the trip's driver. */
    public synchronized Map<String, String> tripPush(String type, long tripId) {
        Trip t = trips.get(tripId);
        Map<String, String> d = new HashMap<>();
        if (type.equals("refresh_trip") || type.equals("update_trip")) d = tripData(t, true);
        if (type.equals("signed")) {
            d.put("code", t.trip.optString("check_qr", ""));
            t.signatureSaved = true;
        }
        if (type.equals("finish_trip")) {
            t.open = false;
        }
        d.put("trip_id", String.valueOf(tripId));
        return push(t.userId, type, tripId, d);
    }

    /** Same as tripPush for the trip types; "stop_current" and a "ping" without trip go to the user. */
    public synchronized Map<String, String> pushFor(String type, int userId, long tripId) {
        switch (type) {
            case "new_trip": return newTripPush(userId, tripId);
            case "test_trip": return testTripPush(userId);
            case "schedule": return schedulePush(userId, tripId, true);
            case "stop_current": return push(userId, type, 0, new HashMap<>());
            case "ping":
                if (tripId == 0) return push(userId, type, 0, new HashMap<>());
                return tripPush(type, tripId);
            default: return tripPush(type, tripId);
        }
    }

    /** A scheduled trip reminder: assigns the (not open) trip to the user. */
    public synchronized Map<String, String> schedulePush(int userId, long tripId, boolean isNew) {
        Trip t = trips.get(tripId);
        assign(t, userId);
        return push(userId, "schedule", tripId, kv("trip_id", String.valueOf(tripId), "date", t.trip.optString("leavingDate"),
                "time", t.trip.optString("leavingTime"), "is_new", String.valueOf(isNew)));
    }

    public synchronized Map<String, String> alertPush(int userId, String title, String message, int forward, int sound) {
        long id = nextAlertId++;
        return push(userId, "alert", id, kv("alert_id", String.valueOf(id), "title", title, "message", message,
                "forward", String.valueOf(forward), "sound", String.valueOf(sound)));
    }

    public synchronized Map<String, String> confirmationPush(int userId, String title, String message, int sound,
                                                             String button1, String button2, String url1, String url2) {
        long id = nextAlertId++;
        return push(userId, "confirmation", id, kv("alert_id", String.valueOf(id), "title", title, "message", message,
                "sound", String.valueOf(sound), "button1", button1, "button2", button2, "url1", url1, "url2", url2));
    }

    /** fromUserId writes text in the conversation; the push is the message as toUserId sees it. */
    public synchronized Map<String, String> messagePush(int toUserId, String conversationCode, int fromUserId, String text) {
        JSONObject m = addMessage(conversations.get(conversationCode), fromUserId, text, "", "", "web", now());
        return push(toUserId, "message", m.optLong("id_message"), toMap(messageFor(m, toUserId)));
    }

    /** fromUserId sends an audio (kept for messages/download-audio under name); the push toUserId gets. */
    public synchronized Map<String, String> audioMessagePush(int toUserId, String conversationCode, int fromUserId,
                                                             String name, byte[] audio) {
        audios.put(name, audio);
        JSONObject m = addMessage(conversations.get(conversationCode), fromUserId, "", "AUDIO", name, "web", now());
        return push(toUserId, "message", m.optLong("id_message"), toMap(messageFor(m, toUserId)));
    }

    private Map<String, String> push(int userId, String type, long id, Map<String, String> data) {
        data.put("type", type);
        pushed.add(new Pushed(userId, type, id, new HashMap<>(data)));
        return data;
    }

    private static Map<String, String> kv(String... keysAndValues) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private void assign(Trip t, int userId) {
        t.userId = userId;
        try {
            t.trip.put("user_id", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (ex.getRequestMethod().equals("POST")) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            Answer a;
            synchronized (this) {
                if (refused.contains(path)) {
                    refusedCount.merge(path, 1, Integer::sum);
                    a = new Answer(500, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
                } else {
                    Map<String, String> record = new LinkedHashMap<>(params);
                    posts.computeIfAbsent(path, k -> new ArrayList<>()).add(record);
                    a = route(path, params, ex);
                }
            }
            for (Map.Entry<String, String> h : a.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            ex.getResponseHeaders().set("Content-Type", a.type);
            // A client that asks to close (ProblemsActivity.isOnline) is told so, and pools no dead connection.
            if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
                ex.getResponseHeaders().set("Connection", "close");
            }
            send(ex, a.code, a.body);
        } catch (Exception e) {
            send(ex, 500, ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static class Answer {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private Answer route(String path, Map<String, String> p, HttpExchange ex) throws JSONException {
        int user = (int) toLong(p.get("user"));
        JSONObject out = new JSONObject();
        switch (path) {
            case "home/external-login-app": return json(login(p.get("user"), p.get("pass")));
            case "home/external-request-password-reset-app": {
                JSONObject u = byName(p.get("user"));
                return json(out.put("success", u != null && u.optString("email").equalsIgnoreCase(nz(p.get("email")))));
            }
            case "home/external-register-token": {
                JSONObject u = users.get(user);
                if (u == null) return json(out.put("success", false));
                Map<String, String> r = new HashMap<>();
                r.put("token", nz(p.get("token")));
                r.put("device_id", nz(p.get("device_id")));
                r.put("pckg_name", nz(p.get("pckg_name")));
                registrations.put(user, r);
                return json(out.put("success", true).put("messaging", u.optBoolean("messaging"))
                        .put("alive_interval", u.optInt("alive_interval", 15))
                        .put("audio_immediate_notification", u.optBoolean("audio_immediate_notification")));
            }
            case "app/chofer-version":
                return json(out.put("currentVersion", currentVersion).put("minimumVersion", minimumVersion)
                        .put("currentMandatory", currentMandatory).put("appForAgency", appForAgency)
                        .put("appForAgencyDate", appForAgencyDate));
            case "location/ping": return success(true);
            case "location/check-user": {
                JSONObject u = users.get(user);
                Map<String, String> r = registrations.getOrDefault(user, Collections.emptyMap());
                boolean active = u != null && u.optBoolean("active", true);
                return json(out.put("active", active)
                        .put("login_ok", active && u.getString("user").equals(p.get("username"))
                                && u.getString("password").equals(p.get("password")))
                        .put("device_ok", !nz(r.get("device_id")).isEmpty() && r.get("device_id").equals(p.get("device_id")))
                        .put("token_ok", !nz(r.get("token")).isEmpty() && r.get("token").equals(p.get("token"))));
            }
            case "location/check-send-ongoing-trip": {
                for (Trip t : trips.values()) {
                    if (t.userId == user && t.open) {
                        for (Map.Entry<String, String> e : tripData(t, false).entrySet()) out.put(e.getKey(), e.getValue());
                        return json(out.put("ongoing", true));
                    }
                }
                return json(out.put("ongoing", false));
            }
            case "location/get-ongoing-trips": {
                int n = 0;
                for (Trip t : trips.values()) if (t.userId == user && t.open) n++;
                return json(out.put("ongoing", n));
            }
            case "location/close-ongoing-trips":
                for (Trip t : trips.values()) if (t.userId == user && t.open) close(t);
                return success(true);
            case "location/check-send-closed-trip":
            case "location/check-closed-trip": {
                Trip t = trips.get(toLong(p.get("trip")));
                String reason = t == null ? "NOT_FOUND" : t.userId != user ? "WRONG_DRIVER" : t.deleted ? "DELETED"
                        : !t.closed ? "NOT_CLOSED" : null;
                boolean send = path.equals("location/check-send-closed-trip");
                if (reason == null && send) {
                    reason = t.checked ? "CLOSED_AND_CHECKED"
                            : System.currentTimeMillis() - t.closedAtMs > reopenHours * 3600_000L ? "CLOSED_TIME" : null;
                }
                if (reason != null) return json(out.put("success", false).put("reason", reason));
                if (send) {
                    // Given back to the driver: open again and sent to the phone as a new trip.
                    t.closed = false;
                    closings.remove(t.id);
                    newTripPush(user, t.id);
                }
                return success(true);
            }
            case "location/control-alerts-received": return json(alertsReceived(user, p));
            case "location/get-unsigned-trips": {
                JSONArray list = new JSONArray();
                long except = toLong(p.get("trip_id"));
                for (Trip t : trips.values()) {
                    if (t.userId == user && t.closed && t.id != except && t.trip.optInt("must_sign_trip") == 1 && !t.signatureSaved) {
                        list.put(new JSONObject().put("id", t.id).put("title", t.id + " - " + t.trip.optString("leavingDate")
                                + " " + t.trip.optString("leavingTime") + " - " + t.trip.optString("fromStreet")));
                    }
                }
                return json(out.put("success", true).put("trips", list));
            }
            case "location/get-trip": {
                Trip t = trips.get(toLong(p.get("trip_id")));
                if (t == null || t.userId != user || t.deleted) return success(false);
                return json(out.put("success", true).put("trip_obj", t.trip.toString()).put("params_obj", t.params.toString()));
            }
            case "app/close-trip": {
                Trip t = trips.get(toLong(p.get("trip")));
                if (t != null) close(t);
                closings.put(toLong(p.get("trip")), new HashMap<>(p));
                return success(true);
            }
            case "app/trip-status": {
                Trip t = trips.get(toLong(p.get("trip")));
                statuses.computeIfAbsent(toLong(p.get("trip")), k -> new ArrayList<>()).add(nz(p.get("status")));
                // The driver left the trip: it is no longer his open trip.
                if (t != null && ("reject".equals(p.get("status")) || "stop".equals(p.get("status")))) t.open = false;
                return success(true);
            }
            case "app/resend-trip": {
                Trip t = trips.get(toLong(p.get("trip")));
                if (t != null && t.userId == user && t.open) newTripPush(user, t.id);
                return success(true);
            }
            case "location/register-user":
                positions.computeIfAbsent(toLong(p.get("trip")), k -> new ArrayList<>()).add(new LinkedHashMap<>(p));
                return success(true);
            case "location/save-signature": {
                Trip t = trips.get(toLong(p.get("trip_id")));
                Map<String, String> rec = new LinkedHashMap<>(p);
                String image = nz(rec.remove("image"));
                if (!image.isEmpty()) photos.put("signature_" + p.get("trip_id"), decode(image));
                signatures.computeIfAbsent(toLong(p.get("trip_id")), k -> new ArrayList<>()).add(rec);
                if (t != null && (!image.isEmpty() || "true".equals(p.get("signed")))) t.signatureSaved = true;
                return success(true);
            }
            case "location/save-photo":
                photos.put(nz(p.get("name")), decode(nz(p.get("image"))));
                return success(true);
            case "messages/send-text-app":
            case "messages/send-audio-app": {
                Conversation c = conversations.get(p.get("conversation_code"));
                if (c == null || !c.users.contains(user)) return success(false);
                boolean audio = path.endsWith("audio-app");
                if (audio) audios.put(nz(p.get("name")), decode(nz(p.get("audio"))));
                JSONObject m = addMessage(c, user, nz(p.get("message")), audio ? "AUDIO" : "",
                        audio ? nz(p.get("name")) : "", "app", now());
                return json(out.put("success", true).put("id_message", m.getLong("id_message")));
            }
            case "messages/get-all-app": {
                List<JSONObject> all = new ArrayList<>();
                for (Conversation c : conversations.values()) {
                    if (c.users.contains(user)) for (JSONObject m : c.messages) all.add(messageFor(m, user));
                }
                all.sort((a, b) -> Long.compare(a.optLong("id_message"), b.optLong("id_message")));
                return json(out.put("success", users.containsKey(user)).put("messages", new JSONArray(all)));
            }
            case "messages/inform-read": {
                for (String id : nz(p.get("ids_message_user_str")).split("\\|")) {
                    for (Conversation c : conversations.values()) {
                        for (JSONObject m : c.messages) if (String.valueOf(m.getLong("id_message")).equals(id)) {
                            m.getJSONArray("read_by").put(user);
                        }
                    }
                }
                return success(true);
            }
            case "messages/download-audio": {
                byte[] b = audios.get(p.get("name"));
                return b == null ? new Answer(404, "text/plain", new byte[0]) : new Answer(200, "application/octet-stream", b);
            }
            case "app/save-pref":
                savedPrefs.computeIfAbsent(user, k -> new HashMap<>()).put(nz(p.get("key")), nz(p.get("value")));
                return success(true);
            case "app/accept-trip":
            case "app/stop-current-trip":
            case "app/schedule-alert":
            case "app/time-to-origin":
            case "location/inform-location-service-dead":
            case "location/inform-alert":
            case "location/save-rate-trip":
            case "location/create-ticket":
            case "location/register-problem-solution":
            case "log/upload-app":
            case "app-exception/register":
                return success(true);
            case "directions/json": return json(directions(p.get("origin"), p.get("destination")));
            case "generate_204": {
                // Like the outside address it stands for: an empty 204 that says its length is 0.
                Answer a = new Answer(204, "text/plain", new byte[0]);
                a.headers.put("Content-Length", "0");
                return a;
            }
            case "home/login": return webLogin(ex, p);
            case "site/index":
            case "viajes/chofer-disponible":
            case "viajes/car-ongoing": return page(ex, path, sessionUser(ex));
            case "home/logout": {
                Integer u = sessionUser(ex);
                sessions.values().removeIf(v -> v.equals(u));
                return redirect(ex, "home/login");
            }
            default: return new Answer(404, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject login(String name, String pass) throws JSONException {
        JSONObject u = byName(name);
        JSONObject out = new JSONObject();
        if (u == null || !u.getString("password").equals(pass)) {
            return out.put("success", false).put("code", "Usuario o contraseña incorrectos");
        }
        if (!u.optBoolean("active", true)) {
            return out.put("success", false).put("code", "El usuario está inactivo");
        }
        return out.put("success", true).put("driver", u.optBoolean("driver")).put("userId", u.getInt("userId"))
                .put("name", u.getString("name")).put("agency", u.getString("agency"))
                .put("agencyId", u.getInt("agencyId")).put("disable_bat_optimiz", u.optInt("disable_bat_optimiz"))
                .put("location_all_the_time", u.optInt("location_all_the_time"));
    }

    private void close(Trip t) {
        t.open = false;
        t.closed = true;
        t.closedAtMs = System.currentTimeMillis();
    }

    /**
     * Compares the trips (action start: new_trip/test_trip) or reminders (schedule) pushed to the
     * user since "initialized" with what the app acknowledged: app/accept-trip or
     * app/schedule-alert posts with action "received", or the ids listed in "received".
     */
    private JSONObject alertsReceived(int user, Map<String, String> p) throws JSONException {
        boolean start = "start".equals(p.get("action"));
        long since = 0;
        try {
            since = new SimpleDateFormat(DATE_TIME).parse(nz(p.get("initialized"))).getTime();
        } catch (ParseException ignored) {
        }
        Set<String> acked = new HashSet<>();
        for (String s : nz(p.get("received")).split("[^0-9]+")) if (!s.isEmpty()) acked.add(s);
        for (Map<String, String> a : posts.getOrDefault(start ? "app/accept-trip" : "app/schedule-alert",
                Collections.emptyList())) {
            if ("received".equals(a.get("action")) && String.valueOf(user).equals(a.get("user"))) acked.add(a.get("trip"));
        }
        int count = 0;
        boolean all = true;
        for (Pushed x : pushed) {
            boolean kind = start ? x.type.equals("new_trip") || x.type.equals("test_trip") : x.type.equals("schedule");
            if (x.userId == user && kind && x.timeMs >= since) {
                count++;
                all &= acked.contains(String.valueOf(x.id));
            }
        }
        String result = count == 0 ? "0_AFTER_INIT" : all ? "ALL_RECEIVED" : "NOT_RECEIVED";
        return new JSONObject().put("success", true).put("result", result);
    }

    /**
     * Answers in the shape of the directions service it stands for, but with only one route of one
     * leg holding distance.value in meters and duration.value in seconds, and no text fields,
     * steps or polyline; the real service measures along roads and also takes addresses, while
     * here both points must be "lat,lng" and any other parameter is ignored.
     */
    private JSONObject directions(String origin, String destination) throws JSONException {
        JSONObject out = new JSONObject();
        try {
            String[] a = origin.split(","), b = destination.split(",");
            double lat1 = Math.toRadians(Double.parseDouble(a[0].trim())), lng1 = Math.toRadians(Double.parseDouble(a[1].trim()));
            double lat2 = Math.toRadians(Double.parseDouble(b[0].trim())), lng2 = Math.toRadians(Double.parseDouble(b[1].trim()));
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
            // Great-circle (haversine) distance on a sphere of radius 6371 km, where the real
            // service gives a road distance; one degree of latitude, for instance, comes to
            // 6371000 * π / 180, about 111195 m.
            long meters = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
            // Duration is that distance at a steady SPEED_KMH with no traffic, where the real
            // service estimates a driving time: 30 km/h is 8.33 m/s, so 1000 m gives 120 s.
            long seconds = Math.round(meters / (SPEED_KMH / 3.6));
            JSONObject leg = new JSONObject().put("duration", new JSONObject().put("value", seconds))
                    .put("distance", new JSONObject().put("value", meters));
            return out.put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
        } catch (RuntimeException e) {
            // An origin or destination that is missing, has no comma or is not numeric, such as an
            // address, ends here; the real service would look an address up and route to it
            // instead.
            return out.put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        }
    }

    // ---------------------------------------------------------------- web pages

    private Answer webLogin(HttpExchange ex, Map<String, String> p) {
        String name = p.get("LoginForm[username]");
        if (ex.getRequestMethod().equals("POST")) {
            JSONObject u = byName(name);
            if (u != null && u.optString("password").equals(p.get("LoginForm[password]")) && u.optBoolean("active", true)) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, u.optInt("userId"));
                Answer a = redirect(ex, "site/index");
                a.headers.put("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
                return a;
            }
        }
        String error = name == null ? "" : "<p class=\"error\">Usuario o contraseña incorrectos</p>";
        return html("Ingresar", error + "<form method=\"post\" action=\"/home/login\">"
                + "<input name=\"LoginForm[username]\" placeholder=\"Usuario\">"
                + "<input name=\"LoginForm[password]\" type=\"password\" placeholder=\"Contraseña\">"
                + "<input name=\"LoginForm[rememberMe]\" type=\"hidden\" value=\"0\">"
                + "<button type=\"submit\">Ingresar</button></form>");
    }

    private Answer page(HttpExchange ex, String path, Integer userId) {
        if (userId == null) return redirect(ex, "home/login");
        JSONObject u = users.get(userId);
        String nav = "<p><a href=\"/site/index\">Inicio</a> | <a href=\"/viajes/chofer-disponible\">Disponible</a>"
                + " | <a href=\"/viajes/car-ongoing\">Viaje en curso</a></p>";
        String who = "<h1>" + esc(u.optString("name")) + "</h1><p>" + esc(u.optString("agency")) + "</p>";
        switch (path) {
            case "site/index":
                return html("Inicio", who + nav);
            case "viajes/chofer-disponible":
                return html("Chofer disponible", who + nav + "<p id=\"available\">Disponible para viajes</p>");
            default: {
                StringBuilder sb = new StringBuilder(who + nav + "<ul id=\"ongoing\">");
                for (Trip t : trips.values()) {
                    if (t.userId == userId && t.open) {
                        sb.append("<li>").append(t.id).append(": ").append(esc(t.trip.optString("fromStreet")))
                                .append(" → ").append(esc(t.trip.optString("toStreet"))).append("</li>");
                    }
                }
                return html("Viaje en curso", sb.append("</ul>").toString());
            }
        }
    }

    private Integer sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private Answer redirect(HttpExchange ex, String path) {
        Answer a = new Answer(302, "text/html", new byte[0]);
        a.headers.put("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + path);
        return a;
    }

    private static Answer html(String title, String body) {
        String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        return new Answer(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    // ---------------------------------------------------------------- helpers

    private Map<String, String> tripData(Trip t, boolean withId) {
        Map<String, String> d = new HashMap<>();
        d.put("trip_obj", t.trip.toString());
        d.put("params_obj", t.params.toString());
        d.put("route_obj", t.route.toString());
        putPriceLists(d, t.params);
        if (withId) d.put("trip_id", String.valueOf(t.id));
        return d;
    }

    /** price_list = the list of params' price_list_id; price_list2 = price_list2_id's when another one, else "". */
    private void putPriceLists(Map<String, String> d, JSONObject params) {
        String id1 = params.optString("price_list_id", "0"), id2 = params.optString("price_list2_id", "0");
        JSONObject l1 = priceLists.get(id1), l2 = priceLists.get(id2);
        d.put("price_list", l1 == null ? "" : l1.toString());
        d.put("price_list2", l2 == null || id2.equals(id1) ? "" : l2.toString());
    }

    private JSONObject addMessage(Conversation c, int fromUser, String text, String attType, String attName,
                                  String sentFrom, String datetime) {
        try {
            JSONObject u = users.get(fromUser);
            String ongoing = "";
            for (Trip t : trips.values()) if (t.userId == fromUser && t.open) ongoing = String.valueOf(t.id);
            JSONObject m = new JSONObject().put("id_message", nextMessageId++).put("id_user", fromUser)
                    .put("user_name", u == null ? "" : u.optString("name")).put("conversation_code", c.code)
                    .put("conversation_title", c.title).put("message", text).put("attachment_type", attType)
                    .put("attachment_name", attName).put("sent_from", sentFrom).put("ongoing_id_viaje", ongoing)
                    .put("datetime", datetime).put("read_by", new JSONArray());
            c.messages.add(m);
            return m;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message JSON of PROTOCOL.md as userId sees it (read, its_from_my_team = written by him). */
    private JSONObject messageFor(JSONObject m, int userId) {
        try {
            JSONObject out = new JSONObject(m.toString());
            JSONArray readBy = (JSONArray) out.remove("read_by");
            boolean mine = m.getInt("id_user") == userId;
            boolean read = mine;
            for (int i = 0; i < readBy.length(); i++) read |= readBy.getInt(i) == userId;
            return out.put("id_message_user", m.getLong("id_message")).put("its_from_my_team", mine ? 1 : 0)
                    .put("read", read ? 1 : 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> toMap(JSONObject o) {
        Map<String, String> out = new HashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, String.valueOf(o.opt(k)));
        }
        return out;
    }

    private JSONObject byName(String name) {
        for (JSONObject u : users.values()) if (u.optString("user").equals(name)) return u;
        return null;
    }

    private static JSONObject merge(JSONObject base, JSONObject over) throws JSONException {
        JSONObject out = new JSONObject(base.toString());
        if (over != null) for (Iterator<String> it = over.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, over.get(k));
        }
        return out;
    }

    private static Answer json(JSONObject o) {
        return new Answer(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer success(boolean ok) {
        return new Answer(200, "application/json; charset=utf-8", ("{\"success\":" + ok + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** Form or query text; a value that is not valid URL encoding is kept as sent. */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(urlDecode(kv[0]), kv.length > 1 ? urlDecode(kv[1]) : "");
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(nz(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String now() { return new SimpleDateFormat(DATE_TIME).format(new Date()); }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String readData(File dataFile) throws IOException {
        File f = dataFile != null ? dataFile : new File(DATA_FILE);
        if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data.json")) {
            if (in == null) throw new IOException("no " + f.getAbsolutePath() + " and no standin/data.json on the classpath");
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }
}
