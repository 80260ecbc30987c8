package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;
import android.content.CursorLoader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.fendador.mobiledisplaycalibration.CalibratedPhotographScreen;
import com.fendador.mobiledisplaycalibration.config.DisplayConstants;

import java.io.IOException;

/**
 * Utility methods for decoding and manipulating bitmaps based on incoming image file paths.
 */
public class BitmapUtils {

	/**
	 * Takes an int reqWidth and reqHeight as arguments and defines how to use decodeResource() 
	 * to get a scaled-down version of the incoming resource.
	 * @return Bitmap
	 */
	public static Bitmap decodeResourceSampled(Resources res, int resId,
	        int reqWidth, int reqHeight) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);
	    // Calculate inSampleSize
	    options.inSampleSize = calculateResourceOptions(res, resId, options, reqWidth, reqHeight).inSampleSize;
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}
	
	/**
	 * Takes an int reqWidth and reqHeight as arguments defines how to use decodeFile() to get a 
	 * scaled-down version of the incoming file and also rotates the image according to its EXIF orientation.
	 * @return Bitmap
	 */
	public static Bitmap decodeScaledFile(String filePath, int reqWidth, int reqHeight) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);
	    options.inSampleSize = calculateFileOptions(filePath, options, reqWidth, reqHeight).inSampleSize;
	    options.inJustDecodeBounds = false;
	    Bitmap preSizedImage = BitmapFactory.decodeFile(filePath, options);
	    // Fix rotated pictures
	    Matrix r = BitmapUtils.getExifRotationMatrix(filePath);
	    if (r != null && preSizedImage != null) {
	    	preSizedImage = Bitmap.createBitmap(preSizedImage, 0, 0, preSizedImage.getWidth(), preSizedImage.getHeight(), r, true);
	    }
	    return preSizedImage;
	}

	public static Bitmap decodeThumbnail(String filePath, BitmapFactory.Options options) {
	    
	    // Decode image size
	    options.inJustDecodeBounds = true;
	    options.inSampleSize = 8;
	    options.inPurgeable = true;
	    options.inInputShareable = true;
	    BitmapFactory.decodeFile(filePath, options);
	    options = reduceToMemoryLimit(filePath, options);
	    // Decode with inSampleSize
	    options.inJustDecodeBounds = false;
	    Bitmap preSizedImage = BitmapFactory.decodeFile(filePath, options);
	    if (preSizedImage == null) {
	    	return null;
	    }
    	Bitmap scaledImage = Bitmap.createScaledBitmap(preSizedImage, 100, 100, false);
	    // Fix rotated pictures
	    Matrix r = BitmapUtils.getExifRotationMatrix(filePath);
	    if (r != null) {
	    	scaledImage = Bitmap.createBitmap(scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), r, true);
	    }
	    return scaledImage;
	}
	
	/**
	 * Analyzes the desired requirements of the bitmap options for the incoming resource id and options
	 */
	public static BitmapFactory.Options calculateResourceOptions(Resources res, int resId, BitmapFactory.Options options,
									int reqWidth, int reqHeight) {
	    options.inJustDecodeBounds = true;
	    options.inSampleSize = 4;
	    return reduceResourceOptions(res, resId, options, reqWidth, reqHeight);
	}

	/**
	 * Analyzes the desired requirements of the bitmap options for the incoming file path, width, and height
	 */
	public static BitmapFactory.Options calculateFileOptions(String filePath, BitmapFactory.Options options,
									int reqWidth, int reqHeight) {
	    options.inJustDecodeBounds = true;
	    options.inSampleSize = 4;
	    if (options.outHeight > options.outWidth) {
	    	if (reqHeight > reqWidth) {
	    		return reduceFileOptions(filePath, options, reqWidth, reqHeight);
	    	} else {
	    		return reduceFileOptions(filePath, options, reqHeight, reqWidth);
	    	}
	    } else {
	    	if (reqHeight > reqWidth) {
	    		return reduceFileOptions(filePath, options, reqHeight, reqWidth);
	    	} else {
	    		return reduceFileOptions(filePath, options, reqWidth, reqHeight);
	    	}
	    }
	}

	/**
	 * Returns a matrix of the EXIF rotation values if applicable, or null
	 */
	private static Matrix getExifRotationMatrix(String filename) {
		try {
			ExifInterface exif = new ExifInterface(filename);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotate = 0;
			
			switch (orientation) {
			    case ExifInterface.ORIENTATION_ROTATE_270:
			    	rotate = 270;
			        break;
			    case ExifInterface.ORIENTATION_ROTATE_180:
			    	rotate = 180;
			        break;
			    case ExifInterface.ORIENTATION_ROTATE_90:
			    	rotate = 90;
			        break;
			}

			Matrix matrix = new Matrix();

			if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
				matrix.preRotate(rotate);
			}
			return matrix;
			
		} catch (IOException e) {
			return null;
		}
		
	}
	
	/**
	 * Returns a scaled rect that is sized to fit the screen from the given dimensions.
	 */
	public static Rect getScreenFitRect(Context context, int oWidth, int oHeight) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float screenWidth = size.x;
		float screenHeight = size.y;
		float oldWidth = oWidth;
		float oldHeight = oHeight;
		float widthScale = oldWidth / screenWidth;
		float heightScale = oldHeight / screenHeight;
		float newHeight = oldHeight / widthScale;
		float newWidth = oldWidth / heightScale;
		if (widthScale > heightScale) {
			return new Rect(0, 0, (int) screenWidth, (int) newHeight);
		} else {
			return new Rect(0, 0, (int) newWidth, (int) screenHeight);
		}
	}
	
	/**
	 * Returns a dimensions rect that fits the argument Bitmap's image across the screen of the current device
	 */
	public static Rect getBitmapFitRect(Context context, Bitmap bitmap) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float screenWidth = size.x;
		float screenHeight = size.y;
		float oldWidth = bitmap.getWidth();
		float oldHeight = bitmap.getHeight();
		float widthScale = oldWidth / screenWidth;
		float heightScale = oldHeight / screenHeight;
		float newHeight = oldHeight / widthScale;
		float newWidth = oldWidth / heightScale;
		if (widthScale > heightScale) {
			return new Rect(0, 0, (int) screenWidth, (int) newHeight);
		} else {
			return new Rect(0, 0, (int) newWidth, (int) screenHeight);
		}
	}
	
	/**
	 * Obtains the real path of the image by creating a CursorLoader and loading in the context in the background
	 * @return image file path
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
	    Cursor cursor = null;
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
	        cursor = loader.loadInBackground();
	        if (cursor == null) {
	        	return null;
	        }
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        return cursor.moveToFirst() ? cursor.getString(column_index) : null;
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	/**
	 * A check that makes sure there is enough memory to hold a bitmap based on given dimensions
	 * @return boolean
	 */
	public static boolean hasEnoughMemory(long newWidth, long newHeight, int density) {
	    // Estimate the allocation size of the decoded bitmap
	    long allocation = newWidth * newHeight * (density == 0 ? 2 : density)*4;
	    // Leave a default safety margin, in case other allocations are needed
	    long safetyMargin = (long)Math.max(0.4F * 10 * 1024 * 1024, Runtime.getRuntime().maxMemory()*0.1F);
	    return allocation + Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() + safetyMargin < Runtime.getRuntime().maxMemory();
	}
	
	/**
	 * Returns the requested bitmap if it is cached as a high resolution bitmap in cache; otherwise decodes
	 * the file at a sample size that fits in memory and applies its EXIF rotation.
	 * @return Bitmap
	 */
	public static synchronized Bitmap decodeBitmapWithCache(String filePath, BitmapFactory.Options tempOptions) {				
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()).replaceAll("\\s", "");
		if (CalibratedPhotographScreen.highResCache.contains(fileName)) {
			return CalibratedPhotographScreen.getHighResBitmap(fileName);
		} else {
			tempOptions.inJustDecodeBounds = true;
			tempOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapFactory.decodeFile(filePath, tempOptions);
			tempOptions.inSampleSize = 1;
			// Prevent OOM (Out of Memory) errors
			tempOptions = limitSampleSize(filePath, tempOptions);
			tempOptions.inJustDecodeBounds = false;
			Bitmap preSizedImage = BitmapFactory.decodeFile(filePath, tempOptions);
			Matrix r = getExifRotationMatrix(filePath);
			if (r != null && preSizedImage != null) {
				preSizedImage = Bitmap.createBitmap(preSizedImage, 0, 0, preSizedImage.getWidth(), preSizedImage.getHeight(), r, true);
			} 
			return preSizedImage;
		}
	}
	
	/**
	 * Recursive method that takes a resource id, options, and dimensions and returns options 
	 * in which the sample size gets incrementally larger based on whether or not the incoming options are
	 * greater than a certain dimension. The values can be altered to change the options.
	 */
	public static BitmapFactory.Options reduceResourceOptions(Resources res, int resId, BitmapFactory.Options options,
									int reqWidth, int reqHeight) {
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
				options.inJustDecodeBounds = true;
				options.inSampleSize *= 2;
			    // First decode with inJustDecodeBounds=true to check dimensions
				BitmapFactory.decodeResource(res, resId, options);
				return reduceResourceOptions(res, resId, options, reqWidth, reqHeight);
		} else {
			return options;
		}
	}
	
	/**
	 * Recursive method that takes a file path, options, and dimensions and returns options 
	 * in which the sample size gets incrementally larger based on whether or not the incoming options are
	 * greater than a certain dimension. The values can be altered to change the options.
	 */
	public static BitmapFactory.Options reduceFileOptions(String filePath, BitmapFactory.Options options,
									int reqWidth, int reqHeight) {
		if (options.outHeight > reqHeight/4  || options.outWidth > reqWidth/4) {
				options.inJustDecodeBounds = true;
				options.inSampleSize *= 2;
			    // First decode with inJustDecodeBounds=true to check dimensions
				BitmapFactory.decodeFile(filePath, options);
				return reduceFileOptions(filePath, options, reqWidth, reqHeight);
		} else {
			return options;
		}
	}
	
	/**
	 * Limits the sample size to avoid OOM (Out of Memory) errors by incrementally checking and making sure there is enough memory for
	 * the bitmap based on the given dimensions before progressively adjusting the sample size
	 */
	protected static BitmapFactory.Options limitSampleSize(String path, BitmapFactory.Options opts){
	    int maxSize = DisplayConstants.maxSize;
	    if (opts.outHeight > maxSize || !hasEnoughMemory(opts.outWidth, opts.outHeight, opts.inDensity) || 
	    		opts.outWidth > maxSize || !hasEnoughMemory(opts.outWidth, opts.outHeight, opts.inDensity)) {
	        opts.inSampleSize = opts.inSampleSize * 2;
	        BitmapFactory.decodeFile(path, opts);
	        opts = limitSampleSize(path, opts);
	    }
	    return opts;
	}

	/**
	 * Downsizes the bitmap so that it takes up less than the total allocated memory by incrementally adjusting
	 * the sample size until it fits within the limit
	 */
	private static BitmapFactory.Options reduceToMemoryLimit(String path, BitmapFactory.Options opts) {
	    if (!hasEnoughMemory(opts.outWidth, opts.outHeight, opts.inDensity)) {
	    	opts.inJustDecodeBounds = true;
		    opts.inSampleSize *= 2;
			BitmapFactory.decodeFile(path, opts);
			opts = reduceToMemoryLimit(path, opts);
	    }
	    return opts;
	}
	
}
