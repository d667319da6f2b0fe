package com.fenvolia.taskerm.util;

import android.os.BaseBundle;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;

public class BundleUtil {
    public static HashMap<String, Object> toHashMap(BaseBundle bundle) {
        HashMap<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    public static <T> T tryOrNull(Function0<T> block) {
        try {
            return block.invoke();
        } catch (Exception e) {
            return null;
        }
    }
}
