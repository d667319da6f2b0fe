package com.fenvolia.taskerm.util;

import android.app.Application;

public class TaskerApp extends Application {
    private static TaskerApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The running app, for code that has no context of its own (such as action names).
     */
    public static TaskerApp get() {
        return instance;
    }
}
