package com.fendador.mobiledisplaycalibration.ui;

import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.r;

/**
 * Our PagerAdapter that we initialize to handle the view pager.
 * Provides pages to the ViewPager for our Getting Started window. 
 */

public class GettingStartedPagerAdapter extends r {

	public GettingStartedPagerAdapter(m fm) {
		super(fm);
	}

	@Override
	public h a(int position) {
		GettingStartedPageFragment frag = GettingStartedPageFragment.newInstance(position);
		frag.setPageIndex(position);
		return frag;
	}

	@Override
	public int b() {
		return 6;
	}
	
    @Override
    public int a(Object obj) {
        // POSITION_NONE: pages are always recreated
        return -2;
    }
	
}
