/*
 * Wraps one I1Display colorimeter behind a shared instance and a static reference count.
 * init(Context) stores the application context that getInstance later reuses, so init must run
 * before the first getInstance. acquireDeviceState opens the device only when no holder exists.
 * release turns the LED off, disconnects and clears the instance when the last holder leaves, so
 * the next getInstance connects again. LED and measurement calls check whether the display has
 * been cleared.
 */
package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;

import com.sdk.i1d3.android.fendador.Listener;
import com.sdk.i1d3.android.fendador.UsbResult;
import com.sdk.i1d3.android.fendador.DiffuserState;
import com.sdk.i1d3.android.fendador.I1Display;
import com.sdk.i1d3.android.fendador.LedMode;
import com.sdk.i1d3.android.fendador.OpenResult;
import com.fendador.color.XyzColorValue;
import com.fendador.color.YxyColorValue;

/**
 * This Singleton class handles the controlling of the I1 device interaction
 */
public class I1DeviceController {
	
	/**
	 * Result of the last open; later acquires return it unchanged while the count stays above
	 * zero.
	 */
	private static OpenResult deviceState = OpenResult.DEVICE_LOCKED;
	private I1Display display;
	private static I1DeviceController instance;
	private static Context appContext;
	/**
	 * Static, so it outlives a cleared instance; acquireDeviceState and retain treat zero or
	 * negative as no holder and reset it to 0 before counting.
	 */
	private static int openCount;

	protected I1DeviceController() {
		if (display != null) {
			display.close();
		}
		display = new I1Display(appContext);
		display.connectWithReceivers(true);
	}
	
	protected I1DeviceController(Context context) {
		appContext = context;
		if (display != null) {
			display.close();
		}
		display = new I1Display(appContext);
		display.connectWithReceivers(true);
	}
	
	public static I1DeviceController getInstance() {
		if(instance == null) {
			instance = new I1DeviceController();
		}
		return instance;
	}
	
	/**
	 * Always builds a new instance and overwrites the stored context, whatever instance already
	 * exists.
	 */
	public static I1DeviceController init(Context context) {
		instance = new I1DeviceController(context);
		return instance;
	}
	
	public UsbResult connectWithReceivers(boolean waitForAvailable) {
		if (display != null) {
			return display.connectWithReceivers(waitForAvailable);
		} else {
			return UsbResult.DEVICE_NOT_FOUND;
		}
	}
	
	public void setListener(Listener listener) {
		display.setListener(listener);
	}
	
	/**
	 * This calls connect, so asking for the status also attempts a connection.
	 */
	public UsbResult getConnectionStatus() {
		if (display != null) {
			return display.connect();
		} else {
			return UsbResult.DEVICE_NOT_FOUND;
		}
	}
	
	public boolean isInUse() {
		if (openCount > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opening sits between two 2000 ms sleeps, so the first acquire blocks the calling thread for
	 * at least four seconds; later acquires only raise the count.
	 */
	public OpenResult acquireDeviceState() {
		if (openCount <= 0) {
			openCount = 0;
			if (display != null) {
				ThreadUtils.sleep(2000);
				if (display != null) {
					deviceState = display.open();
				}
				ThreadUtils.sleep(2000);
			}
		}
		openCount++;
		return deviceState;
	}
	
	public void retain() {
		if (openCount <= 0) {
			openCount = 0;
		}
		openCount++;
	}
	
	/**
	 * Example: after one acquire the count is 1, so this turns the LED off, disconnects, clears
	 * the instance and leaves the count at 0.
	 */
	public void release() {
		if (display != null && openCount <= 1) {
			// Turn LED off before disconnecting the device
			ledOff();
			display.disconnect();
			display = null;
			instance = null;
		}
		openCount--;
	}
	
	public void resetRefCount() {
		openCount = 0;
	}
	
	public boolean isConnected() {
		return display != null && display.isDeviceFound();
	}
	
	public void ledOn() {
		if(display != null)
			display.configureMode(LedMode.LED_FLASH, (short)2,(short) 2, (short)255);
	}
	
	public void ledBlink() {
		if(display != null)
			display.configureMode(LedMode.LED_FLASH, (short)6, (short)2, (short)2);
	}
	
	public void ledOff() {
		if(display != null)
			display.configureMode(LedMode.OFF, (short)0, (short)0, (short)0);
	}
	
	public DiffuserState getDiffuserState() {
		if(isConnected()) {
			return display.getStatus();
		} else {
			return DiffuserState.UNSPECIFIED;
		}
	}
	
	public String getSerialNumber() {
		if(display != null && display.getDeviceName() != null) {
			return display.getDeviceName().trim();
		}
		return "";
	}
	
	/**
	 * With no display this returns an empty value instead of failing; the same holds for
	 * getColorData.
	 */
	public YxyColorValue getMeasurement() {
		if(display == null)
			return new YxyColorValue();
		
		YxyColorValue result = display.getMeasurement();
		
		ledBlink();
		
		return result;
	}
	
	public XyzColorValue getColorData() {
		if(display == null)
			return new XyzColorValue();
		
		XyzColorValue result = display.getColor();
			
		ledBlink();
		
		return result;
	}
}
