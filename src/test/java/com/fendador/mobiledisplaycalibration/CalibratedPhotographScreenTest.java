/*
 * Writes three photos of different widths and a text file into one folder, opens the viewer on the
 * middle photo and pages through it. The test checks that the pager covers exactly the photo files
 * and that each page's loaded bitmap keeps its file's aspect ratio. It relies on the await of
 * CalibrationHomepageColorimeterTest, which idles the main looper while real time passes for the
 * background loading.
 */
package com.fendador.mobiledisplaycalibration;

import static com.fendador.mobiledisplaycalibration.CalibrationHomepageColorimeterTest.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CalibratedPhotographScreenTest {

    @Test
    public void itPagesThroughThePhotosOfTheFolderOfThePhotoItIsGiven() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File album = new File(context.getFilesDir(), "album");
        album.mkdirs();
        Map<String, Integer> widths = new HashMap<>();
        String[] names = {"beach.jpg", "city.png", "forest.jpg"};
        for (int i = 0; i < names.length; i++) {
            // The widths 60, 90 and 120 over a height of 40 give ratios of 1.5, 2.25 and 3, each
            // distinct enough to tell the pages apart.
            Bitmap photo = Bitmap.createBitmap(60 + 30 * i, 40, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            File file = new File(album, names[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(names[i].endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            widths.put(file.getPath(), photo.getWidth());
        }
        new File(album, "notes.txt").createNewFile();
        String picked = new File(album, "city.png").getPath();

        CalibratedPhotographScreen screen = Robolectric.buildActivity(CalibratedPhotographScreen.class,
                new Intent(context, CalibratedPhotographScreen.class).putExtra("AbsolutePath", picked)).setup().get();
        ViewPager pager = screen.findViewById(R.id.photoViewPager);
        await(() -> screen.findViewById(R.id.thumbnailGallery).getVisibility() == View.VISIBLE);
        // The viewer starts on the photo it was given, not on the folder's first photo.
        assertEquals(picked, CalibratedPhotographScreen.getCurrentImagePath());

        Set<String> shown = new HashSet<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Without smooth scrolling, the current item changes at once, so the current path can
            // be read directly afterwards.
            pager.setCurrentItem(page, false);
            String path = CalibratedPhotographScreen.getCurrentImagePath();
            shown.add(path);
            ImageView photoView = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView().findViewById(R.id.photoIndividualPhoto);
            // Loading is asynchronous, so the test waits for a bitmap before measuring it.
            await(() -> photoView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photoView.getDrawable()).getBitmap() != null);
            Bitmap loaded = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
            // The 0.2 tolerance lets a scaled decode round its width and height: city.png must
            // show about 90 / 40 = 2.25.
            assertEquals(widths.get(path) / 40f, (float) loaded.getWidth() / loaded.getHeight(), 0.2f);
        }
        // Set equality shows every photo was paged to and nothing else was.
        assertEquals(widths.keySet(), shown);
    }
}
