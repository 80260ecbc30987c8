package com.fendador.mobiledisplaycalibration.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fendador.mobiledisplaycalibration.CalibratedPhotographScreen;
import com.fendador.mobiledisplaycalibration.fragments.PhotoDetailFragment;

/**
 * Provides the photo pages of the folder to the photo viewer's pager. The pages run through the
 * folder's photos from the last, so page i shows photo count - 1 - i.
 */
public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

	private CalibratedPhotographScreen screen;
	private int count;

	public PhotoPagerAdapter(CalibratedPhotographScreen screen, FragmentManager fm, int count) {
		super(fm);
		this.screen = screen;
		this.count = count;
	}

	@Override
	public Fragment getItem(int position) {
		return PhotoDetailFragment.newInstance(screen, count - 1 - position);
	}

	@Override
	public int getCount() {
		return count;
	}
}
