/*
 * Checks that bitmap requests from GlideUtils.with carry the options set for the app. The disk
 * cache strategy must be DATA, which caches the fetched source data, and decoding must prefer
 * ARGB_8888.
 */
package com.fendador.mobiledisplaycalibration.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideUtilsTest {

	/** Glide hands out the app's request manager, whose requests carry AppGlideModule's options. */
	@Test
	public void requestsCarryTheAppGlideModuleOptions() {
		ImageRequestBuilder<Bitmap> request = GlideUtils.with(RuntimeEnvironment.getApplication()).asBitmap();

		assertEquals(DiskCacheStrategy.DATA, request.getDiskCacheStrategy());
		// The decode format is read from the request's Options under Downsampler's key, the option
		// the decoder consults.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, request.getOptions().get(Downsampler.DECODE_FORMAT));
	}
}
