/*
 * Checks two things about the custom video view: measuring with a fixed size takes the whole
 * offered width and height, and a playback error shows a toast naming both error codes and reports
 * the error as handled.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyVideoViewTest {
    @Test
    public void fixedSizeTakesTheOfferedSpace() {
        MyVideoView view = new MyVideoView(RuntimeEnvironment.getApplication());
        view.setWantFixedSize(true);
        // The width is exactly 300 and the height is at most 200. The view ends at 300 by 200, so
        // it fills the at-most bound instead of sizing to content.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void playbackErrorShowsToastAndIsHandled() {
        MyVideoView view = new MyVideoView(RuntimeEnvironment.getApplication());
        // A null player with what 1 and extra -1004 gives the toast "Video: 1, -1004". A return of
        // true marks the error as handled.
        assertTrue(shadowOf(view).getOnErrorListener().onError(null, 1, -1004));
        assertEquals("Video: 1, -1004", ShadowToast.getTextOfLatestToast());
    }
}
