package com.melraren.swapshop.zoom.easing;

/**
 * Cubic easing functions.
 *
 */
public class Cubic {

    /**
     * Eases out, decelerating to zero velocity.
     *
     * @param currentTime Elapsed time.
     * @param startValue Start value.
     * @param changeInValue Difference in value.
     * @param duration Duration of the transition.
     * @return Interpolated value.
     */
    public static float easeOut(float currentTime, float startValue, float changeInValue,
                                float duration) {
        // Runs from -1 at start to 0 at the end; duration must be nonzero. Halfway gives -0.5, so
        // the result is startValue + 0.875 * changeInValue.
        float time = (currentTime / duration) - 1;

        return changeInValue * (time * time * time + 1) + startValue;
    }
}
