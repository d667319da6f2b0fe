/*
 * Turns a chosen Bluetooth device into its address string, used by PickBluetoothMacFunction after
 * the paired-device dialog.
 */
package com.fenvolia.taskerm.profile;

import android.bluetooth.BluetoothDevice;

import com.fenvolia.taskerm.dialog.DeviceChoice;
import com.fenvolia.taskerm.util.StringUtils;

import io.reactivex.functions.Function;

final class BluetoothMacMapper implements Function<DeviceChoice<BluetoothDevice>, String> {
    public static final BluetoothMacMapper INSTANCE = new BluetoothMacMapper();

    BluetoothMacMapper() {
    }

    @Override
    public String apply(DeviceChoice<BluetoothDevice> deviceChoice) {
        return getDeviceAddress(deviceChoice);
    }

    public final String getDeviceAddress(DeviceChoice<BluetoothDevice> deviceChoice) {
        BluetoothDevice device = deviceChoice.getItem();
        // A missing device, a null address and an empty address all collapse to null through
        // nullIfEmpty.
        String address = StringUtils.nullIfEmpty(device != null ? device.getAddress() : null);
        if (address != null) {
            return address;
        }
        // Thrown inside an RxJava map, this reaches the subscriber as an error rather than as an
        // empty value.
        throw new RuntimeException("Bluetooth Device doesn't have an address");
    }
}
