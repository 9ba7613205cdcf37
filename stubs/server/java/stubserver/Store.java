// Stand-in for the app's REST backend (which can't be had here): the in-memory data and what each
// endpoint does with it. Accounts (doctor "D" / admin "A") with tokens, bios, admin<->doctor links,
// offices with schedules and HMOs, appointments / walk-ins / blocks, notifications, settings,
// campaigns, devices and plans. Every reply is built from this stored state; "e-mails" (sign-up,
// login, invitation and campaign mails) are printed to stdout and their codes kept for lastCode().
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import static stubserver.Data.first;
import static stubserver.Data.find;
import static stubserver.Data.iso;
import static stubserver.Data.now;
import static stubserver.Data.str;

final class Store {
    /** "move by": true = the earliest lands at now + duration (what the UI says); false = delay by duration. */
    static boolean moveFromNow = true;

    final Data data = new Data();
    String baseUrl = "http://127.0.0.1/api/v2";
    private final SecureRandom rnd = new SecureRandom();
    private int nextUser = 1, nextOffice = 1, nextAppt = 1, nextNote = 1, nextEntry = 1, nextCampaign = 1,
            nextHmo = 1001, nextSched = 1;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final List<Office> offices = new ArrayList<>();
    private final List<Appt> appts = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<Campaign> campaigns = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();      // "D:email", "A:email", "E:userId"
    private final Map<String, String> loginCodes = new HashMap<>(), lastCodes = new HashMap<>();
    private final Map<String, Integer> madeHmos = new HashMap<>();

    // ------------------------------------------------------------------ state

