package net.ixletro.android.taskerm;

import android.os.Bundle;

// a bundle handed back by a picker screen
public class BundleData {
    final Bundle bundle;

    public BundleData(Bundle bundle) {
        this.bundle = bundle;
    }
}
