/*
 * Shows an intro page with an info text naming the app, a skip control that hands back to
 * IntroActivity, and an offer control that opens a web page through a view intent. onCreateView
 * looks up the views, and onActivityCreated fills the text, stores the host activity and then
 * attaches the listeners, so startOfferPage always has an activity to launch from.
 */
package unique.packagename.registration.intro.first;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.voipswitch.util.Log;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.registration.intro.IntroActivity;

public class InviteFragment extends VippieFragment {
	/**
	 * Set in onActivityCreated before the listeners are attached, so any click finds it already
	 * set.
	 */
	private Activity mActivity;
	private LinearLayout mSkip;
	private LinearLayout mOffer;
	private TextView mInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.intro_invite, container, false);

		mSkip = v.findViewById(R.id.skip);
		mOffer = v.findViewById(R.id.offer);
		mInfo = v.findViewById(R.id.info_text);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment invite activity created");

		mActivity = getActivity();
		// The app name fills the placeholder in the intro string, and the result is parsed as HTML
		// so that markup in the string is shown as styled text.
		mInfo.setText(Html.fromHtml(String.format(mActivity.getString(R.string.intro_invite), mActivity.getString(R.string.app_name))));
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

		mOffer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOfferPage();
			}
		});
	}

	protected void startOfferPage() {
		Uri uri = Uri.parse("http://www.acmevoice.example");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
	}
}
