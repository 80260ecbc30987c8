package com.fendador.mobiledisplaycalibration.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Our PagerAdapter that we initialize to handle the view pager.
 * Provides pages to the ViewPager for our Getting Started window. 
 */

public class GettingStartedPagerAdapter extends FragmentStatePagerAdapter {

	public GettingStartedPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		GettingStartedPageFragment frag = GettingStartedPageFragment.newInstance(position);
		frag.setPageIndex(position);
		return frag;
	}

	@Override
	public int getCount() {
		return 6;
	}
	
    @Override
    public int getItemPosition(Object obj) {
        // POSITION_NONE: pages are always recreated
        return POSITION_NONE;
    }
	
}
