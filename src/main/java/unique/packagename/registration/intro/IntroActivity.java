/*
 * Shows the intro as a swipeable pager whose pages are fixed when the activity is created: three
 * web pages when VParameters.WEB_INTRO is set, or else two pages from the first package. Pages
 * leave the intro through skipIntro.
 */
package unique.packagename.registration.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import unique.packagename.R;
import unique.packagename.registration.WelcomeActivity;
import unique.packagename.registration.intro.web.FreeCallFragment;
import unique.packagename.registration.intro.web.InviteFragment;
import unique.packagename.registration.intro.web.RateFragment;
import unique.packagename.version.VParameters;

/**
 * Intro pages in a pager: the web pages when VParameters.WEB_INTRO is set, else the first pages.
 */
public class IntroActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		// The adapter reads this array by position, so getCount has to stay pages.length. If it
		// did not, getItem would index past the end of the array.
		final Fragment[] pages = VParameters.WEB_INTRO
				? new Fragment[]{new FreeCallFragment(), new InviteFragment(), new RateFragment()}
				: new Fragment[]{new unique.packagename.registration.intro.first.InviteFragment(),
						new unique.packagename.registration.intro.first.RateFragment()};
		((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
	}

	/**
	 * Opens WelcomeActivity, then finishes this activity so that Back does not return to the
	 * intro.
	 */
	public void skipIntro() {
		startActivity(new Intent(this, WelcomeActivity.class));
		finish();
	}
}
