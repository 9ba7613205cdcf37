/*
 * Each method takes a message and has an empty body, so logging calls do nothing beyond evaluating
 * their argument.
 */
package io.tornebex.tornebex.utils;

public class LogUtil {

    public static final String APP_TAG = "TorneBex-Log";

    public static void v(String msg) {
    }

    public static void d(String msg) {
    }

    public static void i(String msg) {
    }

    public static void w(String msg) {
    }

    public static void e(String msg) {
    }

    public static void wtf(String msg) {
    }
}