    static final class Account {
        int id; String username, email, role, first_name = "", last_name = "";
        String prc_number, birthday, country_code, mobile_number, image_url, summary, specialization_since, fb_access_token;
        String status = "unpublished", active = "0", username_status = "O", channel, regCode;
        List<String> specialization = new ArrayList<>(), affiliations = new ArrayList<>(), skills = new ArrayList<>();
        List<JsonObject> experiences = new ArrayList<>(), educations = new ArrayList<>(), devices = new ArrayList<>();
        JsonObject plan, settings; OffsetDateTime planExpires; int balance;
        boolean registered, managed;   // registered = made through the app's sign-up; managed = made by an admin
    }
    static final class Link { Account admin, doctor; String status; boolean byAdmin; }
    static final class Office {
        int id, interval = 15; String slug, name, location, state, city, contact_number, image_url, fb_group_id;
        Account owner; boolean home;
        JsonArray schedules = new JsonArray(); List<JsonObject> hmos = new ArrayList<>();
        Set<Account> members = new LinkedHashSet<>(); List<String[]> invites = new ArrayList<>(); // {email, code}
    }
    static final class Appt {
        int id, duration; String track, type, patient_name, email, mobile_number, reason, notes, hmo_number;
        Account doctor; Office office; JsonObject hmo; OffsetDateTime start, end, created; boolean cancelled, gone;
    }
    static final class Note { int id; Account to; String lookup, message, status = "W"; OffsetDateTime created; JsonObject args; }
    static final class Token { String access, refresh; Account user; long expires; }
    static final class Pending { String code; JsonObject data; }
    static final class Campaign { int id; Account owner; String subject, message; List<String> sent = new ArrayList<>(); }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code; JsonObject extra;
        Fail(int status, int code, String message) { super(message, null, false, false); this.status = status; this.code = code; }
        JsonObject body() {
            JsonObject b = extra == null ? new JsonObject() : extra.deepCopy(), e = new JsonObject();
            e.addProperty("code", code);
            e.addProperty("message", getMessage());
            JsonArray errors = new JsonArray();
            errors.add(e);
            b.add("errors", errors);
            return b;
        }
    }

    static Fail fail(int status, int code, String message) { return new Fail(status, code, message); }

    // ------------------------------------------------------------------ lookups and helpers

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    Account byEmail(String email) {
        return email == null ? null : find(accounts, a -> a.email != null && a.email.equalsIgnoreCase(email.trim()));
    }

    private Account byUsername(String u) { return find(accounts, a -> a.username.equalsIgnoreCase(u)); }

    /** {u} of the path (segment i): "me" is the caller. */
    private Account user(ApiServer.Req r, int i) {
        String u = r.seg(i);
        Account a = "me".equals(u) ? r.caller : byUsername(u);
        if (a == null) throw fail(404, 404, "No user " + u);
        return a;
    }

    /** {u} of /doctor/{u}/..., checked: the caller is {u} or one of its confirmed assistants. */
    private Account target(ApiServer.Req r) {
        Account u = user(r, 1);
        requireAct(r.caller, u);
        return u;
    }

    private Link link(Account admin, Account doctor) { return find(links, l -> l.admin == admin && l.doctor == doctor); }

    private boolean canAct(Account caller, Account u) {
        if (caller == u) return true;
        Link l = "A".equals(caller.role) ? link(caller, u) : null;
        return l != null && "C".equals(l.status);
    }

    private void requireAct(Account caller, Account u) {
        if (canAct(caller, u)) return;
        Link l = link(caller, u);
        if (l != null) throw fail(403, 1004, "Access to " + u.username + " is waiting for the doctor's approval");
        throw fail(403, 1003, "You have no access to " + u.username);
    }

    private String email(ApiServer.Req r) {
        String e = r.str("email");
        if (e == null || e.trim().isEmpty()) throw fail(400, 9003, "Email is required");
        if (!EMAIL.matcher(e.trim()).matches()) throw fail(400, 1016, "Email address is not valid");
        return e.trim().toLowerCase(Locale.ROOT);
    }

    private String random(int hexChars) {
        StringBuilder b = new StringBuilder();
        while (b.length() < hexChars) b.append(Integer.toHexString(rnd.nextInt(16)));
        return b.toString();
    }

    private String code() { return String.format("%06d", rnd.nextInt(1_000_000)); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** A link VerifyActivity reads: tornebex://verify?action=...&key=value (null values left out). */
    private static String verifyLink(String action, String... kv) {
        StringBuilder b = new StringBuilder("tornebex://verify?action=").append(action);
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) b.append('&').append(kv[i]).append('=').append(enc(kv[i + 1]));
        return b.toString();
    }

    /** "Sends" an e-mail: prints it, and keeps the code for lastCode(). */
    private void mail(String to, String subject, String code, String link) {
        if (code != null) lastCodes.put(to.toLowerCase(Locale.ROOT), code);
        System.out.println("[mail] to=" + to + " subject=\"" + subject + "\"" + (code == null ? "" : " code=" + code)
                + (link == null ? "" : "\n[mail]   link=" + link));
    }

    String lastCode(String email) { return email == null ? null : lastCodes.get(email.trim().toLowerCase(Locale.ROOT)); }

    private static String name(Account a) {
        String n = (a.first_name + " " + a.last_name).trim();
        return n.isEmpty() ? a.email : n;
    }

    private static JsonArray strs(List<String> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return a;
    }

    private static JsonArray objs(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(o -> a.add(o.deepCopy()));
        return a;
    }

    /** A string list from a JSON array, or from a comma-separated string. */
    private static List<String> strList(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (!x.isJsonNull()) out.add(x.isJsonPrimitive() ? x.getAsString().trim() : x.toString());
        } else {
            for (String s : e.getAsString().split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private Note note(Account to, String lookup, String message, JsonObject args) {
        Note n = new Note();
        n.id = nextNote++; n.to = to; n.lookup = lookup; n.message = message; n.created = now();
        n.args = args == null ? new JsonObject() : args;
        notes.add(n);
        return n;
    }

    // ------------------------------------------------------------------ views (JSON keys = the app's field names)

    private JsonObject brief(Account a, String linkStatus) {
        JsonObject o = obj("id", a.id, "username", a.username, "email", a.email, "role", a.role,
                "first_name", a.first_name, "last_name", a.last_name, "image_url", a.image_url, "status", a.status,
                "active", a.active, "username_status", a.username_status, "channel", a.channel,
                "specialization", strs(a.specialization), "country", data.country(a.country_code),
                "useradmin__status", linkStatus);
        if ("D".equals(a.role)) {
            o.add("plan", Data.planView(a.plan, a.planExpires));
            o.add("balance", obj("appointment", a.balance));
        }
        return o;
    }

    JsonObject full(Account a) {
        JsonObject o = brief(a, null);
        JsonObject more = obj("prc_number", a.prc_number, "birthday", a.birthday, "country_code", a.country_code,
                "mobile_number", a.mobile_number, "summary", a.summary, "specialization_since", a.specialization_since,
                "fb_access_token", a.fb_access_token, "affiliations", strs(a.affiliations), "skills", strs(a.skills),
                "educations", objs(a.educations), "experiences", objs(a.experiences), "duplicates", new JsonArray());
        duplicatesOf(a).forEach(d -> more.getAsJsonArray("duplicates").add(brief(d, null)));
        more.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        JsonArray linked = new JsonArray();
        for (Link l : links) {
            if (l.admin == a) linked.add(brief(l.doctor, l.status));
            if (l.doctor == a) linked.add(brief(l.admin, l.status));
        }
        o.add("A".equals(a.role) ? "doctors" : "admins", linked);
        JsonArray ol = new JsonArray();
        officesOf(a).forEach(x -> ol.add(officeView(x)));
        o.add("officeList", ol);
        return o;
    }

    private String statusBetween(Account owner, Account m) {
        Link l = "A".equals(owner.role) ? link(owner, m) : link(m, owner);
        return l == null ? null : l.status;
    }

    JsonObject officeView(Office o) {
        JsonArray members = new JsonArray(), invites = new JsonArray(), hmos = new JsonArray();
        for (Account m : o.members) members.add(brief(m, m == o.owner ? null : statusBetween(o.owner, m)));
        for (String[] inv : o.invites) {
            Account a = byEmail(inv[0]);
            invites.add(obj("username", a == null ? inv[0] : a.username, "email", inv[0], "first_name", a == null ? "" : a.first_name,
                    "last_name", a == null ? "" : a.last_name, "role", a == null ? "A" : a.role));
        }
        o.hmos.forEach(h -> hmos.add(h.deepCopy()));
        return obj("id", o.id, "slug", o.slug, "name", o.name, "location", o.location, "state", o.state, "city", o.city,
                "contact_number", o.contact_number, "image_url", o.image_url, "fb_group_id", o.fb_group_id,
                "time_interval", o.interval, "schedules", o.schedules.deepCopy(), "hmos", hmos,
                "members", members, "invites", invites);
    }

    JsonObject apptView(Appt a) {
        return obj("id", a.id, "track_id", a.track, "type", a.type, "patient_name", a.patient_name, "email", a.email,
                "mobile_number", a.mobile_number, "reason", a.reason, "start_time", iso(a.start), "end_time", iso(a.end),
                "duration", (int) Duration.between(a.start, a.end).toMinutes(), "office", officeView(a.office),
                "hmo", a.hmo == null ? new JsonObject() : a.hmo.deepCopy(), "hmo_number", a.hmo_number,
                "notes", a.notes, "created_on", iso(a.created), "username", a.doctor.username);
    }

    private static JsonObject noteView(Note n) {
        return obj("id", n.id, "message", n.message, "lookup", n.lookup, "status", n.status,
                "created_on", iso(n.created), "args", n.args.deepCopy());
    }

    // ------------------------------------------------------------------ accounts, tokens, sign-up, login

    private Account newAccount(String role, String email, String country, String nameBase) {
        Account a = new Account();
        a.id = nextUser++; a.role = role; a.email = email; a.channel = "ch-" + random(12);
        a.country_code = country == null || country.trim().isEmpty() ? "NG" : country.trim().toUpperCase(Locale.ROOT);
        String base = (nameBase != null ? nameBase : email == null ? "" : email.split("@")[0]).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) base = "user";
        if (base.length() > 20) base = base.substring(0, 20);
        String u = base;
        for (int i = 2; byUsername(u) != null || u.equals("me"); i++) u = base + i;
        a.username = u;
        a.settings = defaultSettings();
        accounts.add(a);
        if ("D".equals(role)) {
            a.plan = data.plan("free");
            a.planExpires = Data.planExpiry(a.plan, now());
            a.balance = Data.quota(a.plan);
        } else {
            homeOf(a);                         // an assistant's "home" office, first in its list, holds its doctors
        }
        return a;
    }

    private static JsonObject defaultSettings() {
        return obj("activity__show_bio-office-create", true, "activity__show_bio-office-delete", true,
                "activity__show_bio-office-update", true, "activity__show_bio-update", false,
                "activity__show_appointment-create", false, "activity__show_appointment-delete", true,
                "activity__show_bio-walkin-create", false, "activity__show_bio-walkin-delete", false);
    }

    Account authenticate(String header) {
        if (header == null || header.trim().isEmpty()) throw fail(401, 101, "Authorization header is missing");
        String[] parts = header.trim().split("\\s+");
        Token t = tokens.get(parts[parts.length - 1]);
        if (t == null) throw fail(401, 101, "Unknown access token; please log in again");
        if (System.currentTimeMillis() > t.expires) throw fail(401, 102, "Access token has expired");
        return t.user;
    }

    void expireTokens(String email) {
        tokens.values().forEach(t -> { if (t.user.email != null && t.user.email.equalsIgnoreCase(email)) t.expires = 0; });
    }

    private JsonObject session(Account a, String refresh) {
        Token t = new Token();
        t.access = random(40); t.refresh = refresh != null ? refresh : random(40); t.user = a;
        t.expires = System.currentTimeMillis() + ApiServer.tokenTtlMillis;
        tokens.put(t.access, t);
        return obj("access_token", t.access, "refresh_token", t.refresh, "token_type", "Bearer", "scope", "write",
                "role", a.role, "user", full(a));
    }

    /** New access token for a refresh token; the tokens it replaces keep working for a grace period. */
    private JsonObject refresh(String refreshToken) {
        Account a = null;
        long graceEnd = System.currentTimeMillis() + ApiServer.refreshGraceMillis;
        for (Token t : tokens.values()) {
            if (t.refresh.equals(refreshToken)) { a = t.user; t.expires = Math.max(t.expires, graceEnd); }
        }
        if (a == null) throw fail(401, 101, "Unknown refresh token; please log in again");
        return session(a, refreshToken);
    }

    /** Facebook login, re-login at start-up, e-mail code exchange, token refresh, or ask for a link. */
    JsonObject login(ApiServer.Req r) {
        if (r.has("fb_access_token") || r.has("fb_refresh_token")) {
            String rt = r.str("fb_refresh_token"), fb = r.str("fb_access_token");
            if (rt != null && !rt.isEmpty()) {
                boolean known = find(tokens.values(), t -> t.refresh.equals(rt)) != null;
                if (known) return refresh(rt);
                if (fb == null || fb.isEmpty()) throw fail(401, 101, "Session has ended; please log in again");
            }
            Account a = fb == null ? null : byEmail(fb);
            if (a == null || !a.registered) throw fail(404, 100, "No TorneBex account is tied to this Facebook login");
            a.fb_access_token = fb;
            return session(a, null);
        }
        if ("refresh_token".equals(r.str("grant_type"))) {
            String rt = r.str("refresh_token");
            if (rt == null) throw fail(400, 101, "refresh_token is required");
            return refresh(rt);
        }
        String user = r.str("username"), code = r.str("password");
        if (user != null && code != null && !code.isEmpty()) {
            String key = user.trim().toLowerCase(Locale.ROOT);
            Account a = byEmail(key);
            if (a == null || !code.equals(loginCodes.get(key))) throw fail(400, 1041, "This login link is invalid or was already used");
            loginCodes.remove(key);
            if (a.managed) { a.managed = false; a.registered = true; }   // the doctor takes over a profile an admin made
            return session(a, null);
        }
        return sendLoginLink(r);
    }

    /** E-mail a login link. */
    JsonObject sendLoginLink(ApiServer.Req r) {
        String email = email(r);
        Account a = byEmail(email);
        if (a == null || (!a.registered && !a.managed)) throw fail(404, 1043, "No account uses this email");
        String code = code();
        loginCodes.put(email, code);
        mail(email, "Your TorneBex login link", code, verifyLink("auth-login-email", "email", email, "code", code));
        return new JsonObject();
    }

    /** PUT (or POST without code) e-mails the sign-up link; POST with the link's code creates the account. */
    JsonObject register(ApiServer.Req r, String role) {
        String email = email(r), code = r.str("code"), key = role + ":" + email;
        Account existing = byEmail(email);
        boolean claimable = existing != null && "A".equals(role) && "A".equals(existing.role) && !existing.registered;
        if ("POST".equals(r.method) && code != null && !code.isEmpty()) {
            Pending p = pending.get(key);
            if (p == null || !p.code.equals(code)) {
                if (existing != null && code.equals(existing.regCode) && role.equals(existing.role)) return session(existing, null);
                throw fail(400, 1041, "This verification link is invalid or was replaced by a newer one");
            }
            if (existing != null && !claimable) throw fail(409, 1056, "This email is already registered");
            pending.remove(key);
            String country = first(r.str("country_code"), str(p.data, "country_code"));
            Account a = claimable ? existing : newAccount(role, email, country, null);
            if (claimable && country != null) a.country_code = country.toUpperCase(Locale.ROOT);
            a.registered = true; a.regCode = code;
            if ("D".equals(role)) {
                a.prc_number = first(r.str("prc_number"), str(p.data, "prc_number"));
                a.birthday = first(r.str("birthday"), str(p.data, "birthday"));
            }
            for (Link l : new ArrayList<>(links)) {
                if (l.admin == a && "P".equals(l.status) && !l.byAdmin) {   // doctors who invited this assistant
                    setLink(a, l.doctor, "C", false);
                    note(a, "bio-doctor-gave-admin-access", name(l.doctor) + " gave you access to their appointments",
                            obj("doctor_id", l.doctor.id, "username", l.doctor.username));
                }
            }
            return session(a, null);
        }
        if (existing != null && !claimable) throw fail(409, 1056, "This email is already registered");
        Pending p = new Pending();
        p.code = code();
        p.data = "D".equals(role)
                ? obj("email", email, "country_code", r.str("country_code"), "role", role, "prc_number", r.str("prc_number"), "birthday", r.str("birthday"))
                : obj("email", email, "country_code", r.str("country_code"), "role", role);
        pending.put(key, p);
        String link = "D".equals(role)
                ? verifyLink("doctor-registration-email", "prc_number", r.str("prc_number"), "email", email,
                        "country_code", r.str("country_code"), "birthday", r.str("birthday"), "code", p.code)
                : verifyLink("admin-registration-email", "email", email, "country_code", r.str("country_code"), "code", p.code);
        mail(email, "Confirm your TorneBex sign-up", p.code, link);
        return p.data.deepCopy();
    }

    /** Upsert the caller's device. */
    JsonObject registerDevice(ApiServer.Req r) {
        String id = r.str("device_id");
        JsonObject d = obj("os_type", r.str("os_type"), "device_id", id, "model", r.str("model"), "id", r.caller.id);
        r.caller.devices.removeIf(x -> id != null && id.equals(str(x, "device_id")));
        r.caller.devices.add(d);
        System.out.println("[device] " + r.caller.username + " registered " + d);
        return d.deepCopy();
    }

    /** E-mail a confirmation link for the new address; it applies once opened. */
    JsonObject changeEmail(ApiServer.Req r) {
        String email = email(r);
        Account a = byEmail(email);
        if (a != null && a != r.caller) throw fail(409, 1056, "This email is already registered");
        Pending p = new Pending();
        p.code = code();
        p.data = obj("email", email, "user_id", r.caller.id);
        pending.put("E:" + r.caller.id, p);
        mail(email, "Confirm your new TorneBex email", p.code, baseUrl + "/auth/email/confirm?email=" + enc(email) + "&code=" + p.code);
        return obj("email", email, "status", "pending");
    }

    JsonObject confirmEmail(ApiServer.Req r) {
        String email = email(r), code = r.str("code");
        for (Map.Entry<String, Pending> e : pending.entrySet()) {
            Pending p = e.getValue();
            if (e.getKey().startsWith("E:") && email.equals(str(p.data, "email")) && p.code.equals(code)) {
                Account a = find(accounts, x -> x.id == p.data.get("user_id").getAsInt());
                if (byEmail(email) != null && byEmail(email) != a) throw fail(409, 1056, "This email is already registered");
                pending.remove(e.getKey());
                a.email = email;
                return obj("email", email, "username", a.username);
            }
        }
        throw fail(400, 1041, "This confirmation link is invalid or was already used");
    }

    // ------------------------------------------------------------------ bio

    JsonObject getUser(ApiServer.Req r) { return full(target(r)); }

    JsonObject updateBio(ApiServer.Req r) {
        Account u = target(r);
        for (String k : new String[]{"first_name", "last_name", "specialization_since", "summary", "birthday", "image_url"}) {
            if (!r.body.has(k)) continue;
            String v = r.str(k);
            switch (k) {
                case "first_name": u.first_name = v == null ? "" : v; break;
                case "last_name": u.last_name = v == null ? "" : v; break;
                case "specialization_since": u.specialization_since = v; break;
                case "summary": u.summary = v; break;
                case "birthday": u.birthday = v; break;
                default: u.image_url = v;
            }
        }
        if (r.body.has("specialization")) u.specialization = strList(r.el("specialization"));
        if (r.body.has("affiliations")) u.affiliations = strList(r.el("affiliations"));
        note(u, "bio-update", "The public profile of " + name(u) + " was updated", obj("username", u.username));
        return full(u);
    }

    JsonObject changeUsername(ApiServer.Req r) {
        Account u = target(r);
        String n = r.str("username");
        if (n == null || !n.trim().matches("[A-Za-z0-9._-]{3,30}") || n.trim().equals("me"))
            throw fail(400, 1058, "A username has 3 to 30 letters, digits, dots, dashes or underscores");
        Account other = byUsername(n.trim());
        if (other != null && other != u) throw fail(409, 1057, "This username is already taken");
        u.username = n.trim();
        u.username_status = "C";
        return full(u);
    }

    JsonObject publish(ApiServer.Req r) {
        Account u = target(r);
        u.status = "published";
        u.active = "1";
        return full(u);
    }

    /** A doctor's duplicates: profiles an admin made (not taken over) under the same first and last name. */
    private List<Account> duplicatesOf(Account a) {
        List<Account> out = new ArrayList<>();
        for (Account d : accounts)
            if (d != a && a.registered && "D".equals(a.role) && "D".equals(d.role) && d.managed && !a.first_name.isEmpty()
                    && d.first_name.equalsIgnoreCase(a.first_name) && d.last_name.equalsIgnoreCase(a.last_name)) out.add(d);
        return out;
    }

    /** Merge duplicate {id} into {u}: its bio fills what {u} lacks, its entries, assistants, clinics and appointments move over, and it is gone. */
    JsonObject resolveDuplicate(ApiServer.Req r) {
        Account u = target(r);
        Account d = find(duplicatesOf(u), x -> String.valueOf(x.id).equals(r.seg(3)));
        if (d == null) throw fail(404, 404, "No duplicate account " + r.seg(3) + " to merge");
        if (u.summary == null || u.summary.isEmpty()) u.summary = d.summary;
        if (u.image_url == null) u.image_url = d.image_url;
        if (u.specialization_since == null) u.specialization_since = d.specialization_since;
        if (u.specialization.isEmpty()) u.specialization = d.specialization;
        if (u.affiliations.isEmpty()) u.affiliations = d.affiliations;
        if (u.skills.isEmpty()) u.skills = d.skills;
        u.educations.addAll(d.educations);
        u.experiences.addAll(d.experiences);
        for (Office o : offices) {
            if (o.owner == d) o.owner = u;
            if (o.members.remove(d)) o.members.add(u);
        }
        for (Link l : new ArrayList<>(links)) {
            if (l.doctor != d) continue;
            if (link(l.admin, u) == null) setLink(l.admin, u, l.status, l.byAdmin);
            dropLink(l);
        }
        for (Appt a : appts) if (a.doctor == d) a.doctor = u;
        accounts.remove(d);
        return full(u);
    }

    /** The summary. */
    JsonObject summary(ApiServer.Req r) {
        Account u = target(r);
        if (r.body.has("summary")) u.summary = r.str("summary") == null ? "" : r.str("summary");
        return obj("summary", u.summary);
    }

    /** /bio/skill: the skills. */
    JsonObject skills(ApiServer.Req r) {
        Account u = target(r);
        if (r.body.has("skills")) u.skills = strList(r.el("skills"));
        return obj("skills", strs(u.skills));
    }

    JsonObject addBioEntry(ApiServer.Req r, String kind) {
        Account u = target(r);
        JsonObject e;
        if (kind.equals("experience")) {
            String start = r.str("start_date");
            if (start == null || start.isEmpty()) throw fail(400, 9003, "start_date is required");
            e = obj("id", nextEntry++, "company", r.str("company"), "title", r.str("title"), "start_date", start,
                    "end_date", r.str("end_date") == null ? "" : r.str("end_date"), "location", r.str("location"),
                    "description", r.str("description"));
            u.experiences.add(e);
        } else {
            e = obj("id", nextEntry++, "name", r.str("name", "school"), "degree", r.str("degree"),
                    "start_year", r.str("start_year"), "end_year", r.str("end_year"));
            u.educations.add(e);
        }
        return e.deepCopy();
    }

    JsonObject deleteBioEntry(ApiServer.Req r, String kind) {
        Account u = target(r);
        List<JsonObject> list = kind.equals("experience") ? u.experiences : u.educations;
        JsonObject e = find(list, x -> x.get("id").getAsString().equals(r.seg(4)));
        if (e == null) throw fail(404, 404, "No " + kind + " " + r.seg(4));
        list.remove(e);
        return e;
    }

    // ------------------------------------------------------------------ admins <-> doctors

    private Office homeOf(Account admin) {
        Office h = find(offices, o -> o.owner == admin && o.home);
        if (h == null) { h = newOffice(admin); h.home = true; h.name = "My doctors"; h.slug = slug("desk-" + admin.username, h); }
        return h;
    }

    /** Creates or updates a link; a confirmed one puts the admin in the doctor's offices, every link puts the doctor in the admin's home office. */
    private void setLink(Account admin, Account doctor, String status, boolean byAdmin) {
        Link l = link(admin, doctor);
        if (l == null) { l = new Link(); l.admin = admin; l.doctor = doctor; l.byAdmin = byAdmin; links.add(l); }
        l.status = status;
        homeOf(admin).members.add(doctor);
        if ("C".equals(status)) for (Office o : offices) if (o.owner == doctor) o.members.add(admin);
    }

    private void dropLink(Link l) {
        links.remove(l);
        homeOf(l.admin).members.remove(l.doctor);
        for (Office o : offices) if (o.owner == l.doctor) o.members.remove(l.admin);
        for (Note n : notes)   // an unanswered access request is now answered
            if (n.to == l.doctor && "admin-doctor-request".equals(n.lookup) && n.args.has("admin_id")
                    && n.args.get("admin_id").getAsInt() == l.admin.id) n.status = "X";
    }

    private JsonObject adminList(Account doctor) {
        JsonArray a = new JsonArray();
        for (Link l : links) if (l.doctor == doctor) a.add(brief(l.admin, l.status));
        return obj("admins", a);
    }

    JsonObject listAdmins(ApiServer.Req r) { return adminList(target(r)); }

    /** A doctor adds an assistant by e-mail (also approves an assistant's pending request). */
    JsonObject addAdmin(ApiServer.Req r) {
        Account doc = target(r);
        String email = email(r);
        if (email.equalsIgnoreCase(doc.email)) throw fail(409, 1055, "You can't add yourself as an assistant");
        Account a = byEmail(email);
        if (a != null && !"A".equals(a.role)) throw fail(409, 1072, "This email belongs to a doctor account");
        String notesText = r.str("notes");
        if (a == null) {
            a = newAccount("A", email, doc.country_code, null);   // placeholder until the assistant signs up
            setLink(a, doc, "P", false);
            inviteAdmin(a, doc, notesText);
        } else {
            Link l = link(a, doc);
            if (l != null && "P".equals(l.status) && !l.byAdmin && !a.registered) {
                inviteAdmin(a, doc, notesText);                   // not signed up yet: send the link again
            } else if (l == null || !"C".equals(l.status)) {
                setLink(a, doc, "C", l == null || l.byAdmin);
                for (Note n : notes)
                    if (n.to == doc && "admin-doctor-request".equals(n.lookup) && n.args.has("admin_id")
                            && n.args.get("admin_id").getAsInt() == a.id) n.status = "X";
                note(a, "bio-doctor-gave-admin-access", name(doc) + " gave you access to their appointments",
                        obj("doctor_id", doc.id, "username", doc.username));
            }
        }
        return adminList(doc);
    }

    private void inviteAdmin(Account admin, Account doc, String notesText) {
        Pending p = new Pending();
        p.code = code();
        p.data = obj("email", admin.email, "country_code", admin.country_code, "role", "A");
        pending.put("A:" + admin.email, p);
        mail(admin.email, name(doc) + " invites you to be their assistant" + (notesText == null ? "" : ": " + notesText), p.code,
                verifyLink("admin-registration-email", "email", admin.email, "country_code", admin.country_code, "code", p.code));
    }

    /** Remove an assistant (also declines a pending request). */
    JsonObject removeAdmin(ApiServer.Req r) {
        Account doc = target(r);
        Account a = find(accounts, x -> String.valueOf(x.id).equals(r.seg(4)));
        if (a == null) throw fail(404, 404, "No assistant " + r.seg(4));
        Link l = link(a, doc);
        if (l != null) {
            dropLink(l);
            note(a, "bio-admin-delete", name(doc) + " removed your access", obj("doctor_id", doc.id, "username", doc.username));
            note(doc, "bio-admin-delete", name(a) + " is no longer your assistant", obj("admin_id", a.id));
        }
        return adminList(doc);
    }

    private Account requireAdmin(ApiServer.Req r) {
        if (!"A".equals(r.caller.role)) throw fail(403, 1003, "Only assistant accounts can do this");
        return r.caller;
    }

    /** Look a doctor up by e-mail. */
    JsonObject lookupDoctor(ApiServer.Req r) {
        Account admin = requireAdmin(r);
        Account d = byEmail(email(r));
        if (d == null || !"D".equals(d.role)) throw fail(404, 1043, "No doctor uses this email");
        Link l = link(admin, d);
        if (l != null) {
            Fail f = fail(409, 1059, name(d) + " is already on your list");
            f.extra = obj("user", brief(d, l.status));
            throw f;
        }
        return brief(d, null);
    }

    /** Request access to an existing doctor, or create a doctor the admin manages. */
    JsonObject addDoctor(ApiServer.Req r) {
        Account admin = requireAdmin(r);
        String email = email(r);
        Account d = byEmail(email);
        if (d != null && !"D".equals(d.role)) throw fail(409, 1056, "This email belongs to an assistant account");
        if (d == null) {
            String fn = first(r.str("first_name"), ""), ln = first(r.str("last_name"), "");
            d = newAccount("D", email, admin.country_code, (fn + ln).isEmpty() ? null : fn + ln);
            d.first_name = fn; d.last_name = ln; d.managed = true;
            setLink(admin, d, "C", true);
            note(admin, "admin-add-doctor", name(d) + " was added to your doctors", obj("username", d.username));
        } else if (link(admin, d) == null) {
            setLink(admin, d, "P", true);
            note(d, "admin-doctor-request", name(admin) + " asks to manage your appointments",
                    obj("admin_id", admin.id, "admin_name", name(admin), "admin_email", admin.email, "username", d.username));
        }
        return brief(d, link(admin, d).status);
    }

    JsonObject listDoctors(ApiServer.Req r) {
        Account admin = requireAdmin(r);
        JsonArray a = new JsonArray();
        for (Link l : links) if (l.admin == admin) a.add(brief(l.doctor, l.status));
        return obj("doctors", a);
    }

    /** Hand a managed profile over to the doctor: set the e-mail and send a login link. */
    JsonObject passDoctor(ApiServer.Req r) {
        Account admin = requireAdmin(r);
        Account d = user(r, 3);
        Link l = link(admin, d);
        if (l == null || !"C".equals(l.status) || !d.managed) throw fail(403, 1003, "You can't pass this profile on");
        String email = email(r);
        Account other = byEmail(email);
        if (other != null && other != d) throw fail(409, 1056, "This email is already registered");
        d.email = email;
        String code = code();
        loginCodes.put(email, code);
        mail(email, name(admin) + " set up your TorneBex profile; open the link to take it over", code,
                verifyLink("auth-login-email", "email", email, "code", code));
        return full(d);
    }

    // ------------------------------------------------------------------ offices

    private Office newOffice(Account owner) {
        Office o = new Office();
        o.id = nextOffice++; o.owner = owner;
        o.members.add(owner);
        offices.add(o);
        return o;
    }

    private String slug(String name, Office self) {
        String base = (name == null ? "" : name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (base.isEmpty()) base = "office";
        String s = base;
        for (int i = 2; ; i++) {
            String cand = s;
            if (find(offices, o -> o != self && cand.equals(o.slug)) == null) return s;
            s = base + "-" + i;
        }
    }

    /** The offices {u} belongs to: its own first (an admin's home office first of all), then the ones it joined. */
    List<Office> officesOf(Account u) {
        List<Office> own = new ArrayList<>(), joined = new ArrayList<>();
        for (Office o : offices) {
            if (o.owner == u) own.add(o);
            else if (o.members.contains(u) && !o.home) joined.add(o);
        }
        own.sort(Comparator.comparing((Office o) -> !o.home).thenComparingInt(o -> o.id));
        own.addAll(joined);
        return own;
    }

    JsonObject listOffices(ApiServer.Req r) {
        JsonArray a = new JsonArray();
        officesOf(target(r)).forEach(o -> a.add(officeView(o)));
        return obj("offices", a);
    }

    private JsonObject hmo(String name) {
        Integer id = data.hmoId(name);
        if (id == null) id = madeHmos.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> nextHmo++);
        return obj("id", id, "name", name);
    }

    private void applyOffice(Office o, ApiServer.Req r) {
        for (String k : new String[]{"name", "location", "state", "city", "contact_number", "image_url", "fb_group_id"}) {
            if (!r.body.has(k)) continue;
            String v = r.str(k);
            switch (k) {
                case "name": o.name = v; break;
                case "location": o.location = v; break;
                case "state": o.state = v; break;
                case "city": o.city = v; break;
                case "contact_number": o.contact_number = v; break;
                case "image_url": o.image_url = v; break;
                default: o.fb_group_id = v;
            }
        }
        if (r.intv("time_interval", 0) > 0) o.interval = r.intv("time_interval", 0);
        JsonElement hm = r.body.get("hmos");
        if (hm != null && hm.isJsonArray()) {
            o.hmos = new ArrayList<>();
            for (JsonElement e : hm.getAsJsonArray()) {
                String n = e.isJsonObject() ? str(e.getAsJsonObject(), "name") : e.isJsonNull() ? null : e.getAsString();
                if (n != null && !n.trim().isEmpty() && find(o.hmos, h -> h.get("name").getAsString().equalsIgnoreCase(n.trim())) == null)
                    o.hmos.add(hmo(n.trim()));
            }
        }
        JsonElement sc = r.body.get("schedules");
        if (sc != null && sc.isJsonArray()) {
            o.schedules = new JsonArray();
            for (JsonElement e : sc.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject s = e.getAsJsonObject();
                String type = first(str(s, "type"), "P");
                o.schedules.add(obj("id", String.valueOf(nextSched++), "day", str(s, "day"),
                        "start_time", Data.schedTime(str(s, "start_time")), "end_time", Data.schedTime(str(s, "end_time")),
                        "type", "H".equalsIgnoreCase(type) ? "H" : "P"));
            }
        }
    }

    /** Create an office for {u}. */
    JsonObject createOffice(ApiServer.Req r) {
        Account u = target(r);
        Office o = newOffice(u);
        o.name = "Clinic";
        applyOffice(o, r);
        o.slug = slug(o.name, o);
        o.members.add(r.caller);
        for (Link l : links) if (l.doctor == u && "C".equals(l.status)) o.members.add(l.admin);
        note(u, "bio-office-create", "The clinic " + o.name + " was created", obj("office_id", o.id));
        return officeView(o);
    }

    /** Replace the fields sent (whole schedules and hmos lists). */
    JsonObject updateOffice(ApiServer.Req r) {
        Account u = target(r);
        Office o = find(offices, x -> String.valueOf(x.id).equals(r.seg(4)));
        if (o == null || !(o.owner == u || o.members.contains(u))) throw fail(404, 404, "No office " + r.seg(4) + " for " + u.username);
        applyOffice(o, r);
        note(o.owner, "bio-office-update", "The clinic " + o.name + " was updated", obj("office_id", o.id));
        return officeView(o);
    }

    private Office officeForMember(ApiServer.Req r) {
        Office o = find(offices, x -> x.slug.equals(r.seg(1)));
        if (o == null || !(o.members.contains(r.caller) || canAct(r.caller, o.owner))) throw fail(404, 404, "No office " + r.seg(1));
        return o;
    }

    JsonObject getOffice(ApiServer.Req r) { return officeView(officeForMember(r)); }

    /** Invite a member by e-mail; the printed link accepts. */
    JsonObject inviteMember(ApiServer.Req r) {
        Office o = officeForMember(r);
        String email = email(r);
        if (find(o.members, m -> email.equalsIgnoreCase(m.email)) != null || find(o.invites, i -> i[0].equals(email)) != null)
            throw fail(409, 1056, email + " is already a member or invited");
        String code = code();
        o.invites.add(new String[]{email, code});
        mail(email, name(r.caller) + " invites you to join " + o.name, code,
                baseUrl + "/office/" + enc(o.slug) + "/accept?email=" + enc(email) + "&code=" + code);
        JsonArray items = new JsonArray();
        for (int i = 0; i < o.invites.size(); i++) items.add(obj("id", i + 1, "name", o.invites.get(i)[0]));
        return obj("items", items, "max_pages", 1);
    }

    /** The invitation link: the invitee (who must have an account) becomes a member. */
    JsonObject acceptInvite(ApiServer.Req r) {
        Office o = find(offices, x -> x.slug.equals(r.seg(1)));
        String email = email(r), code = r.str("code");
        String[] inv = o == null ? null : find(o.invites, i -> i[0].equals(email) && i[1].equals(code));
        if (inv == null) throw fail(404, 404, "No such invitation");
        Account a = byEmail(email);
        if (a == null) throw fail(404, 1043, "Sign up with " + email + " first, then open the invitation again");
        o.invites.remove(inv);
        o.members.add(a);
        if ("A".equals(o.owner.role) && "D".equals(a.role)) setLink(o.owner, a, "C", true);
        if ("D".equals(o.owner.role) && "A".equals(a.role)) setLink(a, o.owner, "C", false);
        return officeView(o);
    }

    // ------------------------------------------------------------------ appointments, walk-ins, blocks

    private Appt newAppt(Account doctor, String type, Office office) {
        Appt a = new Appt();
        a.id = nextAppt++; a.track = "trk-" + a.id + "-" + random(8); a.type = type; a.doctor = doctor;
        a.office = office; a.created = now();
        appts.add(a);
        return a;
    }

    private Appt byTrack(String track) { return find(appts, a -> a.track.equals(track)); }

    /** A doctor's first clinic; an account starts with none. */
    private Office firstOffice(Account doc) {
        List<Office> own = officesOf(doc);
        if (own.isEmpty()) throw fail(400, 400, doc.username + " has no clinic yet");
        return own.get(0);
    }

    private Office apptOffice(Account doc, JsonElement e) {
        String id = e == null || e.isJsonNull() ? null : e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString();
        Office o = id == null ? null : find(offices, x -> String.valueOf(x.id).equals(id));
        if (o != null && !o.home && (o.owner == doc || o.members.contains(doc))) return o;
        return firstOffice(doc);
    }

    private JsonObject apptHmo(ApiServer.Req r) {
        JsonElement e = r.el("hmo");
        String n = e == null ? null : e.isJsonObject() ? str(e.getAsJsonObject(), "name") : e.getAsString();
        if (n == null || n.trim().isEmpty()) return null;
        JsonObject h = hmo(n.trim());
        String num = first(r.str("hmo_number"), e.isJsonObject() ? str(e.getAsJsonObject(), "hmo_number") : null);
        if (num != null) h.addProperty("hmo_number", num);
        return h;
    }

    /** Patient fields shared by appointments and walk-ins; checks the name and the mobile number (1027). */
    private void fillPatient(Appt a, ApiServer.Req r) {
        String name = r.str("patient_name"), mobile = r.str("mobile_number");
        if (name == null || name.trim().isEmpty()) throw fail(400, 9003, "Patient name is required");
        String digits = mobile == null ? "" : mobile.replaceAll("[\\s()\\-]", "");
        if (!digits.matches("\\+?[0-9]{7,15}")) throw fail(400, 1027, "Please enter a valid mobile number");
        a.patient_name = name.trim(); a.mobile_number = mobile.trim(); a.email = r.str("email"); a.reason = r.str("reason");
        a.hmo = apptHmo(r);
        a.hmo_number = a.hmo == null ? null : str(a.hmo, "hmo_number");
    }

    private Account doctorOf(ApiServer.Req r) {
        Account d = target(r);
        if (!"D".equals(d.role)) throw fail(400, 400, d.username + " is not a doctor");
        return d;
    }

    private static OffsetDateTime requiredTime(ApiServer.Req r, String key) {
        OffsetDateTime t = Data.parseDateTime(r.str(key));
        if (t == null) throw fail(400, 9003, key + " is required, as yyyy-MM-dd'T'HH:mm:ssZ");
        return t;
    }

    /** Create an appointment (from a walk-in too: that walk-in leaves the queue). */
    JsonObject createAppointment(ApiServer.Req r) {
        Account doc = doctorOf(r);
        OffsetDateTime start = requiredTime(r, "start_time");
        Appt a = new Appt();
        fillPatient(a, r);
        Office office = apptOffice(doc, r.el("office"));
        OffsetDateTime end = Data.parseDateTime(r.str("end_time"));
        int duration = r.intv("duration", 0);
        if (end == null || !end.isAfter(start)) end = start.plusMinutes(duration > 0 ? duration : office.interval);
        String wid = r.str("id"), wtrack = r.str("track_id");
        Appt walkin = find(appts, w -> w.doctor == doc && "W".equals(w.type) && !w.gone
                && (w.track.equals(wtrack) || String.valueOf(w.id).equals(wid)));
        if (walkin == null && "W".equals(r.str("type")))
            walkin = find(appts, w -> w.doctor == doc && "W".equals(w.type) && !w.gone && w.patient_name.equalsIgnoreCase(a.patient_name));
        if (Double.parseDouble(str(doc.plan, "amount")) <= 0) {
            if (doc.balance <= 0)
                throw fail(402, 1090, name(doc) + " has no appointment slots left on the free plan; upgrade the plan to add more");
            doc.balance--;
        }
        if (walkin != null) walkin.gone = true;
        Appt n = newAppt(doc, "P", office);
        n.patient_name = a.patient_name; n.mobile_number = a.mobile_number; n.email = a.email; n.reason = a.reason;
        n.hmo = a.hmo; n.hmo_number = a.hmo_number; n.start = start; n.end = end;
        note(doc, "appointment-create", "New appointment: " + n.patient_name + " on " + start.toLocalDate() + " " + start.toLocalTime(),
                obj("track_id", n.track, "start_time", iso(start)));
        return apptView(n);
    }

    private boolean live(Appt a, Account doc, String types) {
        return a.doctor == doc && !a.cancelled && !a.gone && types.contains(a.type);
    }

    /** Scheduled appointments and blocks of {u}, by start time, filtered by date window and patient. */
    JsonObject listAppointments(ApiServer.Req r) {
        Account doc = target(r);
        LocalDate from = Data.parseDate(r.str("start_date", "start_time")), to = Data.parseDate(r.str("end_date", "end_time"));
        String name = r.str("search_patient_name"), mail = r.str("search_email");
        List<Appt> hits = new ArrayList<>();
        for (Appt a : appts) {
            if (!live(a, doc, "PB")) continue;
            LocalDate sd = a.start.toLocalDate(), ed = "B".equals(a.type) ? a.end.toLocalDate() : sd;
            if ((from != null && ed.isBefore(from)) || (to != null && sd.isAfter(to))) continue;
            if (name != null && !name.isEmpty() && !Data.contains(a.patient_name, name)) continue;
            if (mail != null && !mail.isEmpty() && (a.email == null || !a.email.equalsIgnoreCase(mail.trim()))) continue;
            hits.add(a);
        }
        hits.sort(Comparator.comparing((Appt a) -> a.start.toInstant()));
        List<JsonObject> views = new ArrayList<>();
        hits.forEach(a -> views.add(apptView(a)));
        return Data.page(views, r, "items");
    }

    /** Count of appointments per date (at UTC+offset seconds) within the window. */
    JsonObject summaryCounts(ApiServer.Req r) {
        Account doc = target(r);
        LocalDate from = Data.parseDate(r.str("start_date")), to = Data.parseDate(r.str("end_date"));
        ZoneOffset off = null;
        if (r.has("offset")) {
            int secs = r.intv("offset", 0);
            if (Math.abs(secs) <= 18 * 3600) off = ZoneOffset.ofTotalSeconds(secs);
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (Appt a : appts) {
            if (!live(a, doc, "P")) continue;
            LocalDate d = off == null ? a.start.toLocalDate() : a.start.withOffsetSameInstant(off).toLocalDate();
            if ((from != null && d.isBefore(from)) || (to != null && d.isAfter(to))) continue;
            counts.merge(d.toString(), 1, Integer::sum);
        }
        JsonObject items = new JsonObject();
        counts.forEach(items::addProperty);
        return obj("items", items);
    }

    private List<Appt> listed(ApiServer.Req r, String types) {
        List<Appt> out = new ArrayList<>();
        for (String t : strList(r.el("track_ids"))) {
            Appt a = byTrack(t);
            if (a == null) throw fail(404, 404, "No appointment " + t);
            requireAct(r.caller, a.doctor);
            if (!a.cancelled && !a.gone && types.contains(a.type)) out.add(a);
        }
        out.sort(Comparator.comparing((Appt a) -> a.start.toInstant()));
        return out;
    }

    private Appt walkinFrom(Account doc, Office office) {
        Appt w = newAppt(doc, "W", office);
        w.start = now();
        w.end = w.start.plusMinutes(office.interval);
        return w;
    }

    /** Appointments leave the schedule and join the end of the walk-in queue. */
    JsonObject moveToWalkins(ApiServer.Req r) {
        target(r);
        String notesText = r.str("notes");
        JsonArray out = new JsonArray();
        for (Appt a : listed(r, "P")) {
            a.gone = true;
            a.notes = notesText;
            Appt w = walkinFrom(a.doctor, a.office);
            w.patient_name = a.patient_name; w.email = a.email; w.mobile_number = a.mobile_number; w.reason = a.reason;
            w.hmo = a.hmo; w.hmo_number = a.hmo_number; w.notes = notesText;
            note(a.doctor, "bio-walkin-create", w.patient_name + " moved to the walk-ins", obj("id", w.id, "track_id", w.track));
            out.add(apptView(w));
        }
        return obj("walkins", out);
    }

    /** Shift the listed appointments by one delta, keeping their order and gaps. */
    JsonObject moveAppointments(ApiServer.Req r) {
        target(r);
        List<Appt> list = listed(r, "PB");
        if (list.isEmpty()) throw fail(400, 400, "No appointment to move");
        int minutes = r.intv("duration", 0);
        OffsetDateTime base = first(Data.parseDateTime(r.str("start_time")), list.get(0).start);
        Duration delta = moveFromNow ? Duration.between(base, now().plusMinutes(minutes)) : Duration.ofMinutes(minutes);
        JsonArray out = new JsonArray();
        for (Appt a : list) {
            a.start = a.start.plus(delta);
            a.end = a.end.plus(delta);
            a.notes = r.str("notes");
            note(a.doctor, "appointment-update", a.patient_name + "'s appointment moved to " + a.start.toLocalDate() + " "
                    + a.start.toLocalTime(), obj("track_id", a.track, "start_time", iso(a.start)));
            out.add(apptView(a));
        }
        return obj("items", out);
    }

    /** Conflict check and block creation share one URL and body; creation is idempotent. */
    JsonObject blockTime(ApiServer.Req r) {
        Account doc = doctorOf(r);
        OffsetDateTime s = requiredTime(r, "start_time"), e = requiredTime(r, "end_time");
        if (!e.isAfter(s)) throw fail(400, 400, "end_time must be after start_time");
        List<Appt> conflicts = new ArrayList<>();
        for (Appt a : appts) if (live(a, doc, "P") && a.start.isBefore(e) && a.end.isAfter(s)) conflicts.add(a);
        String reason = r.str("reason");
        if (reason == null && !conflicts.isEmpty()) {
            JsonArray c = new JsonArray();
            conflicts.forEach(a -> c.add(apptView(a)));
            return obj("appointments", c);
        }
        Appt b = find(appts, a -> live(a, doc, "B") && a.start.isEqual(s) && a.end.isEqual(e));
        if (b == null) { b = newAppt(doc, "B", firstOffice(doc)); b.start = s; b.end = e; }
        if (reason != null) {
            b.reason = reason;
            for (Appt a : conflicts) {
                a.cancelled = true;
                a.notes = reason;
                note(doc, "appointment-delete", a.patient_name + "'s appointment was cancelled: " + reason, obj("track_id", a.track));
            }
        }
        JsonObject out = apptView(b);
        out.add("appointments", new JsonArray());
        return out;
    }

    JsonObject getAppointment(ApiServer.Req r) {
        Appt a = byTrack(r.seg(1));
        if (a == null) throw fail(404, 404, "No appointment " + r.seg(1));
        requireAct(r.caller, a.doctor);
        return apptView(a);
    }

    /** Cancel by track_id (any type); repeating it is harmless. */
    JsonObject cancelAppointment(ApiServer.Req r) {
        Appt a = byTrack(r.seg(1));
        if (a == null) throw fail(404, 404, "No appointment " + r.seg(1));
        requireAct(r.caller, a.doctor);
        if (!a.cancelled && !a.gone) {
            a.cancelled = true;
            a.notes = r.str("notes");
            note(a.doctor, "W".equals(a.type) ? "bio-walkin-delete" : "appointment-delete",
                    (a.patient_name == null ? "Blocked time" : a.patient_name + "'s appointment") + " was cancelled"
                            + (a.notes == null ? "" : ": " + a.notes), obj("track_id", a.track));
        }
        return apptView(a);
    }

    JsonObject listWalkins(ApiServer.Req r) {
        Account doc = target(r);
        JsonArray w = new JsonArray();
        for (Appt a : appts) if (live(a, doc, "W")) w.add(apptView(a));
        return obj("walkins", w, "max_pages", 1);
    }

    JsonObject addWalkin(ApiServer.Req r) {
        Account doc = doctorOf(r);
        Appt tmp = new Appt();
        fillPatient(tmp, r);
        Appt w = walkinFrom(doc, apptOffice(doc, r.el("office")));
        w.patient_name = tmp.patient_name; w.mobile_number = tmp.mobile_number; w.email = tmp.email; w.reason = tmp.reason;
        w.hmo = tmp.hmo; w.hmo_number = tmp.hmo_number;
        note(doc, "bio-walkin-create", w.patient_name + " joined the walk-ins", obj("id", w.id, "track_id", w.track));
        return apptView(w);
    }

    JsonObject removeWalkin(ApiServer.Req r) {
        Account doc = target(r);
        Appt w = find(appts, a -> a.doctor == doc && "W".equals(a.type) && String.valueOf(a.id).equals(r.seg(3)));
        if (w == null) throw fail(404, 404, "No walk-in " + r.seg(3));
        if (!w.gone && !w.cancelled) {
            w.gone = true;
            w.notes = r.str("notes");
            note(doc, "bio-walkin-delete", w.patient_name + " left the walk-ins", obj("id", w.id, "track_id", w.track));
        }
        return apptView(w);
    }

    /** Patients of {u} (from its appointments and walk-ins) matching what is typed. */
    JsonObject searchPatients(ApiServer.Req r) {
        Account doc = target(r);
        String q = first(r.str("like_search", "search_patient_name", "patient_name", "name", "q", "search", "search_email"), "").trim();
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (Appt a : appts) {
            if (a.doctor != doc || a.patient_name == null) continue;
            if (!q.isEmpty() && !Data.contains(a.patient_name, q) && !Data.contains(a.email, q) && !Data.contains(a.mobile_number, q)) continue;
            String key = a.patient_name.toLowerCase(Locale.ROOT) + "|" + (a.email == null ? "" : a.email.toLowerCase(Locale.ROOT));
            JsonObject p = found.computeIfAbsent(key, k -> obj("patient_name", a.patient_name, "email", a.email, "hmos", new JsonArray()));
            p.addProperty("mobile_number", a.mobile_number);
            JsonArray hmos = p.getAsJsonArray("hmos");
            if (a.hmo != null && find(hmos, h -> h.getAsJsonObject().get("name").equals(a.hmo.get("name"))) == null) hmos.add(a.hmo.deepCopy());
        }
        List<JsonObject> items = new ArrayList<>(found.values());
        items.sort(Comparator.comparing((JsonObject o) -> o.get("patient_name").getAsString().toLowerCase(Locale.ROOT)));
        return Data.page(items, r, "items");
    }

    // ------------------------------------------------------------------ notifications and settings

    /** Newest first; lookups the user's settings switch off (activity__show_<lookup>: false) are left out. */
    JsonObject listNotifications(ApiServer.Req r) {
        Account u = target(r);
        OffsetDateTime since = Data.parseDateTime(r.str("last_updated", "start_time", "since"));
        List<JsonObject> items = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            JsonElement show = u.settings.get("activity__show_" + n.lookup);
            if (n.to != u || (show != null && show.isJsonPrimitive() && !show.getAsBoolean())) continue;
            if (since != null && !n.created.isAfter(since)) continue;
            items.add(noteView(n));
        }
        return Data.page(items, r, "items");
    }

    JsonObject markRead(ApiServer.Req r) {
        Account u = target(r);
        Note n = find(notes, x -> x.to == u && String.valueOf(x.id).equals(r.seg(3)));
        if (n == null) throw fail(404, 404, "No notification " + r.seg(3));
        if ("W".equals(n.status)) n.status = "R";
        JsonArray items = new JsonArray();
        items.add(noteView(n));
        return obj("items", items);
    }

    JsonObject markAllRead(ApiServer.Req r) {
        Account u = target(r);
        int n = 0;
        for (Note x : notes) if (x.to == u && "W".equals(x.status)) { x.status = "R"; n++; }
        return obj("marked", n);
    }

    private Account settingsOwner(ApiServer.Req r) {
        Account u = user(r, 1);
        if (u != r.caller) throw fail(403, 1003, "These settings belong to someone else");
        return u;
    }

    JsonObject getSettings(ApiServer.Req r) { return obj("settings", settingsOwner(r).settings.deepCopy()); }

    /** "settings" is a string holding JSON (an object is accepted too); merged into the stored ones. */
    JsonObject saveSettings(ApiServer.Req r) {
        Account u = settingsOwner(r);
        JsonElement e = r.el("settings");
        try {
            if (e != null && e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
        } catch (RuntimeException ex) {
            e = null;
        }
        if (e == null || !e.isJsonObject()) throw fail(400, 400, "settings must be a JSON object (or a string holding one)");
        e.getAsJsonObject().entrySet().forEach(x -> u.settings.add(x.getKey(), x.getValue()));
        return obj("settings", u.settings.deepCopy());
    }

    // ------------------------------------------------------------------ payment

    private Account planHolder(ApiServer.Req r) {
        Account u = target(r);
        if (!"D".equals(u.role)) throw fail(400, 400, u.username + " has no plan (only doctors do)");
        return u;
    }

    JsonObject paymentStatus(ApiServer.Req r) {
        Account u = planHolder(r);
        return obj("balance", obj("appointment", u.balance), "plan", Data.planView(u.plan, u.planExpires));
    }

    JsonObject plans(ApiServer.Req r) {
        JsonArray a = new JsonArray();
        data.plans.forEach(p -> a.add(Data.planView(p.getAsJsonObject(), null)));
        return obj("plans", a);
    }

    /** Asks ApiServer.billing, which declines unless a test replaced it. */
    JsonObject subscribe(ApiServer.Req r) {
        Account u = planHolder(r);
        JsonObject plan = data.plan(r.str("plan"));
        if (plan == null) throw fail(400, 400, "Unknown plan " + r.str("plan"));
        JsonObject req = r.body.deepCopy();
        req.addProperty("username", u.username);
        req.addProperty("amount", str(plan, "amount"));
        req.addProperty("currency", str(plan, "currency"));
        boolean paid = ApiServer.billing.test(req);
        System.out.println("[billing] " + u.username + " plan=" + r.str("plan") + " token=" + r.str("token") + " -> " + (paid ? "paid" : "declined"));
        if (!paid) throw fail(402, 1081, "Payment not completed (billing stand-in)");
        u.plan = plan;
        u.planExpires = Data.planExpiry(plan, now());
        u.balance = Data.quota(plan);
        note(u, "plan-updated", name(u) + " is now on the " + str(plan, "name") + " plan", obj("plan_id", str(plan, "plan_id")));
        return obj("plan", Data.planView(plan, u.planExpires), "balance", obj("appointment", u.balance));
    }

    // ------------------------------------------------------------------ campaigns

    private static JsonObject campaignView(Campaign c) {
        return obj("id", c.id, "subject", c.subject, "message", c.message, "email", strs(c.sent));
    }

    JsonObject createCampaign(ApiServer.Req r) {
        Campaign c = new Campaign();
        c.subject = r.str("subject", "header", "title");
        c.message = r.str("message", "content", "body");
        if (c.subject == null && c.message == null) throw fail(400, 9003, "A campaign needs a subject or a message");
        c.id = nextCampaign++; c.owner = r.caller;
        campaigns.add(c);
        return campaignView(c);
    }

    private Campaign campaign(ApiServer.Req r) {
        Campaign c = find(campaigns, x -> String.valueOf(x.id).equals(r.seg(1)) && x.owner == r.caller);
        if (c == null) throw fail(404, 404, "No campaign " + r.seg(1));
        return c;
    }

    JsonObject getCampaign(ApiServer.Req r) { return campaignView(campaign(r)); }

    JsonObject sendCampaign(ApiServer.Req r) {
        Campaign c = campaign(r);
        JsonArray sent = new JsonArray();
        List<String> to = strList(first(r.el("email"), r.el("emails")));
        for (String e : to) {
            if (!EMAIL.matcher(e).matches()) continue;
            mail(e, c.subject, null, null);
            System.out.println("[mail]   " + c.message);
            c.sent.add(e);
            sent.add(new JsonPrimitive(e));
        }
        return obj("emails", sent);
    }
}
