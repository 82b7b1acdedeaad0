/*
 * Keeps liked musics in a single SQLite table of "syrelia.db" at version 1. insert adds one Music,
 * and getMusicList reads back every row ordered by rowid. Mymusics numbers its list rows by that
 * order.
 */
package syrelia.tdm.com.SyreLia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import classes.Music;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "syrelia.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is UNIQUE, so with CONFLICT_IGNORE in insert a second Music with an id already stored
        // is dropped and the first row is kept.
        db.execSQL("CREATE TABLE musics (id INTEGER UNIQUE, name TEXT, url TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(Music music) {
        ContentValues values = new ContentValues();
        values.put("id", music.id);
        values.put("name", music.name);
        values.put("url", music.url);
        values.put("time", music.time);
        getWritableDatabase().insertWithOnConflict("musics", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<Music> getMusicList() {
        ArrayList<Music> musics = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("musics", null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            // Columns are read by index, which depends on the CREATE TABLE order: id, name, url,
            // time.
            musics.add(new Music(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
        }
        cursor.close();
        return musics;
    }
}
