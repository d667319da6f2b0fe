/*
 * Takes the photo synchronously. handle opens camera 0, starts a preview on a throwaway texture
 * and requests a JPEG. It then blocks the calling thread until the picture callback has written
 * the file or ten seconds pass, and releases the camera in the finally block. The outcome returns
 * as a PermissionResult: PermissionGranted on success, otherwise an error naming the step that
 * failed.
 */
package com.fenvolia.taskerm.handlers;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.fenvolia.taskerm.action.HandlerInput;
import com.fenvolia.taskerm.util.PermissionGranted;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.ResultFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Takes a photo with the first camera, without showing a preview, and writes the JPEG to the file
 * that the action's first arg names.
 */
@SuppressWarnings("deprecation")
public class CameraHandler {
    private static final long TIMEOUT_SECONDS = 10;

    public CameraHandler(Context context) {
    }

    public PermissionResult handle(HandlerInput input) {
        String path = input.getArg(0);
        if (path == null || path.isEmpty())
            return ResultFactory.error("No file to save the photo to");
        File file = new File(path);
        Camera camera;
        try {
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            return ResultFactory.error("Can't open the camera: " + e.getMessage());
        }
        try {
            // The callback cannot throw a checked exception outward, so a write failure is parked
            // here and checked after the wait.
            IOException[] failure = new IOException[1];
            CountDownLatch taken = new CountDownLatch(1);
            // the camera needs a preview target even when nothing is shown
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, (data, c) -> {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    failure[0] = e;
                }
                taken.countDown();
            });
            // await returns false when the time runs out; the camera is still released by finally.
            if (!taken.await(TIMEOUT_SECONDS, TimeUnit.SECONDS))
                return ResultFactory.error("The camera took no photo");
            if (failure[0] != null)
                return ResultFactory.error("Can't write " + file + ": " + failure[0].getMessage());
            return new PermissionGranted();
        } catch (IOException | InterruptedException e) {
            return ResultFactory.error("Can't take a photo: " + e.getMessage());
        } finally {
            camera.release();
        }
    }
}
