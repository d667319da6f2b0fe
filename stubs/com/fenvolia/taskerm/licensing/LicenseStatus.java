// Stand-in for the licence server client's status type (the server can't be had here).
package com.fenvolia.taskerm.licensing;

public enum LicenseStatus {
    Licensed, Unlicensed
}
