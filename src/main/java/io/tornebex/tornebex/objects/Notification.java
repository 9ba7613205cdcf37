/*
 * Notification is a plain data holder with no methods: an id, message, lookup string, status,
 * creation time and a Gson JsonObject of arguments.
 */
package io.tornebex.tornebex.objects;

import com.google.gson.JsonObject;

public class Notification {

    /**
     * Event name strings for appointment, walk-in, admin, activity, schedule, balance and plan
     * events; nothing in this class compares them against a field.
     */
    public static final String NOTIFICATIONS_UPDATE = "notifications-update-all";
    public static final String APPOINTMENT_CREATE = "appointment-create";
    public static final String APPOINTMENT_UPDATED = "appointment-update";
    public static final String APPOINTMENT_DELETED = "appointment-delete";
    public static final String WALKIN_CREATE = "bio-walkin-create";
    public static final String WALKIN_DELETED = "bio-walkin-delete";
    public static final String ADMIN_DOCTOR_REQUEST = "admin-doctor-request";
    public static final String ADMIN_ADD_DOCTOR = "admin-add-doctor";
    public static final String ADMIN_ACCEPT_REQUEST = "bio-doctor-gave-admin-access";
    public static final String ADMIN_DELETED = "bio-admin-delete";
    public static final String ACTIVITIES_UPDATE = "activities-update";
    public static final String APPOINTMENT_COUNTER_UPDATE = "appointment-counter-update";
    public static final String DOCTOR_SCHEDULE_UPDATE = "doctor-schedule-update";
    public static final String BALANCE_UPDATE = "balance-updated";
    public static final String SUBSCRIPTION_PLAN_UPDATE = "plan-updated";

    /**
     * One-letter status codes for unread (W), read (R) and execute (X); status is a plain String,
     * so other values are not rejected here.
     */
    public static final String STATUS_UNREAD = "W";
    public static final String STATUS_READ = "R";
    public static final String STATUS_EXECUTE = "X";

    public static final String ID = "id";
    public static final String DATA = "data";

    public int id;
    public String message;
    public String lookup;
    public String status;
    public String created_on;
    public JsonObject args;
}
