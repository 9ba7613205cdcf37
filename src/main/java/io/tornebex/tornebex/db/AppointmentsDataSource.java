/*
 * Caches a user's appointments in the appointments table of the shared SQLite database, one row
 * per track id, with the whole appointment serialized to JSON by Gson in its last column. Callers
 * construct the source, call open() to obtain the writable database, use the read and write
 * methods, then call close(). Every query goes through the database field, which stays null until
 * open() runs. Start and end times are stored as yyyy-MM-dd HH:mm:ss text, so plain string
 * comparison in SQL orders them chronologically; the day-range query and the sync delete both rely
 * on this.
 */
package io.tornebex.tornebex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.DateUtil;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppointmentsDataSource {

    // Database fields
    private SQLiteDatabase database;
    private SessionsDbHelper dbHelper;

    public AppointmentsDataSource(Context context) {
        dbHelper = new SessionsDbHelper(context);
    }

    public void open() throws SQLException {
        // getWritableDatabase creates or upgrades the schema through SessionsDbHelper on first
        // use, so this must run before any query here.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the stored appointment for this user and track id, or null when no row matches.
     */
    public Appointment getAppointment(String username, String trackId) {
        Appointment appt = null;

        String selectQuery = "SELECT * FROM " + SessionsDbHelper.TABLE_APPOINTMENTS
                + " WHERE " + SessionsDbHelper.COLUMN_USERNAME + "=?"
                + " AND " + SessionsDbHelper.COLUMN_TRACK_ID + "=?";

        Cursor cursor = database.rawQuery(selectQuery,
                new String[]{String.valueOf(username), String.valueOf(trackId)});
        cursor.moveToFirst();

        Gson gson = new Gson();
        if (cursor != null && cursor.getCount() > 0) {
            // Column 4 is the JSON dump, following the column order of the appointments CREATE
            // statement. Since track_id is UNIQUE, at most one row can match.
            appt = gson.fromJson(cursor.getString(4), Appointment.class);
            cursor.close();
        } else {
            cursor.close();
        }

        return appt;
    }

    /**
     * Returns the user's appointments that touch the given day: those starting within it, plus
     * those that started earlier and are still running at its midnight.
     */
    public List<Appointment> getAppointments(String username, Date date) {

        String strDate = DateUtil.convertDateToDefaultFormat(date);
        // The day's bounds as text: a day D becomes 'D 00:00:00' to 'D 23:59:59'. These are
        // compared lexicographically against the stored start_time.
        String startTime = strDate + " 00:00:00";
        String endTime = strDate + " 23:59:59";

        // The second branch catches an appointment that starts before the day and ends on or after
        // its midnight, since SQLite's DateTime of a plain date yields that date at 00:00:00. A
        // row matching both branches is still returned once.
        String selectQuery = "SELECT * FROM " + SessionsDbHelper.TABLE_APPOINTMENTS
                + " WHERE " + SessionsDbHelper.COLUMN_USERNAME + "=?"
                + " AND ((" + SessionsDbHelper.COLUMN_START_TIME + " BETWEEN '" + startTime + "' AND '" + endTime + "' )"
                + " OR (" + SessionsDbHelper.COLUMN_END_TIME + " >= " + getSQLDateTime(strDate)
                + " AND " + getSQLDateTime(strDate) + " >= " + SessionsDbHelper.COLUMN_START_TIME + "))";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(username)});
        cursor.moveToFirst();

        List<Appointment> appointments = new ArrayList<>();

        Gson gson = new Gson();
        while (!cursor.isAfterLast()) {
            // Rows come back in no guaranteed order, since the query has no ORDER BY.
            appointments.add(gson.fromJson(cursor.getString(4), Appointment.class));
            cursor.moveToNext();
        }

        cursor.close();

        return appointments;
    }

    /**
     * Wraps a date string in SQLite's DateTime() so it is compared as a normalized datetime; for
     * example, x becomes DateTime('x').
     */
    public static String getSQLDateTime(String date) {
        return "DateTime('" + date + "')";
    }

    private List<Appointment> cursorToAppointmentList(Cursor cursor) {
        Gson gson = new Gson();
        String dump = cursor.getString(3);
        Type listType = new TypeToken<List<Appointment>>() {
        }.getType();
        List<Appointment> appointments = gson.fromJson(dump, listType);
        return appointments;

    }

    /**
     * Serializes the whole appointment to JSON and stores its track id and formatted times
     * alongside it, so SQL can filter on them without parsing the dump.
     */
    public long addAppointment(String username, Appointment appt) {
        Gson gson = new Gson();
        return addAppointment(username, appt.track_id, DateUtil.convertDateToFormat(appt.start_time, "yyyy-MM-dd HH:mm:ss"),
                DateUtil.convertDateToFormat(appt.end_time, "yyyy-MM-dd HH:mm:ss"), gson.toJson(appt));
    }

    public long addAppointment(String username, String trackId, String startTime, String endTime, String appointmentsDump) {
        ContentValues values = new ContentValues();
        values.put(SessionsDbHelper.COLUMN_TRACK_ID, trackId);
        values.put(SessionsDbHelper.COLUMN_USERNAME, username);
        values.put(SessionsDbHelper.COLUMN_START_TIME, startTime);
        values.put(SessionsDbHelper.COLUMN_END_TIME, endTime);
        values.put(SessionsDbHelper.COLUMN_APPOINTMENT_DUMP, appointmentsDump);

        // Because track_id is UNIQUE, replace deletes any row with the same track id, even one
        // under another username, before inserting this one. It returns the new row id, or -1 on
        // failure.
        return database.replace(SessionsDbHelper.TABLE_APPOINTMENTS, null, values);
    }

    /**
     * Syncs one fetched range for a user. Rows whose start time falls in the range but no longer
     * appears in the new list are deleted, then every appointment in the list is upserted.
     */
    public void addAppointments(String username, List<Appointment> appointments, String startTime, String endTime) {
        Gson gson = new Gson();

        String queryList = buildQueryList(appointments);

        // Only the rows of the fetched days, startTime to endTime (yyyy-MM-dd), are replaced.
        String[] whereArgs = {username, startTime + " 00:00:00", endTime + " 23:59:59"};
        // Matching is by start time, not track id. With an empty list the clause becomes NOT IN
        // (), which SQLite treats as true, so every row of the user in the range is removed.
        database.delete(SessionsDbHelper.TABLE_APPOINTMENTS,
                SessionsDbHelper.COLUMN_USERNAME + "=? AND " + SessionsDbHelper.COLUMN_START_TIME + " NOT IN " + queryList
                        + " AND " + SessionsDbHelper.COLUMN_START_TIME + " BETWEEN ? AND ?",
                whereArgs);

        // The upserts run after the delete, so an appointment that is kept gets rewritten by
        // replace rather than dropped.
        for (Appointment appt : appointments) {
            addAppointment(username, appt.track_id, DateUtil.convertDateToFormat(appt.start_time, "yyyy-MM-dd HH:mm:ss"),
                    DateUtil.convertDateToFormat(appt.end_time, "yyyy-MM-dd HH:mm:ss"), gson.toJson(appt));
        }
    }

    /**
     * Removes at most one row, since track_id is unique. A matching track id stored under another
     * username is left alone.
     */
    public void deleteAppointment(String username, String trackId) {
        String whereClause = SessionsDbHelper.COLUMN_USERNAME + "=? AND " + SessionsDbHelper.COLUMN_TRACK_ID + "=?";
        String[] whereArgs = {username, trackId};
        database.delete(SessionsDbHelper.TABLE_APPOINTMENTS, whereClause, whereArgs );

    }

    /**
     * Builds "('a', 'b')" from the appointments' start times, in the stored format, for the NOT IN clause. An empty list
     * gives "()".
     */
    private String buildQueryList(List<Appointment> appointments){
        boolean first = true;
        StringBuilder inQuery = new StringBuilder();
        inQuery.append("(");
        for(Appointment appt : appointments){
            // Only the first value goes in without a leading comma and space; for example, times
            // t1 and t2 give ('t1', 't2').
            if(first){
                first = false;
                inQuery.append("'").append(DateUtil.convertDateToFormat(appt.start_time, "yyyy-MM-dd HH:mm:ss")).append("'");
            }else{
                inQuery.append(", '").append(DateUtil.convertDateToFormat(appt.start_time, "yyyy-MM-dd HH:mm:ss")).append("'");
            }
        }
        inQuery.append(")");

        return inQuery.toString();
    }

}
