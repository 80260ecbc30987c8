/*
 * Tests of the launch path from the splash through the licence agreement and the privacy policy to
 * the home screen, driven by advancing the main looper's clock. The public static helpers are
 * shared with the help tests: waitFor moves the clock, next drains started intents up to the first
 * that names a component, follow checks that intent's target and builds the activity with it, and
 * pickedFrom finds a pick request. next and pickedFrom both consume the same queue of started
 * intents, so calling one can discard an intent the other would have found.
 */
package com.fendador.mobiledisplaycalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fendador.mobiledisplaycalibration.help.HelpGettingStartedFullscreen;
import com.fendador.mobiledisplaycalibration.policies.EndUserLicenseAgreements;
import com.fendador.mobiledisplaycalibration.policies.PrivacyPolicyScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    public static void waitFor(long millis) {
        // idleFor advances the looper clock and runs every message that comes due within it, so a
        // postDelayed runnable fires without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next screen of the app that the given activity asked for (system requests, such as permissions, aside). */
    public static Intent next(Activity from) {
        Intent intent;
        do {
            // Intents without a component, such as implicit system requests, are skipped; the loop
            // ends on the first explicit intent, or on null once the queue is empty.
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Starts the activity that the given one asked for, with the intent it sent. */
    public static Activity follow(Activity from, Class<? extends Activity> expected) {
        Intent intent = next(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building with the intent that was sent gives the new activity the extras the app passed.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Where the photo picker that the given activity asked for looks for photos. */
    public static Uri pickedFrom(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_PICK.equals(intent.getAction()));
        return intent == null ? null : intent.getData();
    }

    @Test
    public void splashShowsThreeSecondsThenTheAgreementOnAFreshInstall() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // At 2900 ms the splash must not yet have asked for anything; the further 100 ms reaches
        // the 3000 ms mark, where the agreement follows.
        waitFor(2900);
        assertNull(next(splash));

        waitFor(100);
        follow(splash, EndUserLicenseAgreements.class);
        assertTrue(splash.isFinishing());
    }

    /** Left during its three seconds and come back to, the splash shows its three seconds again, then the agreement. */
    @Test
    public void splashLeftAndComeBackToGoesOnToTheAgreement() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor(1000);
        // Stopped at 1000 ms and left for 5000 ms, the splash must not move on, even though its
        // first deadline has passed while it was stopped.
        splash.pause().stop();
        waitFor(5000);
        assertNull(next(splash.get()));

        // After the restart the full 3000 ms is needed again, not the 2000 ms that were left when
        // the splash was stopped.
        splash.restart().resume();
        waitFor(3000);
        follow(splash.get(), EndUserLicenseAgreements.class);
    }

    @Test
    public void onceBothAgreementsAreAcceptedTheNextLaunchGoesHomeWithoutTheTour() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(3000);
        Activity agreement = follow(splash, EndUserLicenseAgreements.class);
        agreement.findViewById(R.id.TCacceptButton).performClick();
        Activity privacy = follow(agreement, PrivacyPolicyScreen.class);
        privacy.findViewById(R.id.PPacceptButton).performClick();
        Activity home = follow(privacy, CalibrationHomepage.class);
        // On the first launch the home screen starts the tour within a second. Closing it
        // completes the first run, so the relaunch below must reach the home screen with no tour
        // started after it.
        waitFor(1000);
        follow(home, HelpGettingStartedFullscreen.class).findViewById(R.id.gettingStartedCloseButton).performClick();

        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(3000);
        home = follow(splash, CalibrationHomepage.class);
        waitFor(1000);
        assertNull(next(home));
    }

    @Test
    public void declineClosesTheAgreementAndGoesBackFromThePrivacyPolicy() {
        Activity agreement = Robolectric.buildActivity(EndUserLicenseAgreements.class).setup().get();
        agreement.findViewById(R.id.TCdeclineButton).performClick();
        assertTrue(agreement.isFinishing());

        Activity privacy = Robolectric.buildActivity(PrivacyPolicyScreen.class).setup().get();
        privacy.findViewById(R.id.PPdeclineButton).performClick();
        assertTrue(privacy.isFinishing());
        // Declining the privacy policy finishes it without starting another screen.
        assertNull(next(privacy));
    }
}
