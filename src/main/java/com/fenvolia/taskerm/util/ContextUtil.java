package com.fenvolia.taskerm.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;

public class ContextUtil {
    /**
     * The broadcasts come from the system and other apps, so from Android 13 on the receiver is
     * registered as exported. With no receiver it only returns the sticky intent, if any.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return context.registerReceiver(receiver, filter, permission, handler, Context.RECEIVER_EXPORTED);
        return context.registerReceiver(receiver, filter, permission, handler);
    }

    // the adapter it gives is null on a device without NFC
    public static NfcManager getNfcManager(Context context) {
        return (NfcManager) context.getSystemService(Context.NFC_SERVICE);
    }
}
