/*
 * Stores notifications per user in the notifications table, one row per notification id. The whole
 * object is kept as Gson JSON, and its status, message and creation date are copied into columns
 * for filtering and sorting. Writes go through replace, so re-adding an id overwrites its row.
 * Reads select only the JSON column and sort by datetime(created_on), newest first. As with the
 * other data sources, open() must run before any query and close() afterwards.
 */
package io.tornebex.tornebex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import io.tornebex.tornebex.objects.Notification;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NotificationsDataSource {

    /**
     * Zero works as a sentinel: getNotifications appends no LIMIT clause for it, so every matching
     * row is returned.
     */
    public static final int DEFAULT_LIMIT = 0; //no limit

    // Database fields
    private SQLiteDatabase database;
    private SessionsDbHelper dbHelper;

    public NotificationsDataSource(Context context) {
        dbHelper = new SessionsDbHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Upserts each notification in list order; an empty list writes nothing.
     */
    public void addNotifications(String username, List<Notification> notificationList) {

        Gson gson = new Gson();

        for(Notification notification : notificationList) {

            addNotification(username, notification.id, notification.created_on, notification.status, notification.message, gson.toJson(notification));

        }
    }

    public long addNotification(String username, int id, String date, String status, String message, String notification) {
        ContentValues values = new ContentValues();
        values.put(SessionsDbHelper.COLUMN_USERNAME, username);
        values.put(SessionsDbHelper.COLUMN_ID, id);
        values.put(SessionsDbHelper.COLUMN_STATUS, status);
        values.put(SessionsDbHelper.COLUMN_DATE, date);
        values.put(SessionsDbHelper.COLUMN_MESSAGE, message);
        values.put(SessionsDbHelper.COLUMN_NOTIFICATION, notification);

        // The _id column is UNIQUE, so replace swaps out any existing row with this id, whatever
        // its username. It returns the row id, or -1 on failure.
        return database.replace(SessionsDbHelper.TABLE_NOTIFICATIONS, null, values);
    }

    /**
     * Overload that applies no row limit.
     */
    public List<Notification> getNotifications(String username, String status, boolean messageOnly) {
        return getNotifications(username, DEFAULT_LIMIT, status, messageOnly);
    }

    /**
     * Returns the user's newest notification by created_on, or null when the user has none.
     */
    public Notification getLastNotification(String username) {
        String selectQuery = "SELECT "
                + SessionsDbHelper.TABLE_NOTIFICATIONS + "." + SessionsDbHelper.COLUMN_NOTIFICATION
                + " FROM " + SessionsDbHelper.TABLE_NOTIFICATIONS
                + " WHERE " + SessionsDbHelper.TABLE_NOTIFICATIONS + "." + SessionsDbHelper.COLUMN_USERNAME + "=?"
                + " ORDER BY datetime(" + SessionsDbHelper.TABLE_NOTIFICATIONS + "." + SessionsDbHelper.COLUMN_DATE + ") DESC"
                + " LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(username)});
        Gson gson = new Gson();
        Notification notification = cursor.moveToFirst() ? gson.fromJson(cursor.getString(0), Notification.class) : null;
        cursor.close();

        return notification;
    }

    /**
     * Builds the query step by step. The username is always bound, status is bound only when
     * non-null, and messageOnly keeps rows whose message is neither NULL nor empty. selectionArgs
     * is filled in the same order the placeholders appear, so any new condition with a placeholder
     * must append its argument at the same point.
     */
    public List<Notification> getNotifications(String username, int limit, String status, boolean messageOnly) {

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(username));

        String statusCondition = " AND " + SessionsDbHelper.COLUMN_STATUS + "=?";
        String messageCondition = " AND " + SessionsDbHelper.COLUMN_MESSAGE + " IS NOT NULL AND " + SessionsDbHelper.COLUMN_MESSAGE + "!=''";
        // The limit is inlined rather than bound; for example, a limit of 5 yields " LIMIT 5". A
        // limit of 0 leaves the clause off.
        String limitQuery = " LIMIT " + limit;
        String selectQuery = "SELECT "
                + SessionsDbHelper.TABLE_NOTIFICATIONS + "." + SessionsDbHelper.COLUMN_NOTIFICATION
                + " FROM " + SessionsDbHelper.TABLE_NOTIFICATIONS
                + " WHERE " + SessionsDbHelper.TABLE_NOTIFICATIONS + "." + SessionsDbHelper.COLUMN_USERNAME + "=?";

        if (status != null) {
            selectQuery += statusCondition;
            selectionArgs.add(status);
        }

        if (messageOnly) {
            selectQuery += messageCondition;
        }

        // datetime() normalizes the stored created_on text before sorting. Values it cannot parse
        // become NULL, which SQLite places last in DESC order.
        selectQuery += " ORDER BY datetime(" + SessionsDbHelper.TABLE_NOTIFICATIONS + "." + SessionsDbHelper.COLUMN_DATE + ") DESC";

        if (limit != DEFAULT_LIMIT) {
            selectQuery += limitQuery;
        }

        Cursor cursor = database.rawQuery(selectQuery, selectionArgs.toArray(new String[0]));
        cursor.moveToFirst();

        List<Notification> notifications = new ArrayList<>();

        Gson gson = new Gson();
        while (!cursor.isAfterLast()) {
            // Column 0 is the only selected column, the JSON dump.
            notifications.add(gson.fromJson(cursor.getString(0), Notification.class));
            cursor.moveToNext();
        }

        cursor.close();

        return notifications;
    }

    /**
     * Flips every unread row to read for all usernames, not just one user.
     */
    public void markAsRead(){
        ContentValues cv = new ContentValues();
        cv.put(SessionsDbHelper.COLUMN_STATUS, Notification.STATUS_READ);
        database.update(SessionsDbHelper.TABLE_NOTIFICATIONS, cv, SessionsDbHelper.COLUMN_STATUS + "= ?", new String[]{Notification.STATUS_UNREAD});
    }

    /**
     * Returns true when any row, for any user, has this notification id.
     */
    public boolean hasData(int id) {
        boolean res = false;
        String query = "SELECT " + SessionsDbHelper.COLUMN_NOTIFICATION +
                " FROM " + SessionsDbHelper.TABLE_NOTIFICATIONS +
                " WHERE " + SessionsDbHelper.COLUMN_ID + " = " + id;

        // The id is an int, so it is inlined into the SQL and no arguments are bound.
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            Gson gson = new Gson();
            Notification notification = gson.fromJson(cursor.getString(0), Notification.class);

            cursor.close();

            res = true;
        } else {
            cursor.close();
        }
        return res;
    }
}
