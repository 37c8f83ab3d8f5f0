/*
 * Builds EventData objects for call and message rows and finds the stored events that a downloaded
 * event may stand for. findMatched queries the events provider for rows that the server does not
 * know yet and that have the same type, number and date. It wraps each row through newData.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * Factory of call and message events.
 */
public class EventFactory implements IEventFactory {

    @Override
    public EventData newData(Cursor cursor) {
        return new EventData(cursor);
    }

    /**
     * Local rows the server does not know yet (source_id -1) with the same type, number and date.
     */
    @Override
    public List<EventData> findMatched(ContentResolver resolver, EventData event) {
        List<EventData> matched = new ArrayList<>();
        Cursor cursor = resolver.query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
                "source_id=-1 AND type=? AND number=? AND date=?",
                new String[]{String.valueOf(event.getType()), event.getNumber(), event.getData("date")}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                matched.add(newData(cursor));
            }
            // The cursor is closed after the loop; this is possible because each EventData has
            // already copied its row's values.
            cursor.close();
        }
        return matched;
    }
}
