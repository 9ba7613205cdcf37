package io.tornebex.tornebex.signin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import stubserver.ApiServer;

/** Accounts made on the API stand-in by plain HTTP, as the sign-up and its e-mailed link would. */
final class Accounts {

    private Accounts() {
    }

    /** PUT /auth/register/{doctor|admin}: the stand-in e-mails a link; returns its code. */
    static String signUp(String role, JsonObject details) {
        call("PUT", "/auth/register/" + role, details, null);
        return ApiServer.lastCode(details.get("email").getAsString());
    }

    /** Signs up and opens the link: an account that can log in; returns its session. */
    static JsonObject register(String role, String email) {
        JsonObject details = new JsonObject();
        details.addProperty("email", email);
        details.addProperty("country_code", "NG");
        details.addProperty("code", signUp(role, details));
        return call("POST", "/auth/register/" + role, details, null);
    }

    static JsonObject call(String method, String path, JsonObject body, String auth) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("tornebex.api") + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (auth != null) c.setRequestProperty("Authorization", auth);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return JsonParser.parseString(reply).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
