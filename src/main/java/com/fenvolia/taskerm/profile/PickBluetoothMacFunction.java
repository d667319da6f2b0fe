/*
 * Shows the paired-device dialog and emits the chosen device's address; it is the picker behind
 * ProfileVariableType.BluetoothMac.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickBluetoothMacFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickBluetoothMacFunction INSTANCE = new PickBluetoothMacFunction();

    PickBluetoothMacFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // Unboxing throws NullPointerException when flag is null.
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // A device without an address makes BluetoothMacMapper throw, so the Single ends in an
        // error.
        return Dialogs.dialogPairedBluetoothDevices(activity).map(BluetoothMacMapper.INSTANCE);
    }
}
