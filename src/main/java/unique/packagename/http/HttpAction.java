/*
 * Base of every request that HttpRequestTask runs. Subclasses give the path, a non-null body makes
 * the request a POST, and parse turns a 200 JSON answer into the object the caller gets back.
 */
package unique.packagename.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the web server: its path and query, its JSON body (none for a GET) and how the
 * answer is read.
 */
public abstract class HttpAction {

    public abstract String getPath();

    public String getBody() {
        return null;
    }

    /** What the action makes of an OK answer, handed on as HttpActionResponse.getObj(). */
    public Object parse(JSONObject json) throws JSONException {
        return null;
    }
}
