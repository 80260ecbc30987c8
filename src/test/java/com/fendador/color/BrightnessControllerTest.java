/*
 * Runs under Robolectric against a real Activity. One test checks that repeated brightness
 * decreases from full step down through the system brightness setting and end with the window set
 * to 3%. The other checks that asking for manual mode without leave to write system settings keeps
 * the mode unchanged and opens the system screen for that permission.
 */
package com.fendador.color;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;

@RunWith(RobolectricTestRunner.class)
public class BrightnessControllerTest {

    @Test
    public void brightnessStepsDownByAFifthToThreePercent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrightnessController controller = BrightnessController.getInstance(activity);
        // Starting at full brightness makes the steps known: 255 drops by 51, a fifth of 255, to
        // 204, 153, 102 and 51. The fifth step stops at 7, which is 0.03 × 255 = 7.65 with the
        // fraction dropped.
        controller.setFullBrightness();
        int[] steps = new int[5];
        for (int i = 0; i < 5; i++) {
            controller.decreaseBrightness();
            // Each step is read back from the system setting, not from the controller, so the test
            // sees what was actually written.
            steps[i] = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        }

        assertEquals("[204, 153, 102, 51, 7]", java.util.Arrays.toString(steps));
        // The window's own brightness is a fraction from 0 to 1, so the last step shows there as
        // 0.03.
        assertEquals(0.03f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
    }

    @Test
    public void manualModeWaitsForTheUserToAllowWritingSettings() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
        // MODE_ERRORED denies this app's uid the write-settings operation, so the controller may
        // not change the mode itself.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Automatic mode is set beforehand so the first assertion can show it was left untouched.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        BrightnessController.getInstance(activity).setManualBrightnessMode();

        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
