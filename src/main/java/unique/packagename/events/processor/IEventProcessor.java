/*
 * Contract for a step that may change downloaded events in place through the shared EventDataMap.
 */
package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.sync.EventDataMap;

/**
 * Works on downloaded events before they are stored.
 */
public interface IEventProcessor {

    void process(Context context, EventDataMap events);
}
