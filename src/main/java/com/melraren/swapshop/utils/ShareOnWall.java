/*
 * Builds a Facebook link-share payload for one item without posting it. The description joins
 * localized labels with the item's name, price and description. The link is a string resource
 * followed by the app's package name, and the preview image is the URL of the item's photo. The
 * title joins two string resources.
 */
package com.melraren.swapshop.utils;

import android.content.Context;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.melraren.swapshop.R;
import com.melraren.swapshop.model.Good;

public class ShareOnWall {

    public static ShareLinkContent publishFeed(Good good, Context context) {

        // The item must have a photo, because its URL is read here without a check.
        return new ShareLinkContent.Builder()
                .setContentDescription(context.getString(R.string.marker_name) + good.getName()
                        + context.getString(R.string.dot)
                        +context.getString(R.string.marker_price)+good.getPrice()
                        +context.getString(R.string.dot)
                        + context.getString(R.string.marker_description) +
                                good.getDescription()+
                        context.getString(R.string.see_more))
                .setContentUrl(Uri.parse(context.getString(R.string.app_url_path) +
                        context.getPackageName()))
                .setImageUrl(Uri.parse(good.getPhoto().getUrl()))
                .setContentTitle(context.getString(R.string.shop_around) +
                        context.getString(R.string.app_name))
                .build();
    }
}
