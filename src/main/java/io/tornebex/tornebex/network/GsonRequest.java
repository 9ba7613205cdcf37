/*
 * Wraps a Volley request so callers give a URL, an optional JSONObject of params and a target
 * class, and get a parsed object back on the listener. The constructors pick the HTTP method and,
 * for DELETE, fold the params into the URL through buildUrl. getBody and getBodyContentType send
 * the same params as UTF-8 JSON. parseNetworkResponse decodes the reply with its charset and hands
 * it to parse, which picks JSONObject, Gson's JsonObject or Gson by classType; a decoding or
 * parsing failure becomes a ParseError for the error listener.
 */
package io.tornebex.tornebex.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that sends params as a JSON body and parses the reply with Gson into classType.
 * org.json.JSONObject and Gson's JsonObject can be asked for as well. An empty reply is no error:
 * JSONObject and JsonObject get an empty object, any other class gets null (as Gson gives).
 */
public class GsonRequest<T> extends Request<T> {

    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    private final Gson gson = new Gson();
    private final Class<T> classType;
    /**
     * Null means Volley's default headers are sent.
     */
    private final Map<String, String> headers;
    private final JSONObject params;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> classType, Map<String, String> headers,
                       JSONObject params, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // Volley's HurlStack sends no body with DELETE, so its params go in the query string.
        super(method, method == Method.DELETE ? buildUrl(url, params) : url, errorListener);
        this.classType = classType;
        this.headers = headers;
        this.params = params;
        this.listener = listener;
    }

    public GsonRequest(int method, String url, Class<T> classType, JSONObject params,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, classType, null, params, listener, errorListener);
    }

    /**
     * No method given: POST when there are params to send, GET otherwise.
     */
    public GsonRequest(String url, Class<T> classType, Map<String, String> headers,
                       JSONObject params, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        this(params != null ? Method.POST : Method.GET, url, classType, headers, params,
                listener, errorListener);
    }

    /**
     * Appends params to baseUrl as a URL-encoded query string, e.g. base?page=1&limit=-1. Null
     * values are left out.
     */
    public static String buildUrl(String baseUrl, JSONObject params) {
        if (params == null || params.length() == 0) {
            return baseUrl;
        }
        StringBuilder url = new StringBuilder(baseUrl);
        // Keeps a query already in the URL: "items?x=1" with {page:1} becomes "items?x=1&page=1".
        char separator = baseUrl.contains("?") ? '&' : '?';
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.opt(key);
            // opt returns JSONObject.NULL for an explicit JSON null, so both kinds of null are
            // skipped.
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            url.append(separator).append(encode(key)).append('=').append(encode(String.valueOf(value)));
            // After the first appended pair, the rest are joined with '&'.
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is supported on every Java platform, so the fallback only satisfies the
            // checked exception.
            return URLEncoder.encode(value, PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Caller headers replace the defaults entirely rather than being merged with them.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // Declared as JSON for every method, including requests that send no body.
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (params == null) {
            // A null body makes Volley send none.
            return null;
        }
        try {
            return params.toString().getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Missing data is read as an empty string so it reaches the empty-reply handling in
            // parse; the charset comes from Content-Type, falling back to UTF-8.
            String json = response.data == null ? "" : new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(parse(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    private T parse(String json) throws JSONException {
        // Whitespace alone counts as empty.
        boolean empty = json.trim().isEmpty();
        if (classType == JSONObject.class) {
            // A reply that is not a JSON object, such as an array, throws JSONException and is
            // reported as a ParseError.
            return classType.cast(empty ? new JSONObject() : new JSONObject(json));
        }
        if (classType == JsonObject.class && empty) {
            return classType.cast(new JsonObject());
        }
        // Covers every other class, and JsonObject when the reply is not empty.
        return gson.fromJson(json, classType);
    }

    @Override
    protected void deliverResponse(T response) {
        // Without a listener, a successful result is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
