/*
 * Defines the schema of the single SQLite file shared by all the data sources. It holds table and
 * column names as public constants, five CREATE statements, and the create and upgrade hooks that
 * SQLiteOpenHelper calls when a data source opens the database. The UNIQUE columns make the data
 * sources' replace calls act as upserts: track_id, walk-in id, offices username and notification
 * _id. Several readers fetch columns by position, so the column order inside each CREATE statement
 * must be kept. Raising DATABASE_VERSION wipes all stored data, since onUpgrade drops and
 * recreates every table.
 */
package io.tornebex.tornebex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.tornebex.tornebex.utils.LogUtil;

public class SessionsDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_SESSIONS = "session";
    /**
     * _id is the integer primary key of the session table, and a UNIQUE notification id in the
     * notifications table.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * Values of _user_admin: 1 marks the logged-in session row, 0 marks other stored users.
     */
    public static final int IS_USER = 1;
    public static final int IS_NOT_USER = 0;

    public static final String COLUMN_USER_ADMIN = "_user_admin";
    public static final String COLUMN_ACCESS_TOKEN = "access_token";
    public static final String COLUMN_REFRESH_TOKEN = "refresh_token";
    public static final String COLUMN_SCOPE= "write";
    public static final String COLUMN_USER_ROLE= "user_role";
    public static final String COLUMN_TOKEN_TYPE= "token_type";
    public static final String COLUMN_USER= "user_dump";
    public static final String COLUMN_SETTINGS= "settings_dump";

    public static final String TABLE_APPOINTMENTS = "appointments";
    public static final String COLUMN_APPOINTMENT_KEY= "appointment_key";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_APPOINTMENT_DUMP = "appointment";

    public static final String TABLE_WALKINS = "walkins";
    /**
     * Walk-ins are keyed by an integer column named id, unlike appointments, which use the text
     * track_id.
     */
    public static final String COLUMN_APPOINTMENT_ID= "id";

    public static final String TABLE_OFFICES = "offices";
    public static final String COLUMN_OFFICES= "offices_dump";

    public static final String TABLE_NOTIFICATIONS = "notifications";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_DATE = "created_on";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_NOTIFICATION = "notification";

    public static final String COLUMN_TRACK_ID = "track_id";

    public static final String COLUMN_FB_ACCESS_TOKEN = "fb_access_token";
    public static final String COLUMN_FB_REFRESH_TOKEN = "fb_refresh_token";

    public static final String DATABASE_NAME = "TorneBexDatabase.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the file; a higher value
     * triggers onUpgrade, which discards all data.
     */
    public static final int DATABASE_VERSION = 8;


    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String UNIQUE = " UNIQUE";
    /**
     * The column order here fixes the indexes SessionsDataSource reads, from _id at 0 through
     * settings_dump at 8. An INTEGER PRIMARY KEY column is SQLite's rowid, so inserts without _id
     * get one assigned.
     */
    private static final String SQL_CREATE_TABLE_SESSIONS =
            "CREATE TABLE " + TABLE_SESSIONS + "(" +
                    COLUMN_ID + INT_TYPE + PRIMARY_KEY + COMMA_SEP +
                    COLUMN_USER_ADMIN + INT_TYPE + COMMA_SEP +
                    COLUMN_ACCESS_TOKEN + TEXT_TYPE + COMMA_SEP +
                    COLUMN_REFRESH_TOKEN + TEXT_TYPE + COMMA_SEP +
                    COLUMN_SCOPE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_TOKEN_TYPE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_USER + TEXT_TYPE + COMMA_SEP +
                    COLUMN_USER_ROLE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_SETTINGS + TEXT_TYPE +
                    " )";

    /**
     * track_id is unique across all users, so AppointmentsDataSource's replace keys on it alone.
     * The dump sits at index 4.
     */
    private static final String SQL_CREATE_TABLE_APPOINTMENTS =
            "CREATE TABLE " + TABLE_APPOINTMENTS + "(" +
                    COLUMN_TRACK_ID + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    COLUMN_USERNAME + TEXT_TYPE + COMMA_SEP +
                    COLUMN_START_TIME + TEXT_TYPE + COMMA_SEP +
                    COLUMN_END_TIME + TEXT_TYPE + COMMA_SEP +
                    COLUMN_APPOINTMENT_DUMP + TEXT_TYPE +
                    " )";

    /**
     * The dump sits at index 2, which is the column WalkinsDataSource reads.
     */
    private static final String SQL_CREATE_TABLE_WALKINS =
            "CREATE TABLE " + TABLE_WALKINS + "(" +
                    COLUMN_APPOINTMENT_ID + INT_TYPE + UNIQUE + COMMA_SEP +
                    COLUMN_USERNAME + TEXT_TYPE + COMMA_SEP +
                    COLUMN_APPOINTMENT_DUMP + TEXT_TYPE +
                    " )";

    /**
     * One row per username, with index 1 holding the JSON list.
     */
    private static final String SQL_CREATE_TABLE_OFFICES =
            "CREATE TABLE " + TABLE_OFFICES + "(" +
                    COLUMN_USERNAME + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    COLUMN_OFFICES + TEXT_TYPE +
                    " )";

    /**
     * Only _id is unique here. Readers select the notification column by name, not by position.
     */
    private static final String SQL_CREATE_TABLE_NOTIFICATIONS =
            "CREATE TABLE " + TABLE_NOTIFICATIONS + "(" +
                    COLUMN_USERNAME + TEXT_TYPE + COMMA_SEP +
                    COLUMN_ID + INT_TYPE + UNIQUE + COMMA_SEP +
                    COLUMN_STATUS + TEXT_TYPE + COMMA_SEP +
                    COLUMN_MESSAGE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_DATE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NOTIFICATION + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS ";

    public SessionsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_SESSIONS);
        db.execSQL(SQL_CREATE_TABLE_APPOINTMENTS);
        db.execSQL(SQL_CREATE_TABLE_WALKINS);
        db.execSQL(SQL_CREATE_TABLE_OFFICES);
        db.execSQL(SQL_CREATE_TABLE_NOTIFICATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.w("Upgrading database...");
        db.execSQL(SQL_DELETE_ENTRIES + TABLE_SESSIONS);
        db.execSQL(SQL_DELETE_ENTRIES + TABLE_APPOINTMENTS);
        db.execSQL(SQL_DELETE_ENTRIES + TABLE_WALKINS);
        db.execSQL(SQL_DELETE_ENTRIES + TABLE_OFFICES);
        db.execSQL(SQL_DELETE_ENTRIES + TABLE_NOTIFICATIONS);
        onCreate(db);
    }

}
