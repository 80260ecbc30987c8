package com.fendador.mobiledisplaycalibration.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The view that shows the photo in view colour-managed: an OpenGL ES 2 surface that its
 * PhotoRenderer draws when a frame is asked for.
 */
public class PhotoSurfaceView extends GLSurfaceView
{
	private PhotoRenderer renderer;

	public PhotoSurfaceView(Context context)
	{
		super(context);
		setEGLContextClientVersion(2);
		renderer = new PhotoRenderer(context, this);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public PhotoRenderer getRenderer()
	{
		return renderer;
	}
}
