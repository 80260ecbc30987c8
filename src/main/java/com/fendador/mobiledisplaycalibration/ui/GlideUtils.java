package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;
import android.support.v4.a.h;

import com.a.a.e_2;

public final class GlideUtils {

	public static e_2 getGlide(Context context) {
		return e_2.a(context);
	}

	public static ImageRequestManager getGlide(h fragment) {
		return (ImageRequestManager) e_2.a(fragment);
	}

	public static ImageRequestManager getCustomGlide(Context context) {
		return (ImageRequestManager) e_2.b(context);
	}

}
