package com.melraren.swapshop;

import android.app.Application;

import com.melraren.swapshop.utils.ActivityLifecycleCallback;
import com.melraren.swapshop.utils.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

/**
 * Sets up Parse, the foreground tracking the push receiver reads and the image loader, once per
 * process.
 */
public class SwapShopApplication extends Application {

    private static SwapShopApplication instance;

    /**
     * The running application; set in onCreate, before any activity or receiver runs.
     */
    public static SwapShopApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The server URL is a setting in the app's resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Constants.PARSE_APP_ID)
                .clientKey(Constants.PARSE_CLIENT_KEY)
                .server(getString(R.string.parse_server_url))
                .build());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallback());

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
