/*
 * Applies server commands to the default SharedPreferences. The blocked-number set lives under one
 * key, and each number's phone list lives under its own key. processCommand splits the data into a
 * command name and a JSON object, changes a copy of the stored set and writes it back. isBlocked
 * reads that same set.
 */
package unique.packagename.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs the server's commands, written as name:{json}: "blocked" and "unblocked" add a number to or
 * remove it from the blocked numbers, "phones" stores the phone list of the event's number.
 */
public class ServerCommand implements ICommand {
    private static final String TAG = "ServerCommand";
    private static final String BLOCKED_NUMBERS = "blocked_numbers";
    private static final String PHONES = "phones_";

    @Override
    public void processCommand(Context context, String number, String data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The set is copied because the set that getStringSet returns must not be modified;
        // editing it in place would not be reliably saved.
        Set<String> blocked = new HashSet<>(prefs.getStringSet(BLOCKED_NUMBERS, Collections.<String>emptySet()));
        // Only the first colon splits, so colons inside the JSON survive; for example
        // blocked:{"blocked":"123"} gives the name blocked and adds 123.
        int separator = data.indexOf(':');
        String name = data.substring(0, separator);
        try {
            JSONObject json = new JSONObject(data.substring(separator + 1));
            if ("blocked".equals(name)) {
                blocked.add(json.getString("blocked"));
            } else if ("unblocked".equals(name)) {
                blocked.remove(json.getString("unblocked"));
            } else if ("phones".equals(name)) {
                prefs.edit().putString(PHONES + number, json.getJSONArray("phones").toString()).apply();
                // Returns early so that the blocked set is not rewritten; any other unknown name
                // falls through and rewrites the set unchanged.
                return;
            }
            prefs.edit().putStringSet(BLOCKED_NUMBERS, blocked).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse command " + data, e);
        }
    }

    public static boolean isBlocked(Context context, String number) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(BLOCKED_NUMBERS, Collections.<String>emptySet()).contains(number);
    }
}
