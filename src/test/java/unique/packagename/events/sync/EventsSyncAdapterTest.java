/*
 * Drives EventsSyncAdapter end to end against EventsServer, whose whole state is one JSON file
 * that the tests seed and read back directly. A typical test seeds the file through serverAdds,
 * runs one or more syncs, then checks three things: the provider rows through column, the
 * account's user data, and the file itself. Most syncs call onPerformSync directly; one goes
 * through EventsSyncService's binder as the framework would. setUp starts a server on a free port
 * and stores its address in the preferences before each test, and tearDown stops it.
 */
package unique.packagename.events.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import eventsserver.EventsServer;
import unique.packagename.StartActivity;
import unique.packagename.command.ServerCommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsProvider;
import unique.packagename.events.ThreadsContract;
import unique.packagename.http.HttpRequestTask;

/**
 * The sync against the stub events server, started on a loopback port with its state in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsSyncAdapterTest {
    private static final Uri EVENTS = EventsContract.DataColumns.CONTENT_URI;
    private static final Uri THREADS = ThreadsContract.DataColumns.CONTENT_URI;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path file;
    private HttpServer server;
    private Context context;
    private ContentResolver resolver;
    private AccountManager am;
    /**
     * One fixed account for all tests. setUp adds it each time, and its user data holds the sync
     * flags and SYNC_LAST_DATE that the tests assert on.
     */
    private final Account account = new Account("user", "unique.packagename.account");

    @Before
    public void setUp() throws Exception {
        // Every test starts from empty events and threads lists. Port 0 lets the server pick a
        // free port, which is read back when the address is built.
        file = folder.getRoot().toPath().resolve("state.json");
        Files.write(file, "{\"events\":[],\"threads\":[]}".getBytes(StandardCharsets.UTF_8));
        server = EventsServer.start(0, file);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        setServer("http://127.0.0.1:" + server.getAddress().getPort());
        am = AccountManager.get(context);
        am.addAccountExplicitly(account, null, null);
    }

    @After
    public void tearDown() {
        // Stops the server at once, with no grace delay, so nothing is left listening after the
        // test.
        server.stop(0);
    }

    /**
     * commit writes synchronously, so the next sync reads the new address.
     */
    private void setServer(String address) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(HttpRequestTask.SERVER_ADDRESS, address).commit();
    }

    /**
     * Reads the server's file as it is now, so assertions see whatever the last sync uploaded.
     */
    private JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Adds server events (and threads, when given); items get their stamp from the server. */
    private void serverAdds(String events, String threads) throws Exception {
        // Events are appended to the existing list. A non-null threads array replaces the whole
        // threads list, and null leaves the threads as they are.
        JSONObject state = state();
        JSONArray list = new JSONArray(events);
        for (int i = 0; i < list.length(); i++) {
            state.getJSONArray("events").put(list.get(i));
        }
        if (threads != null) {
            state.put("threads", new JSONArray(threads));
        }
        Files.write(file, state.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one event object by concatenation, with date 1000 + id (id 3 gives 1003) and state 1.
     * more is spliced in just before the closing brace, so it has to be empty or start with a
     * comma.
     */
    private static String event(int id, String number, int direction, int type, String more) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"date\":" + (1000 + id) + ",\"direction\":"
                + direction + ",\"type\":" + type + ",\"state\":1" + more + "}";
    }

    /**
     * Runs onPerformSync on the test thread, so the sync is over when this returns. A new adapter
     * is used each time, so anything that carries over between syncs lives in the account, the
     * provider or the preferences.
     */
    private SyncResult sync() {
        SyncResult result = new SyncResult();
        new EventsSyncAdapter(context, true).onPerformSync(account, new Bundle(), EventsProvider.AUTHORITY,
                null, result);
        return result;
    }

    /**
     * Returns one string per row, ordered by _id. column goes into the projection, so it can be an
     * SQL expression such as a || concatenation.
     */
    private List<String> column(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, selection, null, "_id")) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /**
     * Takes alternating column names and values and stores each value as its String.valueOf text;
     * for example, values("deleted", 1) puts "1". An odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return values;
    }

    private void insert(Uri uri, Object... columnsAndValues) {
        resolver.insert(uri, values(columnsAndValues));
    }

    @Test
    public void firstSyncThroughTheSyncServiceStoresEventsAndThreads() throws Exception {
        // Event 3 carries deleted=1 and is expected to be left out of the provider. The single
        // thread belongs to number 100.
        serverAdds("[" + event(1, "100", 1, 2, ",\"name\":\"Ann\"") + "," + event(2, "200", 2, 1, ",\"name\":\"Bo\"") + ","
                + event(3, "300", 1, 1, ",\"deleted\":1") + "]", "[{\"number\":\"100\",\"type\":2,\"name\":\"Ann\"}]");

        // As Android's sync framework does: bind the service and start a sync through its binder,
        // calling as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        EventsSyncService service = Robolectric.setupService(EventsSyncService.class);
        CountDownLatch finished = new CountDownLatch(1);
        ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter"))).startSync(
                new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        finished.countDown();
                    }
                }, EventsProvider.AUTHORITY, account, new Bundle());
        // The sync runs on its own thread; the main looper keeps serving it meanwhile.
        for (int i = 0; i < 3000 && !finished.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(context.getMainLooper()).idle();
        }
        // 3000 tries of 10 ms give the sync about 30 s. A count still at 1 means onFinished was
        // never called.
        assertEquals(0, finished.getCount());

        assertEquals(List.of("1", "2"), column(EVENTS, "source_id", null));
        // Threads are compared as a set, so their table order does not matter. Each string is
        // number:type:name:archived, built in SQL.
        assertEquals(Set.of("100:2:Ann:0", "200:1:Bo:0"),
                new HashSet<>(column(THREADS, "th_number||':'||th_type||':'||th_name||':'||th_archived", null)));
        // After a clean sync, finished reads true while failed and started read false; all are
        // stored as strings in the account's user data.
        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_FIRST_TIME_SYNC_FINISHED));
        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FINISHED));
        assertEquals("false", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));
        assertEquals("false", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_STARTED));
        assertEquals("3", am.getUserData(account, EventsSyncAdapter.SYNC_LAST_DATE));
        // setRead went out for the new incoming event only.
        JSONArray events = state().getJSONArray("events");
        assertEquals(2, events.getJSONObject(0).getInt("state"));
        assertEquals(1, events.getJSONObject(1).getInt("state"));
        // The STARTED broadcast is expected at index 0 and FINISHED at index 1, so any earlier
        // broadcast would shift both indexes.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(EventsSyncAdapter.EVENTS_SYNC_STARTED, broadcasts.get(0).getStringExtra(EventsSyncAdapter.EVENTS_SYNC_ACTION));
        assertEquals(EventsSyncAdapter.EVENTS_SYNC_FINISHED, broadcasts.get(1).getStringExtra(EventsSyncAdapter.EVENTS_SYNC_ACTION));
    }

    @Test
    public void laterSyncsFetchOnlyWhatChangedAndNothingIsNoFailure() throws Exception {
        serverAdds("[" + event(1, "100", 2, 1, "") + "]", null);
        sync();
        // Marks the stored row locally. A later download of event 1 would then show up as a lost
        // name or a duplicate row.
        resolver.update(EVENTS, values("name", "kept"), null, null);

        // 304: nothing changed since the stored date.
        assertFalse(sync().hasError());
        assertEquals("false", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));

        serverAdds("[" + event(2, "200", 2, 1, "") + "]", null);
        sync();
        assertEquals(List.of("1", "2"), column(EVENTS, "source_id", null));
        // Event 1 keeps its local name, so the third sync inserted only event 2 and did not
        // download event 1 again.
        assertEquals(List.of("1"), column(EVENTS, "source_id", "name='kept'"));
    }

    @Test
    public void fiveHundredOrMoreEventsComeInPages() throws Exception {
        // The oldest page blocks 555 and the newest unblocks it: the newer command wins.
        StringBuilder events = new StringBuilder("[" + event(1, "9", 1, 3, ",\"data1\":\"blocked:{\\\"blocked\\\":\\\"555\\\"}\""));
        // 1 + 500 + 1 makes 502 server events. Only 500 rows are expected because the two command
        // events from number 9 are not stored, as the block test also shows.
        for (int id = 2; id <= 501; id++) {
            events.append(",").append(event(id, "100", 2, 2, ""));
        }
        serverAdds(events.append(",").append(event(502, "9", 1, 3, ",\"data1\":\"unblocked:{\\\"unblocked\\\":\\\"555\\\"}\""))
                .append("]").toString(), null);
        sync();
        assertEquals(500, column(EVENTS, "source_id", null).size());
        // SYNC_LAST_DATE reaching 502 shows that the sync went on past the first 500 events
        // instead of stopping after one batch.
        assertEquals("502", am.getUserData(account, EventsSyncAdapter.SYNC_LAST_DATE));
        // 555 ends unblocked only if the commands in different pages run in order, from event 1 to
        // event 502.
        assertFalse(ServerCommand.isBlocked(context, "555"));
    }

    @Test
    public void localDeletionsStarsAndArchiveFlagsReachTheServer() throws Exception {
        serverAdds("[" + event(1, "100", 2, 2, "") + "," + event(2, "100", 2, 2, "") + ","
                + event(3, "100", 2, 2, ",\"starred\":1") + "]", "[{\"number\":\"100\",\"type\":2,\"name\":\"Ann\"}]");
        sync();
        // Local edits: event 1 is deleted, events 2 and 3 flip their star with sync=1, and the
        // thread is archived with th_sync=1. The sync is expected to upload them and reset both
        // flags to 0.
        resolver.update(EVENTS, values("deleted", 1), "source_id=1", null);
        resolver.update(EVENTS, values("starred", 1, "sync", 1), "source_id=2", null);
        resolver.update(EVENTS, values("starred", 0, "sync", 1), "source_id=3", null);
        resolver.update(THREADS, values("th_archived", 1, "th_sync", 1), null, null);
        // Never synced: one kept, one deleted. Neither goes to the server's delete list.
        insert(EVENTS, "source_id", -1, "number", "7", "type", 2);
        insert(EVENTS, "source_id", -1, "number", "8", "type", 2, "deleted", 1);
        sync();

        JSONObject state = state();
        // The file keeps server order, so indexes 0, 1 and 2 are events 1, 2 and 3.
        JSONArray events = state.getJSONArray("events");
        assertEquals(1, events.getJSONObject(0).getInt("deleted"));
        assertEquals(1, events.getJSONObject(1).getInt("starred"));
        assertEquals(0, events.getJSONObject(2).getInt("starred"));
        assertEquals(1, state.getJSONArray("threads").getJSONObject(0).getInt("archived"));
        // Only rows that are not deleted are listed. The kept local row still has source_id -1,
        // and both starred rows are back to sync 0.
        assertEquals(List.of("2:1:0", "3:0:0", "-1:0:0"),
                column(EVENTS, "source_id||':'||starred||':'||sync", "deleted=0"));
        assertEquals(List.of("0"), column(THREADS, "th_sync", null));
    }

    @Test
    public void blockAndUnblockCommandsDecideWhetherIncomingEventsAreStored() throws Exception {
        serverAdds("[" + event(1, "9", 1, 3, ",\"data1\":\"blocked:{\\\"blocked\\\":\\\"555\\\"}\"") + ","
                + event(2, "9", 1, 3, ",\"data1\":\"phones:{\\\"phones\\\":[\\\"777\\\"]}\"") + "]", null);
        // Both events come from number 9 with type 3 and carry commands in data1. Neither is
        // expected as a row.
        sync();
        assertTrue(ServerCommand.isBlocked(context, "555"));
        // The phones command is expected in the default preferences under phones_ plus the
        // sender's number, as raw JSON text.
        assertEquals("[\"777\"]", PreferenceManager.getDefaultSharedPreferences(context).getString("phones_9", null));
        assertEquals(List.of(), column(EVENTS, "source_id", null));

        serverAdds("[" + event(3, "555", 1, 2, "") + "," + event(4, "555", 2, 2, "") + ","
                + event(5, "9", 1, 3, ",\"data1\":\"unblocked:{\\\"unblocked\\\":\\\"555\\\"}\"") + "]", null);
        sync();
        // While 555 is blocked, event 3 is dropped and event 4 is kept; the two share the number
        // but have different direction values. Event 5 then unblocks 555.
        assertEquals(List.of("4"), column(EVENTS, "source_id", null));
        serverAdds("[" + event(6, "555", 1, 2, "") + "]", null);
        sync();
        // Event 6 has the same fields as the dropped event 3, so its row shows that the unblock
        // took effect.
        assertEquals(List.of("6"), column(EVENTS, "source_id", "source_id=6"));
    }

    @Test
    public void aNewThreadDateBringsTheArchiveFlags() throws Exception {
        serverAdds("[" + event(1, "100", 2, 2, "") + "]", "[{\"number\":\"100\",\"type\":2,\"name\":\"Ann\"}]");
        sync();
        assertEquals(List.of("0"), column(THREADS, "th_archived", null));
        // No new events this round, only the thread replaced with archived 1. The row still picks
        // up the flag.
        serverAdds("[]", "[{\"number\":\"100\",\"type\":2,\"name\":\"Ann\",\"archived\":1}]");
        sync();
        assertEquals(List.of("1"), column(THREADS, "th_archived", null));
    }

    @Test
    public void serverEventsUpdateMatchOrInsertRowsAndTheirThreads() throws Exception {
        // Marks the first sync as already done, so this sync meets provider rows that the tests
        // inserted beforehand.
        am.setUserData(account, EventsSyncAdapter.EVENTS_FIRST_TIME_SYNC_FINISHED, "true");
        // Row 10 matches server event 10 by source id. The unsynced number-2 row is dated 1011,
        // which equals event 11's date (1000 + 11). The unsynced rows for 7 and 8 are dated 5, and
        // no server event has either number.
        insert(EVENTS, "source_id", 10, "number", "1", "type", 2, "state", 1);
        insert(EVENTS, "source_id", -1, "number", "2", "type", 1, "date", 1011);
        insert(EVENTS, "source_id", -1, "number", "7", "type", 1, "date", 5);
        insert(EVENTS, "source_id", -1, "number", "8", "type", 2, "date", 5, "state", 1);
        // Threads 4 and 5 already carry a name and thread 6 an empty one, so the test can check
        // which server names replace stored ones.
        insert(THREADS, "th_number", "4", "th_type", 2, "th_name", "Old");
        insert(THREADS, "th_number", "5", "th_type", 2, "th_name", "Old");
        insert(THREADS, "th_number", "6", "th_type", 2, "th_name", "");
        serverAdds("[" + event(10, "1", 2, 2, ",\"state\":2") + "," + event(11, "2", 2, 1, "") + ","
                + event(12, "3", 2, 2, ",\"name\":\"Bob\"") + "," + event(13, "9", 2, 2, ",\"deleted\":1") + ","
                + event(14, "4", 2, 2, ",\"name\":\"Carl\"") + ","
                + event(15, "5", 2, 2, ",\"name\":\"Group\",\"conf_id\":\"c1\"") + ","
                + event(16, "6", 2, 2, ",\"name\":\"Dee\"") + "]", null);
        sync();

        // Matched by source id, matched to the local unsynced row, inserted; the deleted one is not
        // stored and the unsynced call that the server does not know is removed.
        assertEquals(List.of("10:2", "11:1", "-1:1", "12:1", "14:1", "15:1", "16:1"),
                column(EVENTS, "source_id||':'||state", null));
        // Thread 4 keeps Old even though event 14 names Carl. Thread 5 takes Group from event 15,
        // which has a conf_id, thread 6's empty name becomes Dee, and thread 3 is added last.
        assertEquals(List.of("4:Old", "5:Group", "6:Dee", "3:Bob"), column(THREADS, "th_number||':'||th_name", null));
    }

    @Test
    public void aFailedDownloadSetsFailedAndKeepsTheDateAndTheUploads() throws Exception {
        // A stored date of 7 and a deletion of the row with source id 5 both have to survive the
        // failed round.
        am.setUserData(account, EventsSyncAdapter.SYNC_LAST_DATE, "7");
        insert(EVENTS, "source_id", 5, "deleted", 1);
        // With the server stopped before the sync, the download cannot connect.
        server.stop(0);
        assertTrue(sync().hasError());
        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));
        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FINISHED));
        assertEquals("7", am.getUserData(account, EventsSyncAdapter.SYNC_LAST_DATE));
        // The deleted row is still present, so its deletion is left for a later sync.
        assertEquals(List.of("5"), column(EVENTS, "source_id", null));
    }

    @Test
    public void anAnswerWithoutACountStoresNothingWhileTheAppIsOnScreen() throws Exception {
        // The app is on screen, so the sync returns instead of ending the process.
        Robolectric.buildActivity(StartActivity.class).setup();
        // A separate loopback server that answers every path with 200 and a body that has events
        // but no count field.
        HttpServer noCount = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noCount.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{\"events\":[]}".getBytes(StandardCharsets.UTF_8));
            }
        });
        noCount.start();
        setServer("http://127.0.0.1:" + noCount.getAddress().getPort());
        // No error and no SYNC_LAST_DATE together show that the answer was dropped without
        // recording any progress.
        assertFalse(sync().hasError());
        noCount.stop(0);
        assertNull(am.getUserData(account, EventsSyncAdapter.SYNC_LAST_DATE));
    }
}
