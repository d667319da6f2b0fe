/*
 * VideoView that shows playback errors as a toast, leaves key presses to other handlers, and can
 * switch to a fixed-size mode where measuring follows only the parent's specs instead of
 * VideoView's own sizing.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.fenvolia.taskerm.util.IntFormatter;
import com.fenvolia.taskerm.util.StringUtils;

public class MyVideoView extends VideoView {
    private boolean wantFixedSize = false;

    public MyVideoView(final Context context) {
        super(context);

        setOnErrorListener(
                (media, what, extra) -> onVideoError(context, media, what, extra));
    }

    private static boolean onVideoError(Context context, MediaPlayer m, int what, int extra) {
        String err = "Video: " + IntFormatter.format(what) + ", " + IntFormatter.format(extra);
        StringUtils.showToast(err, context);
        // Returning true marks the error handled, so VideoView does no further error handling of
        // its own.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves every key unconsumed, so VideoView's own key handling never runs
        // here.
        return false;
    }

    public void setWantFixedSize(boolean wantFixedSize) {
        this.wantFixedSize = wantFixedSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wantFixedSize) {
            // getDefaultSize returns the spec size for EXACTLY and AT_MOST, but the given default
            // of 0 for UNSPECIFIED; a 720 exact width measures as 720.
            int width = getDefaultSize(0, widthMeasureSpec);
            int height = getDefaultSize(0, heightMeasureSpec);

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setFixedVideoSize(int width, int height) {
        getHolder().setFixedSize(width, height);
    }
}
