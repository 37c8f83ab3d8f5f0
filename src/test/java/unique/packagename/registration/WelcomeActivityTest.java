/*
 * Robolectric tests of how WelcomeActivity gates phone sign-up on READ_PHONE_STATE. The phone
 * button counts as locked when it is activated and the permission text is visible. The tests drive
 * grants, denials, the settings round trip and permission results against that state. openedSignUp
 * turns a button click into a live SignUpActivity, so each mode is checked on the real screen.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import unique.packagename.R;
import unique.packagename.registration.signup.SignUpActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Builds a fresh activity through create, start and resume on every call.
     */
    private WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /**
     * Consumes the next started intent, so each call has to follow a click that starts exactly
     * SignUpActivity. That intent is then used to build the screen.
     */
    private SignUpActivity openedSignUp(WelcomeActivity activity, int button) {
        activity.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    /**
     * Locked means the button is activated and the text is visible. Unlocked means not activated
     * and the text GONE, not merely INVISIBLE.
     */
    private void assertPhoneLocked(WelcomeActivity activity, boolean locked) {
        assertEquals(locked, activity.findViewById(R.id.phone_number).isActivated());
        assertEquals(locked ? View.VISIBLE : View.GONE,
                activity.findViewById(R.id.enable_phone_permission_text).getVisibility());
    }

    @Test
    public void buttonsOpenSignUpInTheirModeWhenPhoneStateIsGranted() {
        // Granted before setup, so the screen is expected to start unlocked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity activity = start();
        assertEquals("Welcome to Acme Voice", ((TextView) activity.findViewById(R.id.welcome_to)).getText().toString());
        assertPhoneLocked(activity, false);

        // The email button gives the text hint. The phone button gives the phone hint and
        // TYPE_CLASS_PHONE, matching SignUpActivity's phone branch.
        EditText input = (EditText) openedSignUp(activity, R.id.email).findViewById(R.id.input);
        assertEquals("E-mail or username", input.getHint().toString());
        input = (EditText) openedSignUp(activity, R.id.phone_number).findViewById(R.id.input);
        assertEquals("Phone number", input.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, input.getInputType());
    }

    @Test
    public void withoutPhoneStateThePhoneButtonIsLockedAndAsksForIt() {
        // The controller is kept so that pause and resume can later make the screen re-check the
        // permission.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        assertEquals(9, request.requestedPermissions.length);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[2]);
        assertPhoneLocked(activity, true);

        // No rationale due: the app's settings page opens.
        activity.findViewById(R.id.phone_number).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is package: plus the app's package name, so the details page is the one for
        // this app.
        assertEquals("package:unique.packagename", settings.getDataString());

        // Granted there: back on the screen the button is unlocked; withdrawn: locked again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The lock state is checked after a pause and resume, the lifecycle path that coming back
        // from settings goes through.
        controller.pause().resume();
        assertPhoneLocked(activity, false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        controller.pause().resume();
        assertPhoneLocked(activity, true);

        // Once a rationale is due, the same click is expected to request READ_PHONE_STATE on its
        // own, under request code 7.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        activity.findViewById(R.id.phone_number).performClick();
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }

    @Test
    public void permissionResultsUnlockThePhoneButton() {
        // The permission names are left null, so only the code and the grant results reach the
        // activity. Under code 6 only position 2 decides: all granted except position 2 locks, and
        // only position 2 granted unlocks.
        String[] all = new String[9];
        WelcomeActivity activity = start();
        activity.onRequestPermissionsResult(6, all, new int[]{GRANTED, GRANTED, DENIED, GRANTED, GRANTED, GRANTED,
                GRANTED, GRANTED, GRANTED});
        assertPhoneLocked(activity, true);
        activity.onRequestPermissionsResult(6, all, new int[]{DENIED, DENIED, GRANTED, DENIED, DENIED, DENIED,
                DENIED, DENIED, DENIED});
        assertPhoneLocked(activity, false);

        activity = start();
        // Under code 7, the results {GRANTED, DENIED} leave the button locked, while a single
        // {GRANTED} unlocks it.
        activity.onRequestPermissionsResult(7, new String[2], new int[]{GRANTED, DENIED});
        assertPhoneLocked(activity, true);
        activity.onRequestPermissionsResult(7, new String[1], new int[]{GRANTED});
        assertPhoneLocked(activity, false);
        // Once unlocked, the phone button opens sign-up in MODE_PHONE_NUMBER. The default 0
        // matches neither mode, so a missing extra fails the check.
        assertEquals(SignUpActivity.MODE_PHONE_NUMBER, openedSignUp(activity, R.id.phone_number).getIntent()
                .getIntExtra(SignUpActivity.EXTRA_MODE, 0));
    }
}
