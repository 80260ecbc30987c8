/*
 * Shows a paged getting-started guide in a window with no title bar, alongside a row of six bullet
 * images that mark the current page. Swiping the pager and touching a bullet both go through
 * selectPage, which clears every bullet and then highlights the one for the given index; a bullet
 * touch also moves the pager to that page. onCreate must look up the views before setupListeners
 * attaches handlers to them. Each creation writes isInitialLaunch=false to the
 * initialScreenPreferences store.
 */
package com.fendador.mobiledisplaycalibration.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.ui.GettingStartedPagerAdapter;

public class HelpGettingStartedDialog extends FragmentActivity {
	ViewPager pager;
	GettingStartedPagerAdapter adapter; 
	ImageView pageBulletOne, pageBulletTwo, pageBulletThree, pageBulletFour, pageBulletFive, pageBulletSix;
	Button closeButton;
	
	/**
	 * Static, so one value is shared by every instance of this activity for the life of the
	 * process; selectPage overwrites it on each page change.
	 */
	private static int selectedPage = 1;
	private static int pageCount = 5;
	private SharedPreferences preferences;
	
	/**
	 * Resets all six bullets to the plain drawable and then activates only the one matching
	 * pageNumber, so indexes 0 to 5 leave exactly one bullet highlighted. Any other index leaves
	 * all six plain, although selectedPage still records it. Example: pageNumber 3 clears all six,
	 * then sets the fourth bullet to bullet_active.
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
		// Returning true consumes the touch, so every touch event on the bullet, including moves,
		// re-selects its page.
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
			}
		});
		
		// ACTION_DOWN tints the button a translucent gray (alpha 120 of 255), and ACTION_UP makes
		// it fully transparent again. Every path returns false, so the event still reaches the
		// button's own touch handling and the click listener above can call finish().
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
	private void markInitialLaunchDone() {
		
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putBoolean("isInitialLaunch", false);
		prefsEditor.commit();
	
	}

    /**
     * Android calls this only for changes the manifest lets the activity handle itself;
     * notifyDataSetChanged makes the pager rebuild its pages without recreating the activity.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adapter.notifyDataSetChanged();
    }

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
		setContentView(R.layout.getting_started);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		preferences = getSharedPreferences("initialScreenPreferences", Context.MODE_PRIVATE);
		
		adapter = new GettingStartedPagerAdapter(this.getSupportFragmentManager());
		pageBulletOne = (ImageView) findViewById(R.id.navigationPageOne);
		pageBulletTwo = (ImageView) findViewById(R.id.navigationPageTwo);
		pageBulletThree = (ImageView) findViewById(R.id.navigationPageThree);
		pageBulletFour = (ImageView) findViewById(R.id.navigationPageFour);
		pageBulletFive = (ImageView) findViewById(R.id.navigationPageFive);
		pageBulletSix = (ImageView) findViewById(R.id.navigationPageSix);
		closeButton = (Button) findViewById(R.id.gettingStartedCloseButton);
		
		// setupListeners dereferences the bullets and closeButton, so it must follow the lookups
		// above; pager is read only inside the handlers, after it has been assigned below.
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
				// During a drag, onPageScrolled reports the left-most visible page, so the
				// highlighted bullet follows the page being dragged; onPageSelected then settles
				// it on the chosen page.
				selectPage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};
			
		pager.setOnPageChangeListener(pageChangeListener);
		
		pager.setPageTransformer(true, new com.fendador.mobiledisplaycalibration.animation.PageTransition());
		// Runs on every creation of the activity, not just the first.
		markInitialLaunchDone();
	}
}
