package unique.packagename.events;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores events and threads in SQLite; the table is the first path segment of the URI.
 */
public class EventsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.legendcall.rcs.db.provider";
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // This is version 1 of events.db; the helper's onCreate runs only when the file does not
        // exist yet.
        mHelper = new SQLiteOpenHelper(getContext(), "events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The defaults carry meaning: source_id -1 marks an event that the server does not
                // know yet, and sync, starred and deleted start at 0.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " source_id INTEGER DEFAULT -1, number TEXT, name TEXT, date INTEGER,"
                        + " direction INTEGER, type INTEGER, subtype INTEGER, state INTEGER, conf_id TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                        + " sync INTEGER DEFAULT 0, data6 TEXT, data7 TEXT, data8 TEXT,"
                        + " starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, th_number TEXT,"
                        + " th_type INTEGER, th_name TEXT, th_archived INTEGER DEFAULT 0,"
                        + " th_sync INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
