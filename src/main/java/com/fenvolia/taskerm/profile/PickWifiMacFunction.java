package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.Set;
import java.util.TreeSet;

final class PickWifiMacFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickWifiMacFunction INSTANCE = new PickWifiMacFunction();

    PickWifiMacFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The access point addresses of the last Wi-Fi scan, each once and sorted.
        return Dialogs.dialogPickString(activity, ProfileVariableHelper.getTitle(profileVariable), () -> {
            Set<String> found = new TreeSet<>();
            for (ScanResult result : ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults()) {
                if (!TextUtils.isEmpty(result.BSSID))
                    found.add(result.BSSID);
            }
            return found;
        });
    }
}
