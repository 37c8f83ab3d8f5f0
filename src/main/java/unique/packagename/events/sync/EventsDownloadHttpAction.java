/*
 * Describes one page of the events download. The caller sets a range, and optionally a date,
 * before the request runs, and getPath builds the GET query from them. For example, setRange(0,
 * 50) with no date and initial true gives /events?from=0&to=50&initial=1. parse turns the answer's
 * events array into an EventDataMap.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpAction;

/**
 * GETs the events changed since a date, in the range [from, to) of the server's list; an initial
 * download leaves deleted events out.
 */
public class EventsDownloadHttpAction extends HttpAction {
    private final boolean mInitial;
    private int mFrom;
    private int mTo;
    private String mLastModDate;

    public EventsDownloadHttpAction(Context context, boolean initial) {
        mInitial = initial;
    }

    public void setRange(int from, int to) {
        mFrom = from;
        mTo = to;
    }

    public void setLastModDate(String lastModDate) {
        mLastModDate = lastModDate;
    }

    @Override
    public String getPath() {
        return "/events?from=" + mFrom + "&to=" + mTo
                + (mLastModDate == null ? "" : "&since=" + Uri.encode(mLastModDate))
                + (mInitial ? "&initial=1" : "");
    }

    @Override
    public Object parse(JSONObject json) throws JSONException {
        EventDataMap map = new EventDataMap();
        JSONArray events = json.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            // A later event with the same source id replaces an earlier one.
            map.put(new EventData(events.getJSONObject(i)));
        }
        return map;
    }
}
