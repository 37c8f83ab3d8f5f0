/*
 * Counts how many of the app's activities are started and how many are resumed, using the
 * lifecycle callbacks it registers for itself in onCreate. The counters are static and
 * process-wide, so any code can call isApplicationInForeground or isApplicationOnScreen without a
 * reference to the Application.
 */
package unique.packagename;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the app's activities, so that background work can tell whether the user sees the app.
 */
public class VippieApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static int sStarted;
	private static int sResumed;

	@Override
	public void onCreate() {
		super.onCreate();
		// Both counts start from zero before any callback can arrive.
		sStarted = 0;
		sResumed = 0;
		registerActivityLifecycleCallbacks(this);
	}

	/** An activity of the app is started (visible, maybe behind another window). */
	public static boolean isApplicationInForeground() {
		return sStarted > 0;
	}

	/** An activity of the app is resumed (in front, taking input). */
	public static boolean isApplicationOnScreen() {
		return sResumed > 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Each start is balanced by a stop. When one activity hands over to another, the new one
		// starts before the old one stops, so the count does not pass through zero.
		sStarted++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		sResumed++;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		sResumed--;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		sStarted--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
