package com.fenvolia.taskerm.util;

import android.content.Context;
import android.widget.Toast;

public class StringUtils {
    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
