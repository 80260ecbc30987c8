/*
 * Checks how ColorProfile reports a photo's colour profile. A JPEG built here with an Adobe RGB
 * profile embedded gives that profile's description and bytes, also on a second load. A path with
 * no file behind it is reported as sRGB with no embedded data.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.fendador.mobiledisplaycalibration.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ColorProfileTest {

    @Test
    public void aJpegKeepsItsEmbeddedProfileAcrossLoads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] adobe = new byte[18604];
        // A single read must fill the whole array, which ties the array's size to the raw
        // resource's length.
        assertEquals(adobe.length, context.getResources().openRawResource(R.raw.adobe_rgb_nineteen_ninetyeight).read(adobe));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The segment length counts its own two bytes, the 14-byte identifier (ICC_PROFILE, a zero
        // byte, chunk 1 of 1) and the profile: 2 + 14 + 18604 = 18620, written big-endian as 72
        // and then 188.
        int length = 2 + 14 + adobe.length;
        jpeg.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE2, (byte) (length >> 8), (byte) length});
        jpeg.write("ICC_PROFILE\0\1\1".getBytes("US-ASCII"));
        jpeg.write(adobe);
        // The bytes after the profile close the file without any image data, so the embedded
        // profile is the only content to read.
        jpeg.write(new byte[]{(byte) 0xFF, (byte) 0xDA, 0, 2, (byte) 0xFF, (byte) 0xD9});
        File photo = new File(context.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), jpeg.toByteArray());

        ColorProfile extracted = new ColorProfile(context, photo.getPath());
        // A second instance on the same path must report the same description and bytes, and also
        // exposes the embedded bytes through embeddedProfileData.
        ColorProfile restored = new ColorProfile(context, photo.getPath());

        assertEquals("Compatible with Adobe RGB (1998)", extracted.profileDescription);
        assertArrayEquals(adobe, extracted.profileData);
        assertEquals(extracted.profileDescription, restored.profileDescription);
        assertArrayEquals(adobe, restored.profileData);
        assertArrayEquals(adobe, restored.embeddedProfileData);
    }

    @Test
    public void aPhotoWithoutProfileIsShownAsSrgb() {
        Context context = RuntimeEnvironment.getApplication();
        String photo = new File(context.getCacheDir(), "photo.png").getPath();

        assertEquals("sRGB IEC61966-2.1", new ColorProfile(context, photo).profileDescription);
        ColorProfile restored = new ColorProfile(context, photo);
        assertEquals("sRGB IEC61966-2.1", restored.profileDescription);
        assertNull(restored.embeddedProfileData);
    }
}
