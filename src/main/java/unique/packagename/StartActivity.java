/*
 * Picks the first screen once at launch. It opens IntroActivity when VParameters.INTRO_ENABLED is
 * set and WelcomeActivity otherwise.
 */
package unique.packagename;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unique.packagename.registration.WelcomeActivity;
import unique.packagename.registration.intro.IntroActivity;
import unique.packagename.version.VParameters;

/**
 * Launcher: opens the intro when it is enabled, else the registration welcome screen.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, VParameters.INTRO_ENABLED ? IntroActivity.class : WelcomeActivity.class));
		// Finishing here means that Back from the chosen screen does not return to this empty
		// launcher.
		finish();
	}
}
