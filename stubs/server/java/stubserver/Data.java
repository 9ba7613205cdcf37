// Stand-in for the app's REST backend (which can't be had here): the catalogue (specializations,
// hospitals, HMOs, states, cities and plans, read from the data files beside this program), the
// /list/{type} look-ups filtered by what the app types, paging, and the date and time formats.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Data {
    final JsonArray specializations = load("specializations"), hospitals = load("hospitals"),
            hmos = load("hmos"), states = load("states"), cities = load("cities"), plans = load("plans");

    private static JsonArray load(String name) {
        InputStream in = ApiServer.class.getResourceAsStream("/stubserver/" + name + ".json");
        if (in == null) throw new IllegalStateException("data file /stubserver/" + name + ".json is not on the class path");
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET /list/{type}: like_search / search_slug match names (and slugs), the others match exactly. */
    JsonObject list(String type, ApiServer.Req r) {
        JsonArray source;
        switch (type) {
            case "specialization": source = specializations; break;
            case "hospital": source = hospitals; break;
            case "hmo": source = hmos; break;
            case "state": source = states; break;
            case "city": source = cities; break;
            default: throw Store.fail(404, 404, "Unknown list: " + type);
        }
        String text = first(r.str("like_search"), r.str("search_slug"));
        String country = r.str("search_country_code"), state = r.str("search_state_slug");
        List<JsonElement> hits = new ArrayList<>();
        for (JsonElement e : source) {
            JsonObject o = e.getAsJsonObject();
            if (text != null && !contains(str(o, "name"), text) && !contains(str(o, "slug"), text)) continue;
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(countryOf(o))) continue;
            if (state != null && !state.isEmpty() && !state.equalsIgnoreCase(str(o, "state_slug"))) continue;
            hits.add(e.deepCopy());
        }
        JsonObject out = page(hits, r, "items");
        out.addProperty("last_updated", iso(now()));
        return out;
    }

    private static String countryOf(JsonObject o) {
        if (o.has("country_code")) return str(o, "country_code");
        return o.has("country") ? str(o.getAsJsonObject("country"), "code") : null;
    }

    /** Country {code, name} for a code, named after the states catalogue when it knows the code. */
    JsonObject country(String code) {
        JsonObject c = new JsonObject();
        c.addProperty("code", code);
        String name = code;
        for (JsonElement e : states) {
            JsonObject sc = e.getAsJsonObject().getAsJsonObject("country");
            if (code != null && code.equalsIgnoreCase(str(sc, "code"))) name = str(sc, "name");
        }
        c.addProperty("name", name);
        return c;
    }

    /** HMO {id, name}: the catalogue id when the name is known, else null (the caller makes one). */
    Integer hmoId(String name) {
        for (JsonElement e : hmos) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("name").getAsString().equalsIgnoreCase(name)) return o.get("id").getAsInt();
        }
        return null;
    }

    JsonObject plan(String planId) {
        for (JsonElement e : plans) {
            JsonObject o = e.getAsJsonObject();
            if (planId != null && (planId.equals(str(o, "plan_id")) || planId.equals(str(o, "id")))) return o;
        }
        return null;
    }

    static int quota(JsonObject plan) {
        return plan.has("appointment_quota") ? plan.get("appointment_quota").getAsInt() : 0;
    }

    /** A plan as the app reads it: every field a string, the internal quota left out. */
    static JsonObject planView(JsonObject plan, OffsetDateTime expires) {
        JsonObject p = plan.deepCopy();
        p.remove("appointment_quota");
        if (expires != null) p.addProperty("expires_in", iso(expires));
        return p;
    }

    static OffsetDateTime planExpiry(JsonObject plan, OffsetDateTime from) {
        int n = 1;
        try { n = Integer.parseInt(str(plan, "interval_count")); } catch (RuntimeException ignored) { }
        return "year".equals(str(plan, "interval")) ? from.plusYears(n) : from.plusMonths(n);
    }

    // ---- paging: page is 1-based, limit -1 or missing = all, max_pages at least 1 ----

    static JsonObject page(List<? extends JsonElement> all, ApiServer.Req r, String key) {
        int limit = r.intv("limit", -1), page = Math.max(1, r.intv("page", 1));
        JsonArray items = new JsonArray();
        int maxPages = 1;
        if (limit <= 0) {
            all.forEach(items::add);
        } else {
            maxPages = Math.max(1, (all.size() + limit - 1) / limit);
            for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) items.add(all.get(i));
        }
        JsonObject out = new JsonObject();
        out.add(key, items);
        out.addProperty("max_pages", maxPages);
        out.addProperty("page", page);
        return out;
    }

    // ---- dates and times ----

    /** The one date-time format the app parses: yyyy-MM-dd'T'HH:mm:ssZ with an RFC-822 offset. */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx", Locale.US);
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    static String iso(OffsetDateTime t) { return t == null ? null : ISO.format(t); }

    static OffsetDateTime now() { return OffsetDateTime.now().withNano(0); }

    /** Accepts "2016-05-01T09:00:00+0800", "2016-05-01 09:00:00+0800", "+08:00", "Z", millis; no offset = local. */
    static OffsetDateTime parseDateTime(String s) {
        if (s == null) return null;
        Matcher m = DATE_TIME.matcher(s.trim());
        if (!m.lookingAt()) return null;
        try {
            LocalDateTime ldt = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) % 24, Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            String z = m.group(7);
            ZoneOffset off;
            if (z == null) off = ZoneId.systemDefault().getRules().getOffset(ldt);
            else if (z.equals("Z")) off = ZoneOffset.UTC;
            else {
                String d = z.replace(":", "");
                int h = Integer.parseInt(d.substring(1, 3)), min = d.length() >= 5 ? Integer.parseInt(d.substring(3, 5)) : 0;
                int secs = (h * 3600 + min * 60) * (d.charAt(0) == '-' ? -1 : 1);
                off = ZoneOffset.ofTotalSeconds(secs);
            }
            return OffsetDateTime.of(ldt, off);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The date part of "yyyy-MM-dd" or of a full date-time; null when absent or unreadable. */
    static LocalDate parseDate(String s) {
        if (s == null || s.trim().length() < 10) return null;
        try { return LocalDate.parse(s.trim().substring(0, 10)); } catch (RuntimeException e) { return null; }
    }

    /** Schedule times arrive as HH:mm or kk:mm:ss (midnight as 24:00:00); they leave as HH:mm:ss. */
    static String schedTime(String s) {
        if (s == null) return null;
        Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?").matcher(s.trim());
        if (!m.lookingAt()) return s;
        return String.format("%02d:%s:%s", Integer.parseInt(m.group(1)) % 24, m.group(2), m.group(3) == null ? "00" : m.group(3));
    }

    // ---- small helpers ----

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    @SafeVarargs
    static <T> T first(T... vals) {
        for (T v : vals) if (v != null) return v;
        return null;
    }

    static boolean contains(String hay, String needle) {
        return hay != null && hay.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    static <T> T find(Iterable<T> items, Predicate<T> p) {
        for (T t : items) if (p.test(t)) return t;
        return null;
    }
}
