/*
 * Writes library entries into the datume_base table; each save opens the writable database through
 * the nested helper, runs one INSERT and closes the database again.
 */
package net.ralrivel.alioth.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.ralrivel.alioth.entity.DatumeBaseEntity;

/**
 * Library rows (table datume_base in datume_base.db).
 */
public class DatumeBaseDao {

    private final DbHelper mHelper;

    public DatumeBaseDao(Context context) {
        // The application context is kept so the helper holds no reference to the calling page.
        mHelper = new DbHelper(context.getApplicationContext());
    }

    /**
     * Inserts the entity; a failure throws android.database.SQLException.
     */
    public void save(DatumeBaseEntity entity) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            // A plain INSERT: saving an id that already exists violates the primary key and
            // throws. create_time is stored as epoch milliseconds, or NULL when the entity has
            // none.
            db.execSQL("INSERT INTO datume_base (id, res_id, user_id, name, path, create_time) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{entity.getId(), entity.getResId(), entity.getUserId(), entity.getName(), entity.getPath(),
                            null == entity.getCreateTime() ? null : entity.getCreateTime().getTime()});
        } finally {
            db.close();
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, "datume_base.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order matches the INSERT in save.
            db.execSQL("CREATE TABLE datume_base (id TEXT PRIMARY KEY, res_id TEXT, user_id TEXT, name TEXT, path TEXT, create_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
