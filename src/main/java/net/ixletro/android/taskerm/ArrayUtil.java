package net.ixletro.android.taskerm;

import android.os.Bundle;

import java.util.Arrays;

public class ArrayUtil {
    /**
     * The bundle's keys as a sorted String[].
     */
    public static Object asArray(Bundle bundle) {
        String[] keys = bundle.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        return keys;
    }
}
