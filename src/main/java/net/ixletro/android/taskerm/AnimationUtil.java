package net.ixletro.android.taskerm;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations of scene elements. An instance is the listener of one animation: subclasses
 * override onAnimationEnd, which runs once the animation has finished.
 */
public class AnimationUtil {

    public void onAnimationEnd() {
    }

    /**
     * Runs an animation resource with the given duration in place of its own.
     */
    public static void startAnimation(Context context, View view, int animRes, int startOffset, long duration) {
        startAnimationWithListener(context, view, animRes, startOffset, duration, null);
    }

    public static void startAnimationWithListener(Context context, View view, int animRes, int startOffset,
                                                  long duration, AnimationUtil listener) {
        start(view, AnimationUtils.loadAnimation(context, animRes), startOffset, duration, listener);
    }

    /**
     * Moves the view by dx, dy from where it is. The view goes back when the animation ends, so
     * the listener is where it takes its new place.
     */
    public static void translate(Context context, View view, int dx, int dy, int startOffset, long duration,
                                 AnimationUtil listener) {
        start(view, new TranslateAnimation(0, dx, 0, dy), startOffset, duration, listener);
    }

    /**
     * Grows or shrinks the view from its top left corner to width x height pixels.
     */
    public static void resize(Context context, View view, int width, int height, int startOffset, long duration,
                              AnimationUtil listener) {
        start(view, new ScaleAnimation(1f, (float) width / view.getWidth(), 1f, (float) height / view.getHeight()),
                startOffset, duration, listener);
    }

    private static void start(View view, Animation animation, int startOffset, long duration,
                              final AnimationUtil listener) {
        animation.setStartOffset(startOffset);
        animation.setDuration(duration);
        if (listener != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    listener.onAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
        }
        view.startAnimation(animation);
    }
}
