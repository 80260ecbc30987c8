package com.fendador.colortrue.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.fendador.colortrue.api.ProfileRequestResult;
import com.fendador.mobiledisplaycalibration.CalibrationDiffuserWarningScreen;
import com.fendador.mobiledisplaycalibration.CalibrationHomepage;
import com.fendador.mobiledisplaycalibration.CalibrationMeasurementScreen;
import com.fendador.mobiledisplaycalibration.CalibrationPlaceDeviceScreen;
import com.fendador.mobiledisplaycalibration.CalibrationSuccessScreen;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.SplashScreenTest;
import com.fendador.mobiledisplaycalibration.help.HelpGettingStartedFullscreen;
import com.fendador.mobiledisplaycalibration.dialogs.NotEnoughLightDialog;
import com.fendador.mobiledisplaycalibration.tasks.BrightnessTask;
import com.fendador.mobiledisplaycalibration.tasks.PatchMeasureTask;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;
import com.sdk.i1d3.android.fendador.I1DisplayTest;
import com.sdk.i1d3.android.fendador.StandInColorimeter;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The calibration, from the homepage's device panel, with the stand-in colorimeter plugged in. The stand-in
 * refuses the unlock, a licence check that stays in force; this test alone then puts the SDK into the state an
 * accepted unlock leaves (status open, device found) and runs the app's screens as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest
{
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	@Before
	public void homepageBehindTheUnlock()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ReflectionHelpers.setStaticField(I1DeviceController.class, "openCount", 0);
		screens.push(Robolectric.buildActivity(CalibrationHomepage.class).setup());
		StandInColorimeter.plugIn();
		Activity homepage = screens.peek().get();
		runUntil(() -> screens.peek().get() instanceof HelpGettingStartedFullscreen, 10);
		screens.peek().get().findViewById(R.id.gettingStartedCloseButton).performClick();
		runUntil(() -> screens.peek().get() == homepage && ((TextView) homepage.findViewById(R.id.CMdeviceDescription))
				.getText().toString().equals(homepage.getString(R.string.deviceNotSupported)), 60);
		I1DisplayTest.putBehindTheUnlock(ReflectionHelpers.getField(I1DeviceController.getInstance(), "display"));
	}

	@After
	public void unplug()
	{
		StandInColorimeter.setDiffuserOpen(true);
		StandInColorimeter.unplug();
		ReflectionHelpers.setStaticField(I1DeviceController.class, "openCount", 0);
	}

	/** A tap on the device panel runs to the success screen and leaves the measurements of the patches shown. */
	@Test
	public void calibratesFromTheHomepageToTheSuccessScreen()
	{
		screens.peek().get().findViewById(R.id.CMdeviceDescriptionLayoutWithButton).performClick();
		runUntil(() -> screens.peek().get() instanceof CalibrationSuccessScreen, 600);

		ProfileXmlParser parser = new ProfileXmlParser(RuntimeEnvironment.getApplication());
		assertEquals(ProfileRequestResult.SUCCESS, parser.loadProfile().status);
		double[] patches = ColorSpaceFactory.createFromDisplay(50, 9).toDoubleArray();
		assertArrayEquals(patches, parser.getRgbValues(), 0);
		double[] xyz = parser.getXyzValues();
		for (int i = 0; i < patches.length; i += 3) // Y of an sRGB patch on a display of 350 cd/m², its black 0.1% of that
		{
			double y = 350 * (0.001 + 0.999 * (0.2126 * linear(patches[i]) + 0.7152 * linear(patches[i + 1]) + 0.0722 * linear(patches[i + 2])));
			assertEquals("patch " + i / 3, y, xyz[i + 1], 0.01 * y + 0.05);
		}
	}

	/** The success screen's button opens the picker on the device's photos, which are on external storage. */
	@Test
	public void theSuccessScreenPicksAmongTheDevicesPhotos()
	{
		Activity success = Robolectric.buildActivity(CalibrationSuccessScreen.class).setup().get();
		success.findViewById(R.id.CFdeviceFooterMetadata).performClick();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SplashScreenTest.pickedFrom(success));
	}

	/**
	 * With the diffuser closed, the panel leads to the diffuser warning; its cancel goes home. Turned open, the
	 * warning leads on to placing the device. Turned closed again while the first run's dark patch shows, the
	 * reading is lost and the app says there was not enough light.
	 */
	@Test
	public void theDiffuserPositionLeadsTheWay()
	{
		StandInColorimeter.setDiffuserOpen(false);
		View panel = screens.peek().get().findViewById(R.id.CMdeviceDescriptionLayoutWithButton);
		panel.performClick();
		runUntil(() -> screens.peek().get() instanceof CalibrationDiffuserWarningScreen, 10);
		screens.peek().get().findViewById(R.id.CPdeviceFooterMetadata).performClick();
		runUntil(() -> screens.peek().get() instanceof CalibrationHomepage, 10);

		panel.performClick();
		runUntil(() -> screens.peek().get() instanceof CalibrationDiffuserWarningScreen, 10);
		StandInColorimeter.setDiffuserOpen(true);
		runUntil(() -> screens.peek().get() instanceof CalibrationPlaceDeviceScreen, 10);
		runUntil(() -> screens.peek().get() instanceof CalibrationMeasurementScreen
				&& ((ColorDrawable) screens.peek().get().findViewById(R.id.CScanvas).getBackground()).getColor() == Color.BLACK, 120);
		StandInColorimeter.setDiffuserOpen(false);
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof NotEnoughLightDialog && ShadowDialog.getLatestDialog().isShowing(), 60);
	}

	/**
	 * Turned closed as the brightness patches start, the diffuser leaves the first of them unread: the run ends
	 * there, and neither a luminance level nor a profile is saved from the readings it lacks.
	 */
	@Test
	public void aBrightnessPatchLostEndsTheRun()
	{
		screens.peek().get().findViewById(R.id.CMdeviceDescriptionLayoutWithButton).performClick();
		runUntil(() -> screens.peek().get() instanceof CalibrationMeasurementScreen && ((TextView) screens.peek().get().findViewById(
				R.id.CSdeviceHeaderMetadata)).getText().toString().equals(screens.peek().get().getString(R.string.pleaseWaitBrightness)), 600);
		StandInColorimeter.setDiffuserOpen(false);
		Activity measurement = screens.peek().get();
		BrightnessTask brightness = ReflectionHelpers.getField(measurement, "brightnessTask");
		runUntil(() -> brightness.getStatus() == AsyncTask.Status.FINISHED, 60);
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = measurement.getSharedPreferences("ConfigurationPreferences", Context.MODE_PRIVATE);
		assertFalse(prefs.contains("luminanceLevel"));
		assertFalse(prefs.contains("DisplayProfilePreference"));
		assertNull(shadowOf(measurement).getNextStartedActivity());
	}

	/**
	 * On a display whose readings are repeated until they settle, the diffuser turned closed as the patches start
	 * leaves the first one unread: the run ends there, saving nothing, and the app does not fail.
	 */
	@Test
	public void aPatchLostWhileReadingsSettleEndsTheRun()
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ConfigurationPreferences", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("needsDynamicDisplayTest", false).putBoolean("needsDynamicDisplayExtraMeasurments", true).commit();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.set(e));
		try
		{
			screens.peek().get().findViewById(R.id.CMdeviceDescriptionLayoutWithButton).performClick();
			runUntil(() -> screens.peek().get() instanceof CalibrationMeasurementScreen && ((TextView) screens.peek().get().findViewById(
					R.id.CSdeviceHeaderMetadata)).getText().toString().equals(screens.peek().get().getString(R.string.pleaseWaitGamut)), 120);
			StandInColorimeter.setDiffuserOpen(false);
			PatchMeasureTask patches = ReflectionHelpers.getField(screens.peek().get(), "measurementTask");
			runUntil(() -> patches.getStatus() == AsyncTask.Status.FINISHED, 60);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertNull(failure.get());
			assertNull(ReflectionHelpers.getField(screens.peek().get(), "brightnessTask"));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	/** Runs the app, starting the screens it asks for and closing those it finishes, until the awaited one shows. */
	private void runUntil(BooleanSupplier shown, int seconds)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!shown.getAsBoolean())
		{
			assertTrue("timed out on " + screens.peek().get(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			Intent next = shadowOf(screens.peek().get()).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
			{
				screens.peek().pause();
				screens.push(Robolectric.buildActivity(ReflectionHelpers.loadClass(getClass().getClassLoader(),
						next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
			}
			else if (screens.peek().get().isFinishing())
			{
				screens.pop().pause().stop().destroy();
				screens.peek().resume();
			}
		}
	}

	private static double linear(double value)
	{
		double c = value / 255;
		return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}
}
