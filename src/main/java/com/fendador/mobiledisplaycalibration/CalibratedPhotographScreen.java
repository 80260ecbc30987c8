/*
 * Shows every image in the chosen photo's folder in a swipeable pager and draws a colour-managed
 * copy of the current page on a GL surface layered above it, with a side drawer for
 * display-calibration and print-simulation settings. onCreate reads the saved preferences into a
 * ProfileSettings pipeline and the renderer, wires views and listeners, and starts unlocking the
 * disk caches. onResume lists the folder from the "AbsolutePath" extra, or opens the system picker
 * when none is found, then builds the pager and thumbnail strip and asks the profile manager for
 * the display profile. Pager scroll states and renderer callbacks hand the screen back and forth:
 * the surface fades out while the user drags and is raised again once a render completes. Static
 * getters share the caches with loader tasks and block on ScreenUnlockTask.lock while the caches
 * are still loading.
 */
package com.fendador.mobiledisplaycalibration;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.fendador.colortrue.api.MeasurementCallback;
import com.fendador.colortrue.api.MeasurementError;
import com.fendador.colortrue.api.MeasurementResultCode;
import com.fendador.colortrue.api.ProfileCallback;
import com.fendador.colortrue.api.ProfileException;
import com.fendador.colortrue.api.ProfileRequestResult;
import com.fendador.colortrue.profile.Illuminant;
import com.fendador.colortrue.profile.ProfileSettings;
import com.fendador.colortrue.profile.ProfileManager2;
import com.fendador.colortrue.profile.RenderingIntent;
import com.fendador.colortrue.profile.TimedTask;
import com.fendador.mobiledisplaycalibration.animation.PageTransition;
import com.fendador.mobiledisplaycalibration.cache.DiskBitmapCache;
import com.fendador.mobiledisplaycalibration.dialogs.CiecamSettingsDialog;
import com.fendador.mobiledisplaycalibration.dialogs.IccProfileDialog;
import com.fendador.mobiledisplaycalibration.dialogs.PrinterProfileDialog;
import com.fendador.mobiledisplaycalibration.dialogs.RenderingIntentDialog;
import com.fendador.mobiledisplaycalibration.dialogs.SettingsDisabledDialog;
import com.fendador.mobiledisplaycalibration.dialogs.SoftproofSettingsDialog;
import com.fendador.mobiledisplaycalibration.dialogs.UnprofiledDialog;
import com.fendador.mobiledisplaycalibration.dialogs.WhitePointDialog;
import com.fendador.mobiledisplaycalibration.state.DragState;
import com.fendador.mobiledisplaycalibration.state.ImageSource;
import com.fendador.mobiledisplaycalibration.state.PrinterProfile;
import com.fendador.mobiledisplaycalibration.state.ScreenDimension;
import com.fendador.mobiledisplaycalibration.imagetouchviews.ImageTouchView;
import com.fendador.mobiledisplaycalibration.listeners.DrawerTouchListener;
import com.fendador.mobiledisplaycalibration.listeners.ProfileSelectionListener;
import com.fendador.mobiledisplaycalibration.listeners.RenderListener;
import com.fendador.mobiledisplaycalibration.listeners.ScaleChangeListener;
import com.fendador.mobiledisplaycalibration.listeners.SettingsListener;
import com.fendador.mobiledisplaycalibration.listeners.ThumbnailLoadListener;
import com.fendador.mobiledisplaycalibration.listeners.ThumbnailSelectionListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;
import com.fendador.mobiledisplaycalibration.profilehelper.LutRenderer;
import com.fendador.mobiledisplaycalibration.rendering.PhotoSurfaceView;
import com.fendador.mobiledisplaycalibration.rendering.PhotoRenderer;
import com.fendador.mobiledisplaycalibration.tasks.BitmapLoadTask;
import com.fendador.mobiledisplaycalibration.tasks.ScreenUnlockTask;
import com.fendador.mobiledisplaycalibration.tasks.ThumbnailTask;
import com.fendador.mobiledisplaycalibration.ui.FeatureFlags;
import com.fendador.mobiledisplaycalibration.ui.BitmapLoadRequest;
import com.fendador.mobiledisplaycalibration.ui.PhotoPagerAdapter;
import com.fendador.mobiledisplaycalibration.ui.ThreadUtils;
import com.fendador.mobiledisplaycalibration.ui.ThumbnailAdapter;
import com.fendador.mobiledisplaycalibration.ui.WeakBitmapDrawable;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Acts as the listener for zoom changes, profile choices, renderer events, thumbnail events and
 * settings dialogs, so each of those components calls back into this one activity.
 */
