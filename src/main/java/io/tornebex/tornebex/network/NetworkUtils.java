package io.tornebex.tornebex.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the body of a failed request. The API answers errors as
 * {"errors":[{"code":..,"message":".."}]}.
 */
public class NetworkUtils {

    /**
     * The error body as a JSON object, or null when there is no body or it is not a JSON object.
     */
    public static JsonObject getErrorResponseObject(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        NetworkResponse response = error.networkResponse;
        try {
            String body = response.headers == null ? new String(response.data, "utf-8")
                    : new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (UnsupportedEncodingException | JsonParseException e) {
            return null;
        }
    }

    /**
     * The "errors" of the error body; an empty list when there are none.
     */
    public static List<ApiError> getErrorResponse(VolleyError error) {
        List<ApiError> errors = new ArrayList<>();
        JsonObject response = getErrorResponseObject(error);
        if (response != null && response.has("errors") && response.get("errors").isJsonArray()) {
            Type listType = new TypeToken<List<ApiError>>() {
            }.getType();
            List<ApiError> parsed = new Gson().fromJson(response.get("errors"), listType);
            if (parsed != null) {
                errors.addAll(parsed);
            }
        }
        return errors;
    }

    /**
     * The HTTP status of the failed request, or -1 when no response came back.
     */
    public static int getResponseStatus(VolleyError error) {
        if (error == null || error.networkResponse == null) {
            return -1;
        }
        return error.networkResponse.statusCode;
    }

    public static void printError(List<ApiError> errors) {
        if (errors == null) {
            return;
        }
        for (ApiError error : errors) {
            LogUtil.e("API error " + error.code + ": " + error.message);
        }
    }
}
