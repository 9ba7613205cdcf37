/*
 * Gathers shared keys and codes as compile-time constants: bundle and intent keys, preference
 * names, log event names, date patterns, dialog action strings, role and signup codes, and int
 * request codes for the bio, office and appointment screens. Only the action strings are derived,
 * each by joining PREFIX with a suffix.
 */
package io.tornebex.tornebex.utils;

public class Constants {

    // Keys
    public static final String USER_SESSION = "user_session";
    public static final String INTENT_USER = "intent_user";
    /**
     * Pattern with a literal T and a numeric offset such as +0000; it is the same text as
     * DateUtil.ISO_8601_TZD, while DateUtil.ISO_8601 has a space in place of the T.
     */
    public static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final int MAX_MOBILE_LENGTH = 11;
    // Pref names
    public static final String PREF_USER = "logged_user";
    public static final String PREF_REGISTER_COMPLETED = "device_register_complete";
    public static final String PREF_REGISTER_ID = "device_register_id";
    public static final String PREF_LOGIN_LOG = "tornebex_login_log";
    public static final String PREF_APPT_LOG = "tornebex_appointment_log";
    public static final String PREF_APPT_MAP = "appt_summary";
    // Logging keys
    public static final String LOG_USER_LOGIN = "user-login";
    public static final String LOG_ERROR_LOGIN = "error-user-login";
    public static final String LOG_DEVICE_REGISTER = "user-device-register";
    public static final String LOG_ERROR_DEVICE_REGISTER = "error-user-device-register";
    public static final String LOG_USER_LOGOUT = "user-logout";
    public static final String LOG_APPOINTMENT_CREATE = "appointment-create";
    public static final String LOG_CAMPAIGN_CREATE = "campaign-create";
    public static final String ACTION_EMAIL_SHARE = "cta-email-share";

    // Keywords
    public static final String USER = "user_params";
    /**
     * Joined to the action strings below, so APPOINTMENT_CREATE is
     * "activity__show_appointment-create"; changing it changes every such action at once.
     */
    public static final String PREFIX = "activity__show_";
    public static final String MODE = "mode";
    public static final String FORMAT_DATE_BLOCK = "yyyy-MM-dd HH:mm:ssTZD";
    public static final String ISO_8601_TZD = "yyyy-MM-dd'T'HH:mm:ssTZD";

    // Appointment types
    public static final String APPOINTMENT_TYPE = "appointment-type";
    /**
     * Int codes that tell an appointment from a walk-in; APPOINTMENT_TYPE is the key they travel
     * under.
     */
    public static final int TYPE_APPOINTMENT = 0;
    public static final int TYPE_WALKIN = 1;
    public static final String LABEL = "labelText";
    public static final String CURRENT_USER = "current_user";
    public static final String APPOINTMENT_COUNT = "appointment-count";

    // Dialog actions
    public static final String APPOINTMENT_CREATE = PREFIX + "appointment-create";
    public static final String APPOINTMENT_DELETE = PREFIX + "appointment-delete";
    public static final String WALKIN_DELETE = PREFIX + "bio-walkin-delete";
    public static final String WALKIN_CREATE = PREFIX + "bio-walkin-create";
    public static final String TAG_WALKINS = "tag-walkins";
    public static final String TAG_APPOINTMENT_TODAY = "tag-appointment-today";
    public static final String TAG_APPOINTMENT_CREATE = "tag-appointment-create";
    public static final String TAG_APPOINTMENT_UPDATE = "tag-appointment-update";
    public static final String TAG_APPOINTMENT_DELETE = "tag-appointment-delete";
    // Tags
    public static final String TAG_APPOINTMENTS = "tag-appointments";
    public static final String BIO_UPDATE = PREFIX + "bio-update";
    public static final String BIO_OFFICE_CREATE = PREFIX + "bio-office-create";
    public static final String BIO_OFFICE_UPDATE = PREFIX + "bio-office-update";
    public static final String BIO_OFFICE_DELETE = PREFIX + "bio-office-delete";

    // Admin request user type
    public static final String USER_DOCTOR = "D";
    public static final String USER_ADMIN = "A";
    public static final int SIGNUP_DOCTOR = 1;
    public static final int SIGNUP_ADMIN = 2;

    // Signup as user status
    public static final String SIGNUP_AS = "signUpAs";

    // Admin
    public static final String ADMIN_DOCTOR_REQUEST = PREFIX + "admin-doctor-request";

    // Share options
    public static final int LIST_CAMERA = 0;
    public static final int LIST_GALLERY = 1;

    // Tags
    public static final String TAG_PARCELABLE = "parcelableExtra";
    public static final String FRAGMENT_TAG = "fragmentTag";

    // User roles - Doctor and Admin
    public static final int IS_USER_MEMBER = 0;
    public static final int IS_USER_ADMIN = 1;
    public static final String USER_ROLE = "userRole";
    public static final String USER_OFFICE = "office";

    public static final String USER_BIO = "user-doctor-bio";
    public static final String USER_ADMIN_DOCTOR = "user-admin-doctor";

    public static final int BOARDING_ADMIN_MAX = 4;

    // Onboarding
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ONBOARDING_DOCTOR = 300;
    public static final int MODE_ONBOARDING_ADMIN = 301;

    // Bio Action Intents
    public static final int FRAG_BASIC_INFO = 100;
    public static final int FRAG_SUMMARY = 101;
    public static final int FRAG_EDUCATION = 102;
    public static final int FRAG_EXPERIENCE = 103;
    public static final int FRAG_SKILLS = 104;

    public static final int FRAG_OFFICE_SCHEDULE = 201;
    public static final int FRAG_OFFICE_DURATION = 202;
    public static final int FRAG_OFFICE_HMO = 203;

    public static final int FRAG_APPOINTMENT_REASON = 301;
    public static final int FRAG_APPOINTMENT_LOCATION = 302;
    public static final int FRAG_APPOINTMENT_DATE = 303;
    public static final int FRAG_APPOINTMENT_DURATION = 304;
    public static final int FRAG_APPOINTMENT_HMO = 305;
    public static final int FRAG_APPOINTMENT_CANCEL = 401;
}
