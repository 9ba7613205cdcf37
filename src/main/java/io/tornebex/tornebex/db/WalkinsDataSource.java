/*
 * Caches each user's walk-in appointments in the walkins table, one row per integer appointment
 * id, with the appointment stored as Gson JSON. addAppointments replaces a user's whole set: it
 * clears their rows, then upserts each entry. getWalkins decodes every row of the user. open()
 * must be called before any of these methods.
 */
package io.tornebex.tornebex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import io.tornebex.tornebex.objects.Appointment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WalkinsDataSource {

    // Database fields
    private SQLiteDatabase database;
    private SessionsDbHelper dbHelper;

    public WalkinsDataSource(Context context) {
        dbHelper = new SessionsDbHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public List<Appointment> getWalkins(String username) {

        String selectQuery = "SELECT * FROM " + SessionsDbHelper.TABLE_WALKINS
                + " WHERE " + SessionsDbHelper.COLUMN_USERNAME + "=?";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(username)});
        cursor.moveToFirst();

        List<Appointment> appointments = new ArrayList<>();

        Gson gson = new Gson();
        while (!cursor.isAfterLast()) {
            // Column 2 is the dump, per the walkins table's column order. Rows come back in no
            // guaranteed order.
            appointments.add(gson.fromJson(cursor.getString(2), Appointment.class));
            cursor.moveToNext();
        }

        cursor.close();

        return appointments;
    }

    public long addAppointment(String username, int id, String appointmentsDump) {
        ContentValues values = new ContentValues();
        values.put(SessionsDbHelper.COLUMN_APPOINTMENT_ID, id );
        values.put(SessionsDbHelper.COLUMN_USERNAME, username);
        values.put(SessionsDbHelper.COLUMN_APPOINTMENT_DUMP, appointmentsDump);

        // Because id is UNIQUE, a row with the same id is replaced even if it is stored under
        // another username. Returns the row id, or -1 on failure.
        return database.replace(SessionsDbHelper.TABLE_WALKINS, null, values);
    }

    public void addAppointments(String username, List<Appointment> appointments) {
        // Clearing first removes walk-ins missing from the new list; an empty list leaves the user
        // with none.
        clearWalkins(username);
        Gson gson = new Gson();
        for (Appointment appt : appointments) {
            addAppointment(username, appt.id, gson.toJson(appt));
        }
    }

    /**
     * Removes this user's row with the given id, if one exists.
     */
    public void deleteAppointment(String username, int id) {
        String whereClause = SessionsDbHelper.COLUMN_USERNAME + "=? AND " + SessionsDbHelper.COLUMN_APPOINTMENT_ID + "=?";
        String[] whereArgs = {username, String.valueOf(id)};
        database.delete(SessionsDbHelper.TABLE_WALKINS, whereClause, whereArgs );
    }

    public void clearWalkins(String username){
        // Delete all walk-ins of this user
        String[] whereArgs = {username};
        database.delete(SessionsDbHelper.TABLE_WALKINS, SessionsDbHelper.COLUMN_USERNAME + "=?", whereArgs);
    }

}
