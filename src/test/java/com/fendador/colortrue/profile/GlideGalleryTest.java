package com.fendador.colortrue.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.GlideGallery;
import com.fendador.mobiledisplaycalibration.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideGalleryTest {

    /** The profile manager lives as long as the app; each test here is a new app. */
    @After
    public void forgetTheProfileManager() {
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
    }

    /** The white point chosen in the drawer's dialog is saved, and the gallery shows it when it opens again. */
    @Test
    public void theWhitePointChosenInTheDrawerIsKept() {
        Application context = RuntimeEnvironment.getApplication();
        forgetTheProfileManager();
        assertTrue(DisplayModel.calibrate(context, 1));
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        GlideGallery gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        DisplayModel.await(() -> ProfileManager.getInstance().isEnabled());

        gallery.findViewById(R.id.whitePointLayout).performClick();
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.SCSradioGroup);
        choices.getChildAt(Illuminant.D50.ordinal()).performClick();
        assertEquals(Illuminant.D50.name(), context.getSharedPreferences("ConfigurationPreferences", 0).getString("whitePointPreference", null));
        gallery.finish();

        gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        assertEquals(context.getString(R.string.d50), ((TextView) gallery.findViewById(R.id.whitePointSelected)).getText().toString());
    }
}
