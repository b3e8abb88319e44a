/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry serves:
 * a menu laid behind the activity's content; toggle() uncovers it by moving the content aside and
 * covers it again. Only the members the app calls. Dragging is not done: the touch mode and the
 * sliding switch are kept as values.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;

    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mBehind;
    private final View mShadow;
    private final FrameLayout mAbove;
    private View mMenu;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private boolean mSlidingEnabled = true;
    private float mFadeDegree;
    private int mBehindOffset;
    private boolean mMenuShowing;

    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;
    private OnClosedListener mClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        // Drawn in this order: the menu, the shadow at the content's left edge, the content.
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mShadow = new View(context);
        addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        mAbove = new FrameLayout(context);
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        mShadow.requestLayout();
        placeContent();
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    // The content keeps this much of the screen when the menu is open; the menu fills the rest.
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
        mBehind.requestLayout();
        placeContent();
    }

    // Moves the views of the activity's content into this layout (above the menu) and puts this
    // layout in their place, so the activity still finds every view, the menu's included.
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mAbove.addView(child, child.getLayoutParams());
        }
        // The content is opaque, as the window behind it was, so it covers the menu.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        mAbove.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        mBehind.removeAllViews();
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, false);
        mBehind.addView(mMenu);
    }

    public View getMenu() {
        return mMenu;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    // Opens the menu when it is closed, closes it when it is open.
    public void toggle() {
        if (!mMenuShowing) {
            mMenuShowing = true;
            mBehind.setVisibility(VISIBLE);
            placeContent();
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        } else {
            mMenuShowing = false;
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
            placeContent();
            mBehind.setVisibility(INVISIBLE);
            OnClosedListener closed = mClosedListener;
            if (closed != null) {
                closed.onClosed();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeContent();
    }

    // Open: the content moves right by the menu's width; closed: it covers the menu.
    private void placeContent() {
        float x = mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0;
        mAbove.setTranslationX(x);
        mShadow.setTranslationX(x - mShadow.getLayoutParams().width);
    }
}
