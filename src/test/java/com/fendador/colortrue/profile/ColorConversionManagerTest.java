/*
 * Robolectric tests of how photos are converted for display. DisplayModel measures a modelled
 * display and builds its profile, then ProfileManager makes a table from a photo's profile to that
 * display profile, and the gallery's MediaAdapter draws the photo through it. Other tests cover a
 * photo profile given only by its file path, and ProfileRecord equality while the ambient light
 * level changes. ProfileManager is a process-wide singleton, so its static instance is cleared by
 * reflection before and after each test.
 */
package com.fendador.colortrue.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;
import com.fendador.mobiledisplaycalibration.ui.MediaAdapter;
import com.fendador.mobiledisplaycalibration.ui.MediaItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ColorConversionManagerTest {

    /** The profile manager lives as long as the app; each test here is a new app. */
    @After
    public void forgetTheProfileManager() {
        // With the static field cleared, the next getInstance makes a new manager, which must then
        // be init-ed with the new test's context.
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
    }

    /** The gallery shows a photo through the table from its profile to the display profile, and as it is while the calibrate button is held. */
    @Test
    public void galleryPhotosGoThroughTheDisplayProfileWhileCalibrationIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manager is also cleared at the start, so the test does not depend on which test ran
        // before it.
        forgetTheProfileManager();
        // a display whose white is bluer than the D65 the profile asks for
        assertTrue(DisplayModel.calibrate(context, 1.3));
        DisplayModel.buildProfile(context, new ProfileSettings());
        File photo = new File(context.getCacheDir(), "photo.png");
        Bitmap pixels = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The photo is all white except one reddish pixel at 0,0. PNG is lossless, so the file
        // keeps these exact values.
        pixels.eraseColor(Color.rgb(255, 255, 255));
        pixels.setPixel(0, 0, Color.rgb(200, 60, 20));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ProfileManager manager = ProfileManager.getInstance();
        manager.init(context);
        manager.setEnabled(true);
        manager.applyColorProfile(null);
        Bitmap shown = show(context, photo);
        // Pixel 4,4 is white. Through the table, its blue drops below 240 while red stays above
        // 250, pulling in the display's excess blue.
        assertTrue(Color.blue(shown.getPixel(4, 4)) < 240 && Color.red(shown.getPixel(4, 4)) > 250);
        // red stays red: the channels are not swapped
        assertTrue(Color.red(shown.getPixel(0, 0)) > 150 && Color.blue(shown.getPixel(0, 0)) < 60);

        manager.setEnabled(false);
        // With the manager disabled, the same white pixel comes back exactly white.
        assertEquals(Color.WHITE, show(context, photo).getPixel(4, 4));
    }

    /** A profile given by its file, with no bytes read, is the source of the table. */
    @Test
    public void aPhotoProfileGivenByItsFileBuildsTheTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        forgetTheProfileManager();
        assertTrue(DisplayModel.calibrate(context, 1.3));
        DisplayModel.buildProfile(context, new ProfileSettings());
        // The buffer is sized to the raw sRGB profile; the assertion confirms that one read filled
        // it.
        byte[] srgb = new byte[20420];
        assertEquals(srgb.length, context.getResources().openRawResource(R.raw.srgb_profile).read(srgb));
        File file = new File(context.getCacheDir(), "srgb.icc");
        Files.write(file.toPath(), srgb);
        ColorProfile profile = new ColorProfile(context, "srgb", ByteBuffer.wrap(srgb));
        // With the bytes cleared and only the path set, the table can be built only from the file
        // on disk.
        profile.profileData = null;
        profile.profilePath = file.getPath();

        ProfileManager manager = ProfileManager.getInstance();
        manager.init(context);
        manager.applyColorProfile(profile);
        ColorConversionManager cache = manager.getCache();
        // The cache counts the tables asked for and the ones answered. When the two counts match,
        // the work is done and lut can be checked.
        DisplayModel.await(() -> cache.answered == cache.asked);
        assertNotNull(cache.lut);
    }

    /** The record of a table's inputs is equal for equal inputs, and stays so as the light sensor reads another level. */
    @Test
    public void recordsOfTheSameInputsStayEqualAsTheLightChanges() {
        byte[] photo = new byte[100];
        photo[50] = 7;
        // new String and photo.clone give objects that are equal in content but not identical, so
        // the record must compare by content.
        ProfileRecord record = new ProfileRecord(new String("photo.icc"), photo, null, null, 0, photo.clone(), Illuminant.D65, 0, 0, 0);
        Set<ProfileRecord> records = new HashSet<>(Collections.singleton(record));
        // ambientLux is static, so it is raised here to simulate a new light-sensor reading and
        // restored in finally for later tests.
        float lux = ReflectionHelpers.getStaticField(ProfileManager2.class, "ambientLux");
        ReflectionHelpers.setStaticField(ProfileManager2.class, "ambientLux", lux + 100);
        try {
            // HashSet.contains needs equal hashCode and equals, so the lookup succeeds only if
            // both ignore the changed lux.
            assertTrue(records.contains(new ProfileRecord(new String("photo.icc"), photo.clone(), null, null, 0, photo.clone(), Illuminant.D65, 0, 0, 0)));
        } finally {
            ReflectionHelpers.setStaticField(ProfileManager2.class, "ambientLux", lux);
        }
    }

    private static Bitmap show(Context context, File photo) {
        MediaAdapter adapter = new MediaAdapter(context, Collections.singletonList(new MediaItem(photo.getPath())));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        ImageView view = (ImageView) holder.itemView;
        // The view is given the photo's own 8×8 size before binding.
        view.measure(View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 8, 8);
        adapter.onBindViewHolder(holder, 0);
        // The image loads asynchronously; await runs the main looper until a drawable is set.
        DisplayModel.await(() -> view.getDrawable() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
