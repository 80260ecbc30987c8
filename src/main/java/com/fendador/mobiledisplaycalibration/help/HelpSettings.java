package com.fendador.mobiledisplaycalibration.help;

import android.app.Activity;
import android.os.Bundle;

import com.fendador.mobiledisplaycalibration.R;

/**
 * The settings help of the help centre: what each setting of the photo viewer does.
 */
public class HelpSettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_settings);
	}
}
