/*
 * Models one thread row with its number, type, name and archived flag. A thread can be built from
 * a stored cursor row, from server JSON or from an event, and each source fills different fields.
 * Only a stored row has an id, and only a thread built from an event carries an allowed operation
 * other than INSERT. That operation tells the caller whether getInsertOperation or
 * getInsertOrUpdateOperation applies. updateTo copies the server's name and archived flag before
 * the thread is written back.
 */
package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONObject;

import unique.packagename.events.ThreadsContract;

/**
 * A conversation thread: the events of one number and type, with its name and archived flag.
 */
public class ThreadData {

    /** What an event's thread may do to a stored thread: only insert it, or also update it. */
    public enum Operation {
        INSERT, INSERT_OR_UPDATE
    }

    /**
     * The id is 0 until the thread comes from a stored row or setId is called;
     * getInsertOrUpdateOperation treats 0 as not stored yet.
     */
    private long mId;
    private final String mNumber;
    private final int mType;
    private String mName;
    private boolean mArchived;
    /**
     * Threads read from the database or from the server keep INSERT; only the four-argument
     * constructor sets another value.
     */
    private Operation mAllowedOperation = Operation.INSERT;

    /** A stored thread, from the current row of a cursor over ThreadsContract.DataColumns.PROJECTION. */
    public ThreadData(Cursor cursor) {
        mId = cursor.getLong(0);
        mNumber = cursor.getString(1);
        mType = cursor.getInt(2);
        mName = cursor.getString(3);
        mArchived = cursor.getInt(4) > 0;
    }

    /** A server thread. */
    public ThreadData(JSONObject json) {
        mNumber = json.optString("number");
        mType = json.optInt("type");
        // A missing or JSON-null name stays null instead of becoming the text "null" that
        // optString would return.
        mName = json.isNull("name") ? null : json.optString("name");
        mArchived = json.optInt("archived") > 0;
    }

    public ThreadData(String number, int type, String name, Operation allowedOperation) {
        mNumber = number;
        mType = type;
        mName = name;
        mAllowedOperation = allowedOperation;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getNumber() {
        return mNumber;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public boolean isArchived() {
        return mArchived;
    }

    public Operation getAllowedOperation() {
        return mAllowedOperation;
    }

    /** Takes the server's name and archived flag. */
    public void updateTo(ThreadData server) {
        mName = server.mName;
        mArchived = server.mArchived;
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("th_number", mNumber);
        values.put("th_type", mType);
        values.put("th_name", mName);
        return values;
    }

    public ContentProviderOperation getInsertOperation() {
        // values() leaves the archived flag out, so only this method and
        // getInsertOrUpdateOperation write th_archived.
        return ContentProviderOperation.newInsert(ThreadsContract.DataColumns.CONTENT_URI)
                .withValues(values()).withValue("th_archived", mArchived ? 1 : 0).build();
    }

    /** Updates the stored thread's number, type and name; its archived flag stays. */
    public ContentProviderOperation getUpdateOperation() {
        return ContentProviderOperation.newUpdate(ThreadsContract.DataColumns.CONTENT_URI)
                .withSelection("_id=?", new String[]{String.valueOf(mId)}).withValues(values()).build();
    }

    /** Updates the stored thread with its archived flag, or inserts a thread that has no id yet. */
    public ContentProviderOperation getInsertOrUpdateOperation() {
        // An id of 0 or below means there is no stored row, so an insert is made instead.
        if (mId <= 0) {
            return getInsertOperation();
        }
        return ContentProviderOperation.newUpdate(ThreadsContract.DataColumns.CONTENT_URI)
                .withSelection("_id=?", new String[]{String.valueOf(mId)}).withValues(values())
                .withValue("th_archived", mArchived ? 1 : 0).build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThreadData)) {
            return false;
        }
        ThreadData other = (ThreadData) o;
        // Equality compares type, number and name; the id and the archived flag do not count.
        return mType == other.mType && TextUtils.equals(mNumber, other.mNumber) && TextUtils.equals(mName, other.mName);
    }

    @Override
    public int hashCode() {
        // The hash uses only number and type, a subset of what equals compares, so equal threads
        // always share a hash. For example, two threads with number 1 and type 2 but different
        // names share a hash without being equal.
        return (mNumber == null ? 0 : mNumber.hashCode()) * 31 + mType;
    }
}
