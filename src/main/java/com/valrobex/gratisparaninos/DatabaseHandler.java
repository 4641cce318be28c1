/*
 * Keeps the episodes in one SQLite table of episodes.db, with the columns id, name, video id and
 * link. The class can count the rows, clear them, add one row and read all rows back as strings
 * ordered by id. Each method opens the database through SQLiteOpenHelper itself, so the
 * constructor is the only setup a caller needs.
 */
package com.valrobex.gratisparaninos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "episodes.db";
    private static final String TABLE_EPISODES = "episodes";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EPISODES
                + " (id INTEGER PRIMARY KEY, name TEXT, videoid TEXT, link TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, and with it every stored episode, before recreating
        // it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPISODES);
        onCreate(db);
    }

    public int getTotalRow() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_EPISODES);
    }

    public void deleteTableData() {
        getWritableDatabase().delete(TABLE_EPISODES, null, null);
    }

    public void InsertItem(int id, String name, String videoId, String link) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("videoid", videoId);
        values.put("link", link);
        // SQLiteDatabase.insert reports a failed insert, such as a duplicate id, by returning -1
        // instead of throwing. The existing row stays, and the new one is dropped silently.
        getWritableDatabase().insert(TABLE_EPISODES, null, values);
    }

    public String[][] SelectAllData() {
        Cursor cursor = getReadableDatabase().query(TABLE_EPISODES,
                new String[] {"id", "name", "videoid", "link"}, null, null, null, null, "id");
        String[][] data = new String[cursor.getCount()][4];
        // Columns follow the projection order, so data[i] is {id, name, videoid, link}, with id
        // turned into text. An empty table gives a zero-length array.
        for (int i = 0; cursor.moveToNext(); i++) {
            for (int j = 0; j < 4; j++) {
                data[i][j] = cursor.getString(j);
            }
        }
        cursor.close();
        return data;
    }
}
