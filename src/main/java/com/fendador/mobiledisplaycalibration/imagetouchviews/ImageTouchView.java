package com.fendador.mobiledisplaycalibration.imagetouchviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.fendador.mobiledisplaycalibration.listeners.ScaleChangeListener;

/**
 * An image view that fits its photo to the view, zooms it with a pinch (when scaling is enabled),
 * pans it, keeps it in view and reports each change of its image matrix. A single tap is
 * reported to its tap listener.
 */
public class ImageTouchView extends ImageView
{
	/**
	 * The largest zoom against the fitted photo
	 */
	private static final float MAX_SCALE = 4.0f;

	/**
	 * Told when the photo is tapped once
	 */
	public interface OnSingleTapListener
	{
		void onSingleTap();
	}

	private Matrix matrix = new Matrix();
	private float fitScale = 1.0f;
	private boolean scaleEnabled = false;
	private OnSingleTapListener tapListener;
	private ScaleChangeListener matrixListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;

	public ImageTouchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float scale = getScale();
				float factor = Math.max(1.0f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				updateMatrix();
				return true;
			}
		});
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (tapListener != null)
					tapListener.onSingleTap();
				return true;
			}
		});
	}

	public void setSingleTapListener(OnSingleTapListener listener)
	{
		tapListener = listener;
	}

	public void setOnImageMatrixChanged(ScaleChangeListener listener)
	{
		matrixListener = listener;
	}

	public void setScaleEnabled(boolean enabled)
	{
		scaleEnabled = enabled;
	}

	/**
	 * @return the zoom against the photo fitted to the view
	 */
	public float getScale()
	{
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X] / fitScale;
	}

	public void panBy(float dx, float dy)
	{
		matrix.postTranslate(dx, dy);
		updateMatrix();
	}

	/**
	 * Fits the photo to the view again, centred
	 */
	public void resetView()
	{
		Drawable drawable = getDrawable();
		matrix.reset();
		fitScale = 1.0f;
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0)
		{
			fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
			matrix.setScale(fitScale, fitScale);
		}
		updateMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// The ImageView constructor may set a drawable before this view's fields exist
		if (matrix != null)
			resetView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While zoomed or pinched, the pager around the photo must not take the drag
		getParent().requestDisallowInterceptTouchEvent(getScale() > 1.0f || event.getPointerCount() > 1);
		if (scaleEnabled)
			scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		return true;
	}

	private void updateMatrix()
	{
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(bounds);
			matrix.postTranslate(offsetIntoView(bounds.left, bounds.right, getWidth()), offsetIntoView(bounds.top, bounds.bottom, getHeight()));
		}
		setImageMatrix(matrix);

		if (matrixListener != null)
		{
			float[] values = new float[9];
			matrix.getValues(values);
			matrixListener.onScaleChanged(getScale(), values);
		}
	}

	/**
	 * @return the shift that centres a photo span smaller than the view, or closes a gap at its edges
	 */
	private static float offsetIntoView(float start, float end, int size)
	{
		if (end - start <= size)
			return (size - end - start) / 2;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
