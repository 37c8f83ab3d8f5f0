/*
 * Supplies the third web intro page for IntroFragment: a fixed page address, page number 3, and a
 * null name.
 */
package unique.packagename.registration.intro.web;

import android.content.Context;

public class RateFragment extends IntroFragment {
	@Override
	public String getName(Context context) {
		return null;
	}

	@Override
	public String getPageUrl() {
		return "www.acmevoice.example";
	}

	@Override
	public int getPageNumber() {
		return 3;
	}
}
