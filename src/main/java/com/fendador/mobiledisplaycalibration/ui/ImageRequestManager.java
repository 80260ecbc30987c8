/*
 * Glide request manager that hands out ImageRequestBuilder through as and asType and keeps its
 * default options as ImageRequestOptions.
 */
package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

public class ImageRequestManager extends com.bumptech.glide.RequestManager {

    public ImageRequestManager(Glide imageLoader, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
        super(imageLoader, lifecycle, treeNode, context);
    }

    public <ResourceType> ImageRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new ImageRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder) super.asBitmap();
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
        // Options of another class are copied into a new ImageRequestOptions with apply, so the
        // stored options are of this subclass either way.
        if (options instanceof ImageRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new ImageRequestOptions().apply(options));
        }

    }

    @Override
    public com.bumptech.glide.RequestBuilder as(Class resourceClass) {
        return this.asType(resourceClass);
    }

}
