package com.fendador.mobiledisplaycalibration.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The transition between the getting started pages, and between the photo viewer's pages: a page
 * fades out as it is swiped away and the next one fades in.
 */
public class PageTransition implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
	}
}
