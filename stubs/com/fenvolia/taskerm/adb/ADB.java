// Stand-in for ADB Wifi, the device link that runs adb shell commands over the network. No device
// offers it here, so it always answers unavailable and runs nothing.
package com.fenvolia.taskerm.adb;

import android.content.Context;

import io.reactivex.Single;

public final class ADB {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Single<Boolean> isAvailable(Context context) {
            return Single.just(false);
        }
    }

    public ADB(Context context) {
    }

    public Single<Boolean> runCommand(String command, boolean waitForResult) {
        return Single.just(false);
    }
}
