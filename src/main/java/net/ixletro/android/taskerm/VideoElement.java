/*
 * Shows a video in a MyVideoView as a scene element. The URI is kept in the action bundle. Each
 * updateView expands its variables and sets the result on the view only when it differs from the
 * one last set. makeView and a Stop both clear that record, so the next update sets the source
 * again. A rotate event saves the position, which the next updateView seeks to once after setting
 * the source, while control and the value getters act on the current view.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * A video from a file or URI, shown in a MyVideoView. The controls need the view. Its value is the
 * position in ms, its max value the length.
 */
public class VideoElement extends SceneElement {
    public enum Control { Play, Pause, Stop, Seek }

    // scene events: hidden pauses, rotated keeps the position over the new layout
    public static int EVENT_HIDE = 0;
    public static int EVENT_ROTATE = 1;

    private final String uri;
    /**
     * The expanded URI last given to the view; null makes the next updateView set any non-null
     * URI, even an unchanged one.
     */
    private String loadedUri;
    /**
     * A position saved by a rotate event, -1 when none is waiting.
     */
    private int resumeAt = -1;

    public VideoElement(ElementType type, ActionBundle b) {
        super(type, b);
        uri = b.getString("uri");
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putString("uri", uri);
        return b;
    }

    @Override
    protected View makeView(Context context) {
        loadedUri = null;
        return new MyVideoView(context);
    }

    // false without a view, and for a seek to a position that isn't a number
    public boolean control(Control control, String param) {
        MyVideoView video = (MyVideoView) view;
        if (video == null)
            return false;
        switch (control) {
            case Play:
                video.start();
                break;
            case Pause:
                video.pause();
                break;
            case Stop:
                video.stopPlayback();
                loadedUri = null;
                break;
            // Only Seek lands here; e.g. "1500" seeks to 1500 ms.
            default:
                Integer ms = CollectionUtil.parseInt(param);
                if (ms == null)
                    return false;
                video.seekTo(ms);
        }
        return true;
    }

    public void onEvent(int event) {
        MyVideoView video = (MyVideoView) view;
        if (video == null)
            return;
        if (event == EVENT_HIDE)
            video.pause();
        else if (event == EVENT_ROTATE)
            resumeAt = video.getCurrentPosition();
    }

    @Override
    public void updateView(Context context, Bundle vars) {
        super.updateView(context, vars);
        if (view == null)
            return;
        MyVideoView video = (MyVideoView) view;
        String shown = expand(context, uri, vars);
        if (shown != null && !shown.equals(loadedUri)) {
            loadedUri = shown;
            video.setVideoURI(Uri.parse(shown));
        }
        // Runs after any new source is set so the saved position applies to it, and is reset so
        // only one update uses it.
        if (resumeAt >= 0) {
            video.seekTo(resumeAt);
            resumeAt = -1;
        }
    }

    @Override
    public void releaseResources() {
        if (view != null)
            ((MyVideoView) view).stopPlayback();
    }

    @Override
    public String getValue(Context context) {
        return view == null ? null : String.valueOf(((MyVideoView) view).getCurrentPosition());
    }

    @Override
    public String getMaxValue(Context context) {
        return view == null ? null : String.valueOf(((MyVideoView) view).getDuration());
    }
}
