/*
 * Builds an office URL by appending the given slug, unencoded, to OFFICE_API, which already ends
 * in a slash.
 */
package io.tornebex.tornebex.api;

public class OfficeApi {
    public static final String ENDPOINT = "https://api.clinicapp.example/api/v2";
    public static final String SEPARATOR = "/";
    public static final String OFFICE_API = ENDPOINT + SEPARATOR + "office" + SEPARATOR;

    public static String getMembers(String slug) {
        return OFFICE_API + slug;
    }
}
