package com.fendador.mobiledisplaycalibration.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The view that shows the photo in view colour-managed: an OpenGL ES 2 surface that its
 * DisplayConstants renderer draws when a frame is asked for.
 */
public class CmfMatrices extends GLSurfaceView
{
	private DisplayConstants renderer;

	public CmfMatrices(Context context)
	{
		super(context);
		setEGLContextClientVersion(2);
		renderer = new DisplayConstants(context, this);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public DisplayConstants getRenderer()
	{
		return renderer;
	}
}
