package net.ixletro.android.taskerm;

import android.os.Bundle;

// an action for the app to run: its code and its argument values by slot
public class TaskerRequest {
    public final int code;
    public final Bundle args = new Bundle();

    public TaskerRequest(int code) {
        this.code = code;
    }

    public void addAppExtra(int slot, String packageName, String className, String label) {
        Bundle app = new Bundle();
        app.putString("package", packageName);
        app.putString("class", className);
        app.putString("label", label);
        args.putBundle(String.valueOf(slot), app);
    }

    public void addExtra(int slot, String value) {
        args.putString(String.valueOf(slot), value);
    }
}
