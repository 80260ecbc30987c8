/*
 * Full-screen form of the paged getting-started guide, with the same six-bullet indicator driven
 * by selectPage from both swipes and bullet touches. Before the pager gets its adapter, onCreate
 * tells the adapter which orientation to lay out for; computeScreenOrientation derives that value
 * from the display rotation and its pixel width and height. When a handled configuration change
 * arrives, onConfigurationChanged passes the new configuration's orientation to the same setMode
 * and refreshes the pages. Leaving through the close button or Back plays a slide animation, and
 * each creation writes isInitialLaunch=false to the shared preferences.
 */
package com.fendador.mobiledisplaycalibration.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.ui.FullscreenGettingStartedPagerAdapter;

public class HelpGettingStartedFullscreen extends FragmentActivity {
	ViewPager pager;
	FullscreenGettingStartedPagerAdapter adapter; 
	ImageView pageBulletOne, pageBulletTwo, pageBulletThree, pageBulletFour, pageBulletFive, pageBulletSix;
	Button closeButton;
	
	/**
	 * Static, so it is shared by every instance of this activity; selectPage overwrites it on each
	 * page change.
	 */
	private static int selectedPage = 1;
	private static int pageCount = 5;
	private SharedPreferences preferences;
	
	/**
	 * Clears all six bullets and then activates only the one for pageNumber; indexes outside 0 to
	 * 5 leave every bullet plain. Example: pageNumber 0 leaves only the first bullet active.
	 */
	private void selectPage( int pageNumber ) {
		pageBulletOne.setImageResource(R.drawable.bullet);
		pageBulletTwo.setImageResource(R.drawable.bullet);
		pageBulletThree.setImageResource(R.drawable.bullet);
		pageBulletFour.setImageResource(R.drawable.bullet);
		pageBulletFive.setImageResource(R.drawable.bullet);
		pageBulletSix.setImageResource(R.drawable.bullet);
		
		selectedPage = pageNumber;
		
		switch( pageNumber ) {
		case 0:
			pageBulletOne.setImageResource(R.drawable.bullet_active);			
			break;
		case 1:
			pageBulletTwo.setImageResource(R.drawable.bullet_active);
			break;
		case 2:
			pageBulletThree.setImageResource(R.drawable.bullet_active);
			break;
		case 3:
			pageBulletFour.setImageResource(R.drawable.bullet_active);
			break;
		case 4:
			pageBulletFive.setImageResource(R.drawable.bullet_active);
			break;
		case 5:
			pageBulletSix.setImageResource(R.drawable.bullet_active);
			break;
		}
	}
	
