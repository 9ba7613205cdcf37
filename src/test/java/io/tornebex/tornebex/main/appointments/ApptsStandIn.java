/*
 * Sets up server-side state for the appointment tests with plain HttpURLConnection calls to the
 * base address in the tornebex.api system property, and reads that state back. signUp registers an
 * account in two steps: a PUT that makes the server record a code, then a POST that carries it. It
 * then writes the resulting session into the app's sessions database. addOffice, addAppointment
 * and appointmentsOn build on call and on at, which turns a day offset and a clock time into a
 * Date in the default time zone; DAY and ISO format those dates for paths and bodies.
 */
package io.tornebex.tornebex.main.appointments;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * Accounts, clinics and appointments set up at the API stand-in by plain calls, and the stand-in's
 * state read back; the signed-up account is stored as the app's session.
 */
final class ApptsStandIn {

    /**
     * Day form used in schedule paths and in the date-range query.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Z writes the zone offset as +hhmm; the tests compare the server's start_time with this same
     * format.
     */
    static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    private ApptsStandIn() {
    }

    /** Signs up a doctor ("D") or an assistant ("A") and stores its session in the app. */
    static UserSession signUp(String email, String role) throws Exception {
        // Any role other than D uses the admin endpoint.
        String path = "D".equals(role) ? "/auth/register/doctor" : "/auth/register/admin";
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("prc_number", "0012345");
        body.addProperty("birthday", "1980-01-01");
        body.addProperty("country_code", "NG");
        body.addProperty("first_name", "Ann");
        body.addProperty("last_name", "Lee");
        // The PUT's reply is ignored. It only makes the server record a code for the address,
        // which lastCode reads back for the POST to carry.
        call("PUT", path, null, body);
        body.addProperty("code", ApiServer.lastCode(email));
        UserSession session = new Gson().fromJson(call("POST", path, null, body), UserSession.class);
        // is_admin is set locally to IS_USER after parsing, whatever the role.
        session.is_admin = UserSession.IS_USER;
        // Stored so the app's session lookups find this account; the data source is opened before
        // the write and closed after it.
        SessionsDataSource dataSource = new SessionsDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        dataSource.createSession(session);
        dataSource.close();
        return session;
    }

    /** A clinic open every day 08:00-17:00 (30-minute slots) taking one HMO. */
    static JsonObject addOffice(UserSession doctor, String name, String hmo) throws IOException {
        JsonArray schedules = new JsonArray();
        // Days 0 to 6 as strings, each with the same hours, so every day of the week has slots.
        for (int day = 0; day < 7; day++) {
            JsonObject s = new JsonObject();
            s.addProperty("day", String.valueOf(day));
            s.addProperty("start_time", "08:00:00");
            s.addProperty("end_time", "17:00:00");
            s.addProperty("type", "P");
            schedules.add(s);
        }
        JsonArray hmos = new JsonArray();
        hmos.add(hmo);
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        // 30 is the slot length in minutes, so the 08:00-17:00 day is cut into half-hour slots.
        body.addProperty("time_interval", 30);
        body.add("schedules", schedules);
        body.add("hmos", hmos);
        return call("POST", "/doctor/" + doctor.user.username + "/bio/office", doctor, body);
    }

    /** An appointment of 30 minutes at hour:minute, days from today. */
    static JsonObject addAppointment(UserSession doctor, int days, int hour, int minute, String patient) throws IOException {
        Date start = at(days, hour, minute);
        JsonObject body = new JsonObject();
        body.addProperty("patient_name", patient);
        // The e-mail is built from the patient's name, lowercased with spaces turned to dots.
        body.addProperty("email", patient.toLowerCase(Locale.US).replace(' ', '.') + "@mail.test");
        body.addProperty("mobile_number", "08031234567");
        body.addProperty("reason", "Check-up");
        body.addProperty("start_time", ISO.format(start));
        body.addProperty("duration", 30);
        // The path carries the appointment's day in DAY form, and the body carries its exact start
        // in ISO form.
        return call("POST", "/doctor/" + doctor.user.username + "/schedule/" + DAY.format(start), doctor, body);
    }

    /** The doctor's appointments on the day, days from today. */
    static JsonArray appointmentsOn(UserSession doctor, int days) throws IOException {
        // Noon only picks the day. Start and end date are equal, so the query covers that single
        // day.
        String day = DAY.format(at(days, 12, 0));
        return call("GET", "/doctor/" + doctor.user.username + "/appointment?start_date=" + day + "&end_date=" + day,
                doctor, null).getAsJsonArray("items");
    }

    /**
     * Calendar.add rolls month and year over as needed. Seconds and milliseconds are zeroed, so
     * two Dates built for the same slot compare equal, which the slot tags depend on.
     */
    static Date at(int days, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The app fetches the doctor's clinics into its cache, as after sign-in. */
    static void loadOffices(String username, int count) {
        final UserSingleton hdSession = UserSingleton.getInstance(RuntimeEnvironment.getApplication());
        // requestOfficeUpdate works asynchronously; the wait ends only once the cache holds
        // exactly count clinics.
        hdSession.requestOfficeUpdate(username);
        TestSupport.idleUntil(() -> hdSession.getOfficeList(username).size() == count);
    }

    /** One request to the stand-in; its JSON reply, or the error body. */
    static JsonObject call(String method, String path, UserSession session, JsonObject body) throws IOException {
        // The path, query included, is appended as-is to the base address.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("tornebex.api") + path).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            // The token is sent as the whole Authorization value; no scheme prefix is added here.
            connection.setRequestProperty("Authorization", session.getAuthToken());
        }
        if (body != null) {
            // setDoOutput must be set before getOutputStream for the body to be sent.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them. Callers therefore get the server's error JSON instead of an exception, though
        // a reply that isn't a JSON object fails in getAsJsonObject.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream stream = in) {
            return JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
