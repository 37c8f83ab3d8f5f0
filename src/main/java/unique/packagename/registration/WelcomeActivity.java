/*
 * Shows the registration start screen, where the user picks sign-up by phone number or by email or
 * username, and manages the phone-state permission that the phone path needs. onCreate wires both
 * buttons and, on API 23 and above, asks for a batch of runtime permissions under request code 6.
 * onResume checks the phone-state permission again each time the screen comes back, for example
 * from the settings page. While that permission is missing, the phone button is marked activated,
 * a hint is shown, and a click either requests the permission under code 7 or opens the app's
 * settings. Once it is granted, onRequestPermissionsResult or onResume hides the hint and rewires
 * the click to start phone sign-up.
 */
package unique.packagename.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.registration.signup.SignUpActivity;

public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_welcome);
		// Only READ_PHONE_STATE decides the phone button's state; when it is granted, a click goes
		// straight to phone sign-up.
		int status = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		if(status == PackageManager.PERMISSION_GRANTED){
			findViewById(R.id.phone_number).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
					startActivity(intent);
				}
			});
		}else{
				// Activated marks the button as blocked by the missing permission; onResume and
				// the result handler set it back to false once the permission is granted.
				findViewById(R.id.phone_number).setActivated(true);
				findViewById(R.id.enable_phone_permission_text).setVisibility(View.VISIBLE);
				findViewById(R.id.phone_number).setOnClickListener(new OnClickListener() {	
					public void onClick(View v) {
						// The permission is checked again at click time because it may have been
						// granted after this listener was set; if it is already granted, the click
						// does nothing until onResume or the result handler replaces the listener.
						if (ContextCompat.checkSelfPermission(WelcomeActivity.this,
								Manifest.permission.READ_PHONE_STATE)
								!= PackageManager.PERMISSION_GRANTED) {
							// Should we show an explanation?
							if (!ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this,
									Manifest.permission.READ_PHONE_STATE)) {
								// When the platform reports that no rationale is due, as after a
								// denial with do-not-ask-again, a new request would show no
								// dialog, so the user is sent to this app's system details screen
								// to grant the permission by hand; onResume picks up the change on
								// return.
								Intent intent = new Intent();
								Toast.makeText(WelcomeActivity.this,"For correctly working we require Telephony Permission",Toast.LENGTH_LONG).show();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								  Uri uri = Uri.fromParts("package",
								                   WelcomeActivity.this.getPackageName(), null);
								  intent.setData(uri);
								  startActivity(intent);					
							} else {
								String[]  permissions = {Manifest.permission.READ_PHONE_STATE};
								// Code 7 marks this single-permission request so that
								// onRequestPermissionsResult can tell it apart from the batch
								// request.
								ActivityCompat.requestPermissions(WelcomeActivity.this,permissions,7);
							}

						}
					}
				});
		}
		
		findViewById(R.id.email).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = SignUpActivity.newInstanceSignUpByEmailOrUsername(WelcomeActivity.this);
				startActivity(intent);
			}
		});

		// Runtime permissions exist from API 23 on; below that they are granted at install time,
		// so no request is made.
		if (Build.VERSION.SDK_INT > 22) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

				// The whole batch is requested under code 6 if any checked permission is missing;
				// the result handler reads the phone-state result by its position, index 2, in
				// this array.
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.WRITE_CONTACTS,
								Manifest.permission.READ_CONTACTS,
								Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_SMS,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.CAMERA,
								Manifest.permission.RECORD_AUDIO},
						6);
			}
		}

		((TextView)findViewById(R.id.welcome_to)).setText(getString(R.string.welcome_to_vippie, "Acme Voice"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs after onCreate and on every return to the screen, so a permission granted on
		// the settings page reaches the UI here.
		int status = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		if(status == PackageManager.PERMISSION_GRANTED){
			findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
			findViewById(R.id.phone_number).setActivated(false);
			findViewById(R.id.phone_number).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
					startActivity(intent);
				}
			});
		}else{
				findViewById(R.id.phone_number).setActivated(true);
				findViewById(R.id.enable_phone_permission_text).setVisibility(View.VISIBLE);
				findViewById(R.id.phone_number).setOnClickListener(new OnClickListener() {	
					public void onClick(View v) {
						if (ContextCompat.checkSelfPermission(WelcomeActivity.this,
								Manifest.permission.READ_PHONE_STATE)
								!= PackageManager.PERMISSION_GRANTED) {
							// Should we show an explanation?
							if (!ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this,
									Manifest.permission.READ_PHONE_STATE)) {
								Intent intent = new Intent();
								Toast.makeText(WelcomeActivity.this,"For correctly working we require Telephony Permission",Toast.LENGTH_LONG).show();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								  Uri uri = Uri.fromParts("package",
								                   WelcomeActivity.this.getPackageName(), null);
								  intent.setData(uri);
								  startActivity(intent);					
							} else {
								String[]  permissions = {Manifest.permission.READ_PHONE_STATE};
								ActivityCompat.requestPermissions(WelcomeActivity.this,permissions,7);
							}

						}
					}
				});
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
	    // Code 6 is the batch request from onCreate, and code 7 is the single request from the
	    // phone button.
	    switch (requestCode) {
			case 6:{
				boolean granted = false;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
						// Index 2 is READ_PHONE_STATE in the code-6 array, so only that result
						// decides the outcome; reordering that array changes which permission is
						// read.
						if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
							granted = true;
						}
					if(granted){
					findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
					findViewById(R.id.phone_number).setActivated(false);
					findViewById(R.id.phone_number).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
							startActivity(intent);
						}
					});
					}
				}else{
					// An empty result array, as when the request is cancelled, still hides the
					// hint and enables phone sign-up.
					findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
					findViewById(R.id.phone_number).setActivated(false);
					findViewById(R.id.phone_number).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
							startActivity(intent);
						}
					});
				}
				break;
			}
			case 7:{
				boolean granted = true;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					// Every entry must be granted; because only one permission is requested under
					// code 7, this amounts to the phone-state result.
					for(int i : grantResults){
						if (i != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						}
					}
					if(granted){
					findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
					findViewById(R.id.phone_number).setActivated(false);
					findViewById(R.id.phone_number).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
							startActivity(intent);
						}
					});
					}
				}else{
					findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
					findViewById(R.id.phone_number).setActivated(false);
					findViewById(R.id.phone_number).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
							startActivity(intent);
						}
					});
				}
			}

			default:break;
	    }
	}
}
