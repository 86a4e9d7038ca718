package com.bravano.vvportal.image;

import android.app.Activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bravano.vvportal.MyApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Glide image loads tied to a screen's life: they stop when the screen is destroyed.
 */
public class ImageLoader {

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }

    /** What a load without a view hears: start, failure, or the bitmap. */
    public interface ImageLoadCallback {
        void onLoadStart();

        void onLoadCached(Bitmap bitmap);

        void onLoadFailed();

        void onLoaded(Bitmap bitmap);
    }

    /** Loads url as a bitmap of width x height, cached under key, for the app's whole life. */
    public static void load(String url, String key, int width, int height, ImageLoadCallback callback) {
        callback.onLoadStart();
        Glide.with(MyApplication.instance).asBitmap().load(url).signature(new ObjectKey(key))
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        callback.onLoaded(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        callback.onLoadFailed();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }
}
