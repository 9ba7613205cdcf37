package io.tornebex.tornebex.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * A doctor signed up through the API stand-in and stored as the app's session, as the sign-up link
 * leaves it; and plain calls to the stand-in to set up and read back its state.
 */
final class DoctorAccount {

    private DoctorAccount() {
    }

    /** Signs up a doctor with this e-mail at the stand-in (started by TestSupport) and stores the session in the app. */
    static UserSession signUp(String email) throws Exception {
        JsonObject signUp = new JsonObject();
        signUp.addProperty("email", email);
        signUp.addProperty("prc_number", "0012345");
        signUp.addProperty("birthday", "1980-01-01");
        signUp.addProperty("country_code", "NG");
        call("PUT", "/auth/register/doctor", null, signUp);
        signUp.addProperty("code", ApiServer.lastCode(email));
        UserSession session = new Gson().fromJson(call("POST", "/auth/register/doctor", null, signUp), UserSession.class);
        session.is_admin = UserSession.IS_USER;
        SessionsDataSource dataSource = new SessionsDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        dataSource.createSession(session);
        dataSource.close();
        return session;
    }

    /** MainActivity on the stored session, showing the settings page its drawer opens. */
    static MainActivity settingsPage() {
        return settingsPage(Robolectric.setupActivity(MainActivity.class));
    }

    static MainActivity settingsPage(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.string.menu_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** One request to the stand-in; its JSON reply, or the error body. */
    static JsonObject call(String method, String path, UserSession session, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("tornebex.api") + path).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("Authorization", session.getAuthToken());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream stream = in) {
            JsonElement reply = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            return reply.getAsJsonObject();
        }
    }
}
