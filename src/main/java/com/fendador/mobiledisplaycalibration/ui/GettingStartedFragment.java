package com.fendador.mobiledisplaycalibration.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.R;

/**
 * A generic Getting Started Fragment that displays a different image as well as text based on the
 *  corresponding page it is in.
 */
public class GettingStartedFragment extends Fragment implements View.OnTouchListener {

	TextView headerView;
	TextView bodyView;
	ImageView imageView;
	int pageIndex;

	static int fullscreenMode;

	/**
	 * Factory method to create an instance of the Getting Started Fragment window using the given page.
	 * 
	 * @param page
	 *            Page number corresponding to the content the Getting Started Fragment will
	 *            show
	 * @return New instance of GettingStartedFragment
	 */
	public static GettingStartedFragment newInstance(int page, int mode) {
		fullscreenMode = mode;
		GettingStartedFragment fragment = new GettingStartedFragment();
		Bundle args = new Bundle();
		args.putInt("gettingStartedPage", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the view based on the layout type
		ViewGroup rootView;

		if (fullscreenMode == 1) {
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_getting_started_page, container, false);
		} else {
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_getting_started_fullscreen_page, container, false);
		}

		// Initialize objects that display the the description content
		imageView = (ImageView) rootView.findViewById(R.id.FRgettingStartedFragmentImage);
		headerView = (TextView) rootView.findViewById(R.id.FRdeviceHeader);
		bodyView = (TextView) rootView.findViewById(R.id.FRgettingStartedFragmentTextView);

		// The page kept in the arguments, also when the system makes the fragment again
		pageIndex = getArguments().getInt("gettingStartedPage", pageIndex);

		// Depending on the page, the image view will display a different image
		// as well as the text in the TextView
		switch (pageIndex) {
			case 0:
				headerView.setText(getText(R.string.welcomePage));
				bodyView.setText(getText(R.string.welcomePageDescription));
				imageView.setVisibility(View.GONE);
				break;
			case 1:
				headerView.setText(getText(R.string.hardwareNeededPage));
				bodyView.setText(getText(R.string.hardwareNeededDescription));
				imageView.setImageResource(R.drawable.cables);
				imageView.setVisibility(View.VISIBLE);
				break;
			case 2:
				bodyView.setMovementMethod(LinkMovementMethod.getInstance());
				headerView.setText(getText(R.string.deviceNeededPage));
				bodyView.setText(getText(R.string.deviceNeededDescription));
				imageView.setImageResource(R.drawable.device_with_text);
				imageView.setVisibility(View.VISIBLE);
				break;
			case 3:
				headerView.setText(getText(R.string.deviceConnectionPage));
				bodyView.setText(getText(R.string.deviceConnectionDescription));
				imageView.setImageResource(R.drawable.device_connection);
				imageView.setVisibility(View.VISIBLE);
				break;
			case 4:
				headerView.setText(getText(R.string.shareColorPage));
				bodyView.setText(getText(R.string.shareColorDescription));
				imageView.setImageResource(R.drawable.share_colortrue);
				imageView.setVisibility(View.VISIBLE);
				break;
			case 5:
				headerView.setText(getText(R.string.imageGalleryPage));
				bodyView.setText(getText(R.string.imageGalleryDescription));
				imageView.setImageResource(R.drawable.image_gallery_thick);
				imageView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		return rootView;

	}

	/**
	 * Sets the page index of the current getting started window.
	 * Acceptable values range from 0 to 5
	 * 
	 * @param pageIndex
	 *            The main page index of the Getting Started page fragment
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
