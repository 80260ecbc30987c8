package com.fendador.mobiledisplaycalibration.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.fendador.mobiledisplaycalibration.tasks.BitmapLoadTask;

import java.lang.ref.WeakReference;

/**
 * This special type of BitmapDrawable has a weak reference to the underlying bitmap task that created it.
 */

public class WeakBitmapDrawable extends BitmapDrawable {
	
	private final WeakReference<BitmapLoadTask> taskRef;
	
	public WeakBitmapDrawable(Resources resources, Bitmap bitmap, BitmapLoadTask loadTask) {
		super(resources, bitmap);
		taskRef = new WeakReference<BitmapLoadTask>(loadTask);
	}
	
	public BitmapLoadTask getLoadTask() {
		return taskRef.get();
	}	
}
