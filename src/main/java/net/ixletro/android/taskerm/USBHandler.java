package net.ixletro.android.taskerm;

import android.content.res.Resources;

/**
 * The USB device classes a USB state can ask for; index 0 is any class.
 */
public class USBHandler {
    // UsbConstants classes: mass storage, still image, audio, HID, printer, communication, vendor specific
    private static final int[] TYPES = {8, 6, 1, 3, 7, 2, 255};

    // an unknown type gives 0, any
    public static int indexForType(int type) {
        return CollectionUtil.indexOf(type, TYPES) + 1;
    }

    public static int typeForIndex(int index) {
        return index == 0 ? -1 : TYPES[index - 1];
    }

    public static String[] getClassLabels(Resources res) {
        return ResourceStrings.getStringArray(res, R.array.usb_classes);
    }
}
