/*
 * Clears the CalibratedPhotographScreen loading flag on a background thread and wakes every thread
 * waiting on the shared lock object.
 */
package com.fendador.mobiledisplaycalibration.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.fendador.mobiledisplaycalibration.CalibratedPhotographScreen;
import com.fendador.mobiledisplaycalibration.cache.DiskBitmapCache;

import java.io.File;

/**
 * ScreenUnlockTask. This class handles unlocking of the UI.
 * 
 */
public class ScreenUnlockTask extends AsyncTask<File, Object, Void> {
	public static DiskBitmapCache cache;
	public static final Object waitLock = new Object();
    public static final Object lock = new Object();
    
    public ScreenUnlockTask(Context applicationContext, DiskBitmapCache aCache) {
        super();
        // The cache goes into a static field, so all instances share whichever cache was passed
        // last.
        cache = aCache;
    }
    
    /**
     * Obtain lock, release screen, release object
     * @param params
     */
    protected Void releaseScreen(File... params) 
    {
	    synchronized (lock) 
	    {
	        CalibratedPhotographScreen.loading = false;

	        // The flag is cleared inside the same lock before notifyAll, so woken waiters see it
	        // false when they re-check.
	        lock.notifyAll();
	    }
	    
	    return null;
    }

    @Override
    protected Void doInBackground(File... params) {
        return releaseScreen(params);
    }
}
