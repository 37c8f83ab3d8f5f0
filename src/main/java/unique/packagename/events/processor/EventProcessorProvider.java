/*
 * Keeps a fixed list holding one BlockedNumberProcessor, shared by all callers; singletonList
 * rejects changes, so the list is edited only here.
 */
package unique.packagename.events.processor;

import java.util.Collections;
import java.util.List;

/**
 * The processors that downloaded events go through.
 */
public class EventProcessorProvider {
    private static final List<IEventProcessor> PROCESSORS =
            Collections.<IEventProcessor>singletonList(new BlockedNumberProcessor());

    public static List<IEventProcessor> getProcessorList() {
        return PROCESSORS;
    }
}
