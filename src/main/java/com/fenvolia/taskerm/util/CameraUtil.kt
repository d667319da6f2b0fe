package com.fenvolia.taskerm.util

import android.content.Context
import android.hardware.Camera

class CameraUtil {
    companion object {
        // a camera that the camera API can open
        @Suppress("DEPRECATION")
        fun isCameraAvailable(context: Context) = Camera.getNumberOfCameras() > 0
    }
}
