package com.fenvolia.taskerm.util

import android.os.Build

// what the Android version of this device allows
class SdkInfo {
    companion object {
        // extraFlags of a variable type is the lowest SDK it needs; 0 needs none
        fun isSupported(minSdk: Int) = Build.VERSION.SDK_INT >= minSdk

        // zone ids come from java.time, which came with Oreo
        fun isTimeZonePickerSkipped() = !isSupported(Build.VERSION_CODES.O)
    }
}
