/*
 * Stand-in for the USB colorimeter that the SDK (I1Display, HidTransport) drives; host side, not app code.
 * It is plugged into Robolectric's UsbManager while the app runs, with the broadcasts the system sends,
 * answers the 64-byte commands of HidTransport (through ShadowColorimeterConnection) from a device memory
 * that the SDK's readers accept, refuses every unlock (the unlock is a licence check and stays in force)
 * and measures the light that the app shows: the colour at the centre of the top window and the screen
 * brightness, as XYZ in cd/m² (sRGB primaries, a fixed peak luminance, a small black level, a little noise),
 * while its diffuser, which the user turns, is open; closed over the lens, it measures nothing.
 */
package com.sdk.i1d3.android.fendador;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

public final class StandInColorimeter
{
	static final String NAME = "/dev/bus/usb/001/002";
	static final String SERIAL = "SI000042";
	/** Luminance of white at full brightness, and the share of it that black still shows (cd/m²). */
	static final double PEAK = 350, BLACK = 0.001, NOISE = 0.004;
	/** sRGB (D65) linear RGB to XYZ. */
	static final double[][] SRGB_TO_XYZ = {
		{0.4124, 0.3576, 0.1805}, {0.2126, 0.7152, 0.0722}, {0.0193, 0.1192, 0.9505}};

	private static final byte[] internalEeprom = internalEeprom();
	private static final byte[] externalEeprom = externalEeprom();
	private static final Random random = new Random(42);
	private static UsbDevice device;
	/** The diffuser's position, as the user turns it: 0 = open (the lens on the display), 1 = closed over the lens. */
	private static volatile byte diffuser;

	private StandInColorimeter()
	{
	}

