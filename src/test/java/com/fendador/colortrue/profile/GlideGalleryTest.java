package com.fendador.colortrue.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.GlideGallery;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.SplashScreenTest;
import com.fendador.mobiledisplaycalibration.fragments.MediaListFragment;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GlideGalleryTest {

    /** The profile managers, and the measurements that the display profile was read from, live as long as the app; each test here is a new app. */
    @After
    public void forgetTheProfileManagers() {
        DisplayModel.forgetTheProfileManagers();
    }

    /** The white point and the calibrate button's checkbox chosen in the drawer are saved, and the gallery shows them when it opens again. */
    @Test
    public void theChoicesMadeInTheDrawerAreKept() {
        Application context = RuntimeEnvironment.getApplication();
        forgetTheProfileManagers();
        assertTrue(DisplayModel.calibrate(context, 1));
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        GlideGallery gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        DisplayModel.await(() -> ProfileManager.getInstance().isEnabled());

        gallery.findViewById(R.id.whitePointLayout).performClick();
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.SCSradioGroup);
        choices.getChildAt(Illuminant.D50.ordinal()).performClick();
        assertEquals(Illuminant.D50.name(), context.getSharedPreferences("ConfigurationPreferences", 0).getString("whitePointPreference", null));
        gallery.findViewById(R.id.calibrateCheckbox).performClick();
        gallery.finish();

        gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        assertEquals(context.getString(R.string.d50), ((TextView) gallery.findViewById(R.id.whitePointSelected)).getText().toString());
        assertEquals(context.getString(R.string.disabled), ((TextView) gallery.findViewById(R.id.calibrationSecondaryHeading)).getText().toString());
    }

    /**
     * A photo tagged with Adobe RGB (1998), picked with the gallery's own picker, comes first and into view,
     * and shows its file's own values through the table from its profile to the display profile.
     */
    @Test
    public void aTaggedPhotoPickedInTheGalleryIsShownThroughItsProfile() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        forgetTheProfileManagers();
        assertTrue(DisplayModel.calibrate(context, 1));
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri tagged = photo(context, "red.jpg", ColorSpace.Named.ADOBE_RGB, 220, 30, 30);
        Thread.sleep(1000); // the media store dates its photos by the second, and the gallery lists the newest first
        String other = BitmapUtils.getRealPathFromUri(context, photo(context, "grey.jpg", ColorSpace.Named.SRGB, 40, 40, 40));
        GlideGallery gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        DisplayModel.await(() -> ProfileManager.getInstance().isEnabled() && other.equals(photoInView(gallery)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a look at that photo

        shadowOf(gallery).clickMenuItem(R.id.galleryGallerySegue);
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tagged));
        shadowOf(Looper.getMainLooper()).idle(); // the gallery puts in a new list
        DisplayModel.await(() -> photoInView(gallery) != null);
        assertEquals(BitmapUtils.getRealPathFromUri(context, tagged), photoInView(gallery));
        RecyclerView list = gallery.findViewById(R.id.recycler_view);
        DisplayModel.await(() -> showsThroughTheTable(list, new byte[]{(byte) 220, 30, 30, (byte) 255}));
    }

    /** Opened before the storage permission is granted, the gallery asks for it and builds the display profile without failing. */
    @Test
    public void theGalleryOpenedWithoutTheStoragePermissionAsksForIt() {
        Application context = RuntimeEnvironment.getApplication();
        forgetTheProfileManagers();
        assertTrue(DisplayModel.calibrate(context, 1));
        GlideGallery gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        DisplayModel.await(() -> ProfileManager.getInstance().isEnabled());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Refused the storage permission for good, the gallery asks no more, and a setting chosen in the drawer still applies. */
    @Test
    public void theStoragePermissionRefusedForGoodIsNotAskedAgain() {
        Application context = RuntimeEnvironment.getApplication();
        forgetTheProfileManagers();
        assertTrue(DisplayModel.calibrate(context, 1));
        GlideGallery gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        DisplayModel.await(() -> ProfileManager.getInstance().isEnabled());
        ShadowActivity.PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        gallery.onRequestPermissionsResult(0, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(gallery).getLastRequestedPermission());

        gallery.findViewById(R.id.softproofLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.SPStoggleSwitch).performClick();
        assertTrue(ProfileManager.getInstance().getCache().softProof);
    }

    /** Turned before the storage permission is granted, the gallery puts in no list of photos, which it may not read. */
    @Test
    public void turnedWithoutTheStoragePermissionTheGalleryShowsNoList() {
        forgetTheProfileManagers();
        GlideGallery gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        gallery.onConfigurationChanged(new Configuration(gallery.getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(gallery.getSupportFragmentManager().findFragmentByTag(gallery.getString(R.string.glideFragment)));
    }

    /** The gallery's own picker opens on the device's photos, which are on external storage. */
    @Test
    public void theGallerysPickerPicksAmongTheDevicesPhotos() {
        forgetTheProfileManagers();
        GlideGallery gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        shadowOf(gallery).clickMenuItem(R.id.galleryGallerySegue);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SplashScreenTest.pickedFrom(gallery));
    }

    /** Without a display profile, the calibrate menu item says so, also once the drawer has opened. */
    @Test
    public void withoutADisplayProfileTheMenuSaysSo() {
        forgetTheProfileManagers();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        GlideGallery gallery = Robolectric.buildActivity(GlideGallery.class).setup().get();
        DisplayModel.await(() -> !gallery.findViewById(R.id.cieCamToggle).isEnabled());
        ((DrawerLayout) gallery.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false); // at once: the host draws no frames to slide it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> shown = new ArrayList<>();
        gallery.getWindow().getDecorView().findViewsWithText(shown, "No Display Profile Found", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    private static String photoInView(GlideGallery gallery) {
        return ((MediaListFragment) gallery.getSupportFragmentManager().findFragmentByTag(gallery.getString(R.string.glideFragment))).getCurrentPhotoPath();
    }

    /** Whether the list's first photo shows, within a unit, the colour that the table makes of the file's values, once the tables asked for are made. */
    private static boolean showsThroughTheTable(RecyclerView list, byte[] file) {
        ColorConversionManager table = ProfileManager.getInstance().getCache();
        RecyclerView.ViewHolder item = list.findViewHolderForAdapterPosition(0);
        if (table.answered < table.asked || item == null || !(((ImageView) item.itemView).getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) ((ImageView) item.itemView).getDrawable()).getBitmap();
        int color = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        byte[] expected = table.translate(file, 1, 1, 4);
        return Math.abs(Color.red(color) - (expected[0] & 255)) <= 1 && Math.abs(Color.green(color) - (expected[1] & 255)) <= 1
                && Math.abs(Color.blue(color) - (expected[2] & 255)) <= 1;
    }

    /** Adds a JPEG of one colour to the device's media store, tagged with the colour space that it is written in. */
    private static Uri photo(Context context, String name, ColorSpace.Named space, int red, int green, int blue) throws IOException {
        ColorSpace colorSpace = ColorSpace.get(space);
        Bitmap photo = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888, false, colorSpace);
        photo.eraseColor(Color.pack(red / 255f, green / 255f, blue / 255f, 1, colorSpace));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return uri;
    }
}