	private void setupListeners() {
		// Consuming the touch with true makes each touch event on a bullet select its page and
		// move the pager there.
		pageBulletOne.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View anchor, MotionEvent event) {
				selectPage(0);
				pager.setCurrentItem(0);
				return true;
			}
		});
		pageBulletTwo.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View anchor, MotionEvent event) {
				selectPage(1);
				pager.setCurrentItem(1);

				return true;
			}
		});
		pageBulletThree.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View anchor, MotionEvent event) {
				selectPage(2);
				pager.setCurrentItem(2);

				return true;
			}
		});
		pageBulletFour.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View anchor, MotionEvent event) {
				selectPage(3);
				pager.setCurrentItem(3);
				return true;
			}
		});
		pageBulletFive.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View anchor, MotionEvent event) {
				selectPage(4);
				pager.setCurrentItem(4);

				return true;
			}
		});
		pageBulletSix.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View anchor, MotionEvent event) {
				selectPage(5);
				pager.setCurrentItem(5);
				return true;
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View anchor) {
				finish();
				// Called right after finish() so the platform slide-in-left / slide-out-right pair
				// replaces the default exit animation.
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		
		// Tints the button only while it is held: ACTION_DOWN applies translucent gray and
		// ACTION_UP restores transparency. Returning false on every path lets the event continue
		// to the button, so the click listener above still fires.
		closeButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View anchor, MotionEvent event) {
				if (event.getAction() ==  MotionEvent.ACTION_DOWN ) {
					closeButton.setBackgroundColor(Color.argb(120, 50, 50 , 50));
	        	} else if (event.getAction() ==  MotionEvent.ACTION_UP) {
					closeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
	        	}
				else {
					return false;
				}
				
				return false;
			}
		});
	}
	/**
	 * commit() writes the flag synchronously; here that happens on the main thread during
	 * onCreate.
	 */
	private void markInitialLaunchDone() {
		
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean("isInitialLaunch", false);
		prefsEditor.commit();
	
	}
	
    /**
     * Turns the current rotation into an ActivityInfo orientation constant and accounts for
     * devices whose natural orientation is landscape. If ROTATION_0 or ROTATION_180 shows a
     * display taller than it is wide, or ROTATION_90 or ROTATION_270 shows one wider than it is
     * tall, the device is treated as naturally portrait and rotations map directly. Otherwise the
     * mapping shifts by a quarter turn. A square display satisfies neither test and takes the else
     * branch.
     */
    private int computeScreenOrientation() {
    	int screenRotation = this.getWindowManager().getDefaultDisplay().getRotation();
    	
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int width  = dm.widthPixels;
		int height  = dm.heightPixels;
		
		// Example: a phone at ROTATION_90 reporting 1920x1080 passes the second test and yields
		// LANDSCAPE; a tablet at ROTATION_0 reporting 1280x800 fails both tests and also yields
		// LANDSCAPE from the else branch.
		if(((screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180) && height > width) ||
				((screenRotation == Surface.ROTATION_90 || screenRotation == Surface.ROTATION_270) && width > height)) {
			switch(screenRotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        case Surface.ROTATION_90:
	        	return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        case Surface.ROTATION_180:
	        	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        case Surface.ROTATION_270:
	        	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        default:
	        	return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  
	     }    			
		}
		else{
			switch(screenRotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        case Surface.ROTATION_90:
	        	return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        case Surface.ROTATION_180:
	        	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        case Surface.ROTATION_270:
	        	return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        default:
	        	return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;  
			}
		}
	}    
	
    @Override
    public void onBackPressed() {
        // The slide pair is applied after the default back handling finishes the activity, so the
        // exit uses the same animation as the close button.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    
    @SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        adapter.setMode(newConfig.orientation);
        
        adapter.notifyDataSetChanged();        
    }

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.getting_started_fullscreen);
        preferences = getSharedPreferences("initialScreenPreferences", Context.MODE_PRIVATE);
		adapter = new FullscreenGettingStartedPagerAdapter(this.getSupportFragmentManager());
		// The mode is set before the pager receives the adapter, so it is already in place when
		// the pager first asks for pages.
		adapter.setMode(computeScreenOrientation());
		pageBulletOne = (ImageView) findViewById(R.id.navigationPageOne);
		pageBulletTwo = (ImageView) findViewById(R.id.navigationPageTwo);
		pageBulletThree = (ImageView) findViewById(R.id.navigationPageThree);
		pageBulletFour = (ImageView) findViewById(R.id.navigationPageFour);
		pageBulletFive = (ImageView) findViewById(R.id.navigationPageFive);
		pageBulletSix = (ImageView) findViewById(R.id.navigationPageSix);
		closeButton = (Button) findViewById(R.id.gettingStartedCloseButton);
	
		// setupListeners dereferences the bullets and closeButton found above; the handlers read
		// pager only when they run, after it is assigned below.
		setupListeners();
	
		pager = (ViewPager) findViewById(R.id.gettingStartedViewPager);
		pager.setAdapter(adapter);
	        
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectPage(position);
			}
	
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// onPageScrolled reports the left-most visible page while dragging, so the bullet
				// tracks the drag; onPageSelected settles it on the final page.
				selectPage(position);
			}
	
			@Override
			public void onPageScrollStateChanged(int state) {
	
			}
		};
		
		pager.setOnPageChangeListener(pageChangeListener);
		
		pager.setPageTransformer(true, new com.fendador.mobiledisplaycalibration.animation.PageTransition());
	
		// Runs on every creation, so opening the guide from the help screen also clears the flag.
		markInitialLaunchDone();
	}
}
