/*
 * Tests of the help centre, reached through the home screen's information item. Each of its rows
 * starts its own screen, and the tutorial and settings screens must show their help text as the
 * first child of their root layout. A separate test checks that the help centre's Photos item asks
 * for a pick among external image content.
 */
package com.fendador.mobiledisplaycalibration.help;

import static com.fendador.mobiledisplaycalibration.SplashScreenTest.follow;
import static com.fendador.mobiledisplaycalibration.SplashScreenTest.next;
import static com.fendador.mobiledisplaycalibration.SplashScreenTest.pickedFrom;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.CalibrationHomepage;
import com.fendador.mobiledisplaycalibration.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    private static String text(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The text is read as the first child of the first child of the content frame, so these
        // screens must keep their help TextView at that position in their layout.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void informationOpensTheHelpCentreWhoseRowsOpenTutorialGettingStartedAndSettings() {
        Activity home = Robolectric.buildActivity(CalibrationHomepage.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.informationActionItem);
        Activity help = follow(home, HelpScreen.class);

        help.findViewById(R.id.HLPtutorialLayout).performClick();
        Activity tutorial = follow(help, HelpTutorial.class);
        help.findViewById(R.id.HLPgettingStartedLayout).performClick();
        // Only the intent is checked here and the tour is not built; next removes the intent from
        // the queue, so the settings row's intent is the next one read.
        assertEquals(HelpGettingStartedFullscreen.class.getName(), next(help).getComponent().getClassName());
        help.findViewById(R.id.HLPsettingsLayout).performClick();
        Activity settings = follow(help, HelpSettings.class);

        assertEquals(help.getString(R.string.helpTutorialText), text(tutorial));
        assertEquals(help.getString(R.string.helpSettingsText), text(settings));
    }

    /** The help centre's Photos item opens the picker on the device's photos, which are on external storage. */
    @Test
    public void thePhotosItemPicksAmongTheDevicesPhotos() {
        Activity help = Robolectric.buildActivity(HelpScreen.class).setup().get();
        shadowOf(help).clickMenuItem(R.id.galleryActionItem);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pickedFrom(help));
    }
}
