package io.tornebex.tornebex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.tornebex.tornebex.objects.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtil {

    /**
     * Loggly needs no setup here: its stand-in writes each Loggly.i call to android.util.Log.
     */
    public static void initLoggly(Context context) {
    }

    /**
     * True when Google Play services are available, which push registration needs.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                LogUtil.d("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * e.g. "Samsung SM-G900F"; the model alone when it already starts with the maker.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null
                && model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Locale getUserLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * The names of the tokens of a token view (Item objects).
     */
    public static List<String> convertToStringList(List<Object> objects) {
        List<String> list = new ArrayList<>();
        for (Object object : objects) {
            list.add(object instanceof Item ? ((Item) object).name : String.valueOf(object));
        }
        return list;
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
