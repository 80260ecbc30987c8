package com.fendador.colortrue.profile;

public abstract class TimedTask {
	boolean enabled=true;
	int timeoutMs=5000;
	int retryCount = 100;
	long startTime=System.currentTimeMillis();
	
	float threshold = 500;
	float gain = 1;
	
	public TimedTask(int tM, int rC) {
		timeoutMs=tM;
		retryCount=rC;
	}
	
	public abstract void onAmbientChange();
	
}
