/*
 * Stores push messages in one SQLite table through SQLiteOpenHelper. Each public method opens the
 * database, runs one statement, closes it and returns, so callers create a handler for each use.
 * Rows become Message objects in readMessage, which reads columns by position in COLUMNS order. An
 * upgrade drops the table, and all stored messages go with it.
 */
package com.bribelor.ceyloncalendar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bribelor.ceyloncalendar.pojo.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the push messages in SQLite, newest first when listed.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on existing installs, which deletes every stored message.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ceylonCalendarMessages";
    private static final String TABLE_MESSAGES = "messages";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "message";
    private static final String KEY_PIC_URL = "pic_url";
    private static final String KEY_DATE = "msg_date";
    private static final String KEY_IS_READ = "is_read";
    /**
     * The order here is a contract with readMessage, which reads indexes 0 to 5. Every query
     * passes this projection.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_TITLE, KEY_TEXT, KEY_PIC_URL, KEY_DATE, KEY_IS_READ};

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT means SQLite never reuses the id of a deleted row, so an old
        // notification's id cannot open a newer message. is_read starts at 0 unless a value is
        // given.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TITLE + " TEXT, " + KEY_TEXT + " TEXT, " + KEY_PIC_URL + " TEXT, "
                + KEY_DATE + " TEXT, " + KEY_IS_READ + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated; the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    /**
     * Stores the message as unread and returns its new id.
     */
    public long addMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, message.getMsgTitle());
        values.put(KEY_TEXT, message.getMsgText());
        values.put(KEY_PIC_URL, message.getMsgPicUrl());
        values.put(KEY_DATE, message.getMsgDate());
        values.put(KEY_IS_READ, 0);
        SQLiteDatabase db = getWritableDatabase();
        // For an INTEGER PRIMARY KEY table the returned row id is the new message id; insert
        // returns -1 when the row cannot be written, and that value is passed on unchanged.
        long id = db.insert(TABLE_MESSAGES, null, values);
        db.close();
        return id;
    }

    /**
     * Returns null when no message has that id.
     */
    public Message getMessage(int msgId) {
        SQLiteDatabase db = getReadableDatabase();
        // The id is bound as an argument rather than joined into the SQL.
        Cursor cursor = db.query(TABLE_MESSAGES, COLUMNS, KEY_ID + " = ?",
                new String[]{String.valueOf(msgId)}, null, null, null);
        // id is the primary key, so at most one row matches; an empty cursor gives null.
        Message message = cursor.moveToFirst() ? readMessage(cursor) : null;
        cursor.close();
        db.close();
        return message;
    }

    public List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Ids only grow, so descending id order puts the newest message first.
        Cursor cursor = db.query(TABLE_MESSAGES, COLUMNS, null, null, null, null, KEY_ID + " DESC");
        // The cursor starts before the first row, so moveToNext visits every row in turn.
        while (cursor.moveToNext()) {
            messages.add(readMessage(cursor));
        }
        cursor.close();
        db.close();
        return messages;
    }

    public void setMessageRead(int msgId) {
        ContentValues values = new ContentValues();
        values.put(KEY_IS_READ, 1);
        SQLiteDatabase db = getWritableDatabase();
        // An unknown id updates zero rows and raises no error.
        db.update(TABLE_MESSAGES, values, KEY_ID + " = ?", new String[]{String.valueOf(msgId)});
        db.close();
    }

    public void deleteMessage(int msgId) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting an id that is not there changes nothing.
        db.delete(TABLE_MESSAGES, KEY_ID + " = ?", new String[]{String.valueOf(msgId)});
        db.close();
    }

    /**
     * Expects a cursor queried with COLUMNS; the read flag comes back as the stored 0 or 1.
     */
    private Message readMessage(Cursor cursor) {
        Message message = new Message();
        message.setMsgId(cursor.getInt(0));
        message.setMsgTitle(cursor.getString(1));
        message.setMsgText(cursor.getString(2));
        message.setMsgPicUrl(cursor.getString(3));
        message.setMsgDate(cursor.getString(4));
        message.setMsgIsRead(cursor.getInt(5));
        return message;
    }
}
