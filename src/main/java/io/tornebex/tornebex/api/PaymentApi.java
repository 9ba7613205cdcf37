/*
 * Builds payment URLs from a doctor's username. PAYMENT_API ends in a slash, so subscribe("abc")
 * gives PAYMENT_API + "abc/subscribe" and status("abc") gives PAYMENT_API + "abc/status".
 */
package io.tornebex.tornebex.api;

public class PaymentApi {
    public static final String ENDPOINT = "https://api.clinicapp.example/api/v2";
    public static final String SUBSCRIBE = "/subscribe";
    public static final String STATUS = "/status";
    public static final String PAYMENT_API = ENDPOINT + "/payment/";

    public static String subscribe(String doctorUsername) {
        return PAYMENT_API+doctorUsername+SUBSCRIBE;
    }

    public static String status(String doctorUsername) {
        return PAYMENT_API+doctorUsername+STATUS;
    }
}