	/** Plugs the colorimeter in: it joins the USB bus and the system broadcasts ACTION_USB_DEVICE_ATTACHED. */
	public static void plugIn()
	{
		UsbInterface hid = new UsbInterface(0, 0, "HID", 3, 0, 0);
		hid.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1)});
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {hid});
		device = new UsbDevice.Builder(NAME, 0x0765, 0x5020, 0, 0, 0, "Stand-in", "Stand-in colorimeter", "1.0",
				new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName)
					{
						return SERIAL;
					}
				});
		usbManager().addOrUpdateUsbDevice(device, false);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	}

	/** Unplugs it: it leaves the bus and the system broadcasts ACTION_USB_DEVICE_DETACHED. */
	public static void unplug()
	{
		usbManager().removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
	}

	/** The user turns the diffuser open (onto the display) or closed (over the lens, which then measures nothing). */
	public static void setDiffuserOpen(boolean open)
	{
		diffuser = (byte) (open ? 0 : 1);
	}

	static boolean isPluggedIn()
	{
		return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).getDeviceList().containsKey(NAME);
	}

	private static ShadowUsbManager usbManager()
	{
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
	}

	private static void broadcast(String action)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** The reply of the device to one command (byte 0 is the status, 0 = OK; byte 1 echoes the opcode). */
	static byte[] answer(byte[] command)
	{
		ByteBuffer reply = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		reply.put((byte) 0).put(command[0]);
		switch (command[0] & 0xff)
		{
			case 0x00: // GET_VERSION and its sub-codes
				reply.put(1, command[1]);
				switch (command[1])
				{
					case 0x01: // firmware revision 0x0800: all-in-one measurements
						reply.put((byte) 0).order(ByteOrder.BIG_ENDIAN).putShort((short) 0x0800);
						break;
					case 0x11: // product type 1
						reply.order(ByteOrder.BIG_ENDIAN).putShort((short) 1);
						break;
					case 0x20: // lock state: locked, as no unlock succeeds
						reply.put((byte) 0).put((byte) 0xFA);
						break;
					default: // version, product name, firmware version and date
						reply.put("Stand-in colorimeter 1.0".getBytes());
				}
				break;
			case 0x08: // READ_EEPROM: low address byte, length
				reply.put(command[1]).put(command[2]).put(internalEeprom, command[1] & 0xff, command[2]);
				break;
			case 0x12: // READ_EXTERNAL_EEPROM: big-endian address, length
				int address = ((command[1] & 0xff) << 8) | (command[2] & 0xff);
				reply.put(command[1]).put(command[2]).put(command[3]).put(externalEeprom, address, command[3]);
				break;
			case 0x99: // READ_DEVICE_KEY: a challenge
				byte[] challenge = new byte[62];
				random.nextBytes(challenge);
				reply.put(challenge);
				break;
			case 0x9A: // UNLOCK: every response is refused
				reply.put((byte) 0xFA);
				break;
			case 0x94: // READ_DIFFUSER_POSITION: 0 = open, on the display; 1 = closed
				reply.put(1, diffuser);
				break;
			case 0x04: // AIO_MEASUREMENT: edge counts and clock ticks of the three channels
				int ticks = ByteBuffer.wrap(command, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				double[] xyz = diffuser == 0 ? light() : new double[3];
				for (int k = 0; k < 3; k++) // with the identity matrix, each channel's frequency (Hz) is X, Y or Z
				{
					double frequency = Math.max(0, xyz[k] + NOISE * random.nextGaussian());
					long count = Math.max(1, Math.round(frequency * ticks / 1.2e7));
					double time = count * 1.2e7 / frequency;
					boolean edges = time < Integer.MAX_VALUE; // false for no light
					reply.putInt(2 + 4 * k, edges ? (int) count : 0).putInt(14 + 4 * k, edges ? (int) Math.round(time) : ticks);
				}
				break;
			default: // LED control and the rest: acknowledged
		}
		return reply.array();
	}

	/** XYZ (cd/m²) of the light at the centre of the top window, read on the main thread. */
	static double[] light()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			return lightShown();
		FutureTask<double[]> reading = new FutureTask<>(StandInColorimeter::lightShown);
		new Handler(Looper.getMainLooper()).post(reading);
		try
		{
			return reading.get(2, TimeUnit.SECONDS);
		}
		catch (Exception e) // the main looper is not running: read from here
		{
			return lightShown();
		}
	}

	private static double[] lightShown()
	{
		int colour = Color.BLACK;
		double level = 0;
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--)
		{
			View window = windows.get(i);
			if (window.getVisibility() == View.VISIBLE && window.getWidth() > 0)
			{
				Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(pixel);
				canvas.drawColor(Color.BLACK);
				canvas.translate(-window.getWidth() / 2, -window.getHeight() / 2);
				window.draw(canvas);
				colour = pixel.getPixel(0, 0);
				level = brightness(window);
				break;
			}
		}
		double[] rgb = {linear(Color.red(colour)), linear(Color.green(colour)), linear(Color.blue(colour))};
		double[] xyz = new double[3];
		for (int k = 0; k < 3; k++)
			for (int j = 0; j < 3; j++)
				xyz[k] += level * PEAK * SRGB_TO_XYZ[k][j] * (BLACK + (1 - BLACK) * rgb[j]);
		return xyz;
	}

	/** The window's own brightness when it sets one, else the system's (Settings.System.SCREEN_BRIGHTNESS). */
	private static double brightness(View window)
	{
		if (window.getLayoutParams() instanceof WindowManager.LayoutParams
				&& ((WindowManager.LayoutParams) window.getLayoutParams()).screenBrightness >= 0)
			return ((WindowManager.LayoutParams) window.getLayoutParams()).screenBrightness;
		Context context = RuntimeEnvironment.getApplication();
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255.0;
	}

	private static double linear(int value)
	{
		double c = value / 255.0;
		return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	/** Internal EEPROM: the serialised settings record, its identifier the serial number. */
	private static byte[] internalEeprom()
	{
		CalibrationData.SettingsRecord record = new CalibrationData.SettingsRecord();
		record.version = 1;
		record.identifier[SERIAL.length()] = -1;
		System.arraycopy(SERIAL.getBytes(), 0, record.identifier, 0, SERIAL.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(record);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return ByteBuffer.allocate(CalibrationData.BLOCK_SIZE).put(bytes.toByteArray()).array();
	}

	/** External EEPROM: no sensor spectra (NaN at 38, so the SDK takes the identity matrix), the rest zero. */
	private static byte[] externalEeprom()
	{
		ByteBuffer memory = ByteBuffer.allocate(6042).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 3 * 351; i++)
			memory.putFloat(38 + 4 * i, Float.NaN);
		return memory.array();
	}
}
