package com.fendador.mobiledisplaycalibration.help;

import android.app.Activity;
import android.os.Bundle;

import com.fendador.mobiledisplaycalibration.R;

/**
 * The tutorial of the help centre: how to calibrate the display, step by step.
 */
public class HelpTutorial extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_tutorial);
	}
}
