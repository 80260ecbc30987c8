/*
 * Abstract base for ambient-light tasks that holds a timeout, a minimum lux change, a start time
 * and the last readings; subclasses implement onAmbientChange.
 */
package com.fendador.colortrue.profile;

public abstract class TimedTask {
	boolean enabled=true;
	int timeoutMs=5000;
	int minLuxChange = 100;
	long startTime=System.currentTimeMillis();
	
	float lastLux = 500;
	float lastBrightness = 1;
	
	public TimedTask(int timeoutMs, int minLuxChange) {
		this.timeoutMs=timeoutMs;
		this.minLuxChange=minLuxChange;
	}
	
	public abstract void onAmbientChange();
	
}
