package com.melraren.swapshop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

    /**
     * Downloads and decodes the image at url. Runs the request on the calling thread, so call it
     * off the main thread. Returns null when the request or the decoding fails.
     */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A file Uri for a new picture in the app's external pictures folder (its cache folder when
     * there is no external storage). The camera and the cropper write to it; each call names a
     * new file.
     */
    public static Uri getUriFromFolder(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) folder = context.getCacheDir();
        File file = new File(folder, "swapshop_" + System.currentTimeMillis() + "_" + System.nanoTime() + ".jpg");
        return Uri.fromFile(file);
    }

    /**
     * Scales the bitmap down to fit width x height (keeping its aspect ratio; a smaller bitmap
     * keeps its size), then turns it by degrees clockwise.
     */
    public static Bitmap rotate(Bitmap bitmap, int width, int height, int degrees) {
        if (bitmap == null) return null;
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f && degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        if (scale < 1f) matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The clockwise turn, in degrees, that the file's EXIF orientation asks for; 0 when it has
     * none or cannot be read.
     */
    public static int getFileOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The largest power of two that, used as inSampleSize, keeps both sides of the image at
     * least reqWidth x reqHeight. options must hold the bounds (outWidth, outHeight).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
