package com.fendador.mobiledisplaycalibration.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.fendador.colortrue.api.ProcessStatus;
import com.fendador.colortrue.api.ProfileError;
import com.fendador.colortrue.api.ProfileListener;
import com.fendador.colortrue.profile.DitherTable;
import com.fendador.colortrue.profile.InputProfile;
import com.fendador.colortrue.profile.PrinterSettings;
import com.fendador.colortrue.profile.ProfileManager;
import com.fendador.colortrue.profile.RenderingIntent;
import com.fendador.mobiledisplaycalibration.config.DisplayConstants;
import com.fendador.mobiledisplaycalibration.dialogs.IccProfileDialog;
import com.fendador.mobiledisplaycalibration.listeners.RenderListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;
import com.fendador.mobiledisplaycalibration.profilehelper.LutRenderer;
import com.fendador.mobiledisplaycalibration.state.DragState;
import com.fendador.mobiledisplaycalibration.state.PrinterProfile;
import com.fendador.mobiledisplaycalibration.state.ScreenDimension;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * Draws the photo in view through the lookup table from its source profile (soft-proofed through
 * a printer profile when that is on) to the display profile, with the shaders of LutRenderer;
 * with calibration off it draws it through an identity table. The tables are built by the
 * colortrue ProfileManager, from the source profile of the photo (embedded, or the one chosen for
 * it). A photo is decoded when the photo pager settles on it, and placed where the zoom and pan of
 * the photo view put it.
 */
public class PhotoRenderer implements GLSurfaceView.Renderer, ProfileListener
{
	/**
	 * The lookup table that leaves each colour as it is: texel (x, y) holds red level x / 32,
	 * green level y and blue level x % 32
	 */
	private static final byte[] identityTable = new byte[1024 * 64 * 4];

	static
	{
		for (int y = 0; y < 64; y++)
		{
			for (int x = 0; x < 1024; x++)
			{
				int i = (y * 1024 + x) * 4;
				identityTable[i] = (byte) Math.round((x / 32) * 255 / 31.0);
				identityTable[i + 1] = (byte) Math.round(y * 255 / 63.0);
				identityTable[i + 2] = (byte) Math.round((x % 32) * 255 / 31.0);
				identityTable[i + 3] = (byte) 255;
			}
		}
	}

	private Context context;
	private GLSurfaceView view;
	private RenderListener listener;
	private LutRenderer lutRenderer = new LutRenderer();
	private ProfileManager profiles = ProfileManager.getInstance();

	private volatile String pendingPath;
	private volatile String photoPath;
	private volatile boolean dragging = false;
	private volatile boolean calibrated = true;
	private volatile boolean softproofEnabled = false;
	private volatile DitherTable lut;
	private volatile ScreenDimension fit = ScreenDimension.WIDTH;
	private volatile float fitScale = 1.0f;
	private volatile float scale = 1.0f;
	private volatile float translateX = 0;
	private volatile float translateY = 0;
	private volatile Bitmap photo;
	private volatile boolean photoStale = false;

	private int program = 0;
	private int photoTexture = 0;
	private int lutTexture = 0;
	private DitherTable drawnLut;
	private boolean drawnCalibrated = true;
	private boolean newPhotoDrawn = false;
	private int width;
	private int height;

	public PhotoRenderer(Context context, GLSurfaceView view)
	{
		this.context = context;
		this.view = view;
		profiles.init(context.getApplicationContext());
		profiles.getCache().setListener(this);
	}

	public void setListener(RenderListener listener)
	{
		this.listener = listener;
	}

	public void enableCalibration()
	{
		calibrated = true;
	}

	public void disableCalibration()
	{
		calibrated = false;
	}

	/**
	 * Builds the lookup table again, for a display profile made anew
	 */
	public void updateCalibration()
	{
		profiles.apply(softproofEnabled);
	}

	public void setSourceProfile(ColorProfile profile)
	{
		profiles.applyColorProfile(profile);
	}

	/**
	 * Keeps the printer profile and rendering intent of the soft proof; the table is built with
	 * them from the next display profile on
	 */
	public void setSoftproofSettings(String printerName, String intentName, boolean enabled)
	{
		String printerPath = PrinterProfile.fromDisplayName(context, printerName).ensureProfileFile(context);
		profiles.setSettings(new PrinterSettings(new InputProfile(printerPath), RenderingIntent.valueOf(intentName)));
		softproofEnabled = enabled;
	}

	public void setSoftproofEnabled(boolean enabled)
	{
		softproofEnabled = enabled;
		profiles.apply(enabled);
	}

	/**
	 * A photo is loaded when the pager settles on it and drawn once it is idle
	 */
	public void setDragState(DragState state)
	{
		switch (state)
		{
			case DRAGGING:
				dragging = true;
				break;
			case SETTLING:
				String path = state.getLabel();
				if (path != null && !path.equals(photoPath))
				{
					pendingPath = path;
					if (listener != null)
						listener.onRenderInvalidated();
				}
				break;
			case IDLING:
				dragging = false;
				view.requestRender();
				break;
		}
	}

