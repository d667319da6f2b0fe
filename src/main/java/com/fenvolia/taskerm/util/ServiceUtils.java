package com.fenvolia.taskerm.util;

import android.app.Service;

import com.fenvolia.taskerm.rx.RxRegistry;

import net.ixletro.android.taskerm.Log;

public class ServiceUtils {

    // For onDestroy: a service that is gone gets no more events from the bus.
    public static void cleanup(Service service, String tag) {
        Log.debug(tag, "cleanup");
        RxRegistry.unregister(service);
    }
}
