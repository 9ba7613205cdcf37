/*
 * Stand-in for the Loggly remote-logging client (not served here): writes what it is given to android.util.Log.
 */
package com.inrista.loggliest;

import android.util.Log;

public class Loggly {

    public static void i(String key, String msg) {
        Log.i("Loggly", key + ": " + msg);
    }
}
