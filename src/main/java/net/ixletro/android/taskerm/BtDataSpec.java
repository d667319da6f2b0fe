package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;

/**
 * A Bluetooth device as the monitor reports it, packed into one text "address|major class|type|
 * name"; the name comes last, since it may hold any character.
 */
public class BtDataSpec {
    private final String address;
    private final int majorClass;
    private final int type;
    private final String name;

    public BtDataSpec(String data) {
        String[] fields = data.split("\\|", 4);
        address = fields[0];
        majorClass = CollectionUtil.toInt(fields[1]);
        type = CollectionUtil.toInt(fields[2]);
        name = fields[3];
    }

    public static String nameFromData(String data) {
        return new BtDataSpec(data).getName();
    }

    public static String addressFromData(String data) {
        return new BtDataSpec(data).getAddress();
    }

    // classic devices, dual-mode ones too
    public static boolean isCarType(int btType) {
        return btType == BluetoothDevice.DEVICE_TYPE_CLASSIC || btType == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    // low-energy devices, dual-mode ones too
    public static boolean isDeskType(int btType) {
        return btType == BluetoothDevice.DEVICE_TYPE_LE || btType == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getMajorClass() {
        return majorClass;
    }

    public int getType() {
        return type;
    }

    public String getClassDescription(Resources res) {
        return BluetoothUtil.describeClass(res, majorClass);
    }

    public boolean isCar() {
        return isCarType(type);
    }

    public boolean isDesk() {
        return isDeskType(type);
    }
}
