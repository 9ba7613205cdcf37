package io.tornebex.tornebex.utils;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Debug dump of an object as JSON through LogUtil.
     */
    public static void printObjectValues(Object object) {
        LogUtil.d(toPrintable(object));
    }

    private static String toPrintable(Object object) {
        if (object == null || object instanceof String || object instanceof Number
                || object instanceof JSONObject || object instanceof JsonElement) {
            return String.valueOf(object);
        }
        if (object instanceof Cursor) {
            // The cursor is not moved, so the caller's position stays as it was.
            Cursor cursor = (Cursor) object;
            return "Cursor rows=" + cursor.getCount() + " columns=" + Arrays.toString(cursor.getColumnNames());
        }
        try {
            return new Gson().toJson(object);
        } catch (RuntimeException e) {
            return String.valueOf(object);
        }
    }

    /**
     * A copy of base with every key of override put over it; override wins on equal keys.
     */
    public static JSONObject mergeJsonObjects(JSONObject base, JSONObject override) throws JSONException {
        JSONObject merged = new JSONObject(base.toString());
        Iterator<String> keys = override.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, override.get(key));
        }
        return merged;
    }
}
