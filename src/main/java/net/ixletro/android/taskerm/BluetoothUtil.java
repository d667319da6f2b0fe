package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class BluetoothUtil {
    /**
     * BluetoothClass.Device.Major values, in the order of bt_device_classes after its "Any".
     */
    private static final int[] MAJOR_CLASSES = {0x0400, 0x0100, 0x0600, 0x0300, 0x0500, 0x0200, 0x0800, 0x0700, 0x0900, 0x0000, 0x1F00};

    public static String[] getDeviceClassLabels(Resources res) {
        return ResourceStrings.getStringArray(res, R.array.bt_device_classes);
    }

    public static boolean isSupported(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }

    /**
     * Option 0 is any class, 9999.
     */
    public static int toClassCode(int optionIndex) {
        return optionIndex == 0 ? 9999 : MAJOR_CLASSES[optionIndex - 1];
    }

    // a class that isn't listed reads as "Any"
    public static String describeClass(Resources res, int majorClass) {
        return getDeviceClassLabels(res)[CollectionUtil.indexOf(majorClass, MAJOR_CLASSES) + 1];
    }

    // Argument editors: the Bluetooth picker

    /**
     * One entry per paired device, always in the adapter's order: its name, its address, or both as
     * "name (address)" for the list shown. Empty without Bluetooth or the right to read it.
     */
    public static String[] getBondedDevices(Context context, boolean names, boolean addresses, boolean forList) {
        List<String> devices = new ArrayList<>();
        try {
            for (BluetoothDevice device : ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBondedDevices()) {
                if (names && addresses)
                    devices.add(device.getName() + " (" + device.getAddress() + ")");
                else
                    devices.add(names ? device.getName() : device.getAddress());
            }
        } catch (SecurityException | NullPointerException e) {
            Log.warn("BluetoothUtil", "bonded devices: " + e);
        }
        return devices.toArray(new String[0]);
    }
}
