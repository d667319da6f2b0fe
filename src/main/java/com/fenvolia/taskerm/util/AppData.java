package com.fenvolia.taskerm.util;

// the app behind an entry of an app list
public class AppData extends AppBasic {
    public AppData(String packageName) {
        super(packageName);
    }
}
