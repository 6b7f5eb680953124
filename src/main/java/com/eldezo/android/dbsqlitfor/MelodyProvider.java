/*
 * Exposes five tables of one SQLite database through a content provider, picking the table from
 * the first URI path segment. Every query, insert, update and delete first checks that segment
 * against a fixed list and then runs on the table. Each write then notifies observers of the URI,
 * and cursors from query watch that URI, so they are told to reload after writes.
 */
package com.eldezo.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

// Tables by URI path: content://<AUTHORITY>/<table>. Selections and sort orders go to SQLite as given.
public class MelodyProvider extends ContentProvider {
    public static final String AUTHORITY = "com.eldezo.android.dbsqlitfor.MelodyProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/msg");
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
    public static final Uri USERS_URI = Uri.parse("content://" + AUTHORITY + "/users");
    public static final Uri ROOM_URI = Uri.parse("content://" + AUTHORITY + "/rooms");
    public static final Uri TEMPLATES_URI = Uri.parse("content://" + AUTHORITY + "/templates");

    /**
     * These are the only table names accepted. Only the table name is checked; selections and
     * arguments pass through unchanged.
     */
    private static final List<String> TABLES = Arrays.asList("msg", "accounts", "users", "rooms", "templates");

    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // The database is version 1, so onCreate builds the schema when the file is first
            // made.
            super(context, "melody.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, password TEXT,"
                    + " resource TEXT, server TEXT, port INTEGER, enabled TEXT, tls TEXT, sasl TEXT,"
                    + " compression TEXT, nick TEXT)");
            // progres and cot default to 0 when an insert leaves them out.
            db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, jid TEXT, nick TEXT,"
                    + " type TEXT, body TEXT, stamp TEXT, received TEXT, me TEXT, ismuc TEXT,"
                    + " progres INTEGER DEFAULT 0, uri TEXT, cot INTEGER DEFAULT 0)");
            // Indexes messages by jid for the per-conversation lookups.
            db.execSQL("CREATE INDEX msg_jid ON msg (jid)");
            db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, name TEXT)");
            db.execSQL("CREATE TABLE rooms (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, nick TEXT, password TEXT)");
            db.execSQL("CREATE TABLE templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The helper opens no database here; the first get…Database call creates or opens it.
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        // Only the first segment counts, so ".../msg/5" still means the whole msg table and the
        // row must be chosen through the selection. A URI with no path gives null and is rejected.
        String t = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!TABLES.contains(t)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the same URI that changed() notifies, so writes to it prompt a
        // reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // Observers are notified even when the insert failed.
        changed(uri);
        // SQLite returns -1 on failure, which is reported as null. Otherwise the new row id is
        // appended to the URI given.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        changed(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Every known table reports a directory MIME type; there is no single-item type.
        return "vnd.android.cursor.dir/vnd.eldezo." + table(uri);
    }
}
