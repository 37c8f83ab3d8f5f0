/*
 * Stand-in for the voipswitch library's log helper, which no registry serves: only the call that
 * the intro pages make, writing through android.util.Log under one tag.
 */
package com.voipswitch.util;

public class Log {
	private static final String TAG = "Vippie";

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}
}
