package com.fendador.mobiledisplaycalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.tasks.ConnectionStatusTask;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;
import com.sdk.i1d3.android.fendador.OpenResult;
import com.sdk.i1d3.android.fendador.StandInColorimeter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The homepage's device texts as the app computes them while the stand-in colorimeter is plugged in and out
 * (with none attached, CalibrationHomepageTest).
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationHomepageColorimeterTest
{
	private CalibrationHomepage homepage;

	/**
	 * Plugged in while the homepage shows: the device is opened (the progress wheel shows), then, its unlock
	 * refused, it is reported as not supported. Unplugged: no device again. Plugged in and out again: the same.
	 */
	@Test
	public void attachOpensAndReportsTheDeviceDetachForgetsIt()
	{
		homepage = Robolectric.buildActivity(CalibrationHomepage.class).setup().get();
		View progress = homepage.findViewById(R.id.connectionProgressWheel);
		for (int attach = 0; attach < 2; attach++)
		{
			StandInColorimeter.plugIn();
			await(() -> progress.getVisibility() == View.VISIBLE);
			await(() -> text(R.id.CMdeviceDescription).equals(homepage.getString(R.string.deviceNotSupported)));
			assertTexts(R.string.deviceNotSupported, R.string.deviceNotSupportedExplanation);
			assertEquals(View.INVISIBLE, progress.getVisibility());
			StandInColorimeter.unplug();
			await(() -> text(R.id.CMdeviceDescription).equals(homepage.getString(R.string.noDeviceFound)));
			assertTexts(R.string.noDeviceFound, R.string.productConnectionHint);
		}
	}

	/**
	 * Opened (a state that test code alone puts the app in, as the stand-in's unlock is refused), the device is
	 * named and its serial number shows as its identification.
	 */
	@Test
	public void anOpenedDeviceShowsItsSerialNumber()
	{
		homepage = Robolectric.buildActivity(CalibrationHomepage.class).setup().get();
		StandInColorimeter.plugIn();
		await(() -> text(R.id.CMdeviceDescription).equals(homepage.getString(R.string.deviceNotSupported)));
		ReflectionHelpers.setStaticField(I1DeviceController.class, "deviceState", OpenResult.I1D3_OPENED);
		new ConnectionStatusTask(homepage).execute("");
		await(() -> text(R.id.CMdeviceDescription).equals(homepage.getString(R.string.i1display3name)));
		assertEquals("SI000042", text(R.id.CMdeviceProductIdentification));
		StandInColorimeter.unplug();
		ReflectionHelpers.setStaticField(I1DeviceController.class, "openCount", 0);
	}

	private String text(int id)
	{
		return ((TextView) homepage.findViewById(id)).getText().toString();
	}

	private void assertTexts(int description, int identification)
	{
		assertEquals(homepage.getString(description), text(R.id.CMdeviceDescription));
		assertEquals(homepage.getString(identification), text(R.id.CMdeviceProductIdentification));
	}

	/** Runs the main looper, while real time passes for the app's background tasks, until the screen shows what is awaited. */
	static void await(BooleanSupplier shown)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!shown.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
