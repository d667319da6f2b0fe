package com.fenvolia.taskerm.securesettings;

public class StringSecureSettingRequest {
    final SecureSettingType type;
    final String name;
    /** A required setting that is missing is an error; otherwise it reads as "". */
    final boolean required;

    public StringSecureSettingRequest(SecureSettingType type, String name, boolean required) {
        this.type = type;
        this.name = name;
        this.required = required;
    }
}
