/*
 * Turns a chosen Bluetooth device into its display name, used by PickBluetoothNameFunction after
 * the paired-device dialog.
 */
package com.fenvolia.taskerm.profile;

import android.bluetooth.BluetoothDevice;

import com.fenvolia.taskerm.dialog.DeviceChoice;
import com.fenvolia.taskerm.util.StringUtils;

import io.reactivex.functions.Function;

final class BluetoothNameMapper implements Function<DeviceChoice<BluetoothDevice>, String> {
    public static final BluetoothNameMapper INSTANCE = new BluetoothNameMapper();

    BluetoothNameMapper() {
    }

    @Override
    public String apply(DeviceChoice<BluetoothDevice> deviceChoice) {
        return getDeviceName(deviceChoice);
    }

    public final String getDeviceName(DeviceChoice<BluetoothDevice> deviceChoice) {
        BluetoothDevice device = deviceChoice.getItem();
        // No device, a null name or an empty name all become null here.
        String name = StringUtils.nullIfEmpty(device != null ? device.getName() : null);
        if (name != null) {
            return name;
        }
        // Inside Single.map this surfaces as an error, so a device without a name never yields a
        // value.
        throw new RuntimeException("Blueooth Device doesn't have a name");
    }
}
