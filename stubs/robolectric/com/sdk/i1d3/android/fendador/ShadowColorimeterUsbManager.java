/*
 * Robolectric shadow of UsbManager for the stand-in colorimeter (StandInColorimeter); host side, not app
 * code. The stock shadow leaves requestPermission to the real method, which asks no one: here the request
 * is granted as the system does once the user taps OK, by sending the app's PendingIntent with the device
 * and EXTRA_PERMISSION_GRANTED.
 */
package com.sdk.i1d3.android.fendador;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowColorimeterUsbManager extends ShadowUsbManager
{
	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pendingIntent)
	{
		grantPermission(device);
		Intent granted = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		try
		{
			pendingIntent.send(RuntimeEnvironment.getApplication(), 0, granted);
		}
		catch (PendingIntent.CanceledException e)
		{
		}
	}
}
