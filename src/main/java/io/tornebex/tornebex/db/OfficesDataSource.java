/*
 * Keeps one JSON-encoded office list per username in the offices table. addOfficeList overwrites
 * the user's single row, since username is UNIQUE there. getOfficeList decodes that row back with
 * a Gson TypeToken for List<Office>. open() must be called before either method.
 */
package io.tornebex.tornebex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.utils.JsonUtil;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class OfficesDataSource {

    // Database fields
    private SQLiteDatabase database;
    private SessionsDbHelper dbHelper;

    public OfficesDataSource(Context context) {
        dbHelper = new SessionsDbHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public long addOfficeList(String username, List<Office> officeList) {
        ContentValues values = new ContentValues();
        values.put(SessionsDbHelper.COLUMN_USERNAME, username);
        Gson gson = new Gson();
        values.put(SessionsDbHelper.COLUMN_OFFICES, gson.toJson(officeList));
        // Replaces the whole stored list for the user; returns the row id, or -1 on failure.
        return database.replace(SessionsDbHelper.TABLE_OFFICES, null, values);
    }

    public List<Office> getOfficeList(String username) {
        String selectQuery = "SELECT * FROM " + SessionsDbHelper.TABLE_OFFICES + " WHERE " +
                SessionsDbHelper.COLUMN_USERNAME + "=? LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(username)});
        JsonUtil.printObjectValues(cursor);
        List<Office> officeList;
        // Column 1 is offices_dump, per the table's column order.
        if (cursor.moveToFirst()){
            Gson gson = new Gson();
            Type listType = new TypeToken<List<Office>>() {}.getType();
            officeList = gson.fromJson(cursor.getString(1), listType);
            cursor.close();
        } else {
            // When there is no row, the result is an empty list rather than null.
            // Collections.emptyList() is immutable, so callers cannot add to it.
            officeList = Collections.emptyList();
            cursor.close();
        }


        return officeList;
    }
}
