package com.bribelor.ceyloncalendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The device's calendar provider for tests (content://com.android.calendar/events), kept in
 * SQLite so that the app's own selection runs against it.
 */
public class DeviceCalendar extends ContentProvider {

    private SQLiteDatabase db;
    /** Every cursor handed out, to see that the app closes them. */
    final List<Cursor> cursors = new ArrayList<>();

    static DeviceCalendar install() {
        return Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
    }

    /** Adds an event of the data year; month is 0 to 11, end day 0 leaves no end. Returns its id. */
    int add(String title, int month, int startDay, int startHour, int endDay, int endHour, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("dtstart", millis(month, startDay, startHour));
        values.put("dtend", endDay == 0 ? null : millis(month, endDay, endHour));
        values.put("deleted", deleted ? 1 : 0);
        return (int) db.insert("events", null, values);
    }

    static long millis(int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(AnalyticsApplication.YEAR, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " dtstart INTEGER, dtend INTEGER, deleted INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = db.query("events", projection, selection, args, null, null, sortOrder);
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
