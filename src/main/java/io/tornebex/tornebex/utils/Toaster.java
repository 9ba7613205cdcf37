package io.tornebex.tornebex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Toaster {

    /**
     * Does nothing without a context, e.g. from a callback after the fragment was detached.
     */
    public static void show(Context context, String message, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Shows the toast from the main thread, so it can be called from any thread.
     */
    public static void showInHandler(final Context context, final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show(context, message, duration);
            }
        });
    }
}
