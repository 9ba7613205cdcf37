/*
 * String names for request and response fields: device registration fields, with OS_ANDROID as an
 * os_type value, token, user and error fields, and the notes, duration and dateTime fields.
 */
package io.tornebex.tornebex.utils;

public class Params {

    public static final String DEVICE_ID = "device_id";
    public static final String OS_TYPE = "os_type";
    public static final String OS_ANDROID = "A";

    public static final String TOKEN = "token";
    public static final String USER = "user";
    public static final String ERRORS = "errors";
    public static final String CODE = "code";
    public static final String MODEL = "model";
    public static final String VALUE = "value";
    public static final String EMAIL = "email";
    public static final String REASON = "reason";

    public static final String NOTES = "notes";
    public static final String DURATION = "duration";
    public static final String DATETIME = "dateTime";

}
