/*
 * Shows an intro page with a skip control that hands back to IntroActivity and a rates control
 * that opens a web page through a view intent. onCreateView finds the two controls, and
 * onActivityCreated stores the host activity before attaching the listeners, so startRatePage
 * always has an activity to launch from.
 */
package unique.packagename.registration.intro.first;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.voipswitch.util.Log;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.registration.intro.IntroActivity;

public class RateFragment extends VippieFragment {
	private Activity mActivity;
	private LinearLayout mSkip;
	private LinearLayout mRates;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.intro_rates, container, false);

		mSkip = v.findViewById(R.id.skip);
		mRates = v.findViewById(R.id.rates);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment rate activity created");

		mActivity = getActivity();
		setupBtnListeners();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getName(Context context) {
		return null;
	}

	private void setupBtnListeners() {
		// The host must be an IntroActivity, because any other host makes this cast throw.
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IntroActivity)getActivity()).skipIntro();
			}
		});

		mRates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRatePage();
			}
		});
	}

	protected void startRatePage() {
		// A generic view intent is used, so the system chooses which app shows the page.
		Uri uri = Uri.parse("http://www.acmevoice.example");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
	}
}
