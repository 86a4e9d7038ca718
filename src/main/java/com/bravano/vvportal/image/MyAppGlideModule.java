/*
 * Configures Glide at app startup, through the annotated app module, so its disk cache is kept in
 * the app's internal cache directory.
 */
package com.bravano.vvportal.image;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder globalOptions) {
        // The factory is built from the context Glide passes in, so the cache folder belongs to
        // this app's private storage.
        globalOptions.setDiskCache(new InternalCacheDiskCacheFactory(context));
    }
}
