/*
 * Builds per-user endpoint strings by joining a base user path, the user id and a suffix.
 */
package io.tornebex.tornebex.api;

public class UserApi {
    public static final String USER_API = "https://api.clinicapp.example/api/v2/user/";
    public static final String SETTINGS = "/settings";

    public static String getSettings(String userId) {
        return USER_API + userId + SETTINGS;
    }

}
