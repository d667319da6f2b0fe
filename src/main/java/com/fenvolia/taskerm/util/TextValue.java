package com.fenvolia.taskerm.util;

// a text handed to a dialog to show
public class TextValue {
    private final String text;

    public TextValue(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
