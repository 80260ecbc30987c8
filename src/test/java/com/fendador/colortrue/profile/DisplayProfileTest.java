/*
 * Robolectric tests of the display profile and its lookup table. With a modelled sRGB display the
 * table comes out close to identity, and soft-proofing through a printer profile pulls saturated
 * blue inward. Other tests check that the white-point setting decides the white shown, that the
 * dither noise spreads around mid-grey, and that soft-proofing a missing photo profile ends in an
 * error. texel reads table entries of 4 bytes each from the raw LUT data.
 */
package com.fendador.colortrue.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendador.colortrue.api.ProcessStatus;
import com.fendador.colortrue.api.ProfileError;
import com.fendador.colortrue.api.ProfileListener;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;
import com.fendador.mobiledisplaycalibration.state.PrinterProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DisplayProfileTest {

    /** The texel of the table for 0..31 red, 0..63 green and 0..31 blue levels. */
    private static int[] texel(byte[] lut, int r, int g, int b) {
        // The table has 32 × 64 × 32 entries: green varies slowest and blue fastest. For example,
        // 31,63,31 gives 63·1024 + 31·32 + 31 = 65535, the last entry, at byte 262140.
        int i = 4 * (g * 1024 + r * 32 + b);
        // Masking with 0xFF turns Java's signed bytes into 0..255.
        return new int[]{lut[i] & 0xFF, lut[i + 1] & 0xFF, lut[i + 2] & 0xFF};
    }

    @Test
    public void srgbPhotosShowUnchangedOnAnSrgbDisplayAndSoftproofClipsToThePrinter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A blue gain of 1 makes the modelled display plain sRGB with a D65 white.
        assertTrue(DisplayModel.calibrate(context, 1));
        DisplayModel.buildProfile(context, new ProfileSettings());

        byte[] icc = Files.readAllBytes(ProfileManager2.getInstance(context).getLatestProfileFile().toPath());
        // The description is read back from the ICC file that was just saved.
        assertEquals("Display profile (D65 white, gamma 2.20)", new ColorProfile(context, "display", ByteBuffer.wrap(icc)).profileDescription);

        ProfileManager manager = ProfileManager.getInstance();
        manager.init(context);
        manager.applyColorProfile(null);
        DisplayModel.await(() -> manager.getCache().lut != null);
        byte[] lut = manager.getCache().lut.getData();
        // Each level, scaled to 0..255, must come back within 2. For example, 8,40,20 expects
        // about 65.8, 161.9 and 164.5.
        for (int[] level : new int[][]{{31, 63, 31}, {0, 0, 0}, {8, 40, 20}, {31, 0, 0}, {3, 5, 2}}) {
            int[] out = texel(lut, level[0], level[1], level[2]);
            assertEquals(level[0] * 255 / 31.0, out[0], 2);
            assertEquals(level[1] * 255 / 63.0, out[1], 2);
            assertEquals(level[2] * 255 / 31.0, out[2], 2);
        }

        manager.setSettings(new PrinterSettings(new InputProfile(PrinterProfile.US_WEB_COATED_SWOP.ensureProfileFile(context)), RenderingIntent.RELATIVE_COLORIMETRIC));
        // Clearing the old table makes the await below wait for the soft-proof table, not return
        // at once.
        manager.getCache().lut = null;
        manager.apply(true);
        DisplayModel.await(() -> manager.getCache().lut != null);
        // Entry 0,0,31 is the table's output for full blue.
        int[] blue = texel(manager.getCache().lut.getData(), 0, 0, 31);
        // the printer's gamut holds no blue as saturated as the display's
        assertTrue(blue[2] < 200 && blue[0] > 30);
    }

    @Test
    public void theWhitePointSettingDecidesWhatWhiteIsShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] srgb = new byte[20420];
        assertEquals(srgb.length, context.getResources().openRawResource(R.raw.srgb_profile).read(srgb));
        assertTrue(DisplayModel.calibrate(context, 1.3));

        // With a NATIVE white point the display's own white is kept, so full input white stays
        // near 255 in every channel.
        DisplayModel.buildProfile(context, new ProfileSettings(Illuminant.NATIVE, null, false));
        int[] nativeWhite = texel(buildLut(context, srgb), 31, 63, 31);
        assertTrue(nativeWhite[0] > 250 && nativeWhite[1] > 250 && nativeWhite[2] > 250);

        DisplayModel.buildProfile(context, new ProfileSettings(Illuminant.D65, null, false));
        int[] d65White = texel(buildLut(context, srgb), 31, 63, 31);
        // With D65 on a display whose blue gain is 1.3, white's blue is pulled below 240 while red
        // stays high.
        assertTrue(d65White[0] > 250 && d65White[2] < 240);
    }

    @Test
    public void theDitherNoiseSpreadsAroundMidGrey() {
        byte[] noise = new DitherTable(null, 0, 0).getTable();
        int full = 0;
        long sum = 0;
        // Only the first byte of each 4-byte entry, the red one, is sampled.
        for (int i = 0; i < noise.length; i += 4) {
            int red = noise[i] & 0xFF;
            sum += red;
            if (red == 255)
                full++;
        }

        // The mean red value must lie within 5 of 127.5, the middle of 0..255.
        assertEquals(127.5, sum / (noise.length / 4.0), 5);
        // Fewer than a quarter of the entries may sit at 255.
        assertTrue(full < noise.length / 4 / 4);
    }

    @Test
    public void aSoftproofOfAPhotoProfileThatIsGoneFailsAsAnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The printer profile is read as bytes, so the only missing input is the photo profile.
        byte[] printer = Files.readAllBytes(new java.io.File(PrinterProfile.US_WEB_COATED_SWOP.ensureProfileFile(context)).toPath());
        assertTrue(DisplayModel.calibrate(context, 1));
        DisplayModel.buildProfile(context, new ProfileSettings());

        ProfileError[] error = new ProfileError[1];
        // Only the path is built; no file is written there.
        String gone = new java.io.File(context.getCacheDir(), "gone.icc").getPath();
        new ProfileLutTask(context, new InputProfile(gone), new PrinterSettings(new InputProfile(printer), RenderingIntent.RELATIVE_COLORIMETRIC), new ProfileListener() {
            // A finished table would mean the missing file went unnoticed, so it fails the test.
            public void onLutReady(DitherTable lut, ProcessStatus status) { throw new AssertionError(status); }
            public void onLutError(ProfileError e) { error[0] = e; }
        }).execute();
        DisplayModel.await(() -> error[0] != null);
    }

    /**
     * Builds a table from the given profile bytes to the saved display profile and waits for it.
     * Any error fails the test.
     */
    private static byte[] buildLut(Context context, byte[] source) {
        DitherTable[] result = new DitherTable[1];
        new ProfileLutTask(context, new InputProfile(source), new ProfileListener() {
            public void onLutReady(DitherTable lut, ProcessStatus status) { result[0] = lut; }
            public void onLutError(ProfileError error) { throw new AssertionError(error); }
        }).execute();
        DisplayModel.await(() -> result[0] != null);
        return result[0].getData();
    }
}
