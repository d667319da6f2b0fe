package com.fenvolia.taskerm.util;

// an app known by its package name alone
public class AppBasic {
    private final String packageName;

    public AppBasic(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
