/*
 * HttpRequestTask sends a POST whenever getBody is non-null, so every action of this kind posts
 * its JSON to /events/ followed by the method name, for example /events/upload.
 */
package unique.packagename.events.sync;

import org.json.JSONObject;

import unique.packagename.http.HttpAction;

/**
 * POSTs a JSON object to /events/&lt;method&gt;.
 */
public class EventsHttpAction extends HttpAction {
    private final String mMethod;
    private final JSONObject mJson;

    public EventsHttpAction(String method, JSONObject json) {
        mMethod = method;
        mJson = json;
    }

    @Override
    public String getPath() {
        return "/events/" + mMethod;
    }

    @Override
    public String getBody() {
        return mJson.toString();
    }
}
