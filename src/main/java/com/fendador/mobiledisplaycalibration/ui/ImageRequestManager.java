package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.a.a.e_2;

public class ImageRequestManager extends com.a.a.m {

    public ImageRequestManager(e_2 imageLoader, com.a.a.e.h lifecycle, com.a.a.e.m treeNode, Context context) {
        super(imageLoader, lifecycle, treeNode, context);
    }

    public <ResourceType> ImageRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new ImageRequestBuilder<>(this.a, this, resourceClass, this.b);
    }

    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder) super.f();
    }

    @Override
    protected void a(com.a.a.h.e options) {
        if (options instanceof ImageRequestOptions) {
            super.a(options);
        } else {
            super.a(new ImageRequestOptions().apply(options));
        }

    }

    @Override
    public com.a.a.l f() {
        return this.asBitmap();
    }

    @Override
    public com.a.a.l a(Class resourceClass) {
        return this.asType(resourceClass);
    }

}
