package com.fenvolia.taskerm.util;

// the name under which a dialog remembers "don't ask again"
public class StringDialogKey {
    private final String key;

    public StringDialogKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
