package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

/**
 * One arg of a state, of the type its StateSpec gives. No built-in state's arg names an app, so
 * by default there is no package to look up.
 */
public interface StateArg {
    ActionBundle toBundle(int flags);

    default void resolvePackages(PackageManager pm, TaskStoreView taskStoreView, int code, int argIndex) {
    }

    default boolean hasMissingPackage() {
        return false;
    }
}
