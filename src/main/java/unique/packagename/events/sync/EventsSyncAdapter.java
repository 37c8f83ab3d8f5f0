/*
 * Runs a two-way sync between a local events and threads content provider and a server, for one
 * account. onPerformSync first gathers pending local changes into an EventsIdCollector: deleted
 * events, starred and unstarred events, and threads flagged th_sync. It sends them in one upload
 * and clears the local flags if the upload succeeds. It then downloads events changed since the
 * stored last-modified date, writes them with batched provider operations and, when the server
 * sends a threads date, downloads threads as well. The server dates and the first-sync flag are
 * kept as AccountManager user data and read again on the next sync.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsProvider;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * STARTED and FINISHED are sent as the value of the EVENTS_SYNC_ACTION extra. Those two, plus
     * FAILED and FIRST_TIME_SYNC_FINISHED, are also user data keys on the account, holding "true"
     * or "false".
     */
    public static final String EVENTS_SYNC_STARTED = "com.legendcall.rcs.EVENTS_SYNC_STARTED";
    public static final String EVENTS_SYNC_FINISHED = "com.legendcall.rcs.EVENTS_SYNC_FINISHED";
    public static final String EVENTS_SYNC_FAILED = "com.legendcall.rcs.EVENTS_SYNC_FAILED";
    public static final String EVENTS_FIRST_TIME_SYNC_FINISHED = "com.legendcall.rcs.EVENTS_FIRST_TIME_SYNC_FINISHED";
    public static final String EVENTS_SYNC_CUSTOM = "com.legendcall.rcs.EVENTS_SYNC_CUSTOM";
    public static final String EVENTS_SYNC_ACTION = "com.legendcall.rcs.EVENTS_SYNC";
    public static final String EVENTS_SYNC_LAST_DATE = "com.legendcall.rcs.EVENTS_SYNC_LAST_DATE";
    private static final String TAG = "EventsSyncAdapter";
    /**
     * Page size for downloads. A reported event count at or above this value switches
     * downloadEvents to paged requests.
     */
    private static final int EVENTS_PER_REQUEST = 500;
    /**
     * User data key for the threads date last stored by downloadThreadsIfNeeded. SYNC_LAST_DATE
     * below plays the same role for events.
     */
    private static final String SYNC_THREAD_LAST_DATE = "event_sync_thread_last_date";
    static final String SYNC_LAST_DATE = "event_sync_last_date";
    /**
     * Number of failed page requests in a row that the paged download tolerates. The counter
     * resets after every successful page.
     */
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3;

    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public EventsSyncAdapter(Context context, boolean autoInitialize,
                             boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Order matters here: upload first, then download events, then threads, then record the result
     * and broadcast it. Only the events download reports errors into syncResult.
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority,
                              ContentProviderClient contentProviderClient, SyncResult syncResult) {
        final AccountManager am = AccountManager.get(getContext());
        // With a null account nothing is broadcast and no user data changes.
        if (account != null) {
            {
                // Notify anyone listening for sync events about the sync (which should start now)
                Intent intent = new Intent(EVENTS_SYNC_ACTION);
                intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
                getContext().sendBroadcast(intent);
                am.setUserData(account, EVENTS_SYNC_STARTED, "true");
            }

            // The upload is skipped when nothing is pending. If it fails, the local flags stay
            // set, so the same rows are collected again on the next sync. An upload failure is not
            // counted in syncResult.
            EventsIdCollector collector = new EventsIdCollector();
            collectEventsToUpload(collector);
            collectThreadsToUpload(collector);
            if (!collector.isEmpty()) {
                uploadEventsAndThreads(collector);
            }
            // Returns the X-Threads-Last-Modified header from the first events response, or null
            // when the request failed or the header was absent.
            String newThreadLastModDate = downloadEvents(account, syncResult);
            if (!TextUtils.isEmpty(newThreadLastModDate)) {
                downloadThreadsIfNeeded(account, newThreadLastModDate);
            }
            // syncResult has an error only when downloadEvents incremented numIoExceptions.
            if (!syncResult.hasError()) {
                // We finished a local DB sync, set EVENTS_FIRST_TIME_SYNC_FINISHED if has not been set yet
                String firstSyncStatus = am.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED);
                // Written once, only after an error-free sync. From then on downloadEvents passes
                // false instead of true to EventsDownloadHttpAction.
                if (TextUtils.isEmpty(firstSyncStatus)) {
                    am.setUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED, "true");
                }
                am.setUserData(account, EVENTS_SYNC_FINISHED, "true");
                am.setUserData(account, EVENTS_SYNC_FAILED, "false");
            } else {
                // FINISHED is set to "true" on failure too, so readers must check FAILED to tell
                // the two outcomes apart.
                am.setUserData(account, EVENTS_SYNC_FINISHED, "true");
                am.setUserData(account, EVENTS_SYNC_FAILED, "true");
            }
            // Notify everyone listening for sync events that we are done
            Intent intent = new Intent(EVENTS_SYNC_ACTION);
            intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
            getContext().sendBroadcast(intent);
            // STARTED is reset only after the finished broadcast has been sent.
            am.setUserData(account, EVENTS_SYNC_STARTED, "false");
        }
    }

    /**
     * Collect ids of events whose deleted or starred state has to be uploaded.
     */
    private void collectEventsToUpload(EventsIdCollector collector) {
        // source_id >= 0 leaves out rows that have no server id. Rows with source_id -1 and type 1
        // are removed later by removeUnsyncedEvents.
        Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
                EventsContract.DataColumns.PROJECTION, "source_id >=0 AND (sync>=1 OR deleted>=1)", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // These column indexes follow the order of EventsContract.DataColumns.PROJECTION:
                // 1 is the source id, 20 the deleted flag, 15 the starred-sync flag and 19
                // starred.
                long sourceId = cursor.getLong(1);
                int deleted = cursor.getInt(20);
                // Deletion takes precedence. For example, a row with deleted=1, sync=1 and
                // starred=1 goes only into idsToDelete and never into a starred list.
                if (deleted > 0) {
                    collector.idsToDelete.add(sourceId);
                } else {
                    int starredSync = cursor.getInt(15);
                    if (starredSync > 0) {
                        int starred = cursor.getInt(19);
                        if (starred > 0) {
                            collector.idsToStarred.add(sourceId);
                        } else {
                            collector.idsToUnStarred.add(sourceId);
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Collect threads for uploading to the server.
     */
    private void collectThreadsToUpload(EventsIdCollector collector) {
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION, "th_sync>=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // operation 1 when column 4 is set, otherwise 2
                int synced = cursor.getInt(4);
                int operation = synced > 0 ? 1 : 2;
                // Each flagged thread becomes one Item built from the integer at column 2, the
                // operation code and the string at column 1 of the threads projection.
                EventsIdCollector.Item item = new EventsIdCollector.Item(cursor.getInt(2), operation,
                        cursor.getString(1));
                collector.thItems.add(item);
            }
            cursor.close();
        }
    }

    /**
     * upload the collected things constructed from the EventsIdCollector obj
     *
     * @param collector carries data to sync up to the server.
     */
    private void uploadEventsAndThreads(EventsIdCollector collector) {
        // One HTTP request carries all three event lists and the thread items together.
        EventsUploadHttpAction action = new EventsUploadHttpAction(collector);
        HttpActionResponse response = HttpRequestTask.execute(getContext(), action);

        // Local cleanup happens only on OK. Deleted events are then removed from the database for
        // good, by source id.
        if (response.getStatus() == HttpActionResponse.Status.OK) {
            if (!collector.idsToDelete.isEmpty()) {
                deleteEvents(collector.idsToDelete);
            }
            // The ids to clear come from the collector, not from the server response.
            List<Long> ids = collector.getMarkAsSyncedEvents();
            if (!ids.isEmpty()) {
                markEventsAsSynced(ids);
            }
            List<String> items = collector.getMarkAsSyncedThreads();
            if (!items.isEmpty()) {
                markThreadsAsSynced(items);
            }
        }
    }

    /**
     * Delete events from database
     *
     * @param ids_to_delete The source ids of the events to delete
     */
    private void deleteEvents(List<Long> ids_to_delete) {
        // Source ids are longs, so joining them needs no quoting. Callers pass only non-empty
        // lists; an empty list would produce "source_id in ()".
        getContext().getContentResolver().delete(
                EventsContract.DataColumns.CONTENT_URI,
                "source_id in (" + TextUtils.join(",", ids_to_delete) + ")",
                null);
    }

    /**
     * Update event's sync state to event are synced with server.
     */
    private void markEventsAsSynced(List<Long> ids_to_update) {
        ContentValues values = new ContentValues();
        values.put("sync", 0);
        getContext().getContentResolver().update(
                EventsContract.DataColumns.CONTENT_URI,
                values,
                "source_id in (" + TextUtils.join(",", ids_to_update) + ")",
                null);
    }

    /**
     * Update thread' sync state to thread are synced with server.
     */
    private void markThreadsAsSynced(List<String> tid_to_update) {
        ContentValues values = new ContentValues();
        values.put("th_sync", 0);
        // Thread numbers are strings, so each one is quoted with sqlEscapeString before it goes
        // into the IN clause. For example, a'b becomes 'a''b'.
        List<String> escapedNumbers = new ArrayList<>();
        for (String number : tid_to_update) {
            escapedNumbers.add(DatabaseUtils.sqlEscapeString(number));
        }
        getContext().getContentResolver().update(
                ThreadsContract.DataColumns.CONTENT_URI,
                values,
                "th_number in (" + TextUtils.join(",", escapedNumbers) + ")",
                null);
    }

    /**
     * Returns the threads last-modified date for downloadThreadsIfNeeded. Events are written to
     * the database as pages arrive, but commands, read marks and the stored date are applied only
     * after the whole download succeeds.
     */
    private String downloadEvents(Account account, SyncResult syncResult) {
        AccountManager am = AccountManager.get(getContext());
        String lastModDate = am.getUserData(account, SYNC_LAST_DATE);
        String firstTimeSync = am.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED);
        // firstSync is true once a first sync has already finished; the action receives its
        // negation.
        boolean firstSync = "true".equals(firstTimeSync);
        EventsDownloadHttpAction action = new EventsDownloadHttpAction(getContext(), !firstSync);
        // The first request always asks for range 0..500. The first string in its results is
        // parsed as the total number of events available.
        action.setRange(0, EVENTS_PER_REQUEST);
        if (!TextUtils.isEmpty(lastModDate)) {
            action.setLastModDate(lastModDate);
        }
        HttpActionResponse response = HttpRequestTask.execute(getContext(), action);
        String lastThreadsModDate = null;
        boolean hasError = false;
        List<EventData> commandEvents = new ArrayList<>();
        List<EventData> markAsReadEvents = new ArrayList<>();
        if (response.getStatus() == HttpActionResponse.Status.OK) {
            // read headers:
            Map<String, String> headers = response.getHeaders();
            if (headers != null) {
                // The headers replace the stored date. If Last-Modified is absent, lastModDate
                // becomes null, the save below is skipped and the previously stored date remains.
                lastModDate = headers.get("Last-Modified");
                lastThreadsModDate = headers.get("X-Threads-Last-Modified");
            }
            EventDataMap eventsMap = null;
            int eventsCount = parseEventCount(response.getResults());
            Log.e("TESTY", "evencount " + eventsCount);
            // -1 means the count was missing or could not be parsed. This path returns before the
            // error bookkeeping, so syncResult records no error and the stored date is not
            // changed.
            if (eventsCount == -1) {
                if (!VippieApplication.isApplicationInForeground() && !VippieApplication.isApplicationOnScreen()) {
                    System.exit(0);
                }
                return lastThreadsModDate;
            } else {
                // In this branch the events from the initial 0..500 response are not used, and
                // every page is fetched again by range. For example, a count of 1200 requests
                // (700,1200), then (200,700), then (0,200), and stops at 0.
                if (eventsCount >= EVENTS_PER_REQUEST) {
                    // download in pages from the newest range down, retrying a failed page
                    int round = 0;
                    while (eventsCount > 0 && round < FAIL_RETRY_CONNECTION_COUNT) {
                        // from is clamped at 0, so the last page can be smaller than 500 events.
                        int from = eventsCount - EVENTS_PER_REQUEST;
                        if (from < 0) {
                            from = 0;
                        }
                        action.setRange(from, eventsCount);
                        response = HttpRequestTask.execute(getContext(), action);
                        if (response.getStatus() == HttpActionResponse.Status.OK) {
                            // Resetting after each success means the limit counts only failures in
                            // a row, not failures in total.
                            round = 0;
                            eventsMap = (EventDataMap) response.getObj();
                            // Each page is older than the one before, so its commands go first.
                            commandEvents.addAll(0, collectCommandsToProcess(eventsMap));
                            markAsReadEvents.addAll(collectEventsToMarkAsRead(eventsMap));
                            processEvents(eventsMap);
                            // The next page ends where this one started. The loop ends when from
                            // reaches 0.
                            eventsCount = from;
                        } else {
                            round++;
                        }
                    }
                    // Pages already processed stay in the database. Because the stored date is not
                    // advanced, the next sync requests the same ranges again.
                    if (round >= FAIL_RETRY_CONNECTION_COUNT) {
                        hasError = true;
                    }
                } else {
                    // A count below 500 means the first response already holds every event.
                    eventsMap = (EventDataMap) response.getObj();
                    commandEvents.addAll(collectCommandsToProcess(eventsMap));
                    markAsReadEvents.addAll(collectEventsToMarkAsRead(eventsMap));
                    processEvents(eventsMap);
                }
            }
        } else if (response.getStatusCode() != 304) {
            // A 304 response is not an error. It leaves the lists empty, but the steps after this
            // still run, including removeUnsyncedEvents.
            hasError = true;
        }
        // Commands run only after all pages are stored. They are followed by the server read
        // marks, and then by deletion of local-only rows.
        if (!hasError) {
            if (!TextUtils.isEmpty(lastModDate)) {
                am.setUserData(account, SYNC_LAST_DATE, lastModDate);
            }
            processCommands(commandEvents);
            processServerEvents(markAsReadEvents);
            removeUnsyncedEvents();
        } else {
            syncResult.stats.numIoExceptions++;
        }
        return lastThreadsModDate;
    }

    private List<EventData> collectCommandsToProcess(EventDataMap eventsMap) {
        // The map is copied into a TreeMap so commands come out in ascending source id order, and
        // so that deleting from eventsMap does not disturb the loop.
        TreeMap<Integer, EventData> sortedMap = new TreeMap<>(eventsMap.getSourceIdMap());
        List<EventData> commandEvents = new ArrayList<>();
        for (EventData event : sortedMap.values()) {
            if (event.isCommand()) {
                commandEvents.add(event);
                // Command events are taken out of eventsMap so processEvents never stores them as
                // ordinary events.
                eventsMap.delete(event);
            }
        }
        return commandEvents;
    }

    private List<EventData> collectEventsToMarkAsRead(EventDataMap eventsMap) {
        List<EventData> markAsReadEvents = new ArrayList<>();
        for (EventData event : eventsMap.getSourceIdMap().values()) {
            // This runs after commands have been removed. Only incoming events that are still new
            // and have an empty conf id are sent to setRead.
            if (TextUtils.isEmpty(event.getConfId()) && event.isIncoming() && event.isNew()) {
                markAsReadEvents.add(event);
            }
        }
        return markAsReadEvents;
    }

    /**
     * Parse the number of events received from the server.
     *
     * @return the number of events, or -1 when it is missing or cannot be parsed
     */
    private int parseEventCount(String[] results) {
        // For example, {"1200"} gives 1200. A first value of "abc" is logged and gives -1, and
        // null or an empty array also gives -1.
        int count = -1;
        if (results != null && results.length > 0) {
            try {
                count = Integer.parseInt(results[0]);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Cannot parse range count", e);
            }
        }
        return count;
    }

    /**
     * Parse the events last modified date from the results
     *
     * @return The second result value, or an empty string
     */
    private String parseLastModDate(String[] results) {
        String s = "";
        if (results != null && results.length > 1) {
            s = results[1];
        }
        return s;
    }

    /**
     * Process server events and commands.
     *
     * @param eventsMap The map of events to update/insert in database
     */
    private void processEvents(EventDataMap eventsMap) {
        // This copy is used up as the method runs: matched entries are removed, so whatever
        // remains at the end is a server event with no local counterpart.
        TreeMap<Integer, EventData> sortedMap = new TreeMap<>(eventsMap.getSourceIdMap());
        if (sortedMap.isEmpty()) {
            return;
        }

        for (IEventProcessor processor : EventProcessorProvider.getProcessorList()) {
            processor.process(getContext(), eventsMap);
        }
        Set<Integer> sourceIds = sortedMap.keySet();
        //for events with sourceId, just update
        Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
                EventsContract.DataColumns.PROJECTION,
                "source_id IN (" + TextUtils.join(",", sourceIds) + ")",
                null,
                null);
        List<EventData> eventList = new ArrayList<EventData>();
        EventData event;
        EventData matchedEvent;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns 6 and 7 hold the type and subtype, which select the factory that builds
                // the matching EventData subclass.
                IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6),
                        cursor.getInt(7));
                // Rows with no factory are skipped. Their server event stays in sortedMap and goes
                // through the matching step below.
                if (factory == null) {
                    continue;
                }
                event = factory.newData(cursor);
                matchedEvent = sortedMap.get(event.getSourceId());
                if (matchedEvent != null) {
                    // The local row takes the server's values and later becomes an operation in
                    // the first batch.
                    event.updateSync(matchedEvent);
                    eventList.add(event);
                    sortedMap.remove(event.getSourceId());
                } else {
                    //sth must be wrong!
                    Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + event.getSourceId() + " event:" + event);
                }
            }
            cursor.close();
        }
        //for events not found by sourceId, try to match them with local events
        for (Iterator<EventData> iterator = sortedMap.values().iterator(); iterator.hasNext(); ) {
            event = iterator.next();
            IEventFactory factory = EventFactoryProvider.getFactoryByType(event.getType(), event.getSubtype());
            if (factory != null) {
                // Every local row that the factory matches receives the server data, even when
                // more than one matches.
                List<EventData> matchedList = factory.findMatched(getContext().getContentResolver(), event);
                if (matchedList != null && !matchedList.isEmpty()) {
                    if (matchedList.size() > 1) {
                        Log.e(TAG, "found " + matchedList.size() + " events matched to " + event + ". Please report this and fixme me!!");
                    }
                    for (EventData e : matchedList) {
                        e.updateSync(event);
                        eventList.add(e);
                    }
                    // Removing through the iterator leaves only the events that matched nothing
                    // locally.
                    iterator.remove();
                }
            }
        }
        // The first batch holds the operations for matched local rows, followed by those for
        // unmatched server events.
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        for (EventData e : eventList) {
            list.add(e.getContentProviderOperation());
        }
        Map<String, ThreadData> threads = new HashMap<>();
        for (EventData e : sortedMap.values()) {
            // A deleted server event that has no local row needs no operation, and its thread is
            // ignored.
            if (e.isDeleted()) {
                continue;
            }
            list.add(e.getContentProviderOperation());
            ThreadData threadData = e.getThread();
            if (threadData != null) {
                // Threads are keyed "number:type". Within a key, a named thread replaces an
                // unnamed one. For example, an unnamed thread for "123:1" seen first is replaced
                // by a named one seen later, and a named first thread is kept.
                if (threads.containsKey(e.getNumber() + ":" + e.getType())) {
                    ThreadData th = threads.get(e.getNumber() + ":" + e.getType());
                    if (TextUtils.isEmpty(th.getName())) {
                        threads.put(e.getNumber() + ":" + e.getType(), threadData);
                    } else {
                        threads.put(e.getNumber() + ":" + e.getType(), th);
                    }
                } else {
                    threads.put(e.getNumber() + ":" + e.getType(), threadData);
                }
            }
        }
        // A failed batch is only logged; the sync goes on and syncResult is not marked.
        try {
            getContext().getContentResolver()
                    .applyBatch(EventsProvider.AUTHORITY, list);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
        // The list is reused for the thread batch, which runs after the events batch.
        list.clear();
        for (ThreadData thread : threads.values()) {
            ThreadData matchThread = findMatchedThread(thread.getNumber(), thread.getType());
            // A thread with no stored row is inserted.
            if (matchThread == null) {
                list.add(thread.getInsertOperation());
            } else {
                // A thread that differs from the stored row is fully updated only when it allows
                // INSERT_OR_UPDATE.
                if (!matchThread.equals(thread)) {
                    if (ThreadData.Operation.INSERT_OR_UPDATE.equals(thread.getAllowedOperation())) {
                        thread.setId(matchThread.getId());
                        list.add(thread.getUpdateOperation());
                    } else if (TextUtils.isEmpty(matchThread.getName()) && !TextUtils.isEmpty(thread.getName())) {
                        // Otherwise it may only fill in a name that the stored thread lacks.
                        thread.setId(matchThread.getId());
                        list.add(thread.getUpdateOperation());
                    }
                }
            }
        }

        try {
            getContext().getContentResolver()
                    .applyBatch(EventsProvider.AUTHORITY, list);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    private ThreadData findMatchedThread(String tnumber, int type) {
        // Selection arguments bind the number, so it needs no escaping. Only the first matching
        // row is used.
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION,
                "th_number=? AND th_type=?",
                new String[]{tnumber, Integer.toString(type)},
                null);
        ThreadData threadData = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                threadData = new ThreadData(cursor);
            }
            cursor.close();
        }
        return threadData;
    }

    private void removeUnsyncedEvents() {
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
        // Runs only after an error-free download. It deletes type-1 rows that never received a
        // server id.
        builder.withSelection("source_id is -1 AND type = 1", null);
        list.add(builder.build());
        try {
            getContext().getContentResolver()
                    .applyBatch(EventsProvider.AUTHORITY, list);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    private void downloadThreadsIfNeeded(Account account, @NonNull String newThreadsLastModDate) {
        AccountManager am = AccountManager.get(getContext());
        String lastThreadsModDate = am.getUserData(account, SYNC_THREAD_LAST_DATE);
        // Skipped when the server date equals the stored one.
        if (!newThreadsLastModDate.equals(lastThreadsModDate)) {
            // The request uses the old stored date, which is null on the first run.
            ThreadsDownloadHttpAction action = new ThreadsDownloadHttpAction(lastThreadsModDate);
            HttpActionResponse response = HttpRequestTask.execute(getContext(), action);

            if (response.getStatus() == HttpActionResponse.Status.OK) {
                Map<String, ThreadData> map = (Map<String, ThreadData>) response.getObj();
                if (map != null && !map.isEmpty()) {
                    processThreads(map);
                }
                // The new date is stored only on OK, even when the map is empty, so a failed
                // request is retried on the next sync.
                am.setUserData(account, SYNC_THREAD_LAST_DATE, newThreadsLastModDate);
            }
        }
    }

    /**
     * Only threads already stored locally are updated here. Server threads with no local row are
     * not inserted.
     */
    private void processThreads(Map<String, ThreadData> map) {
        List<String> escapedNumbers = new ArrayList<>();
        for (String number : map.keySet()) {
            escapedNumbers.add(DatabaseUtils.sqlEscapeString(number));
        }
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION,
                "th_number in (" + TextUtils.join(",", escapedNumbers) + ")",
                null,
                null);
        if (cursor != null) {
            ArrayList<ContentProviderOperation> list = new ArrayList<>();

            ThreadData threadToUpdate, serverThread;
            ThreadToUpdateComparator comparator = new ThreadToUpdateComparator();
            while (cursor.moveToNext()) {
                threadToUpdate = new ThreadData(cursor);
                serverThread = map.get(threadToUpdate.getNumber());
                // A stored row is matched by number and must also have the same type.
                if (serverThread != null && serverThread.getType() == threadToUpdate.getType()) {
                    if (comparator.compare(threadToUpdate, serverThread) != 0) {
                        // The comparator reports a difference only when the archived flags differ,
                        // so other server changes alone do not trigger an update.
                        threadToUpdate.updateTo(serverThread);
                        list.add(threadToUpdate.getInsertOrUpdateOperation());
                    }
                }
            }
            cursor.close();
            if (!list.isEmpty()) {
                try {
                    getContext().getContentResolver()
                            .applyBatch(EventsProvider.AUTHORITY, list);
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot apply batch changes for ", e);
                } catch (OperationApplicationException e) {
                    Log.e(TAG, "Cannot apply batch changes for ", e);
                }
            }
        }
    }

    private void processCommands(List<EventData> events) {
        JSONObject json;
        String value;
        // Keyed by the blocked or unblocked item. A later event for the same item replaces an
        // earlier one, and the survivors run in the item's string order.
        TreeMap<String, EventData> commandsMap = new TreeMap<>();
        for (EventData e : events) {
            value = e.getData("data1");
            // Phone commands run at once, in list order.
            if (value.contains("phones")) {
                processCommand(e);
            } else if (value.contains("blocked") || value.contains("unblocked")) {
                String item = null;
                try {
                    // Everything after the first colon is parsed as JSON. For example,
                    // cmd:{"unblocked":"555"} yields the item "555". When both keys are present,
                    // "unblocked" wins.
                    int st = value.indexOf(":");
                    value = value.substring(st + 1);
                    json = new JSONObject(value);
                    if (json.has("blocked")) {
                        item = json.getString("blocked");
                    }
                    if (json.has("unblocked")) {
                        item = json.getString("unblocked");
                    }
                    // only the last command per blocked/unblocked item is kept
                    commandsMap.put(item, e);
                } catch (JSONException ex) {
                    Log.e(TAG, "Error during processing command", ex);
                }
            }
        }
        for (EventData e : commandsMap.values()) {
            processCommand(e);
        }
    }

    private void processCommand(EventData event) {
        // Every event uses command id -1 and is passed its number and raw data1.
        ICommand command = CommandProvider.getCommand(-1);
        if (command != null) {
            command.processCommand(getContext(), event.getNumber(), event.getData("data1"));
        }
    }

    private void processServerEvents(List<EventData> list) {
        if (!list.isEmpty()) {
            List<Integer> ids = new ArrayList<>();
            for (EventData eventData : list) {
                ids.add(eventData.getSourceId());
            }
            try {
                JSONObject json = new JSONObject();
                // For example, source ids 5 and 9 give {"id":[5,9]}.
                json.put("id", new JSONArray("[" + TextUtils.join(",", ids) + "]"));
                EventsHttpAction action = new EventsHttpAction("setRead", json);
                HttpActionResponse response = HttpRequestTask.execute(getContext(), action);
                if (response.getStatus() == HttpActionResponse.Status.OK) {
                    ContentValues values = new ContentValues();
                    // Local state 2 is written only after the server accepts setRead, with one
                    // update per event. On failure the events stay new and are sent again on the
                    // next sync.
                    values.put("state", 2);
                    for (EventData eventData : list) {
                        eventData.setState(2);
                        getContext().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values,
                                "source_id=?", new String[]{String.valueOf(eventData.getSourceId())});
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static class ThreadToUpdateComparator implements Comparator<ThreadData> {
        private ThreadToUpdateComparator() {
        }

        @Override
        public int compare(ThreadData t1, ThreadData t2) {
            // Returns only 1 or 0. It serves as a difference test on the archived flag, not as an
            // ordering.
            if (t1.isArchived() != t2.isArchived()) {
                return 1;
            }
            return 0;
        }
    }
}
