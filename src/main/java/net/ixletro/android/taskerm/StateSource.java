package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;

/**
 * What a state offers beyond TaskerCondition: its code, its args in its spec's order, an optional
 * condition, and the permissions it needs.
 */
public interface StateSource {
    boolean isCondition();

    int getCode();

    TaskIcon getArgInfo(int argIndex);

    int getArgType(int argIndex);

    BundleArg getFieldArg(int argIndex);

    IntArg getIntArg(int argIndex);

    StateArg getArg(int argIndex);

    BoolArg getBoolArg(int argIndex);

    TextArg getStringArg(int argIndex);

    int getArgCount();

    void setStringArg(int argIndex, String value);

    int getVersion();

    void resolvePackages(PackageManager pm, TaskStoreView taskStoreView);

    boolean hasCondition();

    ConditionList getCondition();

    void setCondition(ConditionList condition);

    HashMap<String, List<String>> getPermissions(Context context, HashMap<String, List<String>> perms);
}
