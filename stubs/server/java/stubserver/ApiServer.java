// Stand-in for the app's REST backend (which can't be had here): the HTTP side. It serves every
// path of shared/notes/api-contract.md under /api/v2 on 127.0.0.1 (JDK HttpServer + Gson), reads
// query strings and JSON bodies, checks the Authorization header, routes to Store, and answers a
// JSON object on success or {"errors":[{"code":N,"message":"..."}]} on failure.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class ApiServer {
    private ApiServer() { }

    /**
     * Billing: decides whether POST /payment/{u}/subscribe is paid. It gets the request body plus
     * "username", "amount" and "currency". The default declines (402, nothing changes); only test
     * code may replace it. reset() puts the default back.
     */
    public static volatile Predicate<JsonObject> billing = ApiServer::decline;

    private static boolean decline(JsonObject request) { return false; }

    private static final Object LOCK = new Object();
    private static HttpServer server;
    private static Store store = new Store();
    private static boolean logRequests;

    /** Starts on 127.0.0.1:port (0 = any free port) and returns http://127.0.0.1:PORT/api/v2. */
    public static String start(int port) {
        synchronized (LOCK) {
            if (server != null) throw new IllegalStateException("already running at " + store.baseUrl);
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
            }
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "api-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", ApiServer::handle);
            server.start();
            store.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2";
            return store.baseUrl;
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (server != null) server.stop(0);
            server = null;
        }
    }

    /** Clears all in-memory data (accounts, tokens, offices, appointments, ...) and restores the declining billing. */
    public static void reset() {
        synchronized (LOCK) {
            String base = store.baseUrl;
            store = new Store();
            store.baseUrl = base;
            billing = ApiServer::decline;
        }
    }

    /** The one-time code last "e-mailed" to this address (sign-up and login links), or null. */
    public static String lastCode(String email) {
        synchronized (LOCK) { return store.lastCode(email); }
    }

    /** Makes every access token of this account expired now, so the next call gets code 102. */
    public static void expireTokens(String email) {
        synchronized (LOCK) { store.expireTokens(email); }
    }

    /** Lifetime of new access tokens, and how long a refreshed-away token keeps working. */
    public static volatile long tokenTtlMillis = 7L * 24 * 3600 * 1000, refreshGraceMillis = 120_000;

    public static void main(String[] args) throws InterruptedException {
        logRequests = true;
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening at " + base);
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ requests

    /** One request: method, path segments after /api/v2, query, JSON body and the authenticated caller. */
    static final class Req {
        final String method;
        final List<String> seg;
        final Map<String, String> query;
        final JsonObject body;
        Store.Account caller;

        Req(String method, List<String> seg, Map<String, String> query, JsonObject body) {
            this.method = method; this.seg = seg; this.query = query; this.body = body;
        }

        String seg(int i) { return seg.get(i); }

        JsonElement el(String key) {
            JsonElement e = body.get(key);
            if (e != null && !e.isJsonNull()) return e;
            String q = query.get(key);
            return q == null ? null : new com.google.gson.JsonPrimitive(q);
        }

        boolean has(String key) { return body.has(key) || query.containsKey(key); }

        /** The value of the first key present, as a string (numbers too); null if none. */
        String str(String... keys) {
            for (String k : keys) {
                JsonElement e = el(k);
                if (e != null) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return null;
        }

        int intv(String key, int def) {
            String s = str(key);
            try { return s == null || s.trim().isEmpty() ? def : (int) Double.parseDouble(s.trim()); }
            catch (NumberFormatException e) { return def; }
        }
    }

    private interface Handler { JsonObject handle(Store s, Req r); }

    private static final class Route {
        final List<String> methods; final String[] pattern; final boolean auth; final Handler h;
        Route(String methods, String path, boolean auth, Handler h) {
            this.methods = Arrays.asList(methods.split("\\|")); this.pattern = path.split("/"); this.auth = auth; this.h = h;
        }
        boolean matches(String method, List<String> seg) {
            if (!methods.contains(method) || seg.size() != pattern.length) return false;
            for (int i = 0; i < pattern.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(seg.get(i))) return false;
            return true;
        }
    }

    private static final List<Route> ROUTES = new ArrayList<>();
    private static void on(String methods, String path, Handler h) { ROUTES.add(new Route(methods, path, true, h)); }
    private static void open(String methods, String path, Handler h) { ROUTES.add(new Route(methods, path, false, h)); }

    static {
        // auth (no Authorization header except device registration and e-mail change)
        open("POST", "auth/login", Store::login);
        open("PUT", "auth/login", Store::sendLoginLink);
        open("PUT|POST", "auth/register/doctor", (s, r) -> s.register(r, "D"));
        open("PUT|POST", "auth/register/admin", (s, r) -> s.register(r, "A"));
        on("POST|PUT", "auth/register/device", Store::registerDevice);
        on("PUT|POST", "auth/email/change", Store::changeEmail);
        open("GET|POST", "auth/email/confirm", Store::confirmEmail);
        // doctor account and bio
        on("GET", "doctor/*", Store::getUser);
        on("GET", "doctor/*/bio", Store::getUser);
        on("POST|PUT", "doctor/*/bio", Store::updateBio);
        on("POST|PUT", "doctor/*/bio/username", Store::changeUsername);
        on("POST|PUT", "doctor/*/bio/publish", Store::publish);
        on("POST", "doctor/*/resolve/*/bio", Store::resolveDuplicate);
        on("POST|PUT", "doctor/*/bio/summary", Store::summary);
        on("POST|PUT", "doctor/*/bio/skill", Store::skills);
        on("POST", "doctor/*/bio/experience", (s, r) -> s.addBioEntry(r, "experience"));
        on("DELETE", "doctor/*/bio/experience/*", (s, r) -> s.deleteBioEntry(r, "experience"));
        on("POST", "doctor/*/bio/education", (s, r) -> s.addBioEntry(r, "education"));
        on("DELETE", "doctor/*/bio/education/*", (s, r) -> s.deleteBioEntry(r, "education"));
        // a doctor's assistants
        on("GET", "doctor/*/bio/admin", Store::listAdmins);
        on("POST", "doctor/*/bio/admin", Store::addAdmin);
        on("DELETE", "doctor/*/bio/admin/*", Store::removeAdmin);
        // admin-side doctor management
        on("PUT", "admin/invite/doctor", Store::lookupDoctor);
        on("POST", "admin/invite/doctor", Store::addDoctor);
        on("POST", "admin/create/doctor", Store::addDoctor);
        on("GET", "admin/list/doctor", Store::listDoctors);
        on("POST", "admin/pass/doctor/*", Store::passDoctor);
        // offices and schedules
        on("GET", "doctor/*/schedule", Store::listOffices);
        on("POST", "doctor/*/bio/office", Store::createOffice);
        on("POST|PUT", "doctor/*/bio/office/*", Store::updateOffice);
        on("GET", "office/*", Store::getOffice);
        on("POST", "office/*", Store::inviteMember);
        open("GET|POST", "office/*/accept", Store::acceptInvite);
        // appointments
        on("GET|POST", "doctor/*/appointment", Store::listAppointments);
        on("GET", "doctor/*/appointment/summary", Store::summaryCounts);
        on("POST", "doctor/*/schedule/*", Store::createAppointment);
        on("POST", "doctor/*/appointment/move/walkin", Store::moveToWalkins);
        on("POST", "doctor/*/appointment/move", Store::moveAppointments);
        on("POST", "doctor/*/block/schedule", Store::blockTime);
        on("GET", "patient/*", Store::getAppointment);
        on("DELETE", "patient/*", Store::cancelAppointment);
        // walk-ins
        on("GET", "doctor/*/walkin", Store::listWalkins);
        on("POST", "doctor/*/walkin", Store::addWalkin);
        on("DELETE", "doctor/*/walkin/*", Store::removeWalkin);
        // patient search
        on("GET|POST", "doctor/*/patient", Store::searchPatients);
        // notifications ("list" before the id pattern)
        on("GET", "doctor/*/notification", Store::listNotifications);
        on("PUT|POST", "doctor/*/notification/list", Store::markAllRead);
        on("PUT|POST", "doctor/*/notification/*", Store::markRead);
        // settings
        on("GET", "user/*/settings", Store::getSettings);
        on("POST|PUT", "user/*/settings", Store::saveSettings);
        // look-up lists
        open("GET|POST", "list/*", (s, r) -> s.data.list(r.seg(1), r));
        // payment
        on("GET", "payment/*/status", Store::paymentStatus);
        on("POST", "payment/*/subscribe", Store::subscribe);
        on("GET", "payment/plans", Store::plans);
        on("GET", "payment/*/plans", Store::plans);
        on("GET", "doctor/*/subscribe", Store::plans);
        // campaigns
        on("POST", "campaign", Store::createCampaign);
        on("GET", "campaign/*", Store::getCampaign);
        on("POST", "campaign/*/send", Store::sendCampaign);
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out;
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath();
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (!path.startsWith("/api/v2/") && !path.equals("/api/v2")) throw Store.fail(404, 404, "Not found: " + path);
            List<String> seg = new ArrayList<>();
            for (String p : path.substring("/api/v2".length()).split("/"))
                if (!p.isEmpty()) seg.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
            Req r = new Req(method, seg, parseQuery(ex.getRequestURI().getRawQuery()), parseBody(raw));
            Route route = null;
            boolean pathKnown = false;
            for (Route rt : ROUTES) {
                if (rt.matches(method, seg)) { route = rt; break; }
                for (String m : rt.methods) pathKnown |= rt.matches(m, seg);
            }
            if (route == null) {
                throw pathKnown ? Store.fail(405, 405, method + " is not served on " + path)
                        : Store.fail(404, 404, "Not found: " + path);
            }
            synchronized (LOCK) {
                Store s = store;
                if (route.auth) r.caller = s.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                out = route.h.handle(s, r);
            }
            if (out == null) out = new JsonObject();
        } catch (Store.Fail f) {
            status = f.status;
            out = f.body();
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = new Store.Fail(500, 500, "Stand-in error: " + e).body();
        }
        if (logRequests) System.out.println("[api] " + method + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.put(k, v);
        }
        return q;
    }

    /** A JSON object body; anything else (empty, dropped DELETE bodies, not JSON) counts as {}. */
    private static JsonObject parseBody(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
}
