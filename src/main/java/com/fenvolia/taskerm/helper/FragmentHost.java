package com.fenvolia.taskerm.helper;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Hands a helper the fragment's activity and arguments when it asks for them, so the helper can
 * be built before the fragment has either.
 */
public class FragmentHost {
    private final Fragment fragment;

    public FragmentHost(Fragment fragment) {
        this.fragment = fragment;
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Bundle getArguments() {
        return fragment.getArguments();
    }
}
