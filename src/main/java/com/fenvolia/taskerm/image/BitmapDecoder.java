package com.fenvolia.taskerm.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
    /**
     * Null when there is no stream or it holds no image. The stream is closed.
     */
    public static Bitmap decode(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
