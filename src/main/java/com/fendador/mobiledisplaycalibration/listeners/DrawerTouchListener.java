package com.fendador.mobiledisplaycalibration.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps touches on the settings drawer from reaching the photo views behind it.
 */
public class DrawerTouchListener implements View.OnTouchListener
{
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}
}
