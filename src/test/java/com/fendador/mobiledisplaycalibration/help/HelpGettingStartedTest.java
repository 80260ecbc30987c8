/*
 * Tests of the getting-started tour in its fullscreen and dialog forms. The tour is reached from a
 * first visit to the home screen, paged by a swipe and by touching a page bullet, closed,
 * recreated on its third page, and shown floating on large screens. Helpers from SplashScreenTest
 * advance the looper and follow started intents. A bullet's state is read from the drawable
 * resource its image was created from.
 */
package com.fendador.mobiledisplaycalibration.help;

import static com.fendador.mobiledisplaycalibration.SplashScreenTest.follow;
import static com.fendador.mobiledisplaycalibration.SplashScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.CalibrationHomepage;
import com.fendador.mobiledisplaycalibration.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpGettingStartedTest {

    /**
     * A freshly built home screen counts as a first launch in each test, so within a second it
     * starts the given tour variant, which follow checks by class name.
     */
    private static Activity tourFromFirstHomepageVisit(Class<? extends Activity> variant) {
        Activity home = Robolectric.buildActivity(CalibrationHomepage.class).setup().get();
        waitFor(1000);
        return follow(home, variant);
    }

    private static boolean bulletActive(Activity tour, int id) {
        return shadowOf(((ImageView) tour.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.bullet_active;
    }

    /** Made again by the system, as the tour is when the activity is recreated, the page in view keeps its own content. */
    private static void aPageMadeAgainKeepsItsContent(Class<? extends Activity> variant) {
        ActivityController<? extends Activity> tour = Robolectric.buildActivity(variant).setup();
        ((ViewPager) tour.get().findViewById(R.id.gettingStartedViewPager)).setCurrentItem(2, false);
        tour.recreate();
        waitFor(1000);
        ViewPager pager = tour.get().findViewById(R.id.gettingStartedViewPager);
        // Asking the adapter for the current position yields that page's fragment, whose view must
        // carry the third page's header again after recreation.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(tour.get().getText(R.string.deviceNeededPage).toString(),
                ((TextView) page.getView().findViewById(R.id.FRdeviceHeader)).getText().toString());
    }

    @Test
    public void aFullscreenPageMadeAgainKeepsItsContent() {
        aPageMadeAgainKeepsItsContent(HelpGettingStartedFullscreen.class);
    }

    @Test
    @Config(qualifiers = "large")
    public void aDialogPageMadeAgainKeepsItsContent() {
        aPageMadeAgainKeepsItsContent(HelpGettingStartedDialog.class);
    }

    @Test
    public void sixPagesPagedBySwipeAndBulletsThenClosed() {
        Activity tour = tourFromFirstHomepageVisit(HelpGettingStartedFullscreen.class);
        ViewPager pager = tour.findViewById(R.id.gettingStartedViewPager);
        assertEquals(6, pager.getAdapter().getCount());
        // Reaching the tour has already cleared the stored first-launch flag.
        assertFalse(tour.getSharedPreferences("initialScreenPreferences", Context.MODE_PRIVATE).getBoolean("isInitialLaunch", true));

        long time = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // The drag starts 10 px from the right edge and moves left by a twelfth of the width every
        // 20 ms for ten steps, ending at W/6 - 10; the release at W/6 at 220 ms completes a
        // leftward swipe to the second page.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - pager.getWidth() * i / 12f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, pager.getWidth() / 6f, y, 0));
        // A second of idling lets the pager's settle animation finish before the current item is
        // read.
        waitFor(1000);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(bulletActive(tour, R.id.navigationPageTwo));

        // Only a down event reaches the sixth bullet, so paging must happen on the touch alone,
        // without a click; (1, 1) just has to fall inside the view.
        tour.findViewById(R.id.navigationPageSix).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(1000);
        assertEquals(5, pager.getCurrentItem());
        assertTrue(bulletActive(tour, R.id.navigationPageSix));
        assertFalse(bulletActive(tour, R.id.navigationPageTwo));

        tour.findViewById(R.id.gettingStartedCloseButton).performClick();
        assertTrue(tour.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void onLargeScreensTheTourIsADialog() {
        assertTrue(tourFromFirstHomepageVisit(HelpGettingStartedDialog.class).getWindow().isFloating());
    }
}
