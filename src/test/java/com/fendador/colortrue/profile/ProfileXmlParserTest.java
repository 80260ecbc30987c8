/*
 * Checks the profile XML parser and the measurement list. Two calibrations run in a row, and the
 * parser must give back only the second one's patches, XYZ readings and brightness readings. A
 * second XYZ reading on a patch replaces the first. A profile file holding only a version element
 * gives FAILURE.
 */
package com.fendador.colortrue.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.fendador.color.RgbColorValue;
import com.fendador.color.XyzColorValue;
import com.fendador.colortrue.api.ProfileRequestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileXmlParserTest {

    @Test
    public void readsBackTheMeasurementsOfTheLatestCalibrationOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ProfileXmlParser parser = new ProfileXmlParser(context);
        assertTrue(DisplayModel.calibrate(context, 1));
        assertEquals(ProfileRequestResult.SUCCESS, parser.loadProfile().status);
        // The second calibration uses 1.3 instead of 1, so the expected values below, built with
        // 1.3, prove that the first calibration's readings were replaced.
        assertTrue(DisplayModel.calibrate(context, 1.3));
        assertEquals(ProfileRequestResult.SUCCESS, parser.loadProfile().status);

        // The patches form one flat array of RGB triples.
        double[] patches = ColorSpaceFactory.createFromDisplay(50, 9).toDoubleArray();
        assertArrayEquals(patches, parser.getRgbValues(), 0);
        double[] expected = new double[patches.length];
        // Steps by 3, one triple at a time; each triple's XYZ from measure fills the same three
        // slots of expected.
        for (int i = 0; i < patches.length; i += 3) {
            System.arraycopy(DisplayModel.measure(patches[i], patches[i + 1], patches[i + 2], 1.3, 160).getCoordinates(), 0, expected, i, 3);
        }
        assertArrayEquals(expected, parser.getXyzValues(), 1e-6);
        assertArrayEquals(new double[]{1, 0.8, 0.6, 0.4, 0.2, 0.03}, parser.getBrightnessLevels(), 1e-6);
        // The white reading at 160 * 0.03 = 4.8 uses the last brightness level, 0.03.
        assertEquals(DisplayModel.measure(255, 255, 255, 1.3, 160 * 0.03).getY(), parser.getBrightnessMeasurementValues()[16], 1e-6);
    }

    @Test
    public void aSecondReadingInTheSameSpaceReplacesTheFirst() {
        MeasurementList patch = new MeasurementList(new RgbColorValue(255, 0, 0));
        patch.addMeasurement(new XyzColorValue(41, 21, 2));
        patch.addMeasurement(new XyzColorValue(40, 20, 3));

        // The list keeps its RGB value first, followed only by the newer XYZ reading, two entries
        // in all.
        assertEquals(Arrays.asList(new RgbColorValue(255, 0, 0), new XyzColorValue(40, 20, 3)), patch.measurements);
    }

    @Test
    public void refusesAFileNotWrittenByTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(Environment.getExternalStorageDirectory(), "fendador/iccprofiles/profileData.xml");
        file.getParentFile().mkdirs();
        // Only a version element is present, so loadProfile must answer FAILURE rather than throw.
        Files.write(file.toPath(), "<MobileXML><FileInformation><Version>2.0.0</Version></FileInformation></MobileXML>".getBytes());

        assertEquals(ProfileRequestResult.FAILURE, new ProfileXmlParser(context).loadProfile().status);
    }
}
