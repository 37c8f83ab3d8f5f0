/*
 * Runs one HttpAction synchronously with HttpURLConnection, so it must be called off the main
 * thread. It reads the server address from the default SharedPreferences, appends the action's
 * path, adds a Basic Authorization header and sends any body as a JSON POST. A 200 answer is read
 * as JSON and handed to the action's parse. Any other code returns only the code and headers, and
 * a failure returns -1.
 */
package unique.packagename.http;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unique.packagename.version.VParameters;

/**
 * Runs an HttpAction against the web server, on the calling thread.
 */
public class HttpRequestTask {
    private static final String TAG = "HttpRequestTask";
    /** Default SharedPreferences key of the server address; VParameters.VIPPIE_WEB_SERVER when unset. */
    public static final String SERVER_ADDRESS = "vippie_web_server";

    public static HttpActionResponse execute(Context context, HttpAction action) {
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SERVER_ADDRESS, VParameters.VIPPIE_WEB_SERVER);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + action.getPath()).openConnection();
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    VParameters.VIPPIE_AUTHORISATION.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            String body = action.getBody();
            if (body != null) {
                // Without a body no method is set, so HttpURLConnection sends its default GET.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Header names are case-insensitive in HTTP.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line appears in getHeaderFields under a null key and is skipped. For
                // repeated headers, only the first value is kept.
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            if (code != 200) {
                connection.disconnect();
                return new HttpActionResponse(code, headers, null, null);
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            JSONArray array = json.optJSONArray("results");
            String[] results = null;
            if (array != null) {
                results = new String[array.length()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = array.getString(i);
                }
            }
            // A JSONException thrown by the action's parse is caught below like a transport
            // failure, so the caller gets code -1.
            return new HttpActionResponse(code, headers, results, action.parse(json));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Request " + action.getPath() + " to " + server + " failed", e);
            // -1 is never a real HTTP status, so it lets callers tell a failed request from an
            // error reply.
            return new HttpActionResponse(-1, null, null, null);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only once, at the end, so a multi-byte UTF-8 character split
            // across two chunks is still read correctly.
            return out.toString("UTF-8");
        }
    }
}
