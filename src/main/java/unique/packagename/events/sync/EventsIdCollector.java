/*
 * Gathers the changes that the sync will upload. The fields are package-private, so code in this
 * package fills them and EventsUploadHttpAction reads them directly. The getMarkAsSynced methods
 * list the star changes and the thread numbers being uploaded.
 */
package unique.packagename.events.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * What the sync uploads: source ids of deleted, starred and unstarred events, and thread archive changes.
 */
public class EventsIdCollector {
    final List<Long> idsToDelete = new ArrayList<>();
    final List<Long> idsToStarred = new ArrayList<>();
    final List<Long> idsToUnStarred = new ArrayList<>();
    final List<Item> thItems = new ArrayList<>();

    public boolean isEmpty() {
        // True when none of the four lists has an entry, meaning there is nothing to upload.
        return idsToDelete.isEmpty() && idsToStarred.isEmpty() && idsToUnStarred.isEmpty() && thItems.isEmpty();
    }

    /** Source ids of the events whose star change is uploaded. */
    public List<Long> getMarkAsSyncedEvents() {
        // Returns a new list on each call, starred ids before unstarred ones, so changing it
        // leaves the collector's lists alone.
        List<Long> ids = new ArrayList<>(idsToStarred);
        ids.addAll(idsToUnStarred);
        return ids;
    }

    /** Numbers of the threads whose archive change is uploaded. */
    public List<String> getMarkAsSyncedThreads() {
        List<String> numbers = new ArrayList<>();
        for (Item item : thItems) {
            numbers.add(item.number);
        }
        return numbers;
    }

    /** A thread change; operation 1 archives, 2 unarchives. */
    static class Item {
        final int type;
        final int operation;
        final String number;

        Item(int type, int operation, String number) {
            this.type = type;
            this.operation = operation;
            this.number = number;
        }
    }
}
