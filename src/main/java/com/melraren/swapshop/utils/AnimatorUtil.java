package com.melraren.swapshop.utils;

import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Small animations shared by the bar, the menu and the chat.
 */
public class AnimatorUtil {

    private static final long DURATION = 500;

    /**
     * Fades the view out, then takes it out of the layout (GONE).
     */
    public static void hideView(final View view) {
        YoYo.with(Techniques.FadeOut).duration(DURATION).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        }).playOn(view);
    }

    /**
     * Makes the view VISIBLE and fades it in. Visibility is set again at the end, so when a hide
     * and a show overlap, the call made last wins.
     */
    public static void showView(final View view) {
        view.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeIn).duration(DURATION).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        }).playOn(view);
    }

    /**
     * Spins the view one full turn.
     */
    public static void rotate(View view) {
        ObjectAnimator.ofFloat(view, "rotation", 0f, 360f).setDuration(DURATION).start();
    }

    /**
     * Plays the title's entrance; the caller sets the text.
     */
    public static void showMainTitle(View view) {
        YoYo.with(Techniques.FadeInDown).duration(700).playOn(view);
    }
}
