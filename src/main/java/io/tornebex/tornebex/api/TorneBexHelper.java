package io.tornebex.tornebex.api;

import android.os.Bundle;

import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.DateUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class TorneBexHelper {

    private static final String DISPLAY_DATE_FORMAT = "MMMM d, yyyy";

    /**
     * The Authorization header; authToken is "token_type access_token" (UserSession.getAuthToken).
     */
    public static Map<String, String> generateHeaders(String authToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put(TorneBexApi.HEADER_AUTH, authToken);
        return headers;
    }

    /**
     * Arguments carrying the session under "user_session".
     */
    public static Bundle createBundle(UserSession userSession) {
        Bundle bdl = new Bundle();
        bdl.putParcelable(Constants.USER_SESSION, userSession);
        return bdl;
    }

    /**
     * A yyyy-MM-dd date as e.g. "May 1, 1980". Any other text comes back unchanged, null as "".
     */
    public static String parseFormattedDate(String date) {
        if (date == null) {
            return "";
        }
        try {
            return DateUtil.getWordDate(date, DISPLAY_DATE_FORMAT);
        } catch (ParseException e) {
            return date;
        }
    }
}
