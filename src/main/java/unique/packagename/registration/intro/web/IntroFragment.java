/*
 * Base class for the web intro pages. Each subclass supplies a URL, and the shared view loads that
 * URL into a WebView and wires the skip button to the hosting activity.
 */
package unique.packagename.registration.intro.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.registration.intro.IntroActivity;

/**
 * Intro page that shows its web page, with a button to skip the intro.
 */
public abstract class IntroFragment extends VippieFragment {

	public abstract String getPageUrl();

	public abstract int getPageNumber();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.intro_web, container, false);
		// The page URLs are bare hosts; WebView needs a scheme.
		String url = getPageUrl();
		((WebView) v.findViewById(R.id.web)).loadUrl(url.contains("://") ? url : "http://" + url);
		// The click casts getActivity() to IntroActivity, so this fragment has to be hosted by
		// IntroActivity. Any other host throws ClassCastException on the click.
		v.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((IntroActivity) getActivity()).skipIntro();
			}
		});
		return v;
	}
}
