// Stand-in for the licence server client: the server can't be had here, so every licence check
// answers Unlicensed and every release-key request is refused, each with its reason.
package com.fenvolia.taskerm.licensing;

import c.a.l_2;

import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.ResultFactory;
import com.fenvolia.taskerm.util.ValidationError;
import com.fenvolia.taskerm.util.ValidationResult;

public class LicenceChecker {
    private static final String REASON = "licence server not available";

    public l_2<ValidationResult> checkLicence(boolean cached, boolean online, boolean silent) {
        return l_2.a(new ValidationResult<>(false, LicenseStatus.Unlicensed, new ValidationError(REASON)));
    }

    public l_2<PermissionResult> checkReleaseKey() {
        return l_2.a(ResultFactory.failure(REASON));
    }
}
