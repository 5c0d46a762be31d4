/*
 * Keeps one SQLite row per cachePublicId for video cache records. save upserts the descriptive
 * fields, getPendingCaches returns the ids and URLs not yet downloaded, and markDone switches a
 * row to downloaded with its file name. Reads return JSON built by query, which adds a localUrl on
 * LocalLoadVideoService's port for downloaded rows once that port is positive. Each method opens
 * the database and closes it again in finally.
 */
package net.ralrivel.alioth.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import net.ralrivel.alioth.webserver.LocalLoadVideoService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * description: 视频缓存记录 - the page's cache records (SQLite), their download state (0 queued,
 * 1 downloaded into fileName) and, once downloaded, their URL on LocalLoadVideoService's local server.
 * Each call closes the database again, as the page makes every call on a new dao.
 */
public class CacheInfoDao extends SQLiteOpenHelper {

    private static final String TABLE = "cache_info";
    /**
     * Column names in the same order as save's parameters; save and query both walk this array, so
     * a new column has to be added here, in onCreate and in save's argument array together.
     */
    private static final String[] FIELDS = {"cachePublicId", "cachePublicType", "cacheUrl",
            "courseActivityId", "courseActivityName", "courseName", "lessionName"};
    /**
     * State value of a downloaded row; new rows get state 0 from the column default.
     */
    private static final int STATE_DONE = 1;

    public CacheInfoDao(Context context) {
        // onCreate runs only when the database file is first created, so a schema change needs
        // this version raised.
        super(context, "cache_info.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (cachePublicId TEXT PRIMARY KEY NOT NULL, cachePublicType TEXT,"
                + " cacheUrl TEXT, courseActivityId TEXT, courseActivityName TEXT, courseName TEXT,"
                + " lessionName TEXT, state INTEGER NOT NULL DEFAULT 0, fileName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 存储缓存信息 (a record already stored keeps its state); true when stored.
     */
    public boolean save(String cachePublicId, String cachePublicType, String cacheUrl, String courseActivityId,
                        String courseActivityName, String courseName, String lessionName) {
        // A null or empty id is rejected before the database is opened, since it is the primary
        // key.
        if (TextUtils.isEmpty(cachePublicId)) {
            return false;
        }
        String[] args = {cachePublicId, cachePublicType, cacheUrl, courseActivityId, courseActivityName,
                courseName, lessionName};
        // Only the seven FIELDS are put, so an update leaves state and fileName as they were and
        // an insert takes their defaults.
        ContentValues values = new ContentValues();
        for (int i = 0; i < FIELDS.length; i++) {
            values.put(FIELDS[i], args[i]);
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Update first: a known id keeps its state and fileName while its other fields are
            // overwritten. Insert runs only when no row matched; it returns -1 on failure, which
            // makes save return false.
            return db.update(TABLE, values, "cachePublicId = ?", new String[]{cachePublicId}) > 0
                    || db.insert(TABLE, null, values) != -1;
        } finally {
            // close drops the helper's open connection; the next call reopens it.
            close();
        }
    }

    /**
     * Returns the JSON text of the matching row, or null when the id is unknown; as the id is the
     * primary key there is at most one row.
     */
    public String getCacheInfo(String cachePublicId) {
        JSONArray list = query("cachePublicId = ?", cachePublicId);
        return list.length() == 0 ? null : list.optJSONObject(0).toString();
    }

    public String getCacheInfoByCourseActivityId(String courseActivityId) {
        // Returns the JSON array as text, which is [] rather than null when no row has this course
        // activity id.
        return query("courseActivityId = ?", courseActivityId).toString();
    }

    /**
     * 未下载的缓存: cachePublicId -> cacheUrl, in the order pushed.
     */
    public Map<String, String> getPendingCaches() {
        Map<String, String> pending = new LinkedHashMap<>();
        // Ordering by rowid gives insertion order, which an update does not change; state != 1
        // treats any value other than 1 as pending.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"cachePublicId", "cacheUrl"},
                "state != ?", new String[]{String.valueOf(STATE_DONE)}, null, null, "rowid")) {
            while (c.moveToNext()) {
                pending.put(c.getString(0), c.getString(1));
            }
        } finally {
            close();
        }
        return pending;
    }

    public void markDone(String cachePublicId, String fileName) {
        ContentValues values = new ContentValues();
        values.put("state", STATE_DONE);
        values.put("fileName", fileName);
        try {
            // Updates only an existing row; an unknown id changes nothing and reports no error.
            getWritableDatabase().update(TABLE, values, "cachePublicId = ?", new String[]{cachePublicId});
        } finally {
            close();
        }
    }

    private JSONArray query(String where, String arg) {
        JSONArray list = new JSONArray();
        // String.valueOf turns a null arg into the text "null", so a null id matches only rows
        // holding that literal text.
        try (Cursor c = getReadableDatabase().query(TABLE, null, where, new String[]{String.valueOf(arg)},
                null, null, "rowid")) {
            while (c.moveToNext()) {
                JSONObject info = new JSONObject();
                for (String field : FIELDS) {
                    info.put(field, c.getString(c.getColumnIndexOrThrow(field)));
                }
                int state = c.getInt(c.getColumnIndexOrThrow("state"));
                info.put("state", state);
                if (state == STATE_DONE && LocalLoadVideoService.sPort > 0) {
                    info.put("localUrl", "http://127.0.0.1:" + LocalLoadVideoService.sPort + "/"
                            + c.getString(c.getColumnIndexOrThrow("fileName")));
                }
                list.put(info);
            }
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, neither of which arises here,
            // so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        } finally {
            close();
        }
        return list;
    }
}
