/*
 * Holds the content URI of the threads table, whose segment "threads" EventsProvider takes as the
 * table name. It also holds the column order that ThreadData's cursor constructor reads by index.
 */
package unique.packagename.events;

import android.net.Uri;

/**
 * Threads table of EventsProvider.
 */
public class ThreadsContract {

    public static class DataColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + EventsProvider.AUTHORITY + "/threads");
        /**
         * The sync adapter reads columns by index, so this order must not change. th_sync marks an
         * archive change that waits for upload.
         */
        public static final String[] PROJECTION = {"_id", "th_number", "th_type", "th_name", "th_archived", "th_sync"};
    }
}
