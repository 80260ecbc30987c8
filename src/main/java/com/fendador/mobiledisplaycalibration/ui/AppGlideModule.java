package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;

import com.a.a.d.b_2;
import com.a.a.f_2;

/**
 * Glide module that applies the app's default request options.
 */

public final class AppGlideModule extends com.a.a.f.a {
	
	 @Override
	 public void a(Context context, f_2 builder) {
	     super.a(context, builder);

	     com.a.a.h.e requestOptions =
	       new com.a.a.h.e()
	         .b(com.a.a.d.b.i.c)
	         .a(com.a.a.d.d.a.h.a)
	         .a(b_2.PREFER_ARGB_8888);


	     builder.a(requestOptions);
	 }
}
