/*
 * Holds the content URI of the events table and its column list. The URI's path segment "events"
 * is the table name that EventsProvider reads. EventData fills its values from these columns,
 * whether it starts from a cursor or from server JSON.
 */
package unique.packagename.events;

import android.net.Uri;

/**
 * Events table of EventsProvider.
 */
public class EventsContract {

    public static class DataColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + EventsProvider.AUTHORITY + "/events");
        /**
         * The sync adapter reads columns by index, so this order must not change. source_id is -1
         * until the server knows the event; sync marks a star change that waits for upload.
         */
        public static final String[] PROJECTION = {"_id", "source_id", "number", "name", "date", "direction",
                "type", "subtype", "state", "conf_id", "data1", "data2", "data3", "data4", "data5", "sync",
                "data6", "data7", "data8", "starred", "deleted"};
    }
}
