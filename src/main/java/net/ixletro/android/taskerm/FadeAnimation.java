package net.ixletro.android.taskerm;

import android.content.Context;
import android.view.View;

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
            running = true;
            AnimationUtil.startAnimationWithListener(context, view, animRes, (int) delayMs, durationMs, new AnimationUtil() {
                @Override
                public void onAnimationEnd() {
                    listener.onEnd();
                }
            });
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
