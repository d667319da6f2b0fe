/*
 * The settings table a request names; Secure is its only constant.
 */
package com.fenvolia.taskerm.securesettings;

public enum SecureSettingType {
    Secure
}
