/*
 * Thin wrappers over Glide's static entry points; the with methods cast Glide's request manager to
 * ImageRequestManager, which throws ClassCastException unless Glide produces that type.
 */
package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

public final class GlideUtils {

	public static Glide getGlide(Context context) {
		return Glide.get(context);
	}

	public static ImageRequestManager with(Fragment fragment) {
		return (ImageRequestManager) Glide.with(fragment);
	}

	public static ImageRequestManager with(Context context) {
		return (ImageRequestManager) Glide.with(context);
	}

}
