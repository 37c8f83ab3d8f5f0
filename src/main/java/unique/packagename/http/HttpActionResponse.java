/*
 * Immutable result of HttpRequestTask.execute: the status code, the headers, the strings of the
 * answer's results array and whatever the action parsed. Results and the parsed object are null
 * for any code other than 200. Headers are null as well when the code is -1.
 */
package unique.packagename.http;

import java.util.Map;

/**
 * The answer to an HttpAction. The status code is -1 when the server could not be reached.
 */
public class HttpActionResponse {

    public enum Status {
        OK, ERROR
    }

    private final int mStatusCode;
    private final Map<String, String> mHeaders;
    private final String[] mResults;
    private final Object mObj;

    public HttpActionResponse(int statusCode, Map<String, String> headers, String[] results, Object obj) {
        mStatusCode = statusCode;
        mHeaders = headers;
        mResults = results;
        mObj = obj;
    }

    public Status getStatus() {
        // Only 200 counts as OK; for example, 204 and -1 both give ERROR.
        return mStatusCode == 200 ? Status.OK : Status.ERROR;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public String[] getResults() {
        return mResults;
    }

    public Object getObj() {
        return mObj;
    }
}
