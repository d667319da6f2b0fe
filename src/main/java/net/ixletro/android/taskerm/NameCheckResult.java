package net.ixletro.android.taskerm;

import android.app.Activity;

// whether a new task may take a name: no error, or the string resource that says why not
public class NameCheckResult {
    private final int errorRes;

    public NameCheckResult(int errorRes) {
        this.errorRes = errorRes;
    }

    public boolean hasError() {
        return errorRes != 0;
    }

    public String getErrorMessage(Activity activity) {
        return ResourceStrings.getString(activity, errorRes);
    }
}
