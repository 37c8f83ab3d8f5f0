/*
 * Contract for per-type event handling: newData turns the current cursor row into an EventData,
 * and findMatched returns the stored events that a downloaded event corresponds to.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;

/**
 * Makes the events of a type from stored rows and finds the stored rows that a server event stands for.
 */
public interface IEventFactory {

    EventData newData(Cursor cursor);

    List<EventData> findMatched(ContentResolver resolver, EventData event);
}
