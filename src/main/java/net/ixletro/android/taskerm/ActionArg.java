package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.Set;

/**
 * One value of an action, of the type its spec gives: IntArg 0, TextArg 1, AppArg 2, BoolArg 3,
 * TaskIcon 4, BundleArg 5, ResourceArg 6.
 */
public abstract class ActionArg {

    public abstract ActionBundle toBundle(int flags);

    /**
     * Adds the elements this arg refers to. Most args refer to none.
     */
    public void collectDependencies(PackageManager pm, Set<ElementRef> refs, int code, int argIndex, String sceneName) {
    }

    public boolean hasVariables() {
        return false;
    }

    public void validate(PackageManager pm, TaskStoreView store, int code, int argIndex, String sceneName, String taskName, Task task) {
    }

    public AccessBase.ParamSourceType getVisibility() {
        return AccessBase.ParamSourceType.Unset;
    }
}
