package com.fendador.mobiledisplaycalibration.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.sdk.i1d3.android.fendador.DiffuserState;
import com.fendador.mobiledisplaycalibration.listeners.CalibrationCallback;
import com.fendador.mobiledisplaycalibration.ui.I1DeviceController;
import com.fendador.mobiledisplaycalibration.ui.ThreadUtils;

/**
 * This task asynchronously waits for an attached companion device to be ready for operation.
 * 
 */
public class DeviceWaitTask extends AsyncTask<String, String, String> {
	private CalibrationCallback listener;
	private I1DeviceController device;
	
	public DeviceWaitTask(Context context, CalibrationCallback listener) {
		this.listener = listener;
		device = I1DeviceController.getInstance();
	}

	/**
	 * Polls the device once a second until its diffuser is open, then notifies the listener.
	 */
	protected String waitForDevice(String... params)
	{
		while(!isCancelled())
		{
			if (device!=null)
			{
				if (device.getDiffuserState() == DiffuserState.OPEN)
				{
					if (listener != null)
					{
						listener.onDeviceReady();
					}
					break;
				}
			}
			ThreadUtils.sleep(1000);
		}
		
		return null;
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		return waitForDevice(params);
	}
	
    @Override
    protected void onPreExecute() 
    {   
    	super.onPreExecute();
    }
}
