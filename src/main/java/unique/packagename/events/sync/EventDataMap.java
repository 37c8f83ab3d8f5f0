/*
 * Keys downloaded events by source id. An event whose id is already present replaces the earlier
 * one, and all events without an id share the key -1.
 */
package unique.packagename.events.sync;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.EventData;

/**
 * Downloaded events by source id.
 */
public class EventDataMap {
    private final Map<Integer, EventData> mSourceIdMap = new HashMap<>();

    public void put(EventData event) {
        mSourceIdMap.put(event.getSourceId(), event);
    }

    public Map<Integer, EventData> getSourceIdMap() {
        return mSourceIdMap;
    }

    public void delete(EventData event) {
        mSourceIdMap.remove(event.getSourceId());
    }
}
