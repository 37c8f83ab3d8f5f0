/*
 * When the service starts, it creates one EventsSyncAdapter from the application context and true.
 * It returns that adapter's binder to every client that binds.
 */
package unique.packagename.events.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the events sync adapter to Android's sync framework.
 */
public class EventsSyncService extends Service {
    private EventsSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new EventsSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
