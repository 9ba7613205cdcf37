/*
 * Builds a patient appointment URL by appending the tracking id, unencoded, to PATIENT_API, which
 * ends in a slash.
 */
package io.tornebex.tornebex.api;

public class PatientApi {
    public static final String ENDPOINT = "https://api.clinicapp.example/api/v2";
    public static final String SEPARATOR = "/";
    public static final String PATIENT_API = ENDPOINT + SEPARATOR + "patient" + SEPARATOR;

    public static String getAppointment(String trackId) {
        return PATIENT_API + trackId;
    }
}
