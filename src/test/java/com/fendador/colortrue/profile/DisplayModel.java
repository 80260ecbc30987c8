package com.fendador.colortrue.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.fendador.color.ColorValue;
import com.fendador.color.ColorValueList;
import com.fendador.color.WeightedColorValue;
import com.fendador.color.WeightedColorValueList;
import com.fendador.color.XyzColorValue;
import com.fendador.colortrue.api.MeasurementCallback;
import com.fendador.colortrue.api.MeasurementError;
import com.fendador.colortrue.api.MeasurementResultCode;
import com.fendador.colortrue.api.ProfileCallback;
import com.fendador.colortrue.api.ProfileException;
import com.fendador.colortrue.api.ProfileRequestResult;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The display the tests calibrate: sRGB primaries and tone curve, white of 160 cd/m2, black of 0,
 * its blue channel scaled by blueGain (above 1 its white is bluer than D65).
 */
class DisplayModel {
    private static final double[][] SRGB = {{0.4124, 0.3576, 0.1805}, {0.2126, 0.7152, 0.0722}, {0.0193, 0.1192, 0.9505}};

    static XyzColorValue measure(double r, double g, double b, double blueGain, double peak) {
        double[] linear = {linear(r), linear(g), linear(b) * blueGain};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = peak * (SRGB[i][0] * linear[0] + SRGB[i][1] * linear[1] + SRGB[i][2] * linear[2]);
        }
        return new XyzColorValue(xyz[0], xyz[1], xyz[2]);
    }

    private static double linear(double v) {
        v /= 255;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /** Measures the app's calibration patches and its six brightness steps, and saves them as the measurement screen does. */
    static boolean calibrate(Context context, double blueGain) {
        ColorValueList patches = ColorSpaceFactory.createFromDisplay(50, 9);
        ColorValueList measured = new ColorValueList();
        for (Object patch : patches) {
            double[] rgb = ((ColorValue) patch).getCoordinates();
            measured.addColorValue(measure(rgb[0], rgb[1], rgb[2], blueGain, 160));
        }
        WeightedColorValueList brightness = new WeightedColorValueList();
        for (double level : new double[]{1, 0.8, 0.6, 0.4, 0.2, 0.03}) {
            brightness.add(new WeightedColorValue(measure(255, 255, 255, blueGain, 160 * level), level));
        }
        return new BrightnessDisplayProfile(context, "latestDisplayProfile.icc", patches, measured, brightness).initializeSettings();
    }

    /** Loads the saved measurements and builds the display profile from them, as the gallery does. */
    static void buildProfile(Context context, ProfileSettings settings) {
        Object[] result = new Object[1];
        ProfileManager2 manager = ProfileManager2.getInstance(context);
        manager.loadProfileAsync(new ProfileCallback() {
            public void onComplete(ProfileRequestResult status) { result[0] = status; }
            public void onError(ProfileException exception) { result[0] = exception; }
        });
        await(() -> result[0] != null);
        assertTrue(String.valueOf(result[0]), result[0] instanceof ProfileRequestResult);
        result[0] = null;
        manager.applySettingsAsync(settings, new MeasurementCallback() {
            public void onComplete(MeasurementResultCode code) { result[0] = code; }
            public void onError(MeasurementError error) { result[0] = error; }
        });
        await(() -> result[0] != null);
        assertEquals(MeasurementResultCode.SUCCESS, result[0]);
    }

    /** The profile managers and provider, and the measurements that the display profile was read from, live as long as the app; each test is a new app. */
    static void forgetTheProfileManagers() {
        ReflectionHelpers.setStaticField(ColorProfileProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ProfileManager2.class, "instance", null);
        ReflectionHelpers.<List<?>>getStaticField(ProfileXmlParser.class, "targetXyz").clear();
    }

    /** Lets the background tasks run and the main looper deliver their results, its clock going as time passes. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
