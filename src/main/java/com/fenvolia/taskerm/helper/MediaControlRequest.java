package com.fenvolia.taskerm.helper;

/**
 * A media button, e.g. KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, to press in the media notification's
 * session.
 */
public class MediaControlRequest {
    public final int keyCode;

    public MediaControlRequest(int keyCode) {
        this.keyCode = keyCode;
    }
}
