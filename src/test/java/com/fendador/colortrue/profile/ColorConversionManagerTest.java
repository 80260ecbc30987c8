package com.fendador.colortrue.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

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
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ColorConversionManagerTest {

    /** The profile manager lives as long as the app; each test here is a new app. */
    @After
    public void forgetTheProfileManager() {
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
    }

    /** The gallery shows a photo through the table from its profile to the display profile, and as it is while the calibrate button is held. */
    @Test
    public void galleryPhotosGoThroughTheDisplayProfileWhileCalibrationIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        forgetTheProfileManager();
        // a display whose white is bluer than the D65 the profile asks for
        assertTrue(DisplayModel.calibrate(context, 1.3));
        DisplayModel.buildProfile(context, new ProfileSettings());
        File photo = new File(context.getCacheDir(), "photo.png");
        Bitmap pixels = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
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
        assertTrue(Color.blue(shown.getPixel(4, 4)) < 240 && Color.red(shown.getPixel(4, 4)) > 250);
        // red stays red: the channels are not swapped
        assertTrue(Color.red(shown.getPixel(0, 0)) > 150 && Color.blue(shown.getPixel(0, 0)) < 60);

        manager.setEnabled(false);
        assertEquals(Color.WHITE, show(context, photo).getPixel(4, 4));
    }

    private static Bitmap show(Context context, File photo) {
        MediaAdapter adapter = new MediaAdapter(context, Collections.singletonList(new MediaItem(photo.getPath())));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        ImageView view = (ImageView) holder.itemView;
        view.measure(View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 8, 8);
        adapter.onBindViewHolder(holder, 0);
        DisplayModel.await(() -> view.getDrawable() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
