package com.fendador.mobiledisplaycalibration.ui;

import android.graphics.Bitmap;

import com.a.a.d.b_2;
import com.a.a.j_2;

public final class ImageRequestOptions extends com.a.a.h.e implements Cloneable {

    public final ImageRequestOptions copyClone() {
        return (ImageRequestOptions) super.a();
    }

    public final ImageRequestOptions copyCenterCrop() {
        return (ImageRequestOptions) super.b();
    }

    public final ImageRequestOptions copyFitCenter() {
        return (ImageRequestOptions) super.c();
    }

    public final ImageRequestOptions copyDerived() {
        return (ImageRequestOptions) super.d();
    }

    public final ImageRequestOptions withScale(float scale) {
        return (ImageRequestOptions) super.a(scale);
    }

    public final ImageRequestOptions withSize(int width, int height) {
        return (ImageRequestOptions) super.a(width, height);
    }

    public final ImageRequestOptions withFormat(b_2 format) {
        return (ImageRequestOptions) super.a(format);
    }

    public final ImageRequestOptions downsample(com.a.a.d.d.a.h strategy) {
        return (ImageRequestOptions) super.a(strategy);
    }

    public final <T> ImageRequestOptions withOption(com.a.a.d.i<T> option, T value) {
        return (ImageRequestOptions) super.a(option, value);
    }

    public final ImageRequestOptions withBitmapTransform(com.a.a.d.m<Bitmap> transformation) {
        return (ImageRequestOptions) super.a(transformation);
    }

    public final ImageRequestOptions apply(com.a.a.h.e options) {
        return (ImageRequestOptions) super.a(options);
    }

    public final ImageRequestOptions withLevel(j_2 level) {
        return (ImageRequestOptions) super.a(level);
    }

    public final ImageRequestOptions withEngineSetting(com.a.a.d.b.i setting) {
        return (ImageRequestOptions) super.b(setting);
    }

    public final ImageRequestOptions withKey(com.a.a.d.h key) {
        return (ImageRequestOptions) super.b(key);
    }

    public final ImageRequestOptions withResourceClass(Class<?> resourceClass) {
        return (ImageRequestOptions) super.b(resourceClass);
    }

    public final ImageRequestOptions withFlag(boolean enabled) {
        return (ImageRequestOptions) super.a(enabled);
    }

    public final ImageRequestOptions withExtraFlag(boolean enabled) {
        return (ImageRequestOptions) super.b(enabled);
    }

    @Override
    public com.a.a.h.e a() {
        return this.copyClone();
    }

    @Override
    public com.a.a.h.e a(float scale) {
        return this.withScale(scale);
    }

    @Override
    public com.a.a.h.e a(int width, int height) {
        return this.withSize(width, height);
    }

    @Override
    public com.a.a.h.e a(b_2 format) {
        return this.withFormat(format);
    }

    @Override
    public com.a.a.h.e a(com.a.a.d.d.a.h strategy) {
        return this.downsample(strategy);
    }

    @Override
    public com.a.a.h.e a(com.a.a.d.i option, Object value) {
        return this.withOption(option, value);
    }

    @Override
    public com.a.a.h.e a(com.a.a.d.m transformation) {
        return this.withBitmapTransform(transformation);
    }

    @Override
    public com.a.a.h.e a(com.a.a.h.e options) {
        return this.apply(options);
    }

    @Override
    public com.a.a.h.e a(j_2 level) {
        return this.withLevel(level);
    }

    @Override
    public com.a.a.h.e a(boolean enabled) {
        return this.withFlag(enabled);
    }

    @Override
    public com.a.a.h.e b() {
        return this.copyCenterCrop();
    }

    @Override
    public com.a.a.h.e b(com.a.a.d.b.i setting) {
        return this.withEngineSetting(setting);
    }

    @Override
    public com.a.a.h.e b(com.a.a.d.h key) {
        return this.withKey(key);
    }

    @Override
    public com.a.a.h.e b(Class resourceClass) {
        return this.withResourceClass(resourceClass);
    }

    @Override
    public com.a.a.h.e b(boolean enabled) {
        return this.withExtraFlag(enabled);
    }

    @Override
    public com.a.a.h.e c() {
        return this.copyFitCenter();
    }

    @Override
    public Object clone() {
        return this.copyClone();
    }

    @Override
    public com.a.a.h.e d() {
        return this.copyDerived();
    }

}
