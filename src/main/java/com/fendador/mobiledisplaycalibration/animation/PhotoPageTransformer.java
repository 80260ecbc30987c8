package com.fendador.mobiledisplaycalibration.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades a photo page out as it slides away and in as it slides into place.
 */
public class PhotoPageTransformer implements ViewPager.PageTransformer
{
	@Override
	public void transformPage(View page, float position)
	{
		page.setAlpha(Math.max(0.0f, 1.0f - Math.abs(position)));
	}
}
