// Stand-in for the Facebook SDK's ShareDialog (the share service): shows nothing and logs the
// link post it would share.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static final String TAG = "ShareDialog";

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void show(ShareLinkContent content) {
        Log.i(TAG, "Would share: title=" + content.getContentTitle()
                + ", description=" + content.getContentDescription()
                + ", url=" + content.getContentUrl()
                + ", image=" + content.getImageUrl());
    }
}
