/*
 * Builds the body of a POST to /events/upload from an EventsIdCollector. The id lists become JSON
 * arrays under delete, starred and unstarred. Each thread item becomes an object with number, type
 * and operation.
 */
package unique.packagename.events.sync;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the collected deletions, star changes and thread archive changes.
 */
public class EventsUploadHttpAction extends EventsHttpAction {

    public EventsUploadHttpAction(EventsIdCollector collector) {
        // toJson is static because it must run before the superclass constructor, which takes the
        // finished body.
        super("upload", toJson(collector));
    }

    private static JSONObject toJson(EventsIdCollector collector) {
        JSONArray threads = new JSONArray();
        for (EventsIdCollector.Item item : collector.thItems) {
            Map<String, Object> thread = new HashMap<>();
            thread.put("number", item.number);
            thread.put("type", item.type);
            thread.put("operation", item.operation);
            threads.put(new JSONObject(thread));
        }
        Map<String, Object> json = new HashMap<>();
        json.put("delete", new JSONArray(collector.idsToDelete));
        json.put("starred", new JSONArray(collector.idsToStarred));
        json.put("unstarred", new JSONArray(collector.idsToUnStarred));
        json.put("threads", threads);
        return new JSONObject(json);
    }
}
