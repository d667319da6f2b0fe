package com.fenvolia.taskerm.util;

// the app behind an entry of an app list
public class AppData {
    private final String packageName;

    public AppData(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
