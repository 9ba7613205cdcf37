/*
 * Manages the session table. It holds one row for the logged-in session, marked _user_admin =
 * IS_USER, plus rows for other users marked IS_NOT_USER. createSession begins a login by wiping
 * every table through clearSession and then inserting the session row. getSession and
 * getSessionUser read that row back, while addUser, getAdminDoctors and deleteNonAdminUsers manage
 * the other rows. Session rows are read by column position, so the reads must follow the CREATE
 * statement in SessionsDbHelper. open() must run first.
 */
package io.tornebex.tornebex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SessionsDataSource {
    // Database fields
    private SQLiteDatabase database;
    private SessionsDbHelper dbHelper;
    private String[] allColumns = { SessionsDbHelper.COLUMN_ACCESS_TOKEN,
            SessionsDbHelper.COLUMN_REFRESH_TOKEN, SessionsDbHelper.COLUMN_SCOPE, SessionsDbHelper.COLUMN_TOKEN_TYPE,
            SessionsDbHelper.COLUMN_USER   };

    public SessionsDataSource(Context context) {
        dbHelper = new SessionsDbHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Stores a new login as the only IS_USER row and returns its row id, or -1 if the insert
     * fails.
     */
    public long createSession(UserSession session) {

        ContentValues values = new ContentValues();

        values.put(SessionsDbHelper.COLUMN_USER_ADMIN, session.is_admin);
        values.put(SessionsDbHelper.COLUMN_ACCESS_TOKEN, session.access_token);
        values.put(SessionsDbHelper.COLUMN_REFRESH_TOKEN, session.refresh_token);
        values.put(SessionsDbHelper.COLUMN_SCOPE, session.scope);
        values.put(SessionsDbHelper.COLUMN_USER_ROLE, session.user.role);
        values.put(SessionsDbHelper.COLUMN_TOKEN_TYPE, session.token_type);
        Gson gson = new Gson();
        String user_dump = gson.toJson(session.user);
        values.put(SessionsDbHelper.COLUMN_USER, user_dump);

        // Missing settings are filled with the defaults on the passed session itself, so the
        // caller's object also changes.
        if(session.settings == null) {
            session.settings = UserSingleton.getDefaultSettings();
        }

        // Settings are stored as their toString() JSON text and parsed back with JsonParser in
        // cursorToUserSession.
        values.put(SessionsDbHelper.COLUMN_SETTINGS, session.settings.toString());

        // Wipes all five tables, so any earlier user's appointments, offices, walk-ins and
        // notifications are gone before the new session row is written.
        clearSession();

        String whereClause = SessionsDbHelper.COLUMN_USER_ADMIN + "=?";
        String[] whereArgs = new String[] { String.valueOf(SessionsDbHelper.IS_USER) };
        database.delete(SessionsDbHelper.TABLE_SESSIONS, whereClause, whereArgs);

        long insertId = database.insert(SessionsDbHelper.TABLE_SESSIONS, null,
                values);
        // Later updates of this session (UserSingleton.updateUserDb) find its row by this id.
        session._id = (int) insertId;

        return insertId;
    }

    /**
     * Adds a row for a user other than the session user. No column but _id is unique, so each call
     * adds a new row, even for the same user, until deleteNonAdminUsers removes them.
     */
    public void addUser(User user){
        ContentValues values = new ContentValues();
        values.put(SessionsDbHelper.COLUMN_USER_ADMIN, SessionsDbHelper.IS_NOT_USER);
        Gson gson = new Gson();
        String user_dump = gson.toJson(user);
        values.put(SessionsDbHelper.COLUMN_USER, user_dump);
        // The role column is set only when the status is non-null and stays NULL otherwise.
        // getAdminDoctors then skips such a row, because NULL != 'A' is not true in SQL.
        if(user.useradmin__status!=null) {
            values.put(SessionsDbHelper.COLUMN_USER_ROLE, user.useradmin__status);
        }
        database.replace(SessionsDbHelper.TABLE_SESSIONS, null, values);
    }

    public void deleteNonAdminUsers(String username){
        // Delete all non-admin rows from the session table
        String whereClause = SessionsDbHelper.COLUMN_USER_ADMIN + "=?";
        String[] whereArgs = new String[] { String.valueOf(SessionsDbHelper.IS_NOT_USER) };
        database.delete(SessionsDbHelper.TABLE_SESSIONS, whereClause, whereArgs);
    }

    /**
     * Returns users from IS_NOT_USER rows whose role is set and is not 'A'.
     */
    public List<User> getAdminDoctors(){
        String selectQuery = "SELECT * FROM " + SessionsDbHelper.TABLE_SESSIONS + " WHERE " +
                SessionsDbHelper.COLUMN_USER_ADMIN + "=" + SessionsDbHelper.IS_NOT_USER + " AND " +
                SessionsDbHelper.COLUMN_USER_ROLE + "!='A'";
        LogUtil.d("get admin doctors " + selectQuery);

        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        List<User> doctors = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            // cursorToUser calls equals on the role, which the query's role filter keeps non-null.
            doctors.add(cursorToUser(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return doctors;
    }

    /**
     * Updates the session-table row with this _id. Returns the number of rows changed, which is 0
     * when none matches.
     */
    public long updateSession(long id, ContentValues contentValues){

        return database.update(SessionsDbHelper.TABLE_SESSIONS, contentValues, SessionsDbHelper.COLUMN_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Returns the IS_USER row as a session. When no such row exists it returns an empty
     * UserSession, never null.
     */
    public UserSession getSessionUser() {
        String selectQuery = "SELECT * FROM " + SessionsDbHelper.TABLE_SESSIONS + " WHERE " +
                SessionsDbHelper.COLUMN_USER_ADMIN + "=" + SessionsDbHelper.IS_USER + " LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, null);
        UserSession userSession = new UserSession();

        if (cursor.moveToFirst()) {
            userSession = cursorToUserSession(cursor);
        }

        cursor.close();

        return userSession;
    }

    /**
     * Same lookup as getSessionUser, with a debug log added.
     */
    public UserSession getSession() {
        String selectQuery = "SELECT * FROM " + SessionsDbHelper.TABLE_SESSIONS + " WHERE " +
                SessionsDbHelper.COLUMN_USER_ADMIN + "=" + SessionsDbHelper.IS_USER + " LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, null);
        UserSession userSession = new UserSession();

        if (cursor.moveToFirst()) {
            userSession = cursorToUserSession(cursor);
        }

        cursor.close();

        LogUtil.d("getting session");

        return userSession;
    }

    /**
     * Deletes every row of every table, including the IS_NOT_USER users; the tables themselves
     * stay.
     */
    public void clearSession(){
        database.delete(SessionsDbHelper.TABLE_SESSIONS, null, null);
        database.delete(SessionsDbHelper.TABLE_APPOINTMENTS, null, null);
        database.delete(SessionsDbHelper.TABLE_OFFICES, null, null);
        database.delete(SessionsDbHelper.TABLE_WALKINS, null, null);
        database.delete(SessionsDbHelper.TABLE_NOTIFICATIONS, null, null);
    }

    /**
     * Reads by column position: 0 _id, 1 _user_admin, 2 access_token, 3 refresh_token, 4 the scope
     * column, 5 token_type, 6 user JSON, 7 role, 8 settings JSON.
     */
    private UserSession cursorToUserSession(Cursor cursor) {
        UserSession session = new UserSession();

        session._id = cursor.getInt(0);
        session.is_admin = cursor.getInt(1);
        session.access_token = cursor.getString(2);
        session.refresh_token = cursor.getString(3);
        session.scope = cursor.getString(4);
        session.token_type = cursor.getString(5);

        Gson gson = new Gson();
        session.user = gson.fromJson(cursor.getString(6), User.class);
        new TypeToken<List<Office>>() {
        }.getType();

        session.role = cursor.getString(7);
        // When the column is NULL or empty, settings keep the value UserSession gives them by
        // default.
        if(cursor.getString(8)!=null && !cursor.getString(8).isEmpty()) {
            session.settings = new JsonParser().parse(cursor.getString(8)).getAsJsonObject();
        }

        return session;
    }

    private User cursorToUser(Cursor cursor) {
        Gson gson = new Gson();
        User user = gson.fromJson(cursor.getString(6), User.class);
        String userRole = cursor.getString(7);

        // With the query's filter the role is never 'A' here. Any role other than 'D' is copied
        // into useradmin__status, while a 'D' row keeps whatever its JSON held.
        boolean isCollaborator = !userRole.equals("D");
        boolean isAdmin = userRole.equals("A");

        if(isCollaborator & !isAdmin){
            user.useradmin__status = userRole;
        }

        return user;
    }
}