	/**
	 * @return the size of the photo drawn, in its own pixels
	 */
	public Rect getImageBounds()
	{
		Bitmap bitmap = photo;
		return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * @param dimension the side along which the fitted photo is narrower than the screen, with
	 *                  that side's fraction of the screen as its scale
	 */
	public void setScreenDimension(ScreenDimension dimension)
	{
		fit = dimension;
		fitScale = dimension.scale;
	}

	/**
	 * @param scale the zoom against the fitted photo
	 */
	public void setScale(float scale)
	{
		this.scale = scale;
	}

	/**
	 * @param matrixValues the photo view's image matrix, whose translation places the photo
	 */
	public void setTransform(float[] matrixValues)
	{
		translateX = matrixValues[2];
		translateY = matrixValues[5];
	}

	/**
	 * Uploads the photo again on the next frame
	 */
	public void refresh()
	{
		photoStale = true;
	}

	@Override
	public void onLutReady(DitherTable lut, ProcessStatus status)
	{
		this.lut = lut;
		view.requestRender();
	}

	@Override
	public void onLutError(ProfileError error)
	{
		Log.w("PhotoRenderer", "No lookup table for the photo: " + error.code);
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		int[] maxSize = new int[1];
		glGetIntegerv(GL_MAX_TEXTURE_SIZE, maxSize, 0);
		if (maxSize[0] > 0)
			DisplayConstants.maxSize = maxSize[0];

		// A new context holds none of the old program and textures
		program = 0;
		photoTexture = 0;
		lutTexture = 0;
		photoStale = true;
		glClearColor(0, 0, 0, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height)
	{
		glViewport(0, 0, width, height);
		this.width = width;
		this.height = height;
	}

	@Override
	public void onDrawFrame(GL10 unused)
	{
		glClear(GL_COLOR_BUFFER_BIT);
		loadPendingPhoto();

		DitherTable table = lut;
		Bitmap bitmap = photo;
		if (table == null || bitmap == null)
			return;

		if (program == 0 || table != drawnLut)
		{
			program = lutRenderer.setupProgram(table);
			drawnLut = table;
			drawnCalibrated = true;
		}
		if (program == 0)
			return;
		glUseProgram(program);

		if (calibrated != drawnCalibrated)
		{
			if (lutTexture != 0)
				glDeleteTextures(1, new int[]{lutTexture}, 0);
			lutTexture = lutRenderer.createLutTexture(calibrated ? table.getData() : identityTable);
			drawnCalibrated = calibrated;
		}

		glActiveTexture(GL_TEXTURE0);
		if (photoStale)
		{
			if (photoTexture == 0)
			{
				int[] ids = new int[1];
				glGenTextures(1, ids, 0);
				photoTexture = ids[0];
			}
			glBindTexture(GL_TEXTURE_2D, photoTexture);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
			photoStale = false;
		}
		glBindTexture(GL_TEXTURE_2D, photoTexture);
		glUniform1i(glGetUniformLocation(program, "sourceTexture"), 0);

		drawPhotoQuad();

		if (newPhotoDrawn)
		{
			newPhotoDrawn = false;
			if (listener != null)
				listener.onRenderComplete();
		}
	}

	private void loadPendingPhoto()
	{
		String path = pendingPath;
		if (path == null || dragging)
			return;

		pendingPath = null;
		Bitmap bitmap = BitmapUtils.decodeBitmapWithCache(path, new BitmapFactory.Options());
		if (bitmap == null)
			return;

		photo = bitmap;
		photoPath = path;
		photoStale = true;
		newPhotoDrawn = true;
		// The photo's own source profile gives its table, and is the one the viewer's source profile
		// row (read when the size is told) and dialog show
		final ColorProfile profile = new ColorProfile(context, path);
		IccProfileDialog.setProfile(profile);
		view.post(new Runnable() {
			@Override
			public void run()
			{
				profiles.applyColorProfile(profile);
			}
		});
		if (listener != null)
		{
			Rect fitted = BitmapUtils.getBitmapFitRect(context, bitmap);
			listener.onImageSizeChanged(fitted.width(), fitted.height());
		}
	}

	/**
	 * @return where the photo is drawn in the view, in pixels: the fitted photo at the zoom of the
	 *         photo view, placed by its pan
	 */
	public RectF getPhotoRect()
	{
		float photoWidth = scale * (fit == ScreenDimension.WIDTH ? fitScale * width : width);
		float photoHeight = scale * (fit == ScreenDimension.HEIGHT ? fitScale * height : height);
		return new RectF(translateX, translateY, translateX + photoWidth, translateY + photoHeight);
	}

	/**
	 * Draws the photo's rectangle on screen. Its texture coordinates are its corners' places in the
	 * view (0 to 1, from the top left), which the lutTransform uniform maps into the photo.
	 */
	private void drawPhotoQuad()
	{
		RectF place = getPhotoRect();
		float left = place.left / width;
		float top = place.top / height;
		float right = place.right / width;
		float bottom = place.bottom / height;

		float[] corners = {left, top, left, bottom, right, top, right, bottom};
		float[] positions = new float[8];
		for (int i = 0; i < 8; i += 2)
		{
			positions[i] = corners[i] * 2 - 1;
			positions[i + 1] = 1 - corners[i + 1] * 2;
		}
		// Column by column: view place to photo place
		float[] lutTransform = {
				width / place.width(), 0, 0,
				0, height / place.height(), 0,
				-place.left / place.width(), -place.top / place.height(), 1};
		glUniformMatrix3fv(glGetUniformLocation(program, "lutTransform"), 1, false, lutTransform, 0);

		glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, asBuffer(positions));
		glEnableVertexAttribArray(0);
		glVertexAttribPointer(1, 2, GL_FLOAT, false, 0, asBuffer(corners));
		glEnableVertexAttribArray(1);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	}

	private static FloatBuffer asBuffer(float[] values)
	{
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
