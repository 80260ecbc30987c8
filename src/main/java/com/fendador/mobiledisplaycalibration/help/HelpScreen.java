/*
 * Help menu screen drawn under an overlay action bar, with three touchable rows that open the
 * tutorial, getting-started and settings screens. Each row tints its background while pressed and,
 * on click, starts its target activity with a transition. The getting-started row opens the dialog
 * variant on large and extra-large screens and the full-screen variant otherwise, using the size
 * class that onCreate reads before attaching listeners. The action bar's gallery item starts an
 * image picker with request code 101. onActivityResult resolves the returned image to a file path,
 * checks it, records it through ProfileManager and opens GlideGallery.
 */
package com.fendador.mobiledisplaycalibration.help;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fendador.colortrue.profile.ProfileManager;
import com.fendador.mobiledisplaycalibration.GlideGallery;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;
import com.fendador.mobiledisplaycalibration.ui.ImageFileFilter;

@SuppressLint("NewApi")
public class HelpScreen extends Activity {

	/**
	 * calibrationLayout is the content container that setupActionBar pushes down below the
	 * overlaid action bar; the other three are the touchable menu rows.
	 */
	RelativeLayout tutorialLayout, gettingStartedLayout, settingsLayout, calibrationLayout;
	Context activityContext;
	ImageView splashBackground;
	/**
	 * One of the Configuration.SCREENLAYOUT_SIZE_* values. It is set in onCreate before the
	 * listeners are attached and read on each getting-started click.
	 */
	int screenSize;
	
