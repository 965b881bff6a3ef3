/*
 * Builds a 500 ms horizontal shake animator that the caller must start.
 */
package com.code.library.utils;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Property animations.
 */
public class AnimationUtils {

    /**
     * A sideways shake by delta pixels that ends where it started.
     */
    public static ObjectAnimator nope(View view, int delta) {
        // Fractions are of the duration: starting at 0, the offset alternates between -delta and
        // +delta every 16% from 10% to 90%, then returns to 0 at 100%; for example, delta 10
        // swings between -10 and 10 px.
        PropertyValuesHolder shake = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.10f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.42f, -delta),
                Keyframe.ofFloat(.58f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.90f, delta),
                Keyframe.ofFloat(1f, 0));
        return ObjectAnimator.ofPropertyValuesHolder(view, shake).setDuration(500);
    }
}
