/*
 * Walks the downloaded events and sets deleted on every incoming one whose number is in
 * ServerCommand's blocked set. It changes the events in place inside the map.
 */
package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.command.ServerCommand;
import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

/**
 * Marks incoming events from blocked numbers as deleted, so that they are not stored.
 */
public class BlockedNumberProcessor implements IEventProcessor {

    @Override
    public void process(Context context, EventDataMap events) {
        for (EventData event : events.getSourceIdMap().values()) {
            if (event.isIncoming() && ServerCommand.isBlocked(context, event.getNumber())) {
                event.setDeleted(true);
            }
        }
    }
}
