/*
 * Runs as a JUnit test so that Robolectric can host the app. The intent that the launcher starts
 * is rebuilt into a live activity, and that activity's visible views are dumped to stdout. In sync
 * mode every round reuses one account and one adapter binder. Each round waits on its own latch
 * while the main looper is pumped, then dumps both provider tables.
 */
package unique.packagename;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsProvider;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.http.HttpRequestTask;

/**
 * The README's example, not a test: Robolectric plays the Android host. It opens the launcher and
 * prints what the screen it leads to shows. With -Dserver=http://127.0.0.1:PORT it adds an account,
 * points the app at that server and runs -Dsyncs=N syncs (default 1, -Dpause=S seconds apart, default
 * 30) through the sync service's adapter, as Android's sync framework does, printing the provider's
 * events and threads after each.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Setup has to start another activity, or getNextStartedActivity has nothing to give. That
        // intent's class is loaded by name and built with the same intent, so it sees the
        // launcher's extras.
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());

        String server = System.getProperty("server");
        if (server == null) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the address is already in the preferences when the first
        // sync reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(HttpRequestTask.SERVER_ADDRESS, server).commit();
        // Uses the same account name and type as EventsSyncAdapterTest.
        Account account = new Account("user", "unique.packagename.account");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(EventsSyncService.class)
                .onBind(new Intent("android.content.SyncAdapter")));
        // Set once, before the first startSync, so every round's binder call is made as the system
        // UID.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        int syncs = Integer.getInteger("syncs", 1);
        for (int i = 1; i <= syncs; i++) {
            // A new latch for each round; onFinished counts it down from the sync's own thread.
            CountDownLatch finished = new CountDownLatch(1);
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    System.out.println("== sync finished: " + result);
                    finished.countDown();
                }
            }, EventsProvider.AUTHORITY, account, new Bundle());
            // The main looper is idled every 10 ms until onFinished fires. Unlike the test's 3000
            // tries, this loop has no upper bound.
            while (!finished.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(context.getMainLooper()).idle();
            }
            System.out.println(DatabaseUtils.dumpCursorToString(context.getContentResolver()
                    .query(EventsContract.DataColumns.CONTENT_URI, null, null, null, "_id")));
            System.out.println(DatabaseUtils.dumpCursorToString(context.getContentResolver()
                    .query(ThreadsContract.DataColumns.CONTENT_URI, null, null, null, "_id")));
            // There is no pause after the last round. For example, syncs=3 and pause=5 sleep 5 s
            // twice.
            if (i < syncs) {
                System.out.println("== next sync in " + Integer.getInteger("pause", 30) + " s: edit the server's file now");
                // Multiplying the seconds by 1000L gives milliseconds as a long, so a large pause
                // cannot overflow int.
                Thread.sleep(1000L * Integer.getInteger("pause", 30));
            }
        }
    }

    /**
     * Depth-first walk over visible views only, so a gone or invisible group hides its whole
     * subtree. WebView is itself a ViewGroup, so it is tested before the ViewGroup branch;
     * otherwise its children would be walked and its URL never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("web page " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
