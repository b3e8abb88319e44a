package com.melraren.swapshop.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads images into views through Universal Image Loader, which SwapShopApplication initialises.
 */
public class ImageLoaderUtil {

    private static final String ASSETS = "assets://";

    private ImageLoader mLoader;
    private DisplayImageOptions mAlphaCacheOptions;

    public ImageLoaderUtil(Context context) {
        mLoader = ImageLoader.getInstance();
        // Cached in memory and on disk, faded in over 500 ms
        mAlphaCacheOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
    }

    /**
     * Shows an image from the app's assets, path relative to the assets folder.
     */
    public void loadAssets(String path, ImageView view) {
        mLoader.displayImage(ASSETS + path, view);
    }

    public void loadImageAlphaCache(String url, ImageView view) {
        mLoader.displayImage(url, view, mAlphaCacheOptions);
    }

    public void loadImageAlphaCacheListener(String url, ImageView view, ImageLoadingListener listener) {
        mLoader.displayImage(url, view, mAlphaCacheOptions, listener);
    }
}
