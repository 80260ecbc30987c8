/*
 * Sets Glide's default request options when Glide builds its global instance, so any request
 * without its own options gets these.
 */
package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that applies the app's default request options.
 */

public final class AppGlideModule extends com.bumptech.glide.module.AppGlideModule {
	
	 @Override
	 public void applyOptions(Context context, GlideBuilder builder) {
	     super.applyOptions(context, builder);

	     // DATA caches the undecoded source on disk, FIT_CENTER downsamples to fit inside the
	     // target, and ARGB_8888 asks for 32-bit pixels.
	     com.bumptech.glide.request.RequestOptions requestOptions =
	       new com.bumptech.glide.request.RequestOptions()
	         .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
	         .downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.FIT_CENTER)
	         .format(DecodeFormat.PREFER_ARGB_8888);


	     builder.setDefaultRequestOptions(requestOptions);
	 }
}
