/*
 * Describes the threads download: getPath asks for all threads when no date is given and for the
 * changed ones otherwise. parse turns the answer's threads array into a map from number to
 * ThreadData.
 */
package unique.packagename.events.sync;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpAction;

/**
 * GETs the threads changed since a date (all of them without one), by number.
 */
public class ThreadsDownloadHttpAction extends HttpAction {
    private final String mSince;

    public ThreadsDownloadHttpAction(String since) {
        mSince = since;
    }

    @Override
    public String getPath() {
        return mSince == null ? "/threads" : "/threads?since=" + Uri.encode(mSince);
    }

    @Override
    public Object parse(JSONObject json) throws JSONException {
        Map<String, ThreadData> map = new HashMap<>();
        JSONArray threads = json.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            ThreadData thread = new ThreadData(threads.getJSONObject(i));
            // The map is keyed by number only, so of two threads with the same number but
            // different types, only the later one is kept.
            map.put(thread.getNumber(), thread);
        }
        return map;
    }
}
