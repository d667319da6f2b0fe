/*
 * Reads one named string from Settings.Secure and wraps it with l_2: the value when present, else
 * l_2.b with an exception when required, else an empty string.
 */
package com.fenvolia.taskerm.securesettings;

import android.content.Context;
import android.provider.Settings;

import c.a.l_2;

public class SecureSettings {
    public static l_2<String> read(Context context, StringSecureSettingRequest request) {
        String value = Settings.Secure.getString(context.getContentResolver(), request.name);
        if (value != null) return l_2.a(value);
        if (request.required) return l_2.b(new IllegalStateException("No secure setting " + request.name));
        return l_2.a("");
    }
}
