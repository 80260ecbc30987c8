/*
 * Robolectric shadow of UsbDeviceConnection for the stand-in colorimeter (StandInColorimeter); host side,
 * not app code. It replaces the stock shadow's bulkTransfer, which pipes every buffer out and fills none:
 * a transfer to the OUT endpoint is a command, and the next transfer from the IN endpoint on the same thread
 * gets the device's 64-byte reply. Once the device is unplugged, transfers fail (-1).
 */
package com.sdk.i1d3.android.fendador;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowColorimeterConnection extends ShadowUsbDeviceConnection
{
	private final ThreadLocal<byte[]> reply = new ThreadLocal<>();

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
	{
		if (!StandInColorimeter.isPluggedIn())
			return -1;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
		{
			reply.set(StandInColorimeter.answer(Arrays.copyOfRange(buffer, offset, offset + length)));
			return length;
		}
		byte[] answer = reply.get();
		reply.remove();
		if (answer == null)
			return -1;
		int count = Math.min(length, answer.length);
		System.arraycopy(answer, 0, buffer, offset, count);
		return count;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}
}