public class CalibratedPhotographScreen extends FragmentActivity implements ScaleChangeListener, ProfileSelectionListener,
		RenderListener, ThumbnailSelectionListener, ThumbnailLoadListener, SettingsListener
{
	/**
	 * Both cache getters wait on ScreenUnlockTask.lock while this is true. Whatever clears it must
	 * also notify that lock, or a waiting caller stays blocked.
	 */
	public static boolean loading = true;
	/**
	 * Static, so its value survives a relaunch of the activity. When it is true, onResume skips
	 * sending the renderer its manual settle/idle sequence, then sets it back to false.
	 */
	private static boolean resumingFromPicker = true;

	/**
	 * Memory LRU of decoded bitmaps keyed by bare file name with whitespace removed and sized in
	 * kilobytes. The same instance is stored in RetainFragment so it can be reused across activity
	 * instances.
	 */
	private static LruCache<String, Bitmap> bitmapCache;
	/**
	 * Disk caches are rebuilt for each folder in loadImagePaths. The high-res cache lives beside
	 * the low-res one under the folder path plus "highRes".
	 */
	public static DiskBitmapCache highResCache;
	public static DiskBitmapCache lowResCache;
	public static DiskBitmapCache spareCache;
	/**
	 * Absolute paths in the order the directory listing returned them. The pager runs in reverse,
	 * so page p shows imagePaths[length - 1 - p].
	 */
	public static String[] imagePaths;
	/**
	 * Held statically so the static helpers getCurrentImagePath and applyColorProfile can reach
	 * the surface, renderer and pager.
	 */
	private static PhotoSurfaceView photoView;
	private static PhotoRenderer renderer;
	private static ViewPager viewPager;

	/**
	 * Handed to the ProfileSettings pipeline. Each ambient change it reports re-applies the
	 * pipeline through the profile manager.
	 */
	private ReloadTask reloadTask;
	private TextView sourceProfileText;
	private TextView whitePointText;
	private TextView renderingIntentText;
	private TextView softProofProfileText;
	private TextView thumbnailStatusText;
	private TextView calibrationStatusText;
	private FrameLayout photoFrame;
	private DrawerLayout drawerLayout;
	private LinearLayout drawerContent;
	private ScrollView drawerScroll;
	private LinearLayout whitePointLayout;
	private LinearLayout renderingIntentLayout;
	private LinearLayout softProofProfileLayout;
	private LinearLayout sourceProfileLayout;
	private LinearLayout calibrateOptionLayout;
	private LinearLayout thumbnailOptionLayout;
	private RelativeLayout cieCamLayout;
	private RelativeLayout softproofLayout;
	private RelativeLayout overlayLayout;
	private PhotoPagerAdapter photoAdapter;
	private ActionBar actionBar;
	private ActionBarDrawerToggle drawerToggle;
	private Gallery thumbnailGallery;
	private Switch cieCamToggle;
	private Switch softproofToggle;
	private ThumbnailAdapter thumbnailAdapter;
	private CheckBox calibrateCheckbox;
	private CheckBox thumbnailCheckbox;
	private ImageView calibrateButton;
	private MenuItem calibrateMenuItem;

	/**
	 * Each task unlocks one disk cache, using the cache directory chosen by getDiskCacheDir.
	 */
	private ScreenUnlockTask highResUnlockTask;
	private ScreenUnlockTask lowResUnlockTask;
	/**
	 * Holds at most five recently loaded page views (see addRecentView). Their zoom is reset when
	 * a page starts settling and after a configuration change.
	 */
	private LinkedList<ImageTouchView> recentViews;
	private String absolutePath;
	/**
	 * -1 means no page has been saved yet. onPause stores the current page and PhotoLoadTask
	 * restores it in preference to the page of the launch path.
	 */
	private int savedPage = -1;
	/**
	 * Counts drags that began before a render finished. onRenderComplete reveals the surface only
	 * when this is at most 1 and no scroll is in progress; otherwise it just decrements the count.
	 */
	private int pendingRedraws = 1;
	/**
	 * Milliseconds before the enabled-features toast is shown.
	 */
	private int toastDelay = 1300;
	/**
	 * Milliseconds that onRenderComplete waits before revealing the surface. It drops to 500 after
	 * the first completed render, so only the first reveal waits 1.5 s.
	 */
	private int redrawDelay = 1500;
	/**
	 * False while zoomed in past 1.0, when onScaleChanged has hidden the controls. toggleControls
	 * does not bring back the thumbnails or action bar while it is false.
	 */
	private boolean thumbnailsVisible = true;
	private boolean controlsVisible = true;
	/**
	 * onPageSelected runs its render sequence only while this is true. onThumbnailSelected sets it
	 * before jumping, and it starts out true so the first selection is handled too.
	 */
	private boolean suppressPageEvent = true;
	/**
	 * Set when a drag starts and cleared when a render completes. The delayed reveal in
	 * onRenderComplete is skipped while it is true.
	 */
	private boolean scrolling = true;
	/**
	 * Set by loadImageInto when it starts a load task. onRenderComplete polls until it becomes
	 * false, so it must be cleared once the tiles are in.
	 */
	public boolean tilesLoading = false;
	public boolean initialDraw = true;
	/**
	 * Set when a touch dismisses the help overlay, so the single-tap handler swallows that same
	 * tap instead of also toggling the controls.
	 */
	private boolean skipNextTap = false;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Size of the image as fitted to the screen, not of the source bitmap. It is compared with
	 * screenWidth/screenHeight to pick fitMode.
	 */
	private int imageWidth;
	private int imageHeight;
	private File photoDir;
	private Context context;
	private Bundle savedState;
	private SharedPreferences prefs;
	/**
	 * Which screen dimension the scale correction applies to. Its scale field lives on the shared
	 * enum constant, so every holder of that constant sees the same value.
	 */
	private ScreenDimension fitMode;
	private ProfileManager2 calibrationManager;
	/**
	 * Correction factor used by applyScaleCorrection. It is capped once the zoomed image overflows
	 * the screen in both directions.
	 */
	private float scale = 1.0f;
	/**
	 * Replaced in initCalibrationSettings; the instance built here is only a placeholder until
	 * onCreate runs.
	 */
	private ProfileSettings colorPipeline = new ProfileSettings();
	/**
	 * Kept as a flag because profile retrieval can fail before the options menu exists;
	 * onCreateOptionsMenu reads it to set the menu title.
	 */
	private boolean noProfileFound = false;
	/**
	 * Mirrors the last DragState sent to the renderer, so the IDLE branch can tell whether the
	 * settling step was skipped.
	 */
	private DragState renderState = DragState.DRAGGING;

	/**
	 * Raises the pager above the GL surface, then re-raises the calibrate button, thumbnails,
	 * drawer and help overlay in that order. Each bringToFront puts its view on top, so the
	 * overlay ends up topmost and the order of these calls sets the final stacking.
	 */
	private void bringPagerToFront()
	{
		viewPager.bringToFront();
		calibrateButton.bringToFront();
		thumbnailGallery.bringToFront();
		drawerLayout.bringToFront();
		drawerLayout.bringChildToFront(drawerContent);
		drawerContent.bringToFront();
		overlayLayout.bringToFront();

		// Raising a child changes sibling order, and the drawer needs a new layout pass before its
		// content draws in the new position.
		drawerLayout.requestLayout();
		drawerContent.requestLayout();

		viewPager.invalidate();
		calibrateButton.invalidate();
		thumbnailGallery.invalidate();
		photoFrame.invalidate();
		drawerLayout.invalidate();
	}

	/**
	 * Same stacking as bringPagerToFront, but with the GL surface above the pager, so the
	 * calibrated render covers the plain page.
	 */
	private void bringPhotoViewToFront()
	{
		photoView.bringToFront();
		calibrateButton.bringToFront();
		thumbnailGallery.bringToFront();
		drawerLayout.bringToFront();
		drawerLayout.bringChildToFront(drawerContent);
		drawerContent.bringToFront();
		overlayLayout.bringToFront();

		drawerLayout.requestLayout();
		drawerContent.requestLayout();

		photoView.invalidate();
		calibrateButton.invalidate();
		thumbnailGallery.invalidate();
		drawerLayout.invalidate();
		photoFrame.invalidate();
	}

	/**
	 * Brings the controls back when zoom returns to 1.0 or below. The gallery's real alpha may
	 * have been left at 0 by a hide animation's end listener, and an AlphaAnimation only
	 * multiplies the view's own alpha, so alpha is reset to 1 before fading in.
	 */
	private void showControls() {
		final AlphaAnimation animation = new AlphaAnimation(0f,  1f);
		animation.setDuration(750);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				thumbnailGallery.setAlpha(1.0f);
			}
		});

		actionBar.show();
		if (prefs.getBoolean("shallShowThumbnails", true)) {
			thumbnailGallery.setAlpha(1.0f);
			thumbnailGallery.startAnimation(animation);
			// Re-attaches item clicks that hideControls removed, so thumbnails can only be tapped
			// while they are shown.
			thumbnailGallery.setOnItemClickListener(thumbnailAdapter);
		}

		// The fade runs only when the button is not already visible, so a button that is already
		// showing does not flash again.
		if (calibrateButton.getVisibility() != View.VISIBLE &&
				prefs.getBoolean("shallShowCalibrateButton", true)) {
			calibrateButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			calibrateButton.setVisibility(View.VISIBLE);
		}

		controlsVisible = true;
	}

	/**
	 * Hides the action bar and thumbnails when the user zooms in. The calibrate button and
	 * controlsVisible are left unchanged, so a later tap still toggles from the earlier state.
	 */
	private void hideControls() {
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without fillAfter the view snaps back to full alpha when the animation ends, so
				// the end listener sets the real alpha to keep the gallery hidden.
				thumbnailGallery.setAlpha(0.0f);
			}
		});

		actionBar.hide();
		thumbnailGallery.startAnimation(animation);
		thumbnailGallery.setOnItemClickListener(null);
	}

	/**
	 * Called on a single tap. It hides the help overlay first, then flips the action bar,
	 * thumbnails and calibrate button between shown and hidden based on controlsVisible.
	 */
	private void toggleControls() {
		overlayLayout.setVisibility(View.INVISIBLE);
		if (controlsVisible) {
			AlphaAnimation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(750);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					thumbnailGallery.setAlpha(0.0f);
				}
			});

			actionBar.hide();
			thumbnailGallery.startAnimation(animation);
			thumbnailGallery.setOnItemClickListener(null);

			if (prefs.getBoolean("shallShowCalibrateButton", true)) {
				calibrateButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
				calibrateButton.setVisibility(View.INVISIBLE);
			}

			controlsVisible = false;
		} else {
			AlphaAnimation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(750);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					thumbnailGallery.setAlpha(1.0f);
				}
			});

			// While zoomed in (thumbnailsVisible false), only the calibrate button comes back; the
			// thumbnails and action bar stay hidden until onScaleChanged shows them.
			if (thumbnailsVisible) {
				if (prefs.getBoolean("shallShowThumbnails", true)) {
					thumbnailGallery.setAlpha(1.0f);
					thumbnailGallery.startAnimation(animation);
					thumbnailGallery.setOnItemClickListener(thumbnailAdapter);
				}
				actionBar.show();
			}

			if (prefs.getBoolean("shallShowCalibrateButton", true)) {
				calibrateButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
				calibrateButton.setVisibility(View.VISIBLE);
			}

			controlsVisible = true;
		}
	}

	/**
	 * Null entries are skipped; addRecentView does not reject nulls.
	 */
	private void resetRecentViews() {
		for (ImageTouchView recentView : recentViews)
		{
			if (recentView != null)
				recentView.resetView();
		}
	}

	/**
	 * TimedTask whose ambient-change hook re-applies the current pipeline. ResultListener then
	 * asks the renderer to reload the calibration.
	 */
	private class ReloadTask extends TimedTask {
		public ReloadTask(int totalTime, int interval) {
			super(totalTime, interval);
		}

		@Override
		public void onAmbientChange() {
			calibrationManager.applySettingsAsync(colorPipeline, new ResultListener());
		}
	}

	/**
	 * Pager index is reversed into the path array. With 5 paths, page 0 maps to imagePaths[4] and
	 * page 4 to imagePaths[0].
	 */
	public static String getCurrentImagePath()
	{
		int x = imagePaths.length - 1 - viewPager.getCurrentItem();
		return imagePaths[x];
	}

	/**
	 * Switches the UI into its no-profile state after profile retrieval fails. Calibration is
	 * turned off in the renderer, every calibration setting row now opens an explanatory dialog,
	 * the toggles are disabled and their headings greyed. calibrateMenuItem is still null if the
	 * menu has not been created yet; in that case onCreateOptionsMenu sets the same title from
	 * noProfileFound.
	 */
	private void disableCalibrationControls() {
		renderer.disableCalibration();
		if (calibrateMenuItem != null)
			calibrateMenuItem.setTitle("No Display Profile Found");
		calibrateButton.setImageResource(R.drawable.profile_off);
		// Replaces the press-and-hold compare listener from initListeners. It returns true for
		// every event to consume the gesture, and shows the dialog only on ACTION_DOWN so each
		// press opens one dialog.
		calibrateButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					new UnprofiledDialog(context).show();
				return true;
			}
		});
		sourceProfileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SettingsDisabledDialog(context).show();
			}
		});
		cieCamToggle.setEnabled(false);
		whitePointLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SettingsDisabledDialog(context).show();
			}
		});
		cieCamLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SettingsDisabledDialog(context).show();
			}
		});
		softproofLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SettingsDisabledDialog(context).show();
			}
		});
		softproofToggle.setEnabled(false);

		int disabledColor = getResources().getColor(R.color.Gray);
		((TextView) findViewById(R.id.sourceProfileHeading)).setTextColor(disabledColor);
		((TextView) findViewById(R.id.whitePointHeading)).setTextColor(disabledColor);
		((TextView) findViewById(R.id.cieCamHeading)).setTextColor(disabledColor);
		((TextView) findViewById(R.id.softproofHeading)).setTextColor(disabledColor);

		// A second reminder dialog, shown 3 seconds after the controls are disabled.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new UnprofiledDialog(context).show();
			}
		}, 3000);
	}

	/**
	 * Given to each page view by loadImageInto, so a single tap on a photo toggles the controls.
	 */
	private class TapListener implements ImageTouchView.OnSingleTapListener {

		@Override
		public void onSingleTap() {
			// A visible overlay at tap time means this tap is the one dismissing it. The flag is
			// set here and then immediately consumed below.
			if (overlayLayout.getVisibility() == View.VISIBLE)
				skipNextTap = true;

			if (skipNextTap)
			{
				skipNextTap = false;
				return;
			}

			toggleControls();
		}
	}

	/**
	 * Callback for loadProfileAsync. On success it clears the no-profile flag and applies the
	 * pipeline to the new profile; on error it switches the UI to the no-profile state.
	 */
	private class RetrievalListener extends ProfileCallback
	{
		@Override
		public void onComplete(ProfileRequestResult profileRequestResult) {
			noProfileFound = false;
			calibrationManager.applySettingsAsync(colorPipeline, new ResultListener());
		}

		@Override
		public void onError(ProfileException profileException) {
			String msg = "An error occurred in the retrieval process -> " + profileException.getMessage();
			noProfileFound = true;
			disableCalibrationControls();
			Log.w("MobCal", msg);
		}
	}

	/**
	 * Callback for applySettingsAsync. When the settings have been applied, the renderer reloads
	 * its calibration; failures are only logged.
	 */
	private class ResultListener extends MeasurementCallback
	{
		@Override
		public void onError(MeasurementError measurementException) {
			Log.w("MobCal", measurementException.getMessage());
		}

		@Override
		public void onComplete(MeasurementResultCode resultCode) {
			renderer.updateCalibration();
		}
	}

	/**
	 * Turns pager scroll states into renderer DragState updates and swaps which layer is on top.
	 * While dragging, the plain pager shows; while settling, the renderer is told which page path
	 * to draw; when idle, it is told to draw.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener
	{
		private String currentPagePath()
		{
			int x = imagePaths.length - 1 - viewPager.getCurrentItem();
			return imagePaths[x];
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * The renderer expects SETTLING with a path label before IDLING. A drag that goes straight
		 * to idle without settling never sent that label, so the IDLE branch sends SETTLING first.
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					if (renderState == DragState.DRAGGING)
					{
						// DragState.SETTLING is a single enum constant, so setLabel changes shared
						// state; the label is whatever path was set last.
						DragState settling = DragState.SETTLING;
						settling.setLabel(currentPagePath());
						renderer.setDragState(settling);
						photoView.requestRender();
						renderState = DragState.SETTLING;
					}
					renderer.setDragState(DragState.IDLING);
					photoView.requestRender();
					renderState = DragState.IDLING;
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					scrolling = true;
					// Every drag adds one pending redraw. A drag that interrupts a settle takes it
					// back off, so that case nets zero: for example 1 becomes 2 and then 1 again.
					pendingRedraws++;
					if (photoView != null && photoFrame != null)
					{
						// The calibrated surface is made transparent and dropped below the pager
						// so the user sees the live page move rather than a stale render.
						photoView.setAlpha(0f);
						bringPagerToFront();
						photoView.invalidate();
					}
					if (renderState == DragState.SETTLING)
						pendingRedraws--;
					renderer.setDragState(DragState.DRAGGING);
					renderState = DragState.DRAGGING;
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					// Zoom on the nearby views is reset as the new page settles, so a page swiped
					// back to appears unzoomed.
					resetRecentViews();
					DragState settling = DragState.SETTLING;
					settling.setLabel(currentPagePath());
					renderer.setDragState(settling);
					photoView.requestRender();
					renderState = DragState.SETTLING;
					break;
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (suppressPageEvent)
			{
				if (photoView != null && photoFrame != null)
				{
					photoView.setAlpha(0f);
					bringPagerToFront();
					photoView.invalidate();
				}
				renderer.setDragState(DragState.DRAGGING);
				renderState = DragState.DRAGGING;
				DragState settling = DragState.SETTLING;
				settling.setLabel(currentPagePath());
				renderer.setDragState(settling);
				photoView.requestRender();
				renderer.setDragState(DragState.IDLING);
				photoView.requestRender();
				suppressPageEvent = false;
			}
		}
	}

    /**
     * The key is the last path segment with all whitespace removed: "/sdcard/DCIM/My Photo.jpg"
     * becomes "MyPhoto.jpg". The calling thread blocks while the caches are loading, and an
     * interrupt is swallowed so the wait simply resumes. Returns null when there is no high-res
     * cache.
     */
    public static Bitmap getHighResBitmap(String _path)
	{
		String path = _path.substring(_path.lastIndexOf("/") + 1, _path.length());
		path = path.replaceAll("\\s", "");

        synchronized (ScreenUnlockTask.lock)
        {
            while (loading) {
                try {
                    ScreenUnlockTask.lock.wait();
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }

			if (highResCache != null)
				return highResCache.get(path);

			return null;
        }
	}

    /**
     * Static entry point that installs a source profile on the renderer and requests a frame. It
     * needs initViews to have created the renderer and surface.
     */
    public static void applyColorProfile(ColorProfile clut)
    {
        renderer.setSourceProfile(clut);
        photoView.requestRender();
    }

	/**
	 * Static synchronized, so concurrent loader threads serialize on the class before also taking
	 * ScreenUnlockTask.lock for the disk write. The memory cache keeps the first bitmap stored
	 * under a name, and the disk cache is written only when the name is absent there.
	 */
	public static synchronized void cacheBitmap(String _path, Bitmap bm)
	{
		String path = _path.substring(_path.lastIndexOf("/") + 1, _path.length());
		path = path.replaceAll("\\s", "");
		if(getBitmapFromMemCache(path) == null)
			bitmapCache.put(path, bm);

		synchronized (ScreenUnlockTask.lock) {
			String name = path.replaceAll("\\s", "");
			if (lowResCache != null && !lowResCache.contains(name))
				lowResCache.put(name, bm);
		}
	}

    /**
     * Edits the matrix in place. Indices 0 and 4 are the X and Y scale entries in
     * android.graphics.Matrix value order; only the axis picked by fitMode is changed. Example:
     * with fitMode WIDTH, scale 0.8 and matrix[0] = 2.0, matrix[0] becomes 1.6.
     */
    private float[] applyScaleCorrection(float[] matrix)
	{
		if (fitMode == ScreenDimension.WIDTH)
			matrix[0] *= scale;
		else if (fitMode == ScreenDimension.HEIGHT)
			matrix[4] *= scale;

		return matrix;
	}

	/**
	 * Unlike the high-res getter, this only strips whitespace and keeps any directory part, so
	 * callers pass a bare file name. It blocks in the same way while loading is true.
	 */
	public static Bitmap getLowResBitmap(String _path)
	{
		String path = _path.replaceAll("\\s", "");

        synchronized (ScreenUnlockTask.lock)
        {
            while (loading) {
                try {
                    ScreenUnlockTask.lock.wait();
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }

			if (lowResCache != null)
				return lowResCache.get(path);

			return null;
        }
	}

	/**
	 * Uses the same bare-name, no-whitespace key as getHighResBitmap. The disk write happens under
	 * ScreenUnlockTask.lock and is skipped when the name is already cached.
	 */
	public static synchronized void cacheHighResBitmap(String _path, Bitmap bm)
	{
		String path = _path.substring(_path.lastIndexOf("/") + 1, _path.length());
	
		synchronized (ScreenUnlockTask.lock)
        {
			String name = path.replaceAll("\\s", "");
			if(highResCache != null && !highResCache.contains(name))
				highResCache.put(name, bm);
        }
	}

	/**
	 * Fades the calibrate button in or out to match the settings checkbox.
	 */
	private void setCalibrateButtonVisible(boolean visible) {
		if (!visible) {
			calibrateButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
			calibrateButton.setVisibility(View.INVISIBLE);
		} else {
			calibrateButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			calibrateButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Linear search that returns the pager index for a path, reversed like getCurrentImagePath.
	 * With 5 paths and a match at index 1, the result is 5 - 1 - 1 = 3. With no match, i ends at
	 * length and the result is -1.
	 */
	private int getPageIndex(String imagePath) {
		int i = 0;
		if (imagePaths != null && imagePaths.length != 0) {
			while (i < imagePaths.length) {
				if (imagePath.equals(imagePaths[i]))
					break;
				i++;
			}
		}
		return(imagePaths.length - i - 1);
	}

	/**
	 * Runs when the thumbnail checkbox changes and once thumbnails have loaded. Item clicks are
	 * removed while hidden so the transparent gallery cannot be tapped.
	 */
	private void setThumbnailsVisible(boolean visible) {
		if (!visible) {
			AlphaAnimation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(750);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					thumbnailGallery.setAlpha(0.0f);
				}
			});
			thumbnailGallery.startAnimation(animation);
			thumbnailGallery.setOnItemClickListener(null);
		} else {
			AlphaAnimation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(750);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					thumbnailGallery.setAlpha(1.0f);
				}
			});
			thumbnailGallery.setAlpha(1.0f);
			thumbnailGallery.startAnimation(animation);
			thumbnailGallery.setOnItemClickListener(thumbnailAdapter);
		}
	}

	/**
	 * Callers pass the bare file name; loadImageInto does not strip whitespace, but cacheBitmap
	 * does.
	 */
	private static Bitmap getBitmapFromMemCache(String path)
	{
		return bitmapCache.get(path);
	}

	/**
	 * Builds one line per enabled feature. With both print simulation and ambient compensation on,
	 * the toast has the two notices separated by a newline; with neither on, nothing is shown. It
	 * appears toastDelay ms later, centred on screen.
	 */
	private void showEnabledFeaturesNotice()
	{
		String toastText = "";

		if (prefs.getBoolean("SoftproofPreference", false))
			toastText += getString(R.string.printSimulationEnabledNotice);

		if (prefs.getBoolean("CIECamPreference", false))
		{
			if (!toastText.equals(""))
				toastText += "\n";

			toastText += getString(R.string.ambientCompensationEnabledNotice);
		}

		if (!toastText.equals(""))
		{
			final String message = toastText;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}, toastDelay);
		}
	}

	/**
	 * Shows or hides the help overlay. When showing, it is raised above everything else, including
	 * the drawer.
	 */
	private void toggleHelpOverlay() {
		if (overlayLayout.getVisibility() == View.VISIBLE) {
			overlayLayout.setVisibility(View.INVISIBLE);
		} else {
			overlayLayout.setVisibility(View.VISIBLE);
			overlayLayout.bringToFront();
			overlayLayout.invalidate();
		}
	}

	/**
	 * Needs prefs to be set first. The GL surface is created in code and added to the frame with
	 * alpha 0, so it stays invisible until onRenderComplete reveals it. Registering this activity
	 * as the renderer listener is what drives the reveal and hide callbacks.
	 */
	private void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerContent = (LinearLayout) findViewById(R.id.drawerLinearLayout);
		photoFrame = (FrameLayout) findViewById(R.id.photoViewFrameLayout);

		photoView = new PhotoSurfaceView(this);
		photoView.setAlpha(0.0f);
		photoFrame.addView(photoView);

		renderer = photoView.getRenderer();
		renderer.setListener(this);
		thumbnailGallery = (Gallery) findViewById(R.id.thumbnailGallery);
		thumbnailGallery.setSpacing(4);
		sourceProfileText = (TextView) findViewById(R.id.sourceProfileSelected);
		whitePointText = (TextView) findViewById(R.id.whitePointSelected);
		calibrationStatusText = (TextView) findViewById(R.id.calibrationSecondaryHeading);
		thumbnailStatusText = (TextView) findViewById(R.id.thumbnailSecondaryHeading);
		softProofProfileText = (TextView) findViewById(R.id.softProofProfileSelectionSelected);
		renderingIntentText = (TextView) findViewById(R.id.renderingIntentSelected);
		whitePointLayout = (LinearLayout) findViewById(R.id.whitePointLayout);
		cieCamLayout = (RelativeLayout) findViewById(R.id.cieCamLayout);
		softproofLayout = (RelativeLayout) findViewById(R.id.softproofLayout);
		overlayLayout = (RelativeLayout) findViewById(R.id.relativeLayoutForOverlay);
		renderingIntentLayout = (LinearLayout) findViewById(R.id.renderingIntentLayout);
		sourceProfileLayout = (LinearLayout) findViewById(R.id.sourceProfileLayout);
		softProofProfileLayout = (LinearLayout) findViewById(R.id.softProofProfileSelectionLayout);
		calibrateOptionLayout = (LinearLayout) findViewById(R.id.calibrateOptionLinearLayout);
		thumbnailOptionLayout = (LinearLayout) findViewById(R.id.thumbnailOptionLinearLayout);
		cieCamToggle = (Switch) findViewById(R.id.cieCamToggle);
		softproofToggle = (Switch) findViewById(R.id.softproofToggle);

		// getDisplayName renders each locale's name in the default locale's language, so the
		// comparison matches when the device language is French, Portuguese (Portugal) or Italian,
		// and the switch labels are overridden to match.
		String language = Locale.getDefault().getDisplayName();
		if (language.equals(Locale.FRENCH.getDisplayName()) ||
				language.equals(Locale.FRANCE.getDisplayName()) ||
				language.equals(Locale.CANADA_FRENCH.getDisplayName()))
		{
			cieCamToggle.setTextOn("OUI");
			cieCamToggle.setTextOff("NON");
			softproofToggle.setTextOn("OUI");
			softproofToggle.setTextOff("NON");
		} else if (language.equals("português (Portugal)")
		) {
			cieCamToggle.setTextOn("SIM");
			cieCamToggle.setTextOff("NÃO");
			softproofToggle.setTextOn("SIM");
			softproofToggle.setTextOff("NÃO");
		} else if (language.equals(Locale.ITALIAN.getDisplayName()) ||
				language.equals(Locale.ITALY.getDisplayName()))
		{
			cieCamToggle.setTextOn("ON");
			cieCamToggle.setTextOff("OFF");
			softproofToggle.setTextOn("ON");
			softproofToggle.setTextOff("OFF");
		}

		calibrateCheckbox = (CheckBox) findViewById(R.id.calibrateCheckbox);
		// The checkboxes start from the saved preferences; their listeners are attached later, in
		// initListeners.
		calibrateCheckbox.setChecked(prefs.getBoolean("shallShowCalibrateButton", true));
		thumbnailCheckbox = (CheckBox) findViewById(R.id.thumbnailCheckbox);
		thumbnailCheckbox.setChecked(prefs.getBoolean("shallShowThumbnails", true));
		calibrateButton = (ImageView) findViewById(R.id.calibrateButton);
		if (!prefs.getBoolean("shallShowCalibrateButton", true))
			calibrateButton.setVisibility(View.INVISIBLE);
		calibrateButton.bringToFront();

		drawerLayout.bringToFront();
		drawerLayout.bringChildToFront(drawerContent);
		drawerContent.bringToFront();

		drawerLayout.requestLayout();
		drawerContent.requestLayout();
	}

	/**
	 * Reads the saved white point and ambient setting and builds the pipeline from them. A stored
	 * value that matches none of NATIVE, D50 or D65 leaves the white point at D65 and the label
	 * unchanged. The final constructor call replaces colorPipeline, passing the ambient flag again
	 * along with reloadTask.
	 */
	private void initCalibrationSettings() {
		String whitePointPreference = prefs.getString("whitePointPreference", Illuminant.D65.name());
		Illuminant selectedWhitePoint = Illuminant.D65;
		reloadTask = new ReloadTask(3000,200);
		if (prefs.getBoolean("CIECamPreference", false))
			colorPipeline.enableAmbientCompensation();
		else
			colorPipeline.disableAmbientCompensation();
		// The ambient-compensation row is hidden whenever this preference is true, and true is the
		// default.
		if (prefs.getBoolean("i1displayRevision", true))
			cieCamLayout.setVisibility(View.GONE);
		String nativeOption = Illuminant.NATIVE.name();
		if (whitePointPreference.equals(nativeOption)) {
			whitePointText.setText(getString(R.string.nativeOption));
			selectedWhitePoint = Illuminant.NATIVE;
		} else if (whitePointPreference.equals(Illuminant.D50.name())) {
			whitePointText.setText(getString(R.string.d50));
			selectedWhitePoint = Illuminant.D50;
		} else if (whitePointPreference.equals(Illuminant.D65.name())) {
			whitePointText.setText(getString(R.string.d65default));
			selectedWhitePoint = Illuminant.D65;
		}
		colorPipeline = new ProfileSettings(selectedWhitePoint, reloadTask, prefs.getBoolean("CIECamPreference", false));
	}

	/**
	 * Needs the renderer and views from initViews. The printer profile defaults to the display
	 * name of PrinterProfile.US_NEWSPRINT_SNAP_2007, and the rendering intent to
	 * RELATIVE_COLORIMETRIC_WITH_BPC. Any intent name not matched below keeps the
	 * relative-colorimetric-with-compensation label.
	 */
	private void initSoftproofSettings() {
		calibrateButton.setImageResource(R.drawable.profile_on);
		cieCamToggle.setChecked(prefs.getBoolean("CIECamPreference", false));
		softproofToggle.setChecked(prefs.getBoolean("SoftproofPreference", false));
		String defaultName = getString(R.string.relativeColorimetricWithBbc);
		String printerProfileName = prefs.getString("printerProfilePreference", PrinterProfile.US_NEWSPRINT_SNAP_2007.getDisplayName(context));
		softProofProfileText.setText(printerProfileName);
		String renderingIntent = prefs.getString("renderingIntentPreference", RenderingIntent.RELATIVE_COLORIMETRIC_WITH_BPC.name());
		renderer.setSoftproofSettings(printerProfileName, renderingIntent, prefs.getBoolean("SoftproofPreference", false));
		if (renderingIntent.equals(RenderingIntent.PERCEPTUAL.name()))
			defaultName = getString(R.string.perceptual);
		else if (renderingIntent.equals(RenderingIntent.ABSOLUTE_COLORIMETRIC.name()))
			defaultName = getString(R.string.absoluteColorimetric);
		else if (renderingIntent.equals(RenderingIntent.RELATIVE_COLORIMETRIC.name()))
			defaultName = getString(R.string.relativeColorimetric);
		else if (renderingIntent.equals(RenderingIntent.SATURATION.name()))
			defaultName = getString(R.string.saturation);
		renderingIntentText.setText(defaultName);
	}

	/**
	 * Uses the overlay action bar requested in onCreate with a translucent background. The drawer
	 * toggle renames the bar as the drawer opens and closes, and the help arrow and text are
	 * pushed below the bar's height.
	 */
	private void initActionBar() {

		actionBar = getActionBar();
		actionBar.setSubtitle("Acme Color Labs");
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarTransparency)));

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer,
				R.string.drawerOpenDescription, R.string.drawerCloseDescription) {

			@Override
			public void onDrawerOpened(View view) {
				actionBar.setTitle(R.string.settings);
				actionBar.setSubtitle("Acme Color Labs");
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				actionBar.setTitle(getString(R.string.app_name));
				actionBar.setSubtitle("Acme Color Labs");
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// The drawer content is re-raised on every slide step so it stays above the photo
				// layers while it moves.
				CalibratedPhotographScreen.this.supportInvalidateOptionsMenu();
				drawerLayout.bringChildToFront(drawerContent);
			}
		};

		// Stays 0 when the theme does not resolve actionBarSize, which puts the overlay at the top
		// edge.
		int actionBarSize = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}

		ImageView imageViewDirectionalArrow = (ImageView) findViewById(R.id.imageViewDrawerArrowOverlay);
		RelativeLayout.LayoutParams layoutDirectionalArrow = (RelativeLayout.LayoutParams) imageViewDirectionalArrow.getLayoutParams();
		layoutDirectionalArrow.topMargin = actionBarSize;
		imageViewDirectionalArrow.setLayoutParams(layoutDirectionalArrow);

		TextView textViewHelpPopup = (TextView) findViewById(R.id.textViewInfoDrawer);
		RelativeLayout.LayoutParams layoutParamsHelpPopup = (RelativeLayout.LayoutParams) textViewHelpPopup.getLayoutParams();
		layoutParamsHelpPopup.topMargin = actionBarSize + 20;
		textViewHelpPopup.setLayoutParams(layoutParamsHelpPopup);

		drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Wires the drawer rows and the calibrate button. Rows that open dialogs report their choices
	 * back through the SettingsListener methods further down.
	 */
	private void initListeners() {
		cieCamToggle.setOnCheckedChangeListener(new CompoundButton
				.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked)
			{
                // Updates the pipeline and re-applies it asynchronously. ResultListener reloads
                // the renderer when that finishes, while the render requested below redraws right
                // away.
                if (isChecked) {
					colorPipeline.enableAmbientCompensation();
					calibrationManager.applySettingsAsync(colorPipeline, new ResultListener());
				} else {
					colorPipeline.disableAmbientCompensation();
					calibrationManager.applySettingsAsync(colorPipeline, new ResultListener());
				}
                photoView.requestRender();
			}
		});
		whitePointLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new WhitePointDialog(context).show();
			}
		});
		calibrateOptionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row flips the checkbox, and the checkbox's own listener
				// does the saving and showing.
				calibrateCheckbox.setChecked(!calibrateCheckbox.isChecked());
			}
		});
		calibrateCheckbox.setOnCheckedChangeListener(new CompoundButton
				.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("shallShowCalibrateButton", isChecked);
				editor.commit();
				if (isChecked)
					calibrationStatusText.setText(getString(R.string.enabled));
				else
					calibrationStatusText.setText(getString(R.string.disabled));
				setCalibrateButtonVisible(isChecked);
			}
		});
		thumbnailOptionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				thumbnailCheckbox.setChecked(!thumbnailCheckbox.isChecked());
			}
		});
		thumbnailCheckbox.setOnCheckedChangeListener(new CompoundButton
				.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("shallShowThumbnails", isChecked);
				editor.commit();
				if (isChecked)
					thumbnailStatusText.setText(getString(R.string.enabled));
				else
					thumbnailStatusText.setText(getString(R.string.disabled));
				setThumbnailsVisible(isChecked);
			}
		});
		sourceProfileLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new IccProfileDialog(context).show();
			}
		});
		softproofToggle.setOnCheckedChangeListener(new CompoundButton
				.OnCheckedChangeListener()
		{
			@SuppressLint("ResourceAsColor")
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked)
			{
                SharedPreferences.Editor editor = prefs.edit();

                // Turning print simulation on lights up the rendering-intent and printer-profile
                // rows and gives them dialogs; turning it off greys them out and removes their
                // click handlers.
                if (isChecked) {
					editor.putBoolean("SoftproofPreference", true);
					((TextView)findViewById(R.id.renderingIntentHeading)).
							setTextColor(getResources().
									getColor(R.color.AntiqueWhite));
					((TextView)findViewById(R.id.renderingIntentSelected)).
							setTextColor(getResources().
									getColor(R.color.Gray));
					((ImageView)findViewById(R.id.renderingIntentIcon)).
							setImageResource(
									R.drawable.print_simulation_rendering_intent);
					renderingIntentLayout.setOnClickListener(
							new View.OnClickListener(){
						public void onClick(View view){
							new RenderingIntentDialog(context).show();
						}
					});
					((TextView) findViewById(R.id.softProofProfileSelectionHeading)).
							setTextColor(getResources().
									getColor(R.color.AntiqueWhite));
					((TextView) findViewById(R.id.softProofProfileSelectionSelected)).
							setTextColor(getResources().
									getColor(R.color.Gray));
					((ImageView)findViewById(R.id.softProofProfileSelectionIcon)).
							setImageResource(
									R.drawable.print_simulation_print_profile);
					softProofProfileLayout.setOnClickListener(
							new View.OnClickListener(){
					public void onClick(View view){
						new PrinterProfileDialog(context).show();
					}
					});
				}
				else {
					editor.putBoolean("SoftproofPreference", false);
					((TextView)findViewById(R.id.renderingIntentHeading)).
							setTextColor(getResources().
							getColor(R.color.DisableGray));
					((TextView)findViewById(R.id.renderingIntentSelected)).
							setTextColor(getResources().
							getColor(R.color.DisableGray));
					((ImageView)findViewById(R.id.renderingIntentIcon)).
							setImageResource(
							R.drawable.print_simulation_rendering_intent_disabled);
					renderingIntentLayout.setOnClickListener(null);

					((TextView)findViewById(R.id.softProofProfileSelectionHeading)).
							setTextColor(getResources().
									getColor(R.color.DisableGray));
					((TextView)findViewById(R.id.softProofProfileSelectionSelected)).
							setTextColor(getResources().
									getColor(R.color.DisableGray));
					((ImageView)findViewById(R.id.softProofProfileSelectionIcon)).
							setImageResource(
									R.drawable.print_simulation_print_profile_disabled);
					softProofProfileLayout.setOnClickListener(null);
				}
				editor.apply();
				renderer.setSoftproofEnabled(isChecked);
			}
		});

        // Press and hold to compare: ACTION_DOWN shows the uncalibrated image and ACTION_UP
        // restores calibration. disableCalibrationControls replaces this listener when no profile
        // is found.
        calibrateButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    renderer.disableCalibration();
                    calibrateMenuItem.setTitle(getString(R.string.uncalibratedUpperCase));
					calibrateButton.setImageResource(R.drawable.profile_off);
				}
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    renderer.enableCalibration();
                    calibrateMenuItem.setTitle("");
					calibrateButton.setImageResource(R.drawable.profile_on);
                }
                photoView.requestRender();
                return true;
            }
        });
		cieCamLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new CiecamSettingsDialog(context).show();
			}
		});
		softproofLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				new SoftproofSettingsDialog(context).show();
			}
		});

		drawerContent.setOnTouchListener(new DrawerTouchListener());
		// Any touch on the visible overlay dismisses it, and skipNextTap keeps that touch from
		// also toggling the controls.
		overlayLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (overlayLayout.getVisibility() == View.VISIBLE)
					skipNextTap = true;
				overlayLayout.setVisibility(View.INVISIBLE);
				return true;
			}
		});
	}

	/**
	 * Built on every resume. The adapter is given one page per image, and PhotoLoadTask attaches
	 * it and chooses the starting page.
	 */
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.photoViewPager);
		photoAdapter = new PhotoPagerAdapter(this, getSupportFragmentManager(), imagePaths.length);
		new PhotoLoadTask().execute();
	}

	/**
	 * The background task loads the thumbnails and calls onThumbnailsLoaded. The adapter is set at
	 * once and also handles item clicks, reporting them through onThumbnailSelected.
	 */
	private void initThumbnailGallery() {
		ThumbnailTask thumbnailTask = new ThumbnailTask(context, imagePaths, photoDir.getAbsolutePath());
		thumbnailTask.setListener(this);
		thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		thumbnailAdapter = new ThumbnailAdapter(context, imagePaths, photoDir.getAbsolutePath());
        thumbnailAdapter.setListener(this);
		thumbnailGallery.setAdapter(thumbnailAdapter);
        thumbnailGallery.setBackgroundColor(0);
        thumbnailGallery.setBackgroundDrawable(null);
		thumbnailGallery.setOnItemClickListener(thumbnailAdapter);
        thumbnailGallery.bringToFront();

		drawerLayout.bringToFront();
		drawerLayout.bringChildToFront(drawerContent);
		drawerContent.bringToFront();

		drawerLayout.requestLayout();
		drawerContent.requestLayout();
	}

	/**
	 * maxMemory is in bytes, so memClass is in kilobytes and the LRU gets a third of it. For
	 * example, a 96 MB heap gives 98304 KB and a cache of 32768 KB. sizeOf also returns kilobytes,
	 * so both sides use the same unit.
	 */
	private void initCaches() {
		RetainFragment fragment = RetainFragment.get(getFragmentManager());

		int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = memClass / 3;
		bitmapCache = fragment.bitmapCache;
		if (bitmapCache == null) {
			bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String data, Bitmap bitmap) {
					return sizeOfBitmap(data, bitmap);
				}

				protected int sizeOfBitmap(String data, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};
			fragment.bitmapCache = bitmapCache;
		}

		// Both unlock tasks use the same directory under the name "fendador", which
		// getDiskCacheDir places on external storage unless that is unmounted and removable.
		File cacheDir = getDiskCacheDir(this, "fendador");
		highResUnlockTask = new ScreenUnlockTask(getApplicationContext(), highResCache);
		highResUnlockTask.execute(cacheDir);

		lowResUnlockTask = new ScreenUnlockTask(getApplicationContext(), lowResCache);
		lowResUnlockTask.execute(cacheDir);
	}

	/**
	 * When the folder has no images, a toast explains and the system image picker opens with
	 * request code 101, the code onActivityResult handles.
	 */
	private boolean loadPhotoOrPick() {
		boolean sizeIsGreaterThanZero = loadImagePaths();
		if (!sizeIsGreaterThanZero) {
			Toast toast = Toast.makeText(this,
					getString(R.string.photoNotFound), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, 101);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		return sizeIsGreaterThanZero;
	}

	/**
	 * The photo's parent folder is derived by cutting at the last '/'. Fresh disk caches for that
	 * folder are created (low-res 100 MB, high-res 1000 MB, JPEG quality 100) before the folder is
	 * listed. Returns false when there is no path, the listing fails and gives null, or no file
	 * passes the image filter.
	 */
	private boolean loadImagePaths() {
		absolutePath = getIntent().getExtras().getString("AbsolutePath");
		if (absolutePath == null)
			return false;
		int endIndex = absolutePath.lastIndexOf("/");
		String parentDirectoryPath = absolutePath.substring(0, endIndex);
		photoDir = new File(parentDirectoryPath);
		lowResCache = new DiskBitmapCache(getApplicationContext(), photoDir.getAbsolutePath(), 100 * 1024 * 1024, Bitmap.CompressFormat.JPEG, 100);
		highResCache = new DiskBitmapCache(getApplicationContext(), photoDir.getAbsolutePath() + "highRes", 1000 * 1024 * 1024, Bitmap.CompressFormat.JPEG, 100);
		String[] fileNames = photoDir.list(
				new com.fendador.mobiledisplaycalibration.ui.ImageFileFilter(com.fendador.mobiledisplaycalibration.ui.ImageFileFilter.IMAGE_EXTENSIONS));
		if((fileNames != null)) {
			if (fileNames.length == 0)
				return false;
			imagePaths = new String[fileNames.length];
			int counter = 0;
			for (String name : fileNames) {
				imagePaths[counter] = photoDir.getAbsolutePath() + "/" + name;
				counter++;
			}
			return true;
		} else {
			return false;
		}
	}

	private String getCurrentPagePath()
	{
		int x = imagePaths.length - 1 - viewPager.getCurrentItem();
		return imagePaths[x];
	}

	/**
	 * onPreExecute wires the pager on the UI thread. doInBackground only publishes startProgress,
	 * so choosing the page also runs on the UI thread, in onProgressUpdate. 101 and 102 are just
	 * two distinct progress codes.
	 */
	private class PhotoLoadTask extends AsyncTask<Void, Integer, Void>
	{
		final int startProgress = 101;
		final int errorProgress = 102;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			CalibratedPhotographScreen.viewPager.setAdapter(photoAdapter);
			CalibratedPhotographScreen.viewPager.setOnPageChangeListener(new PageChangeListener());
			viewPager.setPageTransformer(true, new PageTransition());
			CalibratedPhotographScreen.viewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (overlayLayout.getVisibility() == View.VISIBLE)
						skipNextTap = true;
					overlayLayout.setVisibility(View.INVISIBLE);
					return false;
				}
			});
			photoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (overlayLayout.getVisibility() == View.VISIBLE)
						skipNextTap = true;

					overlayLayout.setVisibility(View.INVISIBLE);
					return false;
				}
			});
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			publishProgress(startProgress);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			switch (values[0]) {
				case startProgress:
					try
					{
						// After a pause, the saved page takes priority over the page of the launch
						// path.
						if (savedPage != -1)
							viewPager.setCurrentItem(savedPage);
						else
						{
							viewPager.setCurrentItem(getPageIndex(absolutePath));

							// Selecting the page that is already current (0) raises no
							// page-selected or scroll event, so the renderer is given the settle
							// label and idle state directly.
							if (viewPager.getCurrentItem() == 0) {
								DragState settling = DragState.SETTLING;
								settling.setLabel(getCurrentPagePath());
								renderer.setDragState(settling);
								renderState = DragState.SETTLING;
								renderer.setDragState(DragState.IDLING);
								renderState = DragState.IDLING;
							}
						}
					}
					catch(Exception e)
					{
						Log.w("PhotoViewer", "Invalid imagery chosen.");
						publishProgress(errorProgress);
					}
					break;
				case errorProgress:
					Toast.makeText(getApplicationContext(), getString(R.string.extensionTypeNotValid), Toast.LENGTH_LONG).show();
					CalibratedPhotographScreen.this.finish();
					break;
			}
		}
	}

	/**
	 * Recomputes the drawer and overlay margins for the new action bar height. The bar's measured
	 * height is overridden by the theme value whenever that resolves. The fit is then recalculated
	 * the same way as in onImageSizeChanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		actionBar = getActionBar();

		if (newConfig != null)
		{
			super.onConfigurationChanged(newConfig);
			drawerToggle.onConfigurationChanged(newConfig);
		}

		drawerScroll = (ScrollView) findViewById(R.id.drawerScrollView);

		ScrollView.MarginLayoutParams scrollParams = (ScrollView.MarginLayoutParams) drawerScroll.getLayoutParams();
		int actionBarSize = 0;
		actionBarSize = actionBar.getHeight();

		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}

		scrollParams.setMargins(0, actionBarSize, 0, 0);

		ImageView imageViewDirectionalArrow = (ImageView) findViewById(R.id.imageViewDrawerArrowOverlay);
		RelativeLayout.LayoutParams layoutDirectionalArrow = (RelativeLayout.LayoutParams) imageViewDirectionalArrow.getLayoutParams();
		layoutDirectionalArrow.topMargin = actionBarSize;
		imageViewDirectionalArrow.setLayoutParams(layoutDirectionalArrow);

		int extraAddition = 20; // in pixels

		TextView textViewHelpPopup = (TextView) findViewById(R.id.textViewInfoDrawer);
		RelativeLayout.LayoutParams layoutParamsHelpPopup = (RelativeLayout.LayoutParams) textViewHelpPopup.getLayoutParams();
		layoutParamsHelpPopup.topMargin = actionBarSize + extraAddition;
		textViewHelpPopup.setLayoutParams(layoutParamsHelpPopup);

		drawerScroll.setLayoutParams(scrollParams);
		drawerScroll.requestLayout();

		if (renderer != null && photoView != null)
		{
			Rect bounds = com.fendador.mobiledisplaycalibration.ui.BitmapUtils.getScreenFitRect(context, renderer.getImageBounds().width(), renderer.getImageBounds().height());
			imageWidth = bounds.width();
			imageHeight = bounds.height();
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;

			float scaleFactor;
			// Example: a 1080x1920 screen with a fitted 1080x720 image has equal widths, so HEIGHT
			// is chosen with 720/1920 = 0.375. A fitted 800x1920 image gives WIDTH with 800/1080 ≈
			// 0.741.
			if (imageWidth != screenWidth) {
				scaleFactor = (float) imageWidth / screenWidth;
				fitMode = ScreenDimension.WIDTH;
			} else {
				scaleFactor = (float) imageHeight / screenHeight;
				fitMode = ScreenDimension.HEIGHT;
			}

			fitMode.scale = scaleFactor;
			renderer.setScreenDimension(fitMode);
			photoView.requestLayout();
			photoView.invalidate();
		}

		// Reset zoom, since the old transforms were based on the previous screen size.
		resetRecentViews();
	}

	/**
	 * The order matters. Window features must be requested before setContentView, prefs must exist
	 * before initViews, and the renderer and views created in initViews are used by
	 * initCalibrationSettings, initListeners and initSoftproofSettings. The image folder is not
	 * loaded here; onResume does that.
	 */
	@Override
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		this.savedState = savedState;
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.photo_viewer_layout);
		context = this;
		calibrationManager = ProfileManager2.getInstance(this);
		recentViews = new LinkedList<ImageTouchView>();
		prefs = getSharedPreferences("ConfigurationPreferences", Context.MODE_PRIVATE);
		initViews();
		initCalibrationSettings();
		resumingFromPicker = true;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		initActionBar();
		initListeners();
		initSoftproofSettings();
		initCaches();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbarmenu_album, menu);

		calibrateMenuItem = menu.findItem(R.id.calibrateText);

		// Covers a profile failure reported before the menu existed.
		if (noProfileFound)
			calibrateMenuItem.setTitle("No Display Profile Found");

		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware menu key opens the settings drawer instead of the options menu, raising it
		// first so it draws above the photo layers.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			drawerLayout.bringToFront();
			drawerLayout.bringChildToFront(drawerContent);
			drawerContent.bringToFront();

			drawerLayout.requestLayout();
			drawerContent.requestLayout();

			drawerLayout.openDrawer(Gravity.START);
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle handles the home button first; other items fall through to the switch.
		if (drawerToggle.onOptionsItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
			case R.id.galleryGallerySegue:
				// Flagged so the next onResume does not push its settle/idle sequence while the
				// picker result is pending.
				resumingFromPicker = true;
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 101);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case R.id.helpOverlay:
				toggleHelpOverlay();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A valid pick relaunches this activity with the new path and finishes the current one. A
		// cancelled pick or rejected file instead runs a 30 px fake drag, which moves the pager
		// through its drag states so the page gets redrawn. A pick whose path cannot be resolved
		// returns early without the fake drag.
		switch (requestCode) {
			case 101:
				if (resultCode == RESULT_OK) {
					Uri selectedImage = data.getData();
					Intent intent = new Intent(this, CalibratedPhotographScreen.class);
					String filePath = com.fendador.mobiledisplaycalibration.ui.BitmapUtils.getRealPathFromUri(this, selectedImage);
					if(filePath == null) {
						Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
						return;
					}
					if(com.fendador.mobiledisplaycalibration.ui.ImageFileFilter.isImageFile(filePath)) {
						intent.putExtra("AbsolutePath", filePath);
						this.finish();
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						return;
					}
					else {
						Toast toast = Toast.makeText(this, getString(R.string.extensionTypeNotValid), Toast.LENGTH_LONG);
						toast.show();
					}

				}
				viewPager.beginFakeDrag();
				viewPager.fakeDragBy(30.0f);
				viewPager.endFakeDrag();
				break;
		}
	}

	@Override
	protected void onPause()
	{
		// Stops the ambient sensor; onResume calls loadProfileAsync again each time.
		calibrationManager.unregisterSensor();
		if (viewPager != null)
			savedPage = viewPager.getCurrentItem();
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedState)
	{
		super.onPostCreate(savedState);
		// Syncs the drawer indicator with the drawer state after any state restore.
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Re-raises the drawer whenever the menu is rebuilt, which onDrawerSlide triggers on every
		// slide step.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				drawerLayout.bringToFront();
				drawerLayout.bringChildToFront(drawerContent);
				drawerContent.bringToFront();
				drawerLayout.requestLayout();
				drawerContent.requestLayout();
				drawerLayout.invalidate();
				drawerContent.invalidate();
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		// With no images, the picker has already been started; super.onResume must still be called
		// before returning.
		if (!loadPhotoOrPick()) {
			super.onResume();
			return;
		}
		initViewPager();
		initThumbnailGallery();
		bringPagerToFront();
		// A plain resume (not from the picker) tells the renderer directly to settle on and draw
		// the current page.
		if (!resumingFromPicker)
		{
			DragState settling = DragState.SETTLING;
			settling.setLabel(getCurrentPagePath());
			renderer.setDragState(settling);
			renderState = DragState.SETTLING;
			renderer.setDragState(DragState.IDLING);
			renderState = DragState.IDLING;
		}
        resumingFromPicker = false;

		boolean shouldShowLuminance = prefs.getBoolean("luminancePreference", false);
		// The help overlay shows automatically only on the first resume ever, because the flag is
		// saved as false right after.
		if (prefs.getBoolean("shouldShowHelpOverlay", true)) {
			toggleHelpOverlay();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("shouldShowHelpOverlay", false);
			editor.commit();
		}

		ProgressBar progressBarSplash = (ProgressBar) ((Activity) context).findViewById(R.id.progressBarLoading);
		progressBarSplash.bringToFront();
		// Fetches the display profile again on each resume. RetrievalListener applies the pipeline
		// on success or switches to the no-profile UI on failure.
		calibrationManager.loadProfileAsync(new RetrievalListener());
		showEnabledFeaturesNotice();
        super.onResume();
    }

	@Override
	protected void onStart() {
		super.onStart();

		// Activity start and stop are reported to the analytics tracker only when
		// FeatureFlags.enabled is set.
		if (FeatureFlags.enabled)
			EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (FeatureFlags.enabled)
			EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Uses the app's internal cache directory only when external storage is both unmounted and
	 * removable; otherwise it uses the external cache directory.
	 */
	public File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath = (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.isExternalStorageRemovable() ?
				context.getCacheDir() : getExternalCacheDir()).getPath();
		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * Zooming past 1.0 hides the controls and returning to 1.0 or below shows them; the
	 * thumbnailsVisible flag stops either step from running twice. The renderer is sent the raw
	 * scale, while the matrix gets the correction scale stored in this.scale.
	 */
	@Override
	public void onScaleChanged(float scale, float[] matrixValues)
	{
		final boolean zoomedOut = scale <= 1.0f;
		if (zoomedOut)
		{
			if (!thumbnailsVisible)
			{
				showControls();
				thumbnailsVisible = true;
			}
		}
		else if (thumbnailsVisible)
		{
			hideControls();
			thumbnailsVisible = false;
		}

		// Once the zoomed image overflows the screen in both directions, the correction is capped.
		// Example: fitted 1080x720 on a 1080x1920 screen at scale 3 gives 3240 > 1080 and 2160 >
		// 1920, so the correction is max(1.0, 2.667) = 2.667.
		if (imageWidth * scale > screenWidth && imageHeight * scale > screenHeight)
		{
			float additionalCorrection = Math.max((float) screenWidth / imageWidth, (float) screenHeight / imageHeight);

			if (this.scale != additionalCorrection)
			{
				this.scale = additionalCorrection;
				photoView.requestRender();
			}
		}
		else
		{
			this.scale = scale;
			photoView.requestRender();
		}
		renderer.setScale(scale);

		matrixValues = applyScaleCorrection(matrixValues);
		renderer.setTransform(matrixValues);
		photoView.requestRender();
	}

	/**
	 * Called by the renderer with the fitted image size. The fields are set at once, but text, fit
	 * mode and redraw are posted to the UI thread because view updates must happen there.
	 */
	@Override
	public void onImageSizeChanged(final int width, final int height) {
		imageHeight = height;
		imageWidth = width;
		runOnUiThread(new Runnable() {
			public void run() {
				sourceProfileText.setText(IccProfileDialog.getProfileName(context));

				float scaleFactor;
				if (width != screenWidth) {
					scaleFactor = (float) imageWidth / screenWidth;
					fitMode = ScreenDimension.WIDTH;
				} else {
					scaleFactor = (float) imageHeight / screenHeight;
					fitMode = ScreenDimension.HEIGHT;
				}

				fitMode.scale = scaleFactor;
				renderer.setScreenDimension(fitMode);
				photoView.invalidate();
				photoView.requestRender();

				drawerLayout.invalidate();
				drawerContent.invalidate();
			}
		});
	}

	/**
	 * Keeps only the five newest views. Adding a sixth drops the oldest from the front.
	 */
	public void addRecentView(ImageTouchView view)
	{
		if (recentViews.size() >= 5)
			recentViews.removeFirst();
		recentViews.add(view);
	}

	/**
	 * Stores the chosen profile against the current image: an embedded profile is saved under its
	 * embedded name and data, otherwise under its description and data. An empty description shows
	 * the default profile label. The renderer then switches to the new profile and the drawer
	 * closes.
	 */
	@Override
	public void onProfileSelected(ColorProfile profile, boolean isEmbedded) {

		if (isEmbedded)
		{
			LutRenderer.saveProfile(context, getCurrentImagePath(),
					profile.embeddedProfileName, profile.embeddedProfileData);
		}
		else
		{
			LutRenderer.saveProfile(context, getCurrentImagePath(),
					profile.profileDescription, profile.profileData);
		}

		if (profile.profileDescription.equals(""))
			sourceProfileText.setText(context.getString(R.string.defaultProfileName));
		else
			sourceProfileText.setText(profile.profileDescription);

		drawerLayout.closeDrawers();
		applyColorProfile(profile);
	}

	/**
	 * Looks in three places in turn: the memory LRU, where a hit is shown at once; then the
	 * low-res disk cache, loaded by bare name; then the original file, loaded by full path. A load
	 * starts only when BitmapLoadTask.shouldStartLoad agrees, and the placeholder drawable links
	 * the view to its task until the bitmap arrives. tilesLoading is set only when a task actually
	 * starts.
	 */
	public void loadImageInto(String imagePath, ImageTouchView viewToLoad, FrameLayout frame)
	{
		String cacheableImagePath = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
		Bitmap image = getBitmapFromMemCache(cacheableImagePath);
		viewToLoad.setSingleTapListener(new TapListener());

		if(image != null) {
			viewToLoad.setImageBitmap(image);
			return;
		}
		else if (lowResCache.contains(cacheableImagePath))
		{
			if (BitmapLoadTask.shouldStartLoad(imagePath, viewToLoad))
			{

				final BitmapLoadTask sourceLoadTask = new BitmapLoadTask(this, getResources(), viewToLoad, frame);
				WeakBitmapDrawable downloadedDrawable = new WeakBitmapDrawable(getResources(), null, sourceLoadTask);
				viewToLoad.setImageDrawable(downloadedDrawable);
				sourceLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BitmapLoadRequest(ImageSource.DISK_CACHE, cacheableImagePath));
			}
			else
				return;
		}
		else if (BitmapLoadTask.shouldStartLoad(imagePath, viewToLoad))
		{
			final BitmapLoadTask sourceLoadTask = new BitmapLoadTask(this, getResources(), viewToLoad, frame);
			WeakBitmapDrawable downloadedDrawable = new WeakBitmapDrawable(getResources(), null, sourceLoadTask);
			viewToLoad.setImageDrawable(downloadedDrawable);
			sourceLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BitmapLoadRequest(ImageSource.DIRECT_FROM_GALLERY, imagePath));
		}
		else
			return;
		tilesLoading = true;
	}

	@Override
	public void setWhitePoint(Illuminant whitePoint)
	{
		// The label comes from the enum's ordinal, so WhitePointDialog.labels must list its
		// entries in Illuminant declaration order. The new value is applied asynchronously through
		// the profile manager.
		whitePointText.setText(WhitePointDialog.labels[whitePoint.ordinal()]);
		colorPipeline.setIntent(whitePoint);
		calibrationManager.applySettingsAsync(colorPipeline, new ResultListener());
		drawerLayout.closeDrawers();
	}

	@Override
	public void setRenderingIntent(RenderingIntent intent)
	{
		// The label array is indexed by ordinal and must follow RenderingIntent order. The printer
		// profile is taken from the on-screen label and the enabled state from the toggle.
		renderingIntentText.setText(RenderingIntentDialog.labels[intent.ordinal()]);
		renderer.setSoftproofSettings(softProofProfileText.getText().toString(), intent.name(), softproofToggle.isChecked());
		renderer.updateCalibration();
		drawerLayout.closeDrawers();
	}

	@Override
	public void setPrinterProfile(PrinterProfile profile)
	{
		softProofProfileText.setText(profile.getDisplayName(context));
		// The rendering intent is read from the saved preference, not from the label on screen.
		renderer.setSoftproofSettings(profile.getDisplayName(context), prefs.getString("renderingIntentPreference", RenderingIntent.RELATIVE_COLORIMETRIC_WITH_BPC.name()), softproofToggle.isChecked());
		renderer.updateCalibration();
		drawerLayout.closeDrawers();
	}

	@Override
	public void setPrinterProfileEnabled(boolean isEnabled)
	{
		// CompoundButton.setChecked only calls the change listener when the value actually
		// changes; when it does, the toggle's listener saves the setting and updates the rows.
		softproofToggle.setChecked(isEnabled);
	}

	@Override
	public void setAmbientEnabled(boolean isEnabled)
	{
		cieCamToggle.setChecked(isEnabled);
	}

	@Override
	public void onThumbnailSelected(int position)
	{
		// Flags the jump so onPageSelected sends the renderer its full state sequence. Passing
		// false makes the jump without smooth scrolling.
		suppressPageEvent = true;
		viewPager.setCurrentItem(position, false);
	}

	/**
	 * The calling thread blocks, polling every 100 ms until tilesLoading is false, before the
	 * reveal is posted. After redrawDelay, the surface is raised only if no drag has started since
	 * and at most one redraw is pending. Trace: two drags before a render take the count from 0 to
	 * 2; the first completion only lowers it to 1, and the next one reveals.
	 */
	@Override
	public void onRenderComplete() {
		photoView.requestRender();
		scrolling = false;

		while (tilesLoading)
			ThreadUtils.sleep(100);

		CalibratedPhotographScreen.this.runOnUiThread(new Runnable() {
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (scrolling || pendingRedraws > 1) {
							pendingRedraws--;
						} else {
							// Forcing layout and invalidating both before and after the refresh
							// makes the surface redraw with its new alpha and stacking.
							photoView.forceLayout();
							photoView.invalidate();
							renderer.refresh();
							photoView.setAlpha(1.0f);
							bringPhotoViewToFront();
							pendingRedraws = 0;
							photoView.forceLayout();
							photoView.invalidate();
							photoView.requestRender();
						}
						initialDraw = false;
						redrawDelay = 500;
						photoView.requestRender();
					}
				}, redrawDelay);
			}
		});
	}

	/**
	 * Hides the calibrated surface and shows the plain pager, on the UI thread, until the next
	 * onRenderComplete.
	 */
	@Override
	public void onRenderInvalidated() {
		CalibratedPhotographScreen.this.runOnUiThread(new Runnable() {
			public void run() {
				if (photoView != null && photoFrame != null) {
                    photoView.setAlpha(0.0f);
					bringPagerToFront();
					photoView.invalidate();
				}
			}
		});
	}

	/**
	 * The gallery is made visible but starts transparent in both branches. When the thumbnails are
	 * enabled, setThumbnailsVisible fades it in according to the checkbox; otherwise it stays
	 * transparent.
	 */
	@Override
	public void onThumbnailsLoaded() {
		if (prefs.getBoolean("shallShowThumbnails", true)) {
			Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			fadeIn.setDuration(2000);
			thumbnailGallery.setAnimation(fadeIn);
			thumbnailGallery.setVisibility(View.VISIBLE);
			thumbnailGallery.setAlpha(0.0f);
			setThumbnailsVisible(thumbnailCheckbox.isChecked());
		} else {
			thumbnailGallery.setVisibility(View.VISIBLE);
			thumbnailGallery.setAlpha(0.0f);
		}
	}

	@Override
	public void onBackPressed() {
		// Adds the same fade transition that is used when the picker opens.
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * setRetainInstance keeps this fragment, and the LRU cache it holds, across configuration
	 * changes. get looks it up by the tag "RetainFragment" and returns a new instance when none is
	 * found.
	 */
	public static class RetainFragment extends Fragment {
		public LruCache<String, Bitmap> bitmapCache;

		public static RetainFragment get(FragmentManager fragmentManager) {
			RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag("RetainFragment");

			if (fragment == null)
				fragment = new RetainFragment();
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
