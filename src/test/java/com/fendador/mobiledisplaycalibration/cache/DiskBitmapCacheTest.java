/*
 * Checks that the disk cache keeps bitmaps per folder. An entry put through one instance is found
 * by a new instance on the same folder path and decodes with its size and colour. It is absent
 * under another folder, and another key gives null.
 */
package com.fendador.mobiledisplaycalibration.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskBitmapCacheTest {

    @Test
    public void aBitmapPutInOneCacheIsFoundByTheNextOnTheSameFolder() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap thumbnail = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.RED);

        // The writing instance is not kept, so every lookup below goes through a separately built
        // instance on the same folder.
        new DiskBitmapCache(context, "/sdcard/DCIM/Camerathumbs", 1024 * 1024, Bitmap.CompressFormat.PNG, 100).put("IMG_1.jpg", thumbnail);
        DiskBitmapCache reopened = new DiskBitmapCache(context, "/sdcard/DCIM/Camerathumbs", 1024 * 1024, Bitmap.CompressFormat.PNG, 100);

        assertTrue(reopened.contains("IMG_1.jpg"));
        Bitmap cached = reopened.get("IMG_1.jpg");
        assertEquals(50, cached.getWidth());
        // Sampling the centre pixel (25, 20) of the 50 by 40 image shows that the PNG round trip
        // kept the red fill.
        assertEquals(Color.RED, cached.getPixel(25, 20));
        // This folder name is a prefix of the one written to, yet the entry must not be found
        // under it.
        assertFalse(new DiskBitmapCache(context, "/sdcard/DCIM/Camera", 1024 * 1024, Bitmap.CompressFormat.PNG, 100).contains("IMG_1.jpg"));
        assertNull(reopened.get("IMG_2.jpg"));
    }
}
