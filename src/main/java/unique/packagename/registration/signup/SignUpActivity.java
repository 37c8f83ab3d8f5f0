/*
 * Sign-up screen with a single input field whose setup comes from the mode extra. The two static
 * factories build intents that carry MODE_PHONE_NUMBER or MODE_EMAIL_OR_USERNAME, and onCreate
 * reads that extra to choose the hint and the keyboard type.
 */
package unique.packagename.registration.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import unique.packagename.R;

/**
 * Sign-up screen, opened either for a phone number or for an e-mail address or username.
 */
public class SignUpActivity extends Activity {
	public static final String EXTRA_MODE = "mode";
	public static final int MODE_PHONE_NUMBER = 1;
	public static final int MODE_EMAIL_OR_USERNAME = 2;

	public static Intent newInstanceSignUpByPhoneNumber(Context context) {
		return new Intent(context, SignUpActivity.class).putExtra(EXTRA_MODE, MODE_PHONE_NUMBER);
	}

	public static Intent newInstanceSignUpByEmailOrUsername(Context context) {
		return new Intent(context, SignUpActivity.class).putExtra(EXTRA_MODE, MODE_EMAIL_OR_USERNAME);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_signup);
		EditText input = findViewById(R.id.input);
		// The default is MODE_EMAIL_OR_USERNAME and only MODE_PHONE_NUMBER is tested for, so a
		// missing or unknown mode gets the text branch. For example, mode 3 gets the
		// e-mail/username hint and keyboard.
		if (getIntent().getIntExtra(EXTRA_MODE, MODE_EMAIL_OR_USERNAME) == MODE_PHONE_NUMBER) {
			input.setHint(R.string.phone_number);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
		} else {
			input.setHint(R.string.email_or_username);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
	}
}
