/*
 * Looks up Android string resources by name at runtime and parses some of them as JSON objects.
 * The error helpers build a resource name by putting a prefix ("e_", "l_" or "error_") before a
 * code, then use the same lookup. On failure, the JSON lookups log a warning and return null,
 * while getApiErrorMessage returns an empty string.
 */
package io.tornebex.tornebex.utils;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class ResourceUtil {
    public static String getStringResourceByName(Context context, String resAlias) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has that name in the app package, and
        // getString(0) then throws Resources.NotFoundException, which the callers below catch.
        int resId = context.getResources().getIdentifier(resAlias, "string", packageName);
        return context.getString(resId);
    }

    public static JsonObject getObjectResourceByName(Context context, String resAlias) {
        JsonObject obj = null;
        try {
            String strRes = getStringResourceByName(context, resAlias);
            JsonParser parser = new JsonParser();
            // A JSON syntax error or a missing resource is logged as a warning, and obj stays
            // null, so callers must check for null.
            obj = parser.parse(strRes).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            LogUtil.w(e.toString());
        } catch (Resources.NotFoundException e) {
            LogUtil.w(e.toString());
        }
        return obj;
    }

    public static int dpToPixels(Context context, int dps){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5.0, so 5 px instead of a truncated 4.
        return (int) (dps * scale + 0.5f);
    }

    ///////////////////////////
    //     Error Handling    //
    ///////////////////////////

    public static JsonObject getApiError(Context context, String stringErrorCode) {
        // For example, code "404" reads the resource named e_404.
        String code = "e_" + stringErrorCode;
        return getObjectResourceByName(context, code);
    }

    public static String getApiErrorMessage(Context context, int errorCode) throws Resources.NotFoundException {
        return getApiErrorMessage(context, String.valueOf(errorCode));
    }

    public static String getApiErrorMessage(Context context, String errorCode) throws Resources.NotFoundException {
        String stringRes = "";
        try {
            stringRes = getStringResourceByName(context, "error_" + errorCode);
        } catch (Resources.NotFoundException e) {
            // A missing resource is only logged, so this method returns "" rather than throwing.
            LogUtil.d("No resource found error_" + errorCode);
        }
        return stringRes;
    }

    /////////////////////////////
    //   End Error Handling    //
    /////////////////////////////

    public static JsonObject getLocalError(Context context, String stringErrorCode) {
        // Same lookup as getApiError, but under the "l_" prefix, e.g. "timeout" reads l_timeout.
        String code = "l_" + stringErrorCode;
        return getObjectResourceByName(context, code);
    }

}
