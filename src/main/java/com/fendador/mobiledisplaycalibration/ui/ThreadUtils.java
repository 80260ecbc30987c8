package com.fendador.mobiledisplaycalibration.ui;

/**
 * Class that lets a worker thread wait, so the screen can change and the device settle in between.
 */

public class ThreadUtils {

	/**
	 * How long a pause lasts, in milliseconds.
	 */
	private static final int PAUSE_MILLISECONDS = 1000;

	/**
	 * Sleeps the calling thread; an interrupt (a cancelled task) ends the sleep early.
	 * @param milliseconds the time to sleep
	 */
	public static void sleep(long milliseconds)
	{
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Pauses the calling thread for a moment.
	 */
	public static void pause()
	{
		sleep(PAUSE_MILLISECONDS);
	}
}
