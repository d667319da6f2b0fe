package com.fenvolia.taskerm.util;

import java.util.List;

// structured text whose values are read by key
public abstract class TextBase {
    protected final String text;

    public TextBase(String text) {
        this.text = text;
    }

    public abstract Object getValue(String key);

    public abstract List<Object> getValues(String key);
}
