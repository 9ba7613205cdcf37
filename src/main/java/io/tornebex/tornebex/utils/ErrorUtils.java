/*
 * Maps Volley failures to user-facing text. Connection and timeout errors share one message,
 * server errors get another, and any other error type, including null, returns the caller's err
 * unchanged. getErrorMessageAlert follows the same branches with longer sentences.
 */
package io.tornebex.tornebex.utils;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class ErrorUtils {

    public static final int PRE_REQUIRED_EMAIL = 9003;
    public static final int EMAIL_ALREADY_EXISTS = 1056;
    public static final int MOBILENUMBER_NOT_ASSOCIATED = 1043;
    public static final int INVALID_EMAIL = 1016;
    public static final int UNAUTHORIZED = 400;

    /**
     * err is the fallback; assigning to the parameter does not change the caller's variable.
     */
    public static String getErrorMessage(VolleyError error, String err) {
        if(error instanceof NoConnectionError){
            err = "No connection";
        } else if(error instanceof TimeoutError){
            err = "No connection";
        } else if(error instanceof ServerError) {
            err = "Network error";
        }
        return err;
    }

    public static String getErrorMessageAlert(VolleyError error, String err) {
        if(error instanceof NoConnectionError){
            err = "Check your connection and try again";
        } else if(error instanceof TimeoutError){
            err = "Check your connection and try again";
        } else if(error instanceof ServerError) {
            err = "Network error. Please try again";
        }
        return err;
    }
}
