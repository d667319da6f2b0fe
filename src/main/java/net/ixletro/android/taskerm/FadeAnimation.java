package net.ixletro.android.taskerm;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * A fade of one view, with onEnd called when it is over. Only one runs at a time: isRunning is
 * true from start until done() releases it.
 */
public abstract class FadeAnimation {
    private static volatile boolean running = false;

    public abstract void onEnd();

    /**
     * False when the animation could not be started; the caller then releases it with done().
     */
    public static boolean start(Context context, View view, int animRes, long delayMs, long durationMs, final FadeAnimation listener) {
        try {
            Animation animation = AnimationUtils.loadAnimation(context, animRes);
            animation.setStartOffset(delayMs);
            animation.setDuration(durationMs);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    listener.onEnd();
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
            running = true;
            view.startAnimation(animation);
            return true;
        } catch (Exception e) {
            Log.warn("FadeAnimation", "start", e);
            return false;
        }
    }

    public static void done() {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }
}
