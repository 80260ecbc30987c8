package com.sdk.i1d3.android.fendador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Looper;
import android.view.View;

import com.fendador.color.BrightnessController;
import com.fendador.color.YxyColorValue;
import com.fendador.mobiledisplaycalibration.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rules of the colorimeter SDK that the measurements rest on. Robolectric's class loader
 * loads the native library, as it does for the app's other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class I1DisplayTest
{
	/** The CMF table the SDK loads is the CIE 1931 observer as CmfTable reads it: a 555 nm line and an equal-energy spectrum. */
	@Test
	public void cmfTableIsTheStandardObserver()
	{
		double[] ones = new double[351];
		Arrays.fill(ones, 1.0);
		double[] line = new double[351];
		line[555 - 380] = 1.0;
		YxyColorValue green = new CmfTable().computeColor(line, new double[351], 351, new YxyColorValue(), ones).getColor();
		assertEquals(1.0, green.getLuminance(), 0.01);
		assertEquals(0.337, green.getX(), 0.01);
		assertEquals(0.659, green.getY(), 0.01);
		YxyColorValue white = new CmfTable().computeColor(ones, new double[351], 351, new YxyColorValue(), ones).getColor();
		assertEquals(1 / 3.0, white.getX(), 0.003);
		assertEquals(1 / 3.0, white.getY(), 0.003);
	}

	/** The external EEPROM layout: sensor spectra at 38 (NaN takes the identity matrix), reference at 4284, matrices from 5750. */
	@Test
	public void parsesTheExternalEepromLayout() throws Exception
	{
		ByteBuffer eeprom = ByteBuffer.allocate(6042).order(ByteOrder.LITTLE_ENDIAN);
		eeprom.putFloat(38, Float.NaN).putFloat(4284, 0.5f).putFloat(5750, 2f).putInt(5750 + 61, 8).putLong(6034, 7L)
				.putInt(5823 + 61, 4).putInt(5896 + 61, 5);
		Method parse = I1Display.class.getDeclaredMethod("parseCalibrationData", byte[].class);
		parse.setAccessible(true);
		CalibrationData.CalibrationRecord record = (CalibrationData.CalibrationRecord) parse.invoke(null, (Object) eeprom.array());
		assertTrue(Float.isNaN(record.spectra[0].values[0]));
		assertEquals(0.5f, record.reference.values[0], 0);
		assertEquals(2f, record.matrixA.values[0][0], 0);
		assertEquals(MeasurementMode.AIO, record.matrixA.mode);
		assertEquals(MeasurementMode.CRT_AUTOFREQ, record.matrixB.mode);
		assertEquals(MeasurementMode.CRT_AUTODARK, record.matrixC.mode);
		assertEquals(7L, record.matrixD.timestamp);
	}

	/** The CMF fit maps the sensor spectra onto the observer: sensors that mix its three functions come out as those functions. */
	@Test
	public void cmfFitMapsTheSensorsOntoTheObserver()
	{
		double[] cmf = new double[1053];
		for (int k = 0; k < 1053; k++)
			cmf[k] = k % 351 / 117 == k / 351 ? 1 : 0;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 351; j++)
				CmfMatrices.matrixA[i][j] = cmf[351 * i + j] + cmf[351 * ((i + 1) % 3) + j];
		CmfMatrices.setCmfVector(cmf);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 351; j++)
				assertEquals(cmf[351 * i + j], CmfMatrices.matrixA[i][j], 1e-9);
	}

	/** A display data file, little-endian as its header and records: its spectral and correction values read as written. */
	@Test
	public void readsTheDataFileValuesAsWritten()
	{
		ByteBuffer file = ByteBuffer.allocate(600 + 128 + 28 + 8 * 351 + 92 + 8).order(ByteOrder.LITTLE_ENDIAN);
		file.put("EDR DATA1".getBytes()).putInt(356, 1).putShort(558, (short) 1).position(600);
		file.put("DISPLAY DATA".getBytes()).position(728);
		file.put("SPECTRAL DATA".getBytes()).putInt(744, 351).position(756);
		for (int j = 0; j < 351; j++)
			file.putDouble(j / 350.0);
		file.put("CORRECTION DATA".getBytes()).putInt(3564 + 80, 1).putDouble(3656, 2.5);
		Resources app = RuntimeEnvironment.getApplication().getResources();
		Resources res = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration())
		{
			@Override
			public InputStream openRawResource(int id)
			{
				return new ByteArrayInputStream(file.array());
			}
		};
		DataFileReader reader = new DataFileReader();
		assertEquals(StatusCode.OK, reader.read(res, "", 1, null, false).status);
		assertEquals(0.5, reader.records.get(0).spectral.values[175], 0);
		assertEquals(2.5, reader.correction.values[0], 0);
	}

	/** Answered with the diffuser in the wrong position (0x81) or with an error, a measurement gives no counts. */
	@Test
	public void aRefusedMeasurementGivesNoCounts()
	{
		UsbEndpoint in = new UsbEndpoint(0x81, 3, 64, 1), out = new UsbEndpoint(0x01, 3, 64, 1);
		for (byte status : new byte[] {(byte) 0x81, (byte) 0x51})
		{
			HidTransport transport = new HidTransport(64, 64);
			transport.setConnection(new UsbDeviceConnection(null)
			{
				@Override
				public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
				{
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					{
						Arrays.fill(buffer, (byte) 1);
						buffer[0] = status;
					}
					return length;
				}
			}, out, in);
			assertNull(transport.measureAio(2400000, (byte) 0, (short) 0x800, 1000));
			assertNull(transport.measureFrequency(2400000, (byte) 0, (short) 0x800, 1000));
		}
	}

	/**
	 * The stand-in colorimeter refuses the unlock, so the SDK reports it as not supported and the app never
	 * measures with it. Behind the unlock, where test code alone puts the SDK (putBehindTheUnlock) and asks it for
	 * readings, they follow the colour of the measurement patch shown and the screen brightness that
	 * BrightnessController sets.
	 */
	@Test
	public void readingsFollowTheColourAndBrightnessShown()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.calibration_screen);
		View patch = activity.findViewById(R.id.CScanvas);
		StandInColorimeter.plugIn();
		I1Display display = new I1Display(activity);
		display.connectWithReceivers(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OpenResult.DEVICE_NOT_SUPPORTED, display.open());
		putBehindTheUnlock(display);

		int[] colours = {Color.WHITE, Color.RED, Color.BLACK, Color.WHITE};
		double[] luminance = new double[colours.length];
		for (int i = 0; i < colours.length; i++)
		{
			if (i == 3)
				BrightnessController.getInstance(activity).setScreenBrightness(0.4f);
			patch.setBackgroundColor(colours[i]);
			shadowOf(Looper.getMainLooper()).idle();
			luminance[i] = display.getMeasurement().getLuminance();
		}
		assertTrue(luminance[0] > luminance[1] && luminance[1] > luminance[2] && luminance[2] > 0);
		assertEquals(0.4, luminance[3] / luminance[0], 0.01);
		StandInColorimeter.unplug();
	}

	/** Test code alone puts the SDK into the state an accepted unlock leaves: its status open, its device found. */
	public static void putBehindTheUnlock(I1Display display)
	{
		I1Display.calibrationState.state.status = ApertureState.OPEN;
		ReflectionHelpers.setField(display, "deviceFound", true);
	}
}
