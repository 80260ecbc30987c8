/*
 * Glide request builder whose chained calls return ImageRequestBuilder instead of the base type,
 * so callers keep this type while chaining; each method calls the superclass and casts its result.
 * Instances come from ImageRequestManager.asType.
 */
package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;

import com.bumptech.glide.Glide;

public class ImageRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so builders are made through ImageRequestManager.
     */
    ImageRequestBuilder(Glide imageLoader, com.bumptech.glide.RequestManager manager, Class<TranscodeType> transcodeClass, Context context) {
        super(imageLoader, manager, transcodeClass, context);
    }

    public ImageRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (ImageRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    public ImageRequestBuilder<TranscodeType> centerCrop() {
        return (ImageRequestBuilder<TranscodeType>) super.centerCrop();
    }

    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder) super.load(model);
    }

    /**
     * Calls super.clone rather than clone, which avoids an endless loop with the clone override
     * below that delegates here.
     */
    public ImageRequestBuilder<TranscodeType> copy() {
        return (ImageRequestBuilder) super.clone();
    }


    public ImageRequestBuilder<TranscodeType> load(String model) {
        return (ImageRequestBuilder) super.load(model);
    }

    public ImageRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> options) {
        return (ImageRequestBuilder) super.apply(options);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        return this.copy();
    }
}
