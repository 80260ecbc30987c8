/*
 * Robolectric tests of the home activity. Each test builds it through setup() and checks one of
 * three things: what the user sees on launch, the intent the Photos menu item sends, or how the
 * analytics flag is set from stored preferences. The picker check borrows
 * SplashScreenTest.pickedFrom, which scans the activity's started intents for a pick request.
 */
package com.fendador.mobiledisplaycalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.ui.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class CalibrationHomepageTest {

    @Test
    public void opensWithActionBarBackgroundMenuAndTheNoDeviceState() {
        CalibrationHomepage home = Robolectric.buildActivity(CalibrationHomepage.class).setup().get();

        ActionBar bar = home.getActionBar();
        assertTrue(bar.isShowing());
        assertEquals(home.getString(R.string.app_name), bar.getTitle());
        assertNotNull(bar.getSubtitle());
        assertNotNull(((ImageView) home.findViewById(R.id.CMsplashBackground)).getDrawable());
        // RoboMenu is a plain menu that onCreateOptionsMenu fills when called directly, so the
        // test can read the item order; the gallery item is expected at index 0.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertEquals(R.id.galleryActionItem, menu.getItem(0).getItemId());
        assertEquals(home.getString(R.string.helpHint), menu.findItem(R.id.informationActionItem).getTitle());
        assertEquals(home.getString(R.string.noDeviceFound), ((TextView) home.findViewById(R.id.CMdeviceDescription)).getText());
        assertEquals(home.getString(R.string.productConnectionHint),
                ((TextView) home.findViewById(R.id.CMdeviceProductIdentification)).getText());
        // getCreatedFromResId tells which drawable resource the shadow built the image from, so
        // the no-device picture is checked by resource id rather than by pixels.
        assertEquals(R.drawable.no_device_found,
                shadowOf(((ImageView) home.findViewById(R.id.CMdeviceImageView)).getDrawable()).getCreatedFromResId());
    }

    /** The Photos item opens the picker on the device's photos, which are on external storage. */
    @Test
    public void thePhotosItemPicksAmongTheDevicesPhotos() {
        CalibrationHomepage home = Robolectric.buildActivity(CalibrationHomepage.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.galleryActionItem);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SplashScreenTest.pickedFrom(home));
    }

    /** The screens report to the analytics stand-in while FeatureFlags.enabled: on unless the user opted out. */
    @Test
    public void analyticsAreOnUnlessTheUserOptedOut() {
        // The flag is static and outlives any one activity, so it is forced off first; reading
        // true after the build proves the launch set it when no opt-out is stored.
        FeatureFlags.enabled = false;
        Robolectric.buildActivity(CalibrationHomepage.class).setup();
        assertTrue(FeatureFlags.enabled);

        // Writing analyticsEnabled false into the preferences file the app reads makes the next
        // launch turn the flag off; commit writes synchronously, so the build below sees the
        // value.
        RuntimeEnvironment.getApplication().getSharedPreferences("initialScreenPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("analyticsEnabled", false).commit();
        Robolectric.buildActivity(CalibrationHomepage.class).setup();
        assertFalse(FeatureFlags.enabled);
        // The static flag is restored so later tests in the same JVM start with analytics on.
        FeatureFlags.enabled = true;
    }
}
