/*
 * Chooses an event factory by type. Calls and messages share one EventFactory, and any other type,
 * commands included, gets null.
 */
package unique.packagename.events.factory;

import unique.packagename.events.data.EventData;

/**
 * Gives the factory of an event type.
 */
public class EventFactoryProvider {
    private static final IEventFactory EVENT_FACTORY = new EventFactory();

    /** The factory for calls and messages, null for other types. */
    public static IEventFactory getFactoryByType(int type, int subtype) {
        if (type == EventData.TYPE_CALL || type == EventData.TYPE_MESSAGE) {
            return EVENT_FACTORY;
        }
        return null;
    }
}
