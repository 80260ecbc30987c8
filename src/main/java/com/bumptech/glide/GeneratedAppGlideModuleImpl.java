package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.fendador.mobiledisplaycalibration.ui.AppGlideModule;
import com.fendador.mobiledisplaycalibration.ui.ImageRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * Registers the app's ui.AppGlideModule, written by hand for Glide's annotation processor (the build
 * runs without it): Glide 4.9.0 finds this class by name, applies the module's options and makes its
 * request managers ImageRequestManagers.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

	private final AppGlideModule appGlideModule = new AppGlideModule();

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		appGlideModule.applyOptions(context, builder);
	}

	@Override
	Set<Class<?>> getExcludedModuleClasses() {
		return Collections.emptySet();
	}

	@Override
	RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
		return ImageRequestManager::new;
	}
}
