/*
 * Robolectric tests for the intro screens that build a real IntroActivity, drive its pager and
 * fragments, and click their views. Each test finds the effect of a click through the activity's
 * shadow, by reading the intent it started. The pager test reads the pages through the adapter.
 * The second test adds InviteFragment and RateFragment straight into the activity's content view.
 */
package unique.packagename.registration.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.registration.WelcomeActivity;
import unique.packagename.registration.intro.first.InviteFragment;
import unique.packagename.registration.intro.first.RateFragment;
import unique.packagename.registration.intro.web.FreeCallFragment;
import unique.packagename.registration.intro.web.IntroFragment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * getNextStartedActivity takes the oldest intent not yet read, so each call uses up one start
     * and calls must follow the order of the clicks. A null action means an explicit intent,
     * checked by its component class name; any other action is checked by its data URI.
     */
    private static void assertStarted(IntroActivity activity, String action, String target) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(target, action == null ? intent.getComponent().getClassName() : intent.getDataString());
    }

    @Test
    public void pagerShowsTheWebPagesInOrderAndSkipLeavesForWelcome() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // With page 0 current, a limit of 2 keeps all three pages created, and idling the main
        // looper runs the pending pager work, so every page below has a view.
        pager.setOffscreenPageLimit(2);
        shadowOf(activity.getMainLooper()).idle();
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertTrue(((Fragment) adapter.instantiateItem(pager, 0)) instanceof FreeCallFragment);
        for (int i = 0; i < 3; i++) {
            IntroFragment page = (IntroFragment) adapter.instantiateItem(pager, i);
            // Page numbers are 1-based: adapter position 0 reports page 1.
            assertEquals(i + 1, page.getPageNumber());
            WebView web = (WebView) page.getView().findViewById(R.id.web);
            assertEquals("http://www.acmevoice.example", shadowOf(web).getLastLoadedUrl());
        }
        ((IntroFragment) adapter.instantiateItem(pager, 2)).getView().findViewById(R.id.skip).performClick();
        // Skip on the last page must start WelcomeActivity and also finish the intro activity.
        assertStarted(activity, null, WelcomeActivity.class.getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstPagesShowTheInviteTextAndOpenTheirWebPages() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        InviteFragment invite = new InviteFragment();
        RateFragment rates = new RateFragment();
        // commitNow attaches both fragments at once, so getView() is not null in the checks that
        // follow.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, invite).add(android.R.id.content, rates).commitNow();

        assertEquals("Invite your friends to Acme Voice and call them for free",
                ((TextView) invite.getView().findViewById(R.id.info_text)).getText().toString());
        // Each click is checked right away, so every assertStarted reads the intent from the click
        // just before it.
        invite.getView().findViewById(R.id.offer).performClick();
        assertStarted(activity, Intent.ACTION_VIEW, "http://www.acmevoice.example");
        invite.getView().findViewById(R.id.skip).performClick();
        assertStarted(activity, null, WelcomeActivity.class.getName());
        rates.getView().findViewById(R.id.rates).performClick();
        assertStarted(activity, Intent.ACTION_VIEW, "http://www.acmevoice.example");
        rates.getView().findViewById(R.id.skip).performClick();
        assertStarted(activity, null, WelcomeActivity.class.getName());
    }
}