	/**
	 * With FEATURE_ACTION_BAR_OVERLAY, content draws under the bar, so this gives the content
	 * layout a top margin equal to the bar height. The height starts as bar.getHeight(), which can
	 * be 0 before the bar has been laid out, and is replaced by the theme's actionBarSize
	 * converted to pixels whenever that attribute resolves. Example: 56dp at a density of 3 gives
	 * a 168px margin.
	 */
	@SuppressLint("NewApi")
	private void setupActionBar() {	
	    ActionBar bar = this.getActionBar();
	    bar.setSubtitle("X-Rite Inc.");
	    bar.setTitle(this.getString(R.string.app_name));
	    bar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.actionBarTransparency)));
	    
	    calibrationLayout = (RelativeLayout) findViewById(R.id.CIlinearLayout);
	    
	    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)calibrationLayout.getLayoutParams();
	    
	    int actionBarSize = bar.getHeight();
		
		TypedValue tv = new TypedValue();
		if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data,this.getResources().getDisplayMetrics());
		
		params.setMargins(0, actionBarSize, 0, 0);
		
	    calibrationLayout.setLayoutParams(params);
	    
	    calibrationLayout.requestLayout();
	}
	
	private void bindMenuLayouts() {
		
		tutorialLayout = (RelativeLayout) findViewById(R.id.HLPtutorialLayout);
		gettingStartedLayout = (RelativeLayout) findViewById(R.id.HLPgettingStartedLayout);
		settingsLayout = (RelativeLayout) findViewById(R.id.HLPsettingsLayout);
		
	}

	/**
	 * Every touch listener returns false, so the row's click handling still runs after the
	 * highlight is set. ACTION_DOWN applies the highlight color and ACTION_UP restores the normal
	 * overlay color.
	 */
	private void setupClickListeners() {
	    tutorialLayout.setOnTouchListener(new OnTouchListener() {
			  @Override
			  public boolean onTouch(View anchor, MotionEvent event) {
					   if (event.getAction() ==  MotionEvent.ACTION_DOWN) {						   
						   tutorialLayout.setBackgroundResource(R.color.overlayDarkBlackHighlight);
					   } else if (event.getAction() ==  MotionEvent.ACTION_UP) {
						   tutorialLayout.setBackgroundResource(R.color.darkOverlayBlack);
					   } 
					   else {
						   return false;
					   }
			
					return false;
				  }
			});
		
		  	tutorialLayout.setOnClickListener(new OnClickListener() {
				  @Override
				  public void onClick(View anchor) {
					  Intent intent = new Intent(HelpScreen.this, HelpTutorial.class);
			          startActivity(intent);
			          overridePendingTransition(
								R.anim.slide_in_right, R.anim.slide_out_left);
				  }
			});
		  	
		  	gettingStartedLayout.setOnTouchListener(new OnTouchListener() {
				  @Override
				  public boolean onTouch(View anchor, MotionEvent event) {
					   if (event.getAction() ==  MotionEvent.ACTION_DOWN) {						   
						   gettingStartedLayout.setBackgroundResource(R.color.overlayDarkBlackHighlight);
					   } else if (event.getAction() ==  MotionEvent.ACTION_UP) {
						   gettingStartedLayout.setBackgroundResource(R.color.darkOverlayBlack);
					   } 
					   else {
						   return false;
					   }
			
					return false;
				  }
			});
		
		  	gettingStartedLayout.setOnClickListener(new OnClickListener() {
				  @Override
				  public void onClick(View anchor) {
					  
					  // LARGE falls through to XLARGE, so both open the dialog with a fade. Small,
					  // normal and undefined sizes go to default and open the full-screen guide
					  // with a slide.
					  switch(screenSize){
						case Configuration.SCREENLAYOUT_SIZE_LARGE:
						case Configuration.SCREENLAYOUT_SIZE_XLARGE:
							Intent intent = new Intent(HelpScreen.this, HelpGettingStartedDialog.class);
							
							startActivity(intent);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							break;
							
						default:
							// intent is declared in the first case, but its scope is the whole
							// switch block, so default can assign it without redeclaring it.
							intent = new Intent(HelpScreen.this, HelpGettingStartedFullscreen.class);
							
							startActivity(intent);
							overridePendingTransition(
										R.anim.slide_in_right, R.anim.slide_out_left);
							break;
					  }
				  }
			});
		  	
		  	settingsLayout.setOnTouchListener(new OnTouchListener() {
				  @Override
				  public boolean onTouch(View anchor, MotionEvent event) {
					   if (event.getAction() ==  MotionEvent.ACTION_DOWN) {						   
						   settingsLayout.setBackgroundResource(R.color.overlayDarkBlackHighlight);
					   } else if (event.getAction() ==  MotionEvent.ACTION_UP) {
						   settingsLayout.setBackgroundResource(R.color.darkOverlayBlack);
					   } 
					   else {
						   return false;
					   }
			
					return false;
				  }
			});
		
		  	settingsLayout.setOnClickListener(new OnClickListener() {
				  @Override
				  public void onClick(View anchor) {
					  Intent intent = new Intent(HelpScreen.this, HelpSettings.class);
						
						startActivity(intent);
						overridePendingTransition(
									R.anim.slide_in_right, R.anim.slide_out_left);
				  }
			});

	}

	/**
	 * Decodes main_background into the splash ImageView at reduced size.
	 */
	private void loadSplashBackground() {
		splashBackground = (ImageView) findViewById(R.id.CIsplashBackground);
		
		Bitmap resizeImage;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // inSampleSize 2 makes the decoder keep every second pixel in each dimension, so the
	    // bitmap holds about a quarter of the pixels of a full decode.
	    options.inSampleSize = 2;
		resizeImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.main_background, options);
	
		splashBackground.setImageBitmap(resizeImage);
	}
	
	/**
	 * Reacts only to request code 101, the gallery pick started from the options menu. On
	 * RESULT_OK, a null Uri or an unresolved path shows photoNotFound, a path that ImageFileFilter
	 * rejects shows extensionTypeNotValid, and an accepted path opens GlideGallery.
	 * RESULT_CANCELED does nothing, and any other result code shows photoNotFound.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (requestCode == 101)  {
            if(resultCode == RESULT_OK) {
                //get Uri from gallery
                Uri chosenImageUri = imageReturnedIntent.getData();

                if(chosenImageUri == null) {
                	Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
                }
                else {
            		Intent i = new Intent(this, GlideGallery.class);

                    if(chosenImageUri == null) {
                		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    else {
                        // now convert the Uri to a File path
                    	String path = BitmapUtils.getRealPathFromUri(this, chosenImageUri);

                        if(path != null) {
                        	if(!ImageFileFilter.isImageFile(path)) {
                            	Toast.makeText(this, getString(R.string.extensionTypeNotValid), Toast.LENGTH_LONG).show();
                        		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                            else {
                				// The path is stored on the ProfileManager instance before
                				// GlideGallery starts.
                				ProfileManager.getInstance().setProfileName(path);
                                startActivity(i);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
                            }
                           		
                        }
                        else {
                        	Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
                    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
                        }
                    }

                }

            }
            else if(resultCode == RESULT_CANCELED) {
            }
            else {
            	Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
            }
        }
	
	}
	
    @Override
    public void onBackPressed() {    	
    	
        // Finishes with the fadeinonce/fadeoutonce pair before the default back handling runs.
        this.finish();
        overridePendingTransition(R.anim.fadeinonce, R.anim.fadeoutonce);
        super.onBackPressed();
    }
	
    @SuppressLint("NewApi")
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for changes the manifest lets the activity handle itself. The
        // top margin is recomputed because the action bar height can differ between orientations.
        super.onConfigurationChanged(newConfig);            
        setupActionBar();
    }
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView. The overlay lets content extend under
		// the action bar, and setupActionBar then offsets it with a margin.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		setContentView(R.layout.help_screen);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		activityContext = this;
		
		// setupActionBar looks up CIlinearLayout itself, so it needs setContentView to have run
		// first.
		setupActionBar();
	    loadSplashBackground();
		// Masking keeps only the size bits of screenLayout, leaving one SCREENLAYOUT_SIZE_*
		// constant for the getting-started click to switch on.
		screenSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		bindMenuLayouts();
		// The rows must be found by bindMenuLayouts first, because setupClickListeners
		// dereferences them straight away.
		setupClickListeners();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.help_screen_menu, menu);
		// Requires the inflated help_screen_menu to hold at least two items; the second item's
		// title is replaced with the calibrationHint string.
		menu.getItem(1).setTitle(this.getString(R.string.calibrationHint));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case android.R.id.home:
	        case R.id.calibrationActionItem:
	        
	            HelpScreen.this.finish();
                overridePendingTransition(R.anim.fadeinonce, R.anim.fadeoutonce);
                
	            break;
	            
	        case R.id.galleryActionItem:
	        	Intent gallIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                startActivityForResult(gallIntent, 101);
        		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                
                break;
	            
	        default:
	            break;
	    }
    	return super.onOptionsItemSelected(item);
    }
}
