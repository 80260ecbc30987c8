package com.fendador.mobiledisplaycalibration.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fendador.mobiledisplaycalibration.CalibratedPhotographScreen;
import com.fendador.mobiledisplaycalibration.imagetouchviews.ImageTouchView;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;
import com.fendador.mobiledisplaycalibration.ui.BitmapLoadRequest;
import com.fendador.mobiledisplaycalibration.ui.WeakBitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * BitmapLoadTask. This task handles loading of images in the background.
 * 
 */
public class BitmapLoadTask extends AsyncTask<BitmapLoadRequest, Integer, Bitmap> 
{
	/**
	 * The photo calibrationScreen instigating the request
	 */
	private CalibratedPhotographScreen screen;
	
	/**
	 * The reference to the destination image view
	 */
	private final WeakReference<ImageTouchView> viewRef;
	
	/**
	 * The resources
	 */
	private Resources resources;

	private WeakReference<Bitmap> bitmapRef;

	private int sampleSize = 0;

	private String imagePath = "";
	
	/**
	 * Screen dimensions
	 */
	private int screenWidth, screenHeight;
	
	/**
	 * Constructor
	 * @param aContext
	 * @param aResources
	 * @param aView
	 * @param aLayout
	 */
	public BitmapLoadTask(Context aContext, Resources aResources, 
			ImageTouchView aView, FrameLayout aLayout)
	{
		screen = (CalibratedPhotographScreen) aContext;
		resources = aResources;
		viewRef = new WeakReference<ImageTouchView>(aView);
		
        // Grab hold of the display size
        Display display = ((WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
 
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
	}
	
	/**
	 * 
	 * @param imageView image to check for a current loading task
	 * @return	matching BitmapLoadTask, null if no match is found
	 */
	private static BitmapLoadTask getLoader(ImageView imageView) {
		
		if (imageView != null) 
		{
			// Check to see if we have a loader available
			Drawable currentDrawable = imageView.getDrawable();
			
			// Yes, we have; return its reference 
			if (currentDrawable instanceof WeakBitmapDrawable) 
			{
				WeakBitmapDrawable weakDrawable = (WeakBitmapDrawable) currentDrawable;
				return weakDrawable.getLoadTask();
			}
		}

		// There is no associated loading task
		return null;
	}

	/**
	 * Checks to see if a potential bitmap load is already underway, cancelling a load of another path
	 * @param path		image path to check for loading status
	 * @param imageView	destination view to check for loading status 
	 * @return	true if no load of the same path is underway, else false
	 */
	public static boolean shouldStartLoad(String path, ImageView imageView) {
		BitmapLoadTask loadTask = getLoader(imageView);

		if (loadTask != null) 
		{
			if (!loadTask.imagePath.equals(path)) 
			{
				loadTask.cancel(true);
			}
			else 
			{
				// The same task is already loading, return false
				return false;
			}
		}

		return true;
	}

	/**
	 * Do decode to a bitmap, with adequate settings for loading under typical conditions.
	 */
	@SuppressWarnings("deprecation")
	protected Bitmap decodeBitmap(BitmapLoadRequest... params)
	{
		BitmapLoadRequest item = params[0];
		switch (item.source)
		{
            case DISK_CACHE:
                imagePath = item.path;
                bitmapRef = new WeakReference<Bitmap>(CalibratedPhotographScreen.getLowResBitmap(imagePath));
                break;

            default:
            	// A selected item is displayed from a sampled resource instead of the scaled file
            	if (item.isSelected())
				{
                    Options decodeOptions = new Options();
                    sampleSize = item.sampleSize;
                    imagePath = item.path;
                    bitmapRef = new WeakReference<Bitmap>(BitmapUtils.decodeBitmapWithCache(imagePath, decodeOptions));
                    if (bitmapRef == null)
                    {
                    	break; // out of the switch, where the loading flag is cleared
                    }
                    else
                    {
                    	if (bitmapRef.get() == null)
                    	{
                    		break; // out of the switch, where the loading flag is cleared
                    	}
                    }

                    // Cache the hi res image
                    CalibratedPhotographScreen.cacheHighResBitmap(imagePath, bitmapRef.get());

                    // But set the processed image to the screen
                    bitmapRef = new WeakReference<Bitmap>(BitmapUtils.decodeResourceSampled(resources, item.sampleSize, screenWidth, screenHeight));
				}
				else
				{                	
                    Options decodeOptions = new Options();
                    imagePath = item.path;
                    bitmapRef = new WeakReference<Bitmap>(BitmapUtils.decodeBitmapWithCache(imagePath, decodeOptions));
                    if (bitmapRef == null)
                    {
                    	break; // out of the switch, where the loading flag is cleared
                    }
                    else
                    {
                    	if (bitmapRef.get() == null)
                    	{
                    		break; // out of the switch, where the loading flag is cleared
                    	}
                    }

                    // Cache the hi res image
                    CalibratedPhotographScreen.cacheHighResBitmap(imagePath, bitmapRef.get());

                    // But set the processed image to the screen
                    bitmapRef = new WeakReference<Bitmap>(BitmapUtils.decodeScaledFile(imagePath, screenWidth, screenHeight));
				}

            	// Cache picture
                CalibratedPhotographScreen.cacheBitmap(imagePath, bitmapRef.get());
                break;
		}
		
		screen.tilesLoading = false;
		return bitmapRef != null ? bitmapRef.get() : null;
	}

	/**
	 * 
	 * @param bitmap
	 */
	protected void showBitmap(Bitmap bitmap)
	{
		if (isCancelled()) 
		{
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			bitmap = null;
		}

		if (viewRef != null && bitmap != null) 
		{
			// Check for a reference to the loading task
			ImageView imageView = viewRef.get();
			BitmapLoadTask loadTask = getLoader(imageView);
			
			// If the current task is indeed loading and relevant to this view instance, update its image
			if (this == loadTask && imageView != null) 
			{
				imageView.setImageBitmap(bitmap);			
			}
		}
	}
	
	@Override
	protected Bitmap doInBackground(BitmapLoadRequest... params) 
	{
		return decodeBitmap(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		showBitmap(result);
	}
	
    @Override
    protected void onProgressUpdate(Integer... intArray) 
    {
    	super.onProgressUpdate(intArray);
    }
}
