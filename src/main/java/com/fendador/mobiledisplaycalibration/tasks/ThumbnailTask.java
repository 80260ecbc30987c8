/*
 * Builds a disk-backed thumbnail cache on a background thread and adds a 50x50 thumbnail for each
 * given image path not already cached, then notifies the listener on the UI thread. onPreExecute
 * prepares the decode options that doInBackground later uses. The cache is the static
 * CalibratedPhotographScreen.spareCache, and all reads and writes to it go through one class-wide
 * lock.
 */
package com.fendador.mobiledisplaycalibration.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.fendador.mobiledisplaycalibration.CalibratedPhotographScreen;
import com.fendador.mobiledisplaycalibration.cache.DiskBitmapCache;
import com.fendador.mobiledisplaycalibration.listeners.ThumbnailLoadListener;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;

/**
 * ThumbnailTask. This class handles caching of thumbnail versions of image files.
 * 
 */
public class ThumbnailTask extends AsyncTask<Object, Object, Object> {
    private Options decodeOptions;
    private String thumbDir;
    private Context context;
    private String[] paths;
    private ThumbnailLoadListener listener;
    /**
     * Static, so every instance of this task serializes its access to the shared spareCache.
     */
    private static final Object cacheLock = new Object();
    
    public ThumbnailTask(Context context, String[] paths, String thumbDir) {
        super();
        this.context = context;
        // No separator is added, so "/data/" gives "/data/thumbs" while "/data" gives
        // "/datathumbs".
        this.thumbDir = thumbDir + "thumbs";
        this.paths = paths;
    }
    
    /**
	 * Try to obtain a cached version of the thumbnail, should be
	 * less overhead than loading it from scratch
	 * @param path
	 * @param imageView
	 * @return
	 */
    private Bitmap getCached(String path, ImageView imageView) 
    {
        Bitmap bitmap = null;
    	// The key is the file name after the last slash with all whitespace removed, e.g. "/a/My
    	// Photo.jpg" becomes "MyPhoto.jpg". A path with no slash is used whole, since lastIndexOf
    	// returns -1.
    	String key = path.substring(path.lastIndexOf("/") + 1,path.length()).replaceAll("\\s","");
    	
        synchronized (cacheLock) 
        {
            if (cacheLock != null) 
            {
            	// Try to get it out of the cache
               bitmap = CalibratedPhotographScreen.spareCache.get(key);
            }
            
            return bitmap;
        }
    }
    
    private void cacheThumbnail(String path, Bitmap bitmap)
    {
    	// Built the same way as in getCached, so a stored thumbnail is found again under the same
    	// key.
    	String key = path.substring(path.lastIndexOf("/") + 1,path.length());

        synchronized (cacheLock) 
        {
            key = key.replaceAll("\\s","");
            // Cache thumbnail to the thumb dir
            if (CalibratedPhotographScreen.spareCache != null && !CalibratedPhotographScreen.spareCache.contains(key))
            {
            	 // Stores a 50x50 scaled copy rather than the decoded bitmap; a key already
            	 // present is never overwritten.
            	 CalibratedPhotographScreen.spareCache.put(key,Bitmap.createScaledBitmap(bitmap, 50,50, true));
            }
            
            return;
        }
    }
    
	public void setListener(final ThumbnailLoadListener aListener) 
	{
		listener = aListener;
	}

    @Override
    protected Object doInBackground(Object... params) 
    {
        // A new cache (100 MiB, JPEG at quality 100) is assigned on each run, before the loop
        // reads from it.
        CalibratedPhotographScreen.spareCache = new DiskBitmapCache(context, thumbDir, 100*1024*1024, CompressFormat.JPEG, 100);
        ImageView v = new ImageView(context);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        for (int index = 0; index < paths.length; index++)
        {
            // Fast try, if this fails, we take the slow path
            Bitmap cachedBitmap = getCached(paths[index], v);   
            if (cachedBitmap == null)
            {
                // Generate a bitmap
            	cachedBitmap = BitmapUtils.decodeThumbnail(paths[index], decodeOptions);
            	if (cachedBitmap != null)
	        	{
            		cacheThumbnail(paths[index], cachedBitmap);
	        	}
            }
        }
    	
        return null;
    }
    
    @Override
    protected void onPostExecute(Object result) {
    	if (listener != null)
    	{
    		// Called once, after every path has been checked or decoded.
    		listener.onThumbnailsLoaded();
    	}
    	
    	super.onPostExecute(result);
    }
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();

    	decodeOptions = new BitmapFactory.Options();
        // A sample size of 1 asks the decoder for no downsampling.
        decodeOptions.inSampleSize = 1;
        decodeOptions.outHeight = 100;
        decodeOptions.outWidth = 100;
    }
    
    @Override
    protected void onProgressUpdate(Object... values) {
    	super.onProgressUpdate(values);
    }
}
