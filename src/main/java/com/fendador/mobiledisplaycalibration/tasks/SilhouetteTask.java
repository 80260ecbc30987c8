package com.fendador.mobiledisplaycalibration.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.sdk.i1d3.android.fendador.DiffuserState;
import com.fendador.color.ColorValue;
import com.fendador.color.ColorValueList;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.listeners.CalibrationCallback;
import com.fendador.mobiledisplaycalibration.listeners.ScreenNavigator;
import com.fendador.mobiledisplaycalibration.state.PatchLayout;
import com.fendador.mobiledisplaycalibration.ui.ColorDistance;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;
import com.fendador.mobiledisplaycalibration.ui.ThreadUtils;

/**
 * The purpose of this task is to animate the user guide silhouette that displays at the center
 * of the calibration screen when a companion device is in operation. Upon calibration screen load,
 * this observes the device readings and switches between two images to guide the user.
 * 
 */
public class SilhouetteTask extends AsyncTask<I1DeviceController, PatchLayout, String> {
	private ColorValueList readings;
	private ImageView silhouetteView;
	private boolean white = true;
	private CalibrationCallback listener;
	private ScreenNavigator callback;
	private I1DeviceController device;
	private Context context;
	
	public SilhouetteTask(Context context, ImageView silhouette) {
		super();
		this.context = context;
		this.silhouetteView = silhouette;
	}

	/**
	 * Publishes the opposite silhouette of the one currently shown, for the current orientation.
	 */
	private void publishSilhouette() 
	{
		int orientation = context.getResources().getConfiguration().orientation;
				
		PatchLayout[] layout = white ?
					orientation == Configuration.ORIENTATION_LANDSCAPE ?
							new PatchLayout[] { PatchLayout.NON_WHITE_LANDSCAPE } :
							new PatchLayout[] { PatchLayout.NONE_WHITE_PORTRAIT } 
					:
					orientation == Configuration.ORIENTATION_LANDSCAPE ?
							new PatchLayout[] { PatchLayout.WHITE_LANDSCAPE } :
							new PatchLayout[] { PatchLayout.WHITE_PORTRAIT }
			;
		this.publishProgress(layout);
	}
	
	private void checkDeviceClosed() 
	{
		if (device.getDiffuserState() == DiffuserState.CLOSED)
		{
			// Device has been closed, we're done.
			this.cancel(true);
			if (listener != null)
			{
				listener.onDeviceClosed();
			}
		}
	}
	
	/**
	 * Adds a new reading and checks whether the previous four readings alternate steadily.
	 */
	private boolean isStable() 
	{
		int i = readings.size();
		if (i > 100)
		{
			readings.clear();
			return false;
		}
		else
		{
			ColorValue reading = device.getMeasurement();
			readings.addColorValue(reading);
		}
		
		// There should be at least 4 readings...
		if (i < 4)
		{
			return false;
		}
		
		ColorValue a,b,c,d;
		
		a = (ColorValue) readings.get(i - 4);
		b = (ColorValue) readings.get(i - 3);
		c = (ColorValue) readings.get(i - 2);
		d = (ColorValue) readings.get(i - 1);
		
		if (a == null || b == null || c == null)
		{
			return false;
		}
		if (d == null)
		{
			return false;
		}
		
		double ab = ColorDistance.squaredDistance(a,b);
		// If these are too similar, no good...
		if (ab < 10.0)
		{
			return false;
		}
		
		double cd = ColorDistance.squaredDistance(c,d);
		// If these are too similar, no good...
		if (cd < 10.0)
		{
			return false;
		}
		
		double ac = ColorDistance.squaredDistance(a,c);
		// These must be pretty close to each other...
		if (ac > 3.0)
		{
			return false;
		}
		
		double bd = ColorDistance.squaredDistance(b,d);
		// These must be pretty close to each other...
		if (bd > 3.0)
		{
			return false;
		}
		
		return true;
	}
	
	protected String measure(I1DeviceController... params)
	{
		device = params[0];
		
		boolean stable = false;
		while(!isCancelled())
		{
			ThreadUtils.sleep(500);
			stable = isStable();
			if (stable)
			{
				break;
			}
			else
			{
				publishSilhouette();
				ThreadUtils.sleep(500);
				checkDeviceClosed();
			}
			ThreadUtils.sleep(500);
		}
		
		if (isCancelled())
		{
			return "";
		}
		
		if (callback != null && stable)
		{
			callback.onStable();
		}
		
		return null;
	}
	
	@SuppressWarnings("deprecation")
	public void layoutSilhouette()
	{
		int orientation = context.getResources().getConfiguration().orientation;

		// Some crazy voodoo to get the layout to center appropriately for the device
		Resources r = context.getResources();
		silhouetteView = (ImageView) ((Activity) context).findViewById(R.id.PDdeviceInstructionImageView);
		RelativeLayout.LayoutParams layoutParams;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
	        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 2.8f, r.getDisplayMetrics());
	        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1.8f, r.getDisplayMetrics());
			layoutParams = new RelativeLayout.LayoutParams(width,height);
		}
		else
		{
	        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1.8f, r.getDisplayMetrics());
	        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 2.8f, r.getDisplayMetrics());
			layoutParams = new RelativeLayout.LayoutParams(width,height);
		}
		
		// Center within parent RelativeLayout
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		
		silhouetteView.setLayoutParams(layoutParams);
		silhouetteView.setScaleType(ScaleType.FIT_CENTER);
		silhouetteView.invalidate();
		
		publishSilhouette();
	}

	/**
	 * 
	 * @param callback the callback to set
	 */
	public void setCallback(ScreenNavigator callback) 
	{
		this.callback = callback;
	}

	/**
	 * 
	 * @param listener the listener to set
	 */
	public void setListener(CalibrationCallback listener) 
	{
		this.listener = listener;
	}

	protected void updateSilhouette(PatchLayout... patchLayout)
	{
		super.onProgressUpdate(patchLayout);
		PatchLayout layout = patchLayout[0];
		
		switch(layout)
		{
		case WHITE_PORTRAIT:
			white = true;
			silhouetteView.setImageResource(R.drawable.displaypro_silhouette_portrait_white);
			break;
		case WHITE_LANDSCAPE:
			white = true;
			silhouetteView.setImageResource(R.drawable.displaypro_silhouette_landscape_white);
			break;
		case NONE_WHITE_PORTRAIT:
			white = false;
			silhouetteView.setImageResource(R.drawable.displaypro_silhouette_portrait_red);
			break;
		case NON_WHITE_LANDSCAPE:
			white = false;
			silhouetteView.setImageResource(R.drawable.displaypro_silhouette_landscape_red);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected String doInBackground(I1DeviceController... params) {
		return measure(params);
	}
	
    @Override
    protected void onPreExecute() {   
    	super.onPreExecute();
    	readings = new ColorValueList();
    }
    
    @Override
    protected void onProgressUpdate(PatchLayout... patchLayout) {
    	updateSilhouette(patchLayout);
    }
}
