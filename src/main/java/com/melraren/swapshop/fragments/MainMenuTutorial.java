/*
 * Overlay tutorial that highlights five menu items in turn, one per Next tap, then closes itself.
 * counter drives the steps: the delayed start shows step 0, each tap advances it, step 4 relabels
 * the button, and step 5 runs finishTutorial. finishTutorial records the tutorial as seen and,
 * when the last fade-out ends, has MainActivity initialize its data and remove this fragment.
 * Three listener factories set visibility at the start or end of an animation, so views appear and
 * vanish together with their animations. Swiping in the activity is disabled while the fragment is
 * resumed.
 */
package com.melraren.swapshop.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.utils.Preference;
import com.melraren.swapshop.views.PacificTextView;
import com.nineoldandroids.animation.Animator;

public class MainMenuTutorial extends Fragment {
    private PacificTextView mNext;
    private View view;
    private View mShop;
    private View mOwn;
    private View mChat;
    private View mSettings;
    private View mAbout;
    /**
     * Starts at -1 so the first pre-increment gives step 0.
     */
    private int counter = -1;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).disallowSwipe();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).allowSwipe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_menu_tutorial_view, container, false);
        // A null listener still makes the root clickable, so taps on the overlay do not fall
        // through to the menu beneath.
        view.findViewById(R.id.tutorial_root).setOnClickListener(null);

        mShop = view.findViewById(R.id.tutorial_shop);
        mOwn = view.findViewById(R.id.tutorial_own);
        mChat = view.findViewById(R.id.tutorial_chat);
        mSettings = view.findViewById(R.id.tutorial_settings);
        mAbout = view.findViewById(R.id.tutorial_about);
        mNext = (PacificTextView) view.findViewById(R.id.tutorial_next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Bounce).playOn(mNext);
                // Pre-increment, so each tap moves to the next step; after step 5, further taps
                // reach no case and only bounce the button.
                showPerformance(++counter);
            }
        });

        // After a one-second delay the button and the left and top frames fade in, each made
        // visible as its animation starts, and step 0 shows the shop highlight.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.FadeInUp).withListener(setUpAnimatorIn(mNext)).playOn(mNext);
                YoYo.with(Techniques.FadeInLeft).withListener(setUpAnimatorIn(view.findViewById(R.id.tutorial_left_view))).playOn(view.findViewById(R.id.tutorial_left_view));
                YoYo.with(Techniques.FadeInDown).withListener(setUpAnimatorIn(view.findViewById(R.id.tutorial_top_view))).playOn(view.findViewById(R.id.tutorial_top_view));
                showPerformance(++counter);
            }
        }, 1000);
        return view;
    }

    /**
     * Animate views
     *
     * @param pos indicates who to show next
     */
    private void showPerformance(int pos) {
        // Each step from 1 to 4 hides the previous highlight and shows the next, so only one is
        // visible at a time; values outside 0 to 5 do nothing.
        switch (pos) {
            case 0:
                YoYo.with(Techniques.BounceIn).withListener(setUpAnimatorIn(mShop)).playOn(mShop);
                break;
            case 1:
                YoYo.with(Techniques.ZoomOut).withListener(setUpAnimatorOut(mShop)).playOn(mShop);
                YoYo.with(Techniques.BounceIn).withListener(setUpAnimatorIn(mOwn)).playOn(mOwn);
                break;
            case 2:
                YoYo.with(Techniques.ZoomOut).withListener(setUpAnimatorOut(mOwn)).playOn(mOwn);
                YoYo.with(Techniques.BounceIn).withListener(setUpAnimatorIn(mChat)).playOn(mChat);
                break;
            case 3:
                YoYo.with(Techniques.ZoomOut).withListener(setUpAnimatorOut(mChat)).playOn(mChat);
                YoYo.with(Techniques.BounceIn).withListener(setUpAnimatorIn(mSettings)).playOn(mSettings);
                break;
            case 4:
                YoYo.with(Techniques.ZoomOut).withListener(setUpAnimatorOut(mSettings)).playOn(mSettings);
                YoYo.with(Techniques.BounceIn).withListener(setUpAnimatorIn(mAbout)).playOn(mAbout);
                // Step 4 shows the last highlight, so the button now reads done and the next tap
                // ends the tutorial.
                mNext.setText(getString(R.string.done));
                break;
            case 5:
                YoYo.with(Techniques.FlipOutX).withListener(setUpAnimatorOut(mAbout)).playOn(mAbout);
                finishTutorial();
                break;
        }
    }

    /**
     * finish tutorial and close it
     */
    private void finishTutorial() {
        YoYo.with(Techniques.FadeOutDown).playOn(mNext);
        YoYo.with(Techniques.FadeOutLeft).playOn(view.findViewById(R.id.tutorial_left_view));
        // Only the top view's fade-out carries the closing listener, so the fragment is removed
        // when that animation ends and not at once.
        YoYo.with(Techniques.FadeOutUp).withListener(setUpAnimatorEnd(view.findViewById(R.id.tutorial_top_view))).playOn(view.findViewById(R.id.tutorial_top_view));
        // Saved right away, before the closing animation has ended.
        Preference.saveUserTutorial(true);
    }

    /**
     * Listener that hides the given view when its animation ends
     *
     * @param view
     */
    private Animator.AnimatorListener setUpAnimatorOut(final View view) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE keeps the view's layout space, so other views do not shift when a
                // highlight leaves.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    /**
     * Listener that shows the given view when its animation starts
     *
     * @param view
     */
    private Animator.AnimatorListener setUpAnimatorIn(final View view) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at the start, so a view hidden in the layout appears only as its
                // entry animation begins.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    /**
     * Listener that closes the tutorial when the animation ends
     *
     * @param view
     */
    private Animator.AnimatorListener setUpAnimatorEnd(final View view) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // initData runs before closeFrag; both go through the activity, which must still be
            // attached when the animation ends.
            @Override
            public void onAnimationEnd(Animator animation) {
                ((MainActivity) getActivity()).initData();
                ((MainActivity) getActivity()).closeFrag(MainMenuTutorial.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }
}
