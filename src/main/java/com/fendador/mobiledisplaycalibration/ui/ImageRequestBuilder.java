package com.fendador.mobiledisplaycalibration.ui;

import android.content.Context;

import com.a.a.e_2;

public class ImageRequestBuilder<TranscodeType> extends com.a.a.l<TranscodeType> implements Cloneable {

    ImageRequestBuilder(e_2 imageLoader, com.a.a.m manager, Class<TranscodeType> transcodeClass, Context context) {
        super(imageLoader, manager, transcodeClass, context);
    }

    public ImageRequestBuilder<TranscodeType> downsample(com.a.a.d.d.a.h strategy) {
        this.b = (this.a() instanceof ImageRequestOptions ? (ImageRequestOptions) this.a() : new ImageRequestOptions().apply(this.b)).downsample(strategy);
        return this;
    }

    public ImageRequestBuilder<TranscodeType> centerCrop() {
        this.b = (this.a() instanceof ImageRequestOptions ? (ImageRequestOptions) this.a() : new ImageRequestOptions().apply(this.b)).copyCenterCrop();
        return this;
    }

    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder) super.a(model);
    }

    public ImageRequestBuilder<TranscodeType> copy() {
        return (ImageRequestBuilder) super.b();
    }


    public ImageRequestBuilder<TranscodeType> load(String model) {
        return (ImageRequestBuilder) super.a(model);
    }

    public ImageRequestBuilder<TranscodeType> apply(com.a.a.h.e options) {
        return (ImageRequestBuilder) super.a(options);
    }

    @Override
    public com.a.a.l a(String model) {
        return this.load(model);
    }

    @Override
    public com.a.a.l a(Object model) {
        return this.load(model);
    }

    @Override
    public com.a.a.l b() {
        return this.copy();
    }

    @Override
    public com.a.a.l a(com.a.a.h.e options) {
        return this.apply(options);
    }

    @Override
    public Object clone() {
        return this.copy();
    }
}
