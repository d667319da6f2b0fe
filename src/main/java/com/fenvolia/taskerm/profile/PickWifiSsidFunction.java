/*
 * Lets the user pick an SSID, the network name that Android's ScanResult reports, and returns it
 * as the String to store.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickWifiSsidFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickWifiSsidFunction INSTANCE = new PickWifiSsidFunction();

    PickWifiSsidFunction() {
        super(4);
    }

    /**
     * The lambda chooses which ScanResult field supplies each row and the returned value.
     */
    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The network names of the last Wi-Fi scan, each once and sorted.
        return Dialogs.dialogPickScanResult(activity, ProfileVariableHelper.getTitle(profileVariable), result -> result.SSID);
    }
}
