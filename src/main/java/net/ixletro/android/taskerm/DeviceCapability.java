package net.ixletro.android.taskerm;

public class DeviceCapability {
    // VpnService came with Android 4.0
    public static boolean hasVpnSupport() {
        return CollectionUtil.getSdkVersion() >= 14;
    }
}
