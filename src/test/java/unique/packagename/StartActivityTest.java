/*
 * Robolectric tests of app start-up. They check that the launcher forwards to WelcomeActivity and
 * finishes, and that VippieApplication's static foreground and on-screen flags follow an activity
 * through its lifecycle.
 */
package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.registration.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherOpensWelcomeScreenWhileIntroIsDisabled() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void applicationTracksStartedAndResumedActivities() {
        // Before any activity is built in this test, the app counts as neither in the foreground
        // nor on screen.
        assertFalse(VippieApplication.isApplicationInForeground());
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(VippieApplication.isApplicationOnScreen());
        // Pausing ends on-screen but keeps foreground, and only stopping ends foreground. So
        // on-screen follows resume and pause, while foreground follows start and stop.
        controller.pause();
        assertFalse(VippieApplication.isApplicationOnScreen());
        assertTrue(VippieApplication.isApplicationInForeground());
        controller.stop();
        assertFalse(VippieApplication.isApplicationInForeground());
    }
}
