/*
 * Wraps one events row as a ContentValues map, filled from a stored cursor row or from a server
 * JSON object, and writes it back as a ContentProviderOperation. The row id is kept apart from the
 * values. A stored event has an id and becomes an update of its row; a server event has none and
 * becomes an insert. The typed getters count missing values as 0.
 */
package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;

/**
 * One event (call, message or server command), kept as the column values of its events row.
 */
public class EventData {
    public static final int TYPE_CALL = 1;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_COMMAND = 3;
    public static final int DIRECTION_INCOMING = 1;
    public static final int STATE_NEW = 1;

    private final ContentValues mValues = new ContentValues();
    private Long mId;

    /** A stored event, from the current row of a cursor over EventsContract.DataColumns.PROJECTION. */
    public EventData(Cursor cursor) {
        DatabaseUtils.cursorRowToContentValues(cursor, mValues);
        // The _id is kept in mId and removed from the values, so writing the values back never
        // touches the primary key.
        mId = mValues.getAsLong("_id");
        mValues.remove("_id");
    }

    /** A server event; its "id" is the source id. */
    public EventData(JSONObject json) {
        for (String column : EventsContract.DataColumns.PROJECTION) {
            if (json.has(column) && !json.isNull(column)) {
                // Every value is stored in its string form, and typed reads convert it back
                // through ContentValues; for example, a JSON type of 2 reads as 2.
                mValues.put(column, json.opt(column).toString());
            }
        }
        // The server's id is not the local row id. It goes into source_id, with -1 when it is
        // absent, which matches the column default for unknown events.
        mValues.remove("_id");
        mValues.put("source_id", json.optInt("id", -1));
        mValues.put("starred", json.optInt("starred"));
        mValues.put("deleted", json.optInt("deleted"));
        mValues.put("sync", 0);
    }

    private int getInt(String column) {
        Integer value = mValues.getAsInteger(column);
        // Missing or null columns read as 0; for example, an event with no direction is never
        // incoming.
        return value == null ? 0 : value;
    }

    public int getSourceId() {
        return getInt("source_id");
    }

    public int getType() {
        return getInt("type");
    }

    public int getSubtype() {
        return getInt("subtype");
    }

    public String getNumber() {
        return mValues.getAsString("number");
    }

    public String getConfId() {
        return mValues.getAsString("conf_id");
    }

    /** The value of a column, such as data1 to data8. */
    public String getData(String column) {
        return mValues.getAsString(column);
    }

    public boolean isCommand() {
        return getType() == TYPE_COMMAND;
    }

    public boolean isIncoming() {
        return getInt("direction") == DIRECTION_INCOMING;
    }

    public boolean isNew() {
        return getInt("state") == STATE_NEW;
    }

    public boolean isDeleted() {
        return getInt("deleted") > 0;
    }

    public void setDeleted(boolean deleted) {
        mValues.put("deleted", deleted ? 1 : 0);
    }

    public void setState(int state) {
        mValues.put("state", state);
    }

    /** The thread of this event; the server owns the name of a group (conference) thread. */
    public ThreadData getThread() {
        // An event without a conf_id may only create its thread, so a stored thread keeps its
        // name. A conference event may also update the stored thread with the name it carries.
        return new ThreadData(getNumber(), getType(), mValues.getAsString("name"),
                TextUtils.isEmpty(getConfId()) ? ThreadData.Operation.INSERT : ThreadData.Operation.INSERT_OR_UPDATE);
    }

    /** Takes the server's view of this event and marks it as synced. */
    public void updateSync(EventData server) {
        for (String column : new String[]{"source_id", "state", "starred", "deleted"}) {
            // Copied as strings, so each column takes the server's value, or null where the server
            // event has none.
            mValues.put(column, server.mValues.getAsString(column));
        }
        mValues.put("sync", 0);
    }

    /** An update of the stored row, or an insert of a new one. */
    public ContentProviderOperation getContentProviderOperation() {
        if (mId == null) {
            return ContentProviderOperation.newInsert(EventsContract.DataColumns.CONTENT_URI).withValues(mValues).build();
        }
        return ContentProviderOperation.newUpdate(EventsContract.DataColumns.CONTENT_URI)
                .withSelection("_id=?", new String[]{String.valueOf(mId)}).withValues(mValues).build();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
