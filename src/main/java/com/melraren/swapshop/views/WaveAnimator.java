/*
 * Draws a translucent filled disc with a white outline, centred in its bounds, with a radius
 * derived from a distance. Over it, it draws one faint red disc per item, sized from that item's
 * distance to the current user. The constructor copies the item list and reads the user's location
 * once. setRadius turns a new distance into the main radius and asks for a redraw, and setAlpha
 * fades the main disc and its outline.
 */
package com.melraren.swapshop.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.Constants;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class WaveAnimator extends Drawable {

    private Paint wavePaint;
    private Paint strokePaint;
    private int color;

    private int radMin;
    private int radiusMax;

    protected int alpha;

    // current radius
    private int curRadius;

    // max distance
    private int deltaMax = Constants.MAX_DISTANCE;

    // min distance
    private int deltaMin = Constants.MIN_POSITION;

    private int defaultDistance = Constants.DEFAULT_DISTANCE;

    // items
    private List<Good> itemsList = new ArrayList<>();

    private ParseGeoPoint userPoint;

    public WaveAnimator(int color, int radiusMax, List<Good> itemsList) {
        this.color = color;
        this.radiusMax = radiusMax;
        alpha = 255;

        // paints
        this.wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // mathematics about radius
        radMin = countRadiusMin(deltaMin);
        // moved current position radius
        curRadius = countRadius(defaultDistance);

        this.itemsList.clear();
        this.itemsList.addAll(itemsList);

        // The user's location is read once here, so draw measures every item against this point
        // and does not see later changes to it.
        userPoint = ParseUser.getCurrentUser().getParseGeoPoint(Constants.USER_LOCATION);

    }

    /**
     * Maps a distance to a radius as radMin + radiusMax*distance/(deltaMax+radMin) in integer
     * math; with radiusMax 430 (radMin 70), a distance of 10000 gives 70 + 4300000/570 = 7613.
     */
    private int countRadius(int distance) {
        return radMin + (radiusMax*distance/ (deltaMax+(radMin)));
    }

    private int countRadiusMin(int delta) {
        return (radiusMax * delta / (deltaMax - deltaMin));
    }

    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();
        // Style and colour are set again on every frame because the item loop below leaves
        // wavePaint red with alpha 32.
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setColor(color);
        wavePaint.setAlpha(alpha);

        canvas.drawCircle(bounds.centerX(), bounds.centerY(), curRadius, wavePaint);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAlpha(alpha);
        strokePaint.setStrokeWidth(2.0f);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), curRadius, strokePaint);

        // draw items
        if(itemsList != null && itemsList.size() > 0) {

            for (Good item : itemsList)
            {
                wavePaint.setStyle(Paint.Style.FILL);
                wavePaint.setColor(Color.argb(32, 212, 39, 39));
                ParseGeoPoint point = item.getLocation();
                // The distance is cut to whole kilometres before it is mapped, so 2.9 km and 2 km
                // give the same ring.
                int km = (int)point.distanceInKilometersTo(userPoint);
                int radius = countRadius(km);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, wavePaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        wavePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setRadius(int radius) {
        curRadius = countRadius(radius);
        invalidateSelf();
    }
}
