/*
 * Glide request options whose setters return ImageRequestOptions, so chained calls keep the
 * subclass type. Each with or copy method calls the matching superclass setter and casts the
 * result, and each overridden base setter delegates to its with or copy twin. The twins must call
 * super, not the override, or a call such as sizeMultiplier would recurse until the stack
 * overflows. ImageRequestManager stores its options as this type.
 */
package com.fendador.mobiledisplaycalibration.ui;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;

public final class ImageRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    /**
     * super.clone() yields a copy of this same class, which the cast relies on; clone() routes
     * here.
     */
    public final ImageRequestOptions copyClone() {
        return (ImageRequestOptions) super.clone();
    }

    public final ImageRequestOptions copyCenterCrop() {
        return (ImageRequestOptions) super.centerCrop();
    }

    public final ImageRequestOptions copyFitCenter() {
        return (ImageRequestOptions) super.fitCenter();
    }

    /**
     * autoClone makes later changes go to a clone instead of failing once the options are locked.
     */
    public final ImageRequestOptions copyAutoClone() {
        return (ImageRequestOptions) super.autoClone();
    }

    /**
     * Scales the loaded size by the factor, so 0.5 loads a 400 by 300 target at 200 by 150; Glide
     * throws IllegalArgumentException for factors outside 0 to 1.
     */
    public final ImageRequestOptions withScale(float scale) {
        return (ImageRequestOptions) super.sizeMultiplier(scale);
    }

    /**
     * Loads at this fixed width and height instead of the target view's size.
     */
    public final ImageRequestOptions withSize(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }

    public final ImageRequestOptions withFormat(DecodeFormat format) {
        return (ImageRequestOptions) super.format(format);
    }

    public final ImageRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (ImageRequestOptions) super.downsample(strategy);
    }

    /**
     * Typed form of set; the raw set override below forwards here.
     */
    public final <T> ImageRequestOptions withOption(com.bumptech.glide.load.Option<T> option, T value) {
        return (ImageRequestOptions) super.set(option, value);
    }

    public final ImageRequestOptions withBitmapTransform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    /**
     * Declared final here, so apply, like downsample, has no with twin; it merges the given
     * options into these and keeps this type.
     */
    public final ImageRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> options) {
        return (ImageRequestOptions) super.apply(options);
    }

    public final ImageRequestOptions withPriority(Priority level) {
        return (ImageRequestOptions) super.priority(level);
    }

    public final ImageRequestOptions withDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy setting) {
        return (ImageRequestOptions) super.diskCacheStrategy(setting);
    }

    public final ImageRequestOptions withSignature(com.bumptech.glide.load.Key key) {
        return (ImageRequestOptions) super.signature(key);
    }

    public final ImageRequestOptions withResourceClass(Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    public final ImageRequestOptions withAnimationPool(boolean enabled) {
        return (ImageRequestOptions) super.useAnimationPool(enabled);
    }

    public final ImageRequestOptions withSkipMemoryCache(boolean enabled) {
        return (ImageRequestOptions) super.skipMemoryCache(enabled);
    }

    /**
     * Each override from here on only forwards to its twin above, so the object returned is an
     * ImageRequestOptions at run time even though the declared type is the base class.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions clone() {
        return this.copyClone();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions sizeMultiplier(float scale) {
        return this.withScale(scale);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions override(int width, int height) {
        return this.withSize(width, height);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions format(DecodeFormat format) {
        return this.withFormat(format);
    }

    /**
     * Raw types let this override the generic set; option and value pass through unchanged.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions set(com.bumptech.glide.load.Option option, Object value) {
        return this.withOption(option, value);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions transform(com.bumptech.glide.load.Transformation transformation) {
        return this.withBitmapTransform(transformation);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions priority(Priority level) {
        return this.withPriority(level);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions useAnimationPool(boolean enabled) {
        return this.withAnimationPool(enabled);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions centerCrop() {
        return this.copyCenterCrop();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy setting) {
        return this.withDiskCacheStrategy(setting);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions signature(com.bumptech.glide.load.Key key) {
        return this.withSignature(key);
    }

    /**
     * decode sets the resource class the request decodes to.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions decode(Class resourceClass) {
        return this.withResourceClass(resourceClass);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions skipMemoryCache(boolean enabled) {
        return this.withSkipMemoryCache(enabled);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions fitCenter() {
        return this.copyFitCenter();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions autoClone() {
        return this.copyAutoClone();
    }

}
