package com.fenvolia.taskerm.json;

import com.google.gson.Gson;

// the app's one JSON converter
public class JsonHelper {
    private static final Gson gson = new Gson();

    public static Gson get() {
        return gson;
    }
}
