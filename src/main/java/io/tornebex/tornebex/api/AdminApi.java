/*
 * Builds admin-side doctor URLs by joining ADMIN_API, an action word and the doctor path. For
 * example, listDoctor() gives ADMIN_API + "list/doctor".
 */
package io.tornebex.tornebex.api;

public class AdminApi {
    public static final String ENDPOINT = "https://api.clinicapp.example/api/v2";
    public static final String SEPARATOR = "/";
    public static final String DOCTOR = SEPARATOR + "doctor";
    public static final String ADMIN_API = ENDPOINT + "/admin" + SEPARATOR;
    public static final String INVITE = "invite";
    public static final String PASS = "pass";
    public static final String BIO = SEPARATOR + "bio";
    public static final String CREATE = "create";
    public static final String LIST = "list";

    public static String inviteDoctor() {
        return ADMIN_API + INVITE + DOCTOR;
    }

    public static String createDoctor() {
        return ADMIN_API + CREATE + DOCTOR;
    }

    public static String passDoctor(String doctorUsername) {
        // The username is appended as given, with no URL encoding: passDoctor("abc") gives
        // ADMIN_API + "pass/doctor/abc".
        return ADMIN_API + PASS + DOCTOR + SEPARATOR + doctorUsername;
    }

    public static String listDoctor() {
        return ADMIN_API + LIST + DOCTOR;
    }
}
